/*
 * Fetches reports one page at a time. Each page is a multipart form whose "bulkData" field holds
 * JSON search parameters. requestPage calls itself from its success callback with the last
 * report's sequence, so pages are requested strictly in order and never in parallel. Every error
 * callback logs against the sequence that was asked for and finishes the job with false.
 */
package mobi.calrono.app.sync;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

/**
 * Downloads the reports of an offline app, page after page, into the local report store. Each
 * page is asked for after the "sequence" of the last report received; an empty page ends the job.
 */
public class AppSyncJob extends SyncJob {

    public AppSyncJob(Context context, SyncListener listener, JSONObject item) {
        super(context, listener, item);
    }

    @Override
    public void start() {
        // The item's "pagination" value, or null when the key is absent, decides whether the first
        // request starts from the beginning or resumes after a stored sequence.
        requestPage(item.optString("pagination", null));
    }

    private void requestPage(final String sequence) {
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "groupByStages", 1);
        JsonUtils.put(params, "appId", getId());
        JsonUtils.put(params, "userId", JsonUtils.getUserId(context, accountId));
        JsonUtils.put(params, "accountId", accountId);
        // An empty string and the literal "null" (which optString returns for a JSON null) count
        // as no sequence, so the key is left out and the first page is requested.
        if (sequence != null && !sequence.equals("") && !sequence.equals("null")) {
            JsonUtils.put(params, "sequence", sequence);
        }
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", params.toString())
                .build();
        ApiClient.getInstance(context).create(ApiService.class).searchReports(body).enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                JSONObject response;
                try {
                    // The body can be read only once; an IOException while reading is handled like
                    // an unparseable reply.
                    response = JsonUtils.parseObject(responseBody.string());
                } catch (IOException e) {
                    response = null;
                }
                // A reply fails when it is missing, has "success" false, or has no "result"
                // object.
                if (response == null || !response.optBoolean("success") || response.optJSONObject("result") == null) {
                    log("failed", sequence);
                    finish(false);
                    return;
                }
                log("success", sequence);
                JSONArray reports = response.optJSONObject("result").optJSONArray("reports");
                // A missing or empty "reports" array is a successful end of sync, not an error.
                if (reports == null || reports.length() == 0) {
                    finish(true);
                    return;
                }
                // The page is saved before the cancel check, so a cancelled job still keeps every
                // page it has already received.
                AppDatabase.getInstance(context).saveReports(reports, getId(), accountId, true);
                JSONObject last = reports.optJSONObject(reports.length() - 1);
                // When cancelled, the job stops requesting pages without calling finish.
                if (cancelled) {
                    return;
                }
                // For example, if page "40" was requested and its last report has sequence "55",
                // the next request uses "55". If that report had sequence "40" or none, the job
                // finishes instead.
                String next = last == null ? "" : last.optString("sequence");
                // A page that ends without a new sequence is the last one.
                if (next.equals("") || next.equals(sequence)) {
                    finish(true);
                } else {
                    requestPage(next);
                }
            }

            @Override
            public void onNetworkError(IOException e) {
                // Network failures get their own "network_error" log entry; the other failure
                // paths log "failed".
                log("network_error", sequence);
                finish(false);
            }

            @Override
            public void onFailure(Throwable t) {
                log("failed", sequence);
                finish(false);
            }

            @Override
            public void onError(String message) {
                log("failed", sequence);
                finish(false);
            }
        });
    }
}
