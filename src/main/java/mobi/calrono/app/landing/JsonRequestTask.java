/*
 * Runs one HTTP call off the main thread and hands its result back on it. The constructors fix the
 * method, the account and whether a token is sent. doInBackground builds and runs the request,
 * then records the HTTP status in a field. onPostExecute reads that field and passes it to the
 * callback with the parsed body. A call that throws before a reply gives an empty object and
 * status 0.
 */
package mobi.calrono.app.landing;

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
 * Sends one request given as {"url": ..., "data": {...}}: method 1 is a GET, any other method a
 * POST of "data" as JSON. The reply is parsed as a JSON object and handed to the callback with
 * the status on the main thread. A public request (the login screens) sends no account token.
 */
public class JsonRequestTask extends AsyncTask<JSONObject, Void, JSONObject> {

    /**
     * Static, so every task shares one client and its connection pool instead of building a new
     * one per request.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private final Context context;
    private final ResponseCallback callback;
    private final int method;
    private final String accountId;
    private final boolean publicRequest;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only after
     * doInBackground has returned, so the delivered status is the one just set.
     */
    private int statusCode;

    /**
     * No account id is kept here, so a non-public request built this way looks up the token with a
     * null account id.
     */
    public JsonRequestTask(Context context, ResponseCallback callback, int method, boolean publicRequest) {
        this(context, callback, method, null, publicRequest);
    }

    /**
     * Requests built this way are never public, so the token of accountId is always looked up.
     */
    public JsonRequestTask(Context context, ResponseCallback callback, int method, String accountId) {
        this(context, callback, method, accountId, false);
    }

    private JsonRequestTask(Context context, ResponseCallback callback, int method, String accountId, boolean publicRequest) {
        // Keeping the application context means a task that outlives its screen holds no reference
        // to the activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.method = method;
        this.accountId = accountId;
        this.publicRequest = publicRequest;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... requests) {
        // A missing or null argument becomes an empty object, so "url" reads as "". OkHttp then
        // rejects the URL with IllegalArgumentException, which is caught below.
        JSONObject request = requests.length > 0 && requests[0] != null ? requests[0] : new JSONObject();
        // Public requests use "", which the check below treats as "no token", so no Authorization
        // header is sent.
        String token = publicRequest ? "" : JsonUtils.getToken(context, accountId);
        try {
            Request.Builder httpRequest = new Request.Builder().url(request.optString("url"));
            // The builder defaults to GET, so method 1 sends no body and any other value becomes a
            // POST.
            if (method != 1) {
                // Any JSON value is sent through toString, so an array under "data" is posted as
                // an array; a missing "data" posts "{}".
                Object data = request.opt("data");
                httpRequest.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        data == null ? "{}" : data.toString()));
            }
            if (!token.equals("")) {
                httpRequest.header("Authorization", token);
            }
            // try-with-resources closes the response, which releases the connection back to the
            // shared pool.
            try (Response response = httpClient.newCall(httpRequest.build()).execute()) {
                // Any status is recorded, not just success codes, so error replies also reach the
                // callback with their body.
                statusCode = response.code();
                return JsonUtils.prepareJsonObject(response.body() == null ? null : response.body().string());
            }
        } catch (IOException | IllegalArgumentException e) {
            // Status 0 tells the callback that no reply arrived, as opposed to a server error
            // code.
            statusCode = 0;
            return new JSONObject();
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null callback makes the request fire-and-forget.
        if (callback != null) {
            callback.onResponse(result, statusCode);
        }
    }
}
