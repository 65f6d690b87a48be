/*
 * Carries the sync service's queue logic inside a WorkManager Worker. A receiver for
 * "dd_sync_broadcast", registered in the constructor on the given context and unregistered in
 * onStopped, edits a static pendingReports map and cancels or restarts jobs. The SyncListener
 * callbacks store each result, broadcast it and call syncNext while entries remain. doWork returns
 * success at once without touching the queue. When the queue empties, broadcastCompletion uploads
 * the run's summary and logs but, unlike the service, stops nothing.
 */
package mobi.calrono.app.sync;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;

import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineAppReportsSyncServiceWorker extends Worker implements SyncListener {
    /**
     * Static per class, so all worker instances in the process share it, separately from the
     * service's map. Keys have the form "accountId_id", and each value holds the field under "dd".
     */
    static HashMap<String, JSONObject> pendingReports;
    static int syncedCount;
    SyncJob currentJob;
    private androidx.core.app.NotificationCompat.Builder notification;
    final int NOTIFICATION_ID = 220;
    private NotificationManager notificationManager;
    Date syncStartTime;
    boolean hasFailures;
    /**
     * The constructor's context; registration, unregistration and broadcasts all go through it so
     * they use the same context.
     */
    Context appContext;
    JSONArray logs = new JSONArray();

    /**
     * The receiver is registered as soon as the worker is built, before doWork runs. On API 33 and
     * above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    public OfflineAppReportsSyncServiceWorker(
            Context context,
            WorkerParameters params
    ) {
        super(context, params);
        appContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("dd_sync_broadcast");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(syncReceiver, filter);
        }
    }

    // Returns the first queued report, or null when nothing is pending.
    private static JSONObject firstPending() {
        if (pendingReports != null) {
            // Returns whichever entry HashMap iteration yields first, which follows key hashes and
            // not queueing order.
            for (Map.Entry<String, JSONObject> item : pendingReports.entrySet()) {
                return pendingReports.get(item.getKey());
            }
        }
        return null;
    }

    static {
        pendingReports = new HashMap<>();
        syncedCount = 0;
    }

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("dd_sync_broadcast")) {
                    Log.v("offline_", "broadcast detected");
                    String accountId = intent.getStringExtra("accountId");
                    if (intent.getBooleanExtra("isDelete", false)) {
                        JSONArray deleteFields = JsonUtils.toJsonArray(intent.getStringExtra("dropdown_delete_fields"));
                        handleDeleted(deleteFields, accountId);
                    } else {
                        JSONArray fieldDropdownFields = JsonUtils.toJsonArray(intent.getStringExtra("field_dropdown_fields"));
                        handleFieldSync(fieldDropdownFields, accountId);
                    }
                }
            }
        }
    };

    /**
     * If the running job's field was deleted, containsCurrent has already cancelled it, so the
     * queue is reloaded from the database and the next job starts. Otherwise only the matching
     * in-memory entries are removed under this accountId. Null or empty lists do nothing.
     */
    private void handleDeleted(JSONArray deleteFields, String accountId) {
        if (deleteFields != null && deleteFields.length() > 0) {
            if (containsCurrent(deleteFields)) {
                pendingReports = AppDatabase.getInstance(getApplicationContext()).getPendingReports();
                syncNext();
            } else {
                removePendingFor(deleteFields, accountId);
            }
        }
    }

    /**
     * The running job is cancelled before the database saves and marks the fields pending. Unlike
     * the service, when no job was cancelled the fields are only queued in memory and no job is
     * started here; they wait for a later syncNext.
     */
    private void handleFieldSync(JSONArray fields, String accountId) {
        if (fields != null && fields.length() > 0) {
            boolean currentCancelled = containsCurrent(fields);
            final AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            db.saveFieldDropdowns(JsonUtils.toList(fields), accountId);
            db.markFieldDropdownsPending(JsonUtils.toList(fields), accountId);

            if (currentCancelled) {
                pendingReports = db.getPendingReports();
                syncNext();
            } else {
                queueReports(fields, accountId);
            }
        }
    }

    private void removePendingFor(JSONArray list, String accountId) {
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                removePending(accountId, item.optString("_id"));
            }
        }
    }

    public int getPendingCount() {
        if (pendingReports == null)
            return 0;
        return pendingReports.size();
    }

    /**
     * Each field becomes a report object with the field under "dd" and "pagination" passed as
     * null. A repeated "accountId_id" key overwrites its earlier entry.
     */
    private void queueReports(JSONArray list, String accountId) {
        if (list != null && list.length() > 0) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject dd = list.optJSONObject(i);
                String key = accountId + "_" + dd.optString("_id");
                JSONObject reportItem = new JSONObject();
                JsonUtils.put(reportItem, "dd", dd);
                JsonUtils.put(reportItem, "pagination", null);
                putPending(key, reportItem);
            }
        }
    }

    public static void putPending(String key, JSONObject reportItem) {
        if (pendingReports == null)
            pendingReports = new HashMap<>();
        pendingReports.put(key, reportItem);
    }

    /**
     * Uses the same "accountId_key" form as queueReports; an absent key leaves the map as it was.
     */
    public static void removePending(String accountId, String key) {
        if (pendingReports != null) {
            String removeKey = accountId + "_" + key;
            pendingReports.remove(removeKey);
        }
    }

    /**
     * Runs only with an empty queue. mins and secs are separate totals: 125000 ms gives mins 2 and
     * secs 125. Any exception is printed and swallowed so broadcastCompletion returns normally.
     */
    private void logSyncTime(JSONObject meta) {
        try {
            if (getPendingCount() == 0) {
                Date curDate = Calendar.getInstance().getTime();
                long diff = curDate.getTime() - syncStartTime.getTime();
                long secs = TimeUnit.MILLISECONDS.toSeconds(diff);
                long mins = TimeUnit.MILLISECONDS.toMinutes(diff);
                Log.v("syncLogDD", "\n\n\n**********************************+*");
                Log.v("syncLogDD", "time taken for sync " + syncedCount + " " + mins + "  " + secs + "  seconds");
                Log.v("syncLogDD", "***********************************");

                JSONObject logRes = new JSONObject();

                JsonUtils.put(logRes, "sync_start_time", syncStartTime.getTime());
                JsonUtils.put(logRes, "sync_stop_time", curDate.getTime());
                JsonUtils.put(logRes, "minutes", mins);
                JsonUtils.put(logRes, "seconds", secs);
                JsonUtils.put(logRes, "total_synced_reports", syncedCount);
                JsonUtils.put(logRes, "logs", logs);
                uploadLogs(logRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the notification builder and manager fields and reposts under id 220, showing the item
     * label and the dropdown or app text.
     */
    void updateNotification(String label, String status) {
        notification.setContentTitle(getApplicationContext().getString(R.string.syncing_key) + " " + label);
        notification.setContentText(status);
        notificationManager.notify(NOTIFICATION_ID, notification.build());
    }

    @Override
    public void onStopped() {
        super.onStopped();
        appContext.unregisterReceiver(syncReceiver);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return ListenableWorker.Result.success();
    }

    /**
     * The broadcast is sent only to this app's package, with a fresh UUID as sync_time and
     * syncedCompleted set when the queue is empty. In that case it only calls logSyncTime; the
     * worker itself keeps running.
     */
    private void broadcastCompletion(JSONObject item, String status) {
        Intent intent = new Intent();
        intent.setAction("dd_sync_completed_broadcast");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("metaData", item.toString());
        intent.putExtra("sync_status", status);
        intent.putExtra("sync_time", UUID.randomUUID().toString());
        intent.putExtra("syncedCompleted", getPendingCount() == 0);
        appContext.sendBroadcast(intent);
        if (getPendingCount() == 0) {
            logSyncTime(item);
        }
    }

    /**
     * The summary is posted as the multipart form field "bulkData" under a "logs" key. Only
     * success is logged, and the error callbacks do nothing.
     */
    private void uploadLogs(JSONObject logs) {
        JSONObject logObject = new JSONObject();
        JsonUtils.put(logObject, "logs", logs);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", logObject.toString())
                .build();

        ApiClient.getInstance(getApplicationContext())
                .create(ApiService.class)
                .postBulkData(body)
                .enqueue(new ApiCallback<ResponseBody>() {
                    @Override
                    public void onError(String errorMessage) {

                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }

                    @Override
                    public void onSuccess(ResponseBody body) {
                        Log.v("syncLogDD", "logs synced");
                    }

                    @Override
                    public void onNetworkError(IOException e) {

                    }
                });
    }

    /**
     * A "type" of "app" selects AppSyncJob and any other value selects DropdownSyncJob; the job
     * starts before the notification is updated. An empty queue sends one success broadcast with
     * empty metadata.
     */
    private void syncNext() {
        JSONObject item = firstPending();
        if (item != null) {
            if (item.optJSONObject("dd").optString("type").equals("app")) {
                currentJob = new AppSyncJob(getApplicationContext(), this, item);
            } else {
                currentJob = new DropdownSyncJob(getApplicationContext(), this, item);
            }
            Log.v("syncLogDD", "Requesting - " + item.optJSONObject("dd").optString("lbl"));
            currentJob.start();

            String ddOrAppLabel = (item.optJSONObject("dd").optString("type").equals("dd")) ? getApplicationContext().getString(R.string.dropdown) : getApplicationContext().getString(R.string.app);
            updateNotification(item.optJSONObject("dd").optString("lbl"), ddOrAppLabel);
        } else {
            broadcastCompletion(new JSONObject(), "success");
        }
    }

    // Cancels the running job when its field is in the given list.
    private boolean containsCurrent(JSONArray fields) {
        boolean found = false;
        if (currentJob != null) {
            String _id = currentJob.getId();
            // Compares the job's getId with every entry's "_id", so a duplicate entry cancels
            // twice. With no current job, it returns false.
            for (int i = 0; i < fields.length(); i++) {
                JSONObject o = fields.optJSONObject(i);
                if (o.optString("_id").equals(_id)) {
                    found = true;
                    currentJob.cancel();
                }
            }
        }
        return found;
    }

    @Override
    public void onSyncSuccess(JSONObject item) {
        removePending(item.optString("accountId"), item.optString("_id"));
        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        db.updateSyncStatus(item.optString("accountId"), item.optString("_id"), "success");
        syncedCount++;
        if (getPendingCount() == 0 && !hasFailures) {
            saveSyncedTime();
        }
        broadcastCompletion(item, "success");
        if (getPendingCount() > 0) {
            syncNext();
        }
    }

    /**
     * Saves the current time as day-month-year hours:minutes:seconds text, formatted with
     * Locale.US, under "offlineAppSyncedTime".
     */
    private void saveSyncedTime() {
        SimpleDateFormat dfmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        PrefsHelper.putString(getApplicationContext(), "offlineAppSyncedTime", dfmt.format(Calendar.getInstance().getTime()));
    }

    @Override
    public void onLog(JSONObject log) {
        logs.put(log);
    }

    @Override
    public void onSyncFailed(JSONObject item) {
        hasFailures = true;
        removePending(item.optString("accountId"), item.optString("_id"));
        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        db.updateSyncStatus(item.optString("accountId"), item.optString("_id"), "failed");
        broadcastCompletion(item, "failed");
        if (getPendingCount() > 0) {
            syncNext();
        }
    }
}
