/*
 * Runs a foreground service that works through a queue of offline reports one sync job at a time.
 * onStartCommand posts the ongoing notification and calls startSync, which fills the static
 * pendingReports map from the database on a pool thread; syncNext then starts an AppSyncJob or
 * DropdownSyncJob for the first entry. Each job reports back through the SyncListener callbacks,
 * which store its status, broadcast the result and call syncNext again while entries remain. Once
 * the map is empty, the run's timing and job logs are uploaded and the service stops. A receiver
 * for "dd_sync_broadcast" edits the queue mid-run and cancels the running job when its field is
 * named.
 */
package mobi.calrono.app.sync;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;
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

public class OfflineAppReportsSyncService extends Service implements SyncListener {
    /**
     * Static, so every instance in the process shares it and it outlives a single start; it is
     * separate from the worker class's map of the same name. Keys have the form "accountId_id",
     * e.g. "acc1_f42", and each value holds the field under "dd" plus a "pagination" entry.
     */
    static HashMap<String, JSONObject> pendingReports;
    /**
     * Counts successful jobs in the current run: onStartCommand resets it, onSyncSuccess adds one,
     * and logSyncTime reports it as total_synced_reports.
     */
    static int syncedCount;
    /**
     * Assigned only in syncNext, so once a job has started it stays non-null, and containsCurrent
     * compares incoming field ids with its getId.
     */
    SyncJob currentJob;
    private androidx.core.app.NotificationCompat.Builder notification;
    /**
     * The same id is passed to startForeground, so notify in updateNotification replaces the
     * foreground notification instead of adding a second one.
     */
    final int NOTIFICATION_ID = 220;
    private NotificationManager notificationManager;
    /**
     * Set in onStartCommand; logSyncTime subtracts it from the finish time.
     */
    Date syncStartTime;
    /**
     * Set by onSyncFailed; saveSyncedTime runs only while this is still false.
     */
    boolean hasFailures;

    /**
     * Gathers every entry jobs pass to onLog, in arrival order, and logSyncTime sends the whole
     * array with the timing summary.
     */
    JSONArray logs = new JSONArray();

    public OfflineAppReportsSyncService() {
    }

    // Returns the first queued report, or null when nothing is pending.
    private static JSONObject firstPending() {
        if (pendingReports != null) {
            // "First" means first in HashMap iteration order, which follows key hashes rather than
            // the order reports were queued; the loop returns on its first pass.
            for (Map.Entry<String, JSONObject> item : pendingReports.entrySet()) {
                return pendingReports.get(item.getKey());
            }
        }
        return null;
    }

    static {
        // Starts with an empty map and a zero count when the class loads, so getPendingCount works
        // before any sync has run.
        pendingReports = new HashMap<>();
        syncedCount = 0;
    }

