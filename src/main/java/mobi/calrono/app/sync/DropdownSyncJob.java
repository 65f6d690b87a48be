/*
 * Each request wraps a URL and a data object and runs through ApiRequestTask on the shared thread
 * pool. The reply's callback either requests the next page or saves. Options from all pages are
 * collected in memory and written to the database once, after the last page. A failure or a
 * cancellation partway through therefore stores nothing.
 */
package mobi.calrono.app.sync;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

/**
 * Downloads every option of a dropdown field for offline use, page by page from
 * get-dropdown-options, and stores them under the field's source app and id. A reply carrying
 * "pagination" asks for the next page with it; the last page ends the job.
 */
public class DropdownSyncJob extends SyncJob {

    /**
     * Nothing clears this array, so calling start again on the same instance would append to the
     * options already collected.
     */
    private final JSONArray options = new JSONArray();

    public DropdownSyncJob(Context context, SyncListener listener, JSONObject item) {
        super(context, listener, item);
    }

    @Override
    public void start() {
        // opt returns the raw value, so pagination may be any JSON type, or null when the key is
        // absent.
        requestPage(item.opt("pagination"));
    }

    private void requestPage(final Object pagination) {
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "appId", dd.optString("source_id"));
        JsonUtils.put(data, "userId", JsonUtils.getUserId(context, accountId));
        JsonUtils.put(data, "accountId", accountId);
        JsonUtils.put(data, "view", "dd");
        JsonUtils.put(data, "sourceType", dd.optString("source"));
        JsonUtils.put(data, "dd_id", dd.optString("_id"));
        JsonUtils.put(data, ApiConfig.APP_ID_KEY, dd.optString("source_id"));
        // A missing key (Java null) and an explicit JSON null are both treated as no pagination,
        // so the first page is requested.
        if (pagination != null && pagination != JSONObject.NULL) {
            JsonUtils.put(data, "pagination", pagination);
        }
        JSONObject request = new JSONObject();
        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "calrono/get-dropdown-options/");
        JsonUtils.put(request, "data", data);
        new ApiRequestTask(context, new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                // Any status other than 200 is treated as a failure without parsing the body.
                JSONObject reply = statusCode == 200 ? JsonUtils.parseObject(response) : null;
                if (reply == null || !reply.optBoolean("success")) {
                    log("failed", pagination);
                    finish(false);
                    return;
                }
                log("success", pagination);
                JSONArray page = reply.optJSONArray("options");
                // A missing "options" array adds nothing, and the loop does not run.
                for (int i = 0; page != null && i < page.length(); i++) {
                    options.put(page.opt(i));
                }
                Object next = reply.opt("pagination");
                // Paging continues only when there is a next pagination value and the page was
                // non-empty. For example, a page of 50 options with pagination requests more; an
                // empty page ends the job even if pagination is present.
                if (next != null && next != JSONObject.NULL && page != null && page.length() > 0) {
                    // Cancellation is checked only between pages; finishing with false here
                    // discards the options gathered so far.
                    if (cancelled) {
                        finish(false);
                    } else {
                        requestPage(next);
                    }
                } else {
                    // All pages are stored as one JSON string, keyed by the field's source_id and
                    // _id.
                    AppDatabase.getInstance(context).saveDropdownOptions(options.toString(), dd.optString("source_id"), dd.optString("_id"));
                    finish(true);
                }
            }
        }, 2, accountId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
