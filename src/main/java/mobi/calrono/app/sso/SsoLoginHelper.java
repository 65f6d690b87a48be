/*
 * Sends an SSO login request as JSON containing the email and a fixed mobile_os of "android". The
 * request runs asynchronously through Retrofit, and the outcome is published into a LiveData that
 * callers observe.
 */
package mobi.calrono.app.sso;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiClient;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts an email address to the SSO login endpoint. The reply, or null when the request fails,
 * is handed out through getResponse.
 */
public class SsoLoginHelper {
    private final Context context;
    private final MutableLiveData<Response<JsonObject>> response = new MutableLiveData<>();

    public SsoLoginHelper(Context context) {
        // Keeping the application context means the helper holds no reference to an activity while
        // a request is in flight.
        this.context = context.getApplicationContext();
    }

    public LiveData<Response<JsonObject>> getResponse() {
        return response;
    }

    public void submitEmail(String email) {
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "email", email);
        JsonUtils.put(data, "mobile_os", "android");
        // This is the OkHttp 3 form of create, which takes the media type first.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());
        ApiClient.getClient(context).create(SsoLoginApi.class).login(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> reply) {
                // Replies with error status codes arrive here as well, so observers must check
                // isSuccessful. postValue may merge values posted close together, leaving only the
                // latest.
                response.postValue(reply);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Null means that no reply was received at all, for example because of a network
                // or conversion error.
                response.postValue(null);
            }
        });
    }
}