    /**
     * The "isDelete" extra chooses between the delete path and the field-sync path; each reads its
     * JSON array from its own extra and uses the broadcast's single accountId. A missing or
     * unparsable array reaches the handler as null, which it treats as nothing to do.
     */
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
     * If the running job's field is among those deleted, containsCurrent has already cancelled it,
     * so the queue is reloaded from the database and the next job starts. Otherwise only the
     * matching in-memory entries are dropped and the running job carries on.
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
     * containsCurrent runs first, so a job on one of these fields is cancelled before the database
     * saves the new field data and marks it pending. If a job was cancelled, the queue is rebuilt
     * from the database, which by then includes these fields.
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
                // New fields are queued in memory only when no running job was affected; an idle
                // service starts on them.
                boolean idle = currentJob == null || getPendingCount() == 0;
                // idle is read before queueing because afterwards getPendingCount is at least one.
                // For example, with no job started yet, idle is true and syncNext begins on one of
                // the newly queued entries.
                queueReports(fields, accountId);
                if (idle) {
                    syncNext();
                }
            }
        }
    }

    /**
     * Every listed field is removed under the broadcast's one accountId, so an entry queued under
     * another account stays.
     */
    private void removePendingFor(JSONArray list, String accountId) {
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                removePending(accountId, item.optString("_id"));
            }
        }
    }

    /**
     * Zero also covers a null map; callers treat zero as the end of the run.
     */
    public int getPendingCount() {
        if (pendingReports == null)
            return 0;
        return pendingReports.size();
    }

    /**
     * Each field is wrapped in a new report object, with the field under "dd" and "pagination"
     * passed to JsonUtils.put as null. A field queued twice under the same "accountId_id" key
     * overwrites its earlier entry, so it holds one slot.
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

    /**
     * Recreates the map if it is null, then adds or overwrites by key.
     */
    public static void putPending(String key, JSONObject reportItem) {
        if (pendingReports == null)
            pendingReports = new HashMap<>();
        pendingReports.put(key, reportItem);
    }

    /**
     * Builds the same "accountId_key" form that queueReports stores; a key that is not present
     * leaves the map unchanged.
     */
    public static void removePending(String accountId, String key) {
        if (pendingReports != null) {
            String removeKey = accountId + "_" + key;
            pendingReports.remove(removeKey);
        }
    }

    /**
     * Every dot in the combined key, including any in the accountId, becomes an underscore before
     * lookup: "a.b" and "x.y" give "a_b_x_y". Only keys stored in that form match.
     */
    public static boolean isPending(String accountId, String key) {
        key = accountId + "_" + key;
        return pendingReports != null && pendingReports.containsKey(key.replace(".", "_"));
    }

    /**
     * Acts only when the queue is empty. mins and secs are both whole totals of the elapsed time,
     * not minutes plus a remainder: 125000 ms gives mins 2 and secs 125. Any exception here is
     * printed and swallowed, so completion handling carries on.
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

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dd_sync_broadcast");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    /**
     * Each start rebuilds the builder and calls startForeground before any work. It then resets
     * the run's counter and start time and broadcasts "Started" with no metaData extra, before
     * loading the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notification = new androidx.core.app.NotificationCompat.Builder(
                getApplicationContext(), "calrono_notification_channel_id"
        );
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        notification.setSmallIcon(R.drawable.logo_small);
        notification.setContentTitle(getApplicationContext().getString(R.string.syncing));
        notification.setContentText("");
        notification.setOngoing(true);
        startForeground(NOTIFICATION_ID, notification.build());
        syncedCount = 0;
        syncStartTime = Calendar.getInstance().getTime();

        {
            Intent bi = new Intent();
            bi.setAction("dd_sync_completed_broadcast");
            bi.putExtra("sync_status", "Started");
            sendBroadcast(bi);
        }


        startSync(intent);
        // If the process is killed, the system hands this same intent back, so startSync sees the
        // same manual-sync extras again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Must run after onStartCommand has set the builder and manager. It retitles the syncing
     * notification with the item's label and shows the dropdown or app text below it.
     */
    void updateNotification(String label, String status) {
        notification.setContentTitle(getApplicationContext().getString(R.string.syncing_key) + " " + label);
        notification.setContentText(status);
        notificationManager.notify(NOTIFICATION_ID, notification.build());
    }

    /**
     * Each entry carries its own accountId and _id. The stored report is read from the database
     * and queued under "accountId_id". Entries for which the database returns null are skipped,
     * and entries already queued are kept.
     */
    private void restoreManual(JSONArray list) {
        if (list != null && list.length() > 0) {
            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                String key = o.optString("accountId") + "_" + o.optString("_id");
                JSONObject reportItem = db.getPendingReport(o.optString("_id"), o.optString("accountId"));
                if (reportItem != null)
                    putPending(key, reportItem);
            }
        }
    }

    /**
     * Database reads run on the thread pool. onPostExecute returns to the main thread before
     * syncNext starts a job and updates the notification, unless a job is already running, which
     * moves on to the queue when it ends. A manual sync adds only the listed reports; any other
     * start replaces the queue with every pending report.
     */
    private void startSync(Intent intent) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AppDatabase db = AppDatabase.getInstance(getApplicationContext());

                boolean isM = intent.getBooleanExtra("isManualSync", false);

                if (isM) {
                    JSONArray list = JsonUtils.toJsonArray(intent.getStringExtra("list"));
                    restoreManual(list);
                } else {
                    pendingReports = db.getPendingReports();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (currentJob == null || getPendingCount() == 0) {
                    syncNext();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null lets the service be started but not bound.
        return null;
    }

    /**
     * The broadcast is limited to this package. sync_time is a fresh random UUID, so every
     * broadcast carries a distinct value, and syncedCompleted tells receivers whether the queue is
     * now empty. When it is, the run's log is uploaded and the service stops itself.
     */
    private void broadcastCompletion(JSONObject item, String status) {
        Intent intent = new Intent();
        intent.setAction("dd_sync_completed_broadcast");
        intent.setPackage(getPackageName());
        intent.putExtra("metaData", item.toString());
        intent.putExtra("sync_status", status);
        intent.putExtra("sync_time", UUID.randomUUID().toString());
        intent.putExtra("syncedCompleted", getPendingCount() == 0);
        sendBroadcast(intent);
        if (getPendingCount() == 0) {
            logSyncTime(item);
            stopSelf();
        }
    }

    /**
     * The summary is nested under "logs" and posted as the multipart form field "bulkData". The
     * call is asynchronous; only success is logged, the error callbacks do nothing, and nothing is
     * retried.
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
     * The job starts before the notification is updated. A "type" of "app" in the item's "dd"
     * object selects AppSyncJob, and every other value selects DropdownSyncJob. With an empty
     * queue, it broadcasts success with empty metadata and stops.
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
            stopSelf();
        }
    }

    // Cancels the running job when its field is in the given list.
    private boolean containsCurrent(JSONArray fields) {
        boolean found = false;
        if (currentJob != null) {
            String _id = currentJob.getId();
            // Matching compares the job's getId with each entry's "_id" and scans the whole list,
            // so a field listed twice calls cancel twice. With no job running, it returns false
            // without reading the list.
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
     * The current time is stored as day-month-year hours:minutes:seconds text, formatted with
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
