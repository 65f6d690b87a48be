package mobi.calrono.app.leaderboard;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.JsonUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a leaderboard request, given as (url, accountId, JSON body), with the account's token. The
 * reply body and status go to the callback on the main thread; a request that fails before a
 * reply has status 0. Method 1 is a GET of the url, any other method a POST.
 */
public class LeaderboardRequestTask extends AsyncTask<String, Void, String> {

    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Context context;
    private final int method;
    private final ResponseCallback callback;
    private int statusCode;

    public LeaderboardRequestTask(Context context, int method, ResponseCallback callback) {
        this.context = context.getApplicationContext();
        this.method = method;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        String accountId = params.length > 1 ? params[1] : null;
        String body = params.length > 2 && params[2] != null ? params[2] : "{}";
        String token = JsonUtils.getToken(context, accountId);
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (method != 1) {
                builder.post(RequestBody.create(JSON, body));
            }
            if (!token.equals("")) {
                builder.header("Authorization", token);
            }
            try (Response response = httpClient.newCall(builder.build()).execute()) {
                statusCode = response.code();
                return response.body() == null ? "" : response.body().string();
            }
        } catch (IOException | IllegalArgumentException e) {
            statusCode = 0;
            return e.getMessage() == null ? "" : e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (statusCode == 200) {
            callback.onResponse(response, statusCode);
        } else {
            callback.onError(response, statusCode);
        }
    }
}
