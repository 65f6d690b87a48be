/*
 * The public constructors all pass through the private one. None of them sets both an account id
 * and a builder, and only one of them sets publicRequest. The request goes out on ApiRequestTask's
 * shared client. statusCode, written in doInBackground, decides in onPostExecute which callback
 * method gets the body.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mobi.calrono.app.helpers.JsonUtils;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Like ApiRequestTask, for requests that may carry files: with a multipart builder, "data" is
 * added to it as the "bulkData" text part and the whole form is posted. Without one, method 1 is
 * a GET and any other method a POST of "data" as JSON. A public request never sends the account
 * token.
 */
public class ApiRequestTask2 extends AsyncTask<JSONObject, Void, String> {

    private final Context context;
    private final ResponseCallback callback;
    private final int method;
    private final String accountId;
    private final boolean publicRequest;
    private final MultipartEntityBuilder builder;
    private int statusCode;

    public ApiRequestTask2(Context context, ResponseCallback callback, int method) {
        this(context, callback, method, null, false, null);
    }

    public ApiRequestTask2(Context context, ResponseCallback callback, int method, String accountId) {
        this(context, callback, method, accountId, false, null);
    }

    public ApiRequestTask2(Context context, ResponseCallback callback, int method, boolean publicRequest) {
        this(context, callback, method, null, publicRequest, null);
    }

    public ApiRequestTask2(Context context, ResponseCallback callback, int method, MultipartEntityBuilder builder) {
        this(context, callback, method, null, false, builder);
    }

    private ApiRequestTask2(Context context, ResponseCallback callback, int method, String accountId,
                            boolean publicRequest, MultipartEntityBuilder builder) {
        // Only the application context is kept; no context means no token.
        this.context = context == null ? null : context.getApplicationContext();
        this.callback = callback;
        this.method = method;
        this.accountId = accountId;
        this.publicRequest = publicRequest;
        this.builder = builder;
    }

    @Override
    protected String doInBackground(JSONObject... requests) {
        // No argument gives an empty request; its empty url throws inside the try block and ends
        // as status 0.
        JSONObject request = requests.length > 0 && requests[0] != null ? requests[0] : new JSONObject();
        Object data = request.opt("data");
        // A public request or a missing context leaves the token empty, so no Authorization header
        // is added below.
        String token = publicRequest || context == null ? "" : JsonUtils.getToken(context, accountId);
        try {
            Request.Builder httpRequest = new Request.Builder().url(request.optString("url"));
            // With a builder the method is not looked at: even method 1 is posted as multipart.
            if (builder != null) {
                // This adds to the caller's builder, so a builder handed to a second task would
                // carry two bulkData parts.
                builder.addTextBody("bulkData", data == null ? "{}" : data.toString(), ContentType.APPLICATION_JSON);
                HttpEntity entity = builder.build();
                // The whole form is written into memory first, so every file part is held as bytes
                // before the upload starts.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                entity.writeTo(out);
                // The entity's own content type is used because it carries the multipart boundary
                // that the server splits the parts by.
                httpRequest.post(RequestBody.create(MediaType.parse(entity.getContentType().getValue()), out.toByteArray()));
            } else if (method != 1) {
                // Same JSON body and media type as ApiRequestTask, with "{}" when "data" is
                // missing.
                httpRequest.post(RequestBody.create(ApiRequestTask.JSON, data == null ? "{}" : data.toString()));
            }
            if (!token.equals("")) {
                httpRequest.header("Authorization", token);
            }
            try (Response response = ApiRequestTask.httpClient.newCall(httpRequest.build()).execute()) {
                statusCode = response.code();
                return response.body() == null ? "" : response.body().string();
            }
        } catch (IOException | IllegalArgumentException e) {
            // A failed request hands back a JSON body with success false, as callers parse it.
            statusCode = 0;
            // This covers network and url failures as well as a failure while writing the form;
            // the message is the exception's, or "" when it has none.
            return JsonUtils.buildJson("success", false, "message", e.getMessage() == null ? "" : e.getMessage()).toString();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Without a callback the result is dropped; otherwise only status 200 counts as success.
        if (callback == null) return;
        if (statusCode == 200) {
            callback.onResponse(response, statusCode);
        } else {
            callback.onError(response, statusCode);
        }
    }
}
