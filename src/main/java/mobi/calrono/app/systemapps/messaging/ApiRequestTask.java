/*
 * Runs one JSON request off the main thread. doInBackground builds the request with the account's
 * token, runs it on the shared client and parses the body. onPostExecute passes the result, or
 * null on any failure, to the handler together with requestTag, so one handler can tell several
 * requests apart.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.helpers.JsonUtils;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends params as JSON to url, by POST when post is true and otherwise as a GET, and hands the
 * parsed reply and the request tag to the handler on the main thread.
 */
public class ApiRequestTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * A single client is shared by all tasks, so connections are reused. A read may wait up to 60
     * seconds.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private final Context context;
    private final String url;
    private final JSONObject params;
    private final String requestTag;
    private final ResponseCallback handler;
    private final boolean post;
    private final String accountId;

    public ApiRequestTask(Context context, String url, JSONObject params, String requestTag,
                          ResponseCallback handler, boolean post, String accountId) {
        // Only the application context is kept, so a running task holds no reference to a closing
        // activity.
        this.context = context.getApplicationContext();
        this.url = url;
        this.params = params;
        this.requestTag = requestTag;
        this.handler = handler;
        this.post = post;
        this.accountId = accountId;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        String token = JsonUtils.getToken(context, accountId);
        try {
            Request.Builder request = new Request.Builder().url(url);
            if (post) {
                // A GET has no body, so params are sent only with a POST. A null params posts
                // "{}".
                request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        params == null ? "{}" : params.toString()));
            }
            // An empty token leaves the request without an Authorization header.
            if (!token.equals("")) {
                request.header("Authorization", token);
            }
            try (Response response = httpClient.newCall(request.build()).execute()) {
                // The body is parsed whatever the HTTP status. The try-with-resources closes the
                // response.
                return response.body() == null ? null : JsonUtils.parseObject(response.body().string());
            }
        } catch (IOException | IllegalArgumentException e) {
            // Network errors and a malformed url both end as a null result for the handler.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (handler != null) {
            handler.onResult(response, requestTag);
        }
    }
}
