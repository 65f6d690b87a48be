package mobi.calrono.app.sync;

import android.content.Context;

import org.json.JSONObject;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;

/**
 * One queued offline sync: the item holds the field or app under "dd" and the page to resume
 * from under "pagination". A cancelled job still finishes its request but reports nothing, so the
 * service can start over with a fresh queue.
 */
public abstract class SyncJob {

    protected final Context context;
    protected final SyncListener listener;
    protected final JSONObject item;
    protected final JSONObject dd;
    protected final String accountId;
    protected boolean cancelled = false;

    /**
     * Items queued from a broadcast hold only "dd" and "pagination"; the id and account they are
     * keyed by are filled in here, the account being the current one.
     */
    public SyncJob(Context context, SyncListener listener, JSONObject item) {
        this.context = context;
        this.listener = listener;
        this.item = item;
        this.dd = item.optJSONObject("dd");
        if (!item.has("_id")) {
            JsonUtils.put(item, "_id", dd.optString("_id"));
        }
        if (!item.has("accountId")) {
            JsonUtils.put(item, "accountId", PrefsHelper.getString(context, "currentAccountId"));
        }
        this.accountId = item.optString("accountId");
    }

    /**
     * The id of the field or app being synced.
     */
    public String getId() {
        return dd.optString("_id");
    }

    public abstract void start();

    public void cancel() {
        cancelled = true;
    }

    protected void finish(boolean success) {
        if (cancelled) {
            return;
        }
        if (success) {
            listener.onSyncSuccess(item);
        } else {
            listener.onSyncFailed(item);
        }
    }

    /**
     * Logs one request: what was synced, the page, how it ended and when.
     */
    protected void log(String status, Object page) {
        JSONObject log = new JSONObject();
        JsonUtils.put(log, "_id", getId());
        JsonUtils.put(log, "lbl", dd.optString("lbl"));
        JsonUtils.put(log, "type", dd.optString("type"));
        JsonUtils.put(log, "page", page);
        JsonUtils.put(log, "status", status);
        JsonUtils.put(log, "time", System.currentTimeMillis());
        listener.onLog(log);
    }
}
