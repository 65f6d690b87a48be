/*
 * Every constructor passes through the private one, which keeps the application context, the
 * method, the account id and at most one of the two kinds of callback. doInBackground builds the
 * request, runs it on the shared OkHttp client and records statusCode. onPostExecute then reads
 * that field on the main thread to route the result. The client and the JSON media type are
 * package-visible, so ApiRequestTask2 sends through the same ones.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.leavemanagement.ApiCallback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one request given as {"url": ..., "data": {...}}. Method 1 is a GET of the url, any other
 * method a POST of "data" as JSON. The body and status go to the callback on the main thread; a
 * request that fails before a reply has status 0. The token of the given account, else of the current one, is sent
 * in the Authorization header. The tag, when given, is handed back to the callback.
 */
public class ApiRequestTask extends AsyncTask<JSONObject, Void, String> {

    /**
     * One client serves all tasks, so connections are pooled across requests: 30 s to connect, 60
     * s to read.
     */
    static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Context context;
    private final ResponseCallback callback;
    private final ApiCallback taggedCallback;
    private final int method;
    private final String tag;
    private final String accountId;
    private int statusCode;

    public ApiRequestTask(Context context, ResponseCallback callback, int method, String accountId) {
        this(context, callback, null, method, null, accountId);
    }

    public ApiRequestTask(Context context, ResponseCallback callback, int method) {
        this(context, callback, null, method, null, null);
    }

    public ApiRequestTask(Context context, int method, String accountId) {
        this(context, null, null, method, null, accountId);
    }

    public ApiRequestTask(Context context, int method) {
        this(context, null, null, method, null, null);
    }

    public ApiRequestTask(Context context, ApiCallback callback, int method, String tag, String accountId) {
        this(context, null, callback, method, tag, accountId);
    }

    private ApiRequestTask(Context context, ResponseCallback callback, ApiCallback taggedCallback, int method,
                           String tag, String accountId) {
        // Only the application context is kept, so a running task holds no activity; with no
        // context, no token is sent.
        this.context = context == null ? null : context.getApplicationContext();
        this.callback = callback;
        this.taggedCallback = taggedCallback;
        this.method = method;
        this.tag = tag;
        this.accountId = accountId;
    }

    @Override
    protected String doInBackground(JSONObject... requests) {
        // With no argument the request is empty; its empty url makes Request.Builder throw
        // IllegalArgumentException, which ends as status 0 below.
        JSONObject request = requests.length > 0 && requests[0] != null ? requests[0] : new JSONObject();
        String token = context == null ? "" : JsonUtils.getToken(context, accountId);
        try {
            Request.Builder builder = new Request.Builder().url(request.optString("url"));
            // Method 1 adds no body and stays a GET; any other value posts "data", or "{}" when
            // that key is missing.
            if (method != 1) {
                Object data = request.opt("data");
                builder.post(RequestBody.create(JSON, data == null ? "{}" : data.toString()));
            }
            if (!token.equals("")) {
                builder.header("Authorization", token);
            }
            // The body is read before the try block closes the response.
            try (Response response = httpClient.newCall(builder.build()).execute()) {
                statusCode = response.code();
                return response.body() == null ? "" : response.body().string();
            }
        } catch (IOException | IllegalArgumentException e) {
            // The exception message becomes the body; status 0 sends it to onError of a plain
            // callback.
            statusCode = 0;
            return e.getMessage() == null ? "" : e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // The tagged callback gets every outcome without a split, while the plain one splits on
        // exactly 200, so a 201 or a 204 reaches onError.
        if (taggedCallback != null) {
            taggedCallback.onResponse(response, statusCode, tag);
        }
        if (callback != null) {
            if (statusCode == 200) {
                callback.onResponse(response, statusCode);
            } else {
                callback.onError(response, statusCode);
            }
        }
    }
}
