package mobi.calrono.app.network;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client of the app, pointed at ApiConfig.BASE_URL. Replies are read with Gson and
 * answered on the main thread, as Retrofit does on a device. A request that names no Authorization
 * carries the current account's token.
 * getInstance, get, getClient, getRetrofit, from and forActivity all return it, and create,
 * service, getService and createService all build a service interface from it.
 */
public class ApiClient {

    private static ApiClient instance;

    private final Retrofit retrofit;

    private static Context appContext;

    private ApiClient() {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String token = JsonUtils.getToken(appContext, null);
                    return chain.proceed(token.equals("") || request.header("Authorization") != null ? request
                            : request.newBuilder().header("Authorization", token).build());
                })
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(ApiConfig.BASE_URL)
                .client(httpClient)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addCallAdapterFactory(new ApiCall.AdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (context != null) appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static ApiClient get(Context context) {
        return getInstance(context);
    }

    public static ApiClient getClient(Context context) {
        return getInstance(context);
    }

    public static ApiClient getRetrofit(Context context) {
        return getInstance(context);
    }

    public static ApiClient from(Context context) {
        return getInstance(context);
    }

    public static ApiClient forActivity(Activity activity) {
        return getInstance(activity);
    }

    public <S> S create(Class<S> service) {
        return retrofit.create(service);
    }

    public <S> S service(Class<S> service) {
        return create(service);
    }

    public <S> S getService(Class<S> service) {
        return create(service);
    }

    public <S> S createService(Class<S> service) {
        return create(service);
    }
}
