package mobi.calrono.app.sso;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.http.POST;

/**
 * Single call to the relative path calrono/login/sso/, taking a prebuilt request body.
 */
public interface SsoLoginApi {
    @POST("calrono/login/sso/")
    retrofit2.Call<JsonObject> login(@retrofit2.http.Body RequestBody requestBody);
}
