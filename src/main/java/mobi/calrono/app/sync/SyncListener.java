package mobi.calrono.app.sync;

import org.json.JSONObject;

/**
 * Hears how a SyncJob ended. The item handed back carries the "accountId" and "_id" its queue
 * entry is keyed by. onLog receives one entry per request the job made.
 */
public interface SyncListener {

    void onSyncSuccess(JSONObject item);

    void onSyncFailed(JSONObject item);

    void onLog(JSONObject log);
}
