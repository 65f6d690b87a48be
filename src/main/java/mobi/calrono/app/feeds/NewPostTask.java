package mobi.calrono.app.feeds;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import mobi.calrono.app.helpers.JsonUtils;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a new post, built as {"url": ..., "data": {...}}, on the thread it is run on. The post
 * goes out as a multipart form: "data" holds the post's JSON, and each local file it names (the
 * "images" uris, the "filepath" of each of "docs", the "audios" paths) follows as a file part of
 * that name. The body and status reach the callback on the activity's main thread; a request that
 * fails before a reply has status 0.
 */
public class NewPostTask implements Runnable {

    private final Activity activity;
    private final ResponseCallback callback;
    private final int method;
    private final String accountId;
    private final JSONObject postObj;
    private final String action;

    public NewPostTask(Activity activity, ResponseCallback callback, int method, String accountId, JSONObject postObj,
                       String action) {
        this.activity = activity;
        this.callback = callback;
        this.method = method;
        this.accountId = accountId;
        this.postObj = postObj;
        this.action = action;
    }

    @Override
    public void run() {
        String response;
        int statusCode;
        try {
            JSONObject data = postObj.optJSONObject("data");
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("data", data == null ? "{}" : data.toString())
                    .addFormDataPart("action", action == null ? "" : action);
            if (data != null) {
                addFiles(body, "images", data.optJSONArray("images"), null);
                addFiles(body, "docs", data.optJSONArray("docs"), "filepath");
                addFiles(body, "audios", data.optJSONArray("audios"), null);
            }
            Request.Builder builder = new Request.Builder().url(postObj.optString("url"));
            if (method == 1) {
                builder.get();
            } else {
                builder.post(body.build());
            }
            String token = JsonUtils.getToken(activity.getApplicationContext(), accountId);
            if (!token.equals("")) {
                builder.header("Authorization", token);
            }
            try (Response reply = ApiRequestTask.httpClient.newCall(builder.build()).execute()) {
                statusCode = reply.code();
                response = reply.body() == null ? "" : reply.body().string();
            }
        } catch (IOException | IllegalArgumentException e) {
            statusCode = 0;
            response = e.getMessage() == null ? "" : e.getMessage();
        }
        final String result = response;
        final int status = statusCode;
        if (callback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == 200) {
                        callback.onResponse(result, status);
                    } else {
                        callback.onError(result, status);
                    }
                }
            });
        }
    }

    /**
     * Entries are uri strings, or objects holding the uri under pathKey. Only local files
     * (content: or file: uris, or plain paths) are attached; anything already on the server is
     * left to the "data" JSON.
     */
    private void addFiles(MultipartBody.Builder body, String name, JSONArray entries, String pathKey) throws IOException {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            String path = pathKey == null ? entries.optString(i)
                    : (entries.optJSONObject(i) == null ? "" : entries.optJSONObject(i).optString(pathKey));
            if (path.equals("") || path.startsWith("http")) {
                continue;
            }
            Uri uri = path.startsWith("/") ? Uri.fromFile(new java.io.File(path)) : Uri.parse(path);
            byte[] bytes;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    continue;
                }
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            }
            String type = activity.getContentResolver().getType(uri);
            String fileName = uri.getLastPathSegment() == null ? name + i : uri.getLastPathSegment();
            body.addFormDataPart(name, fileName,
                    RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), bytes));
        }
    }
}
