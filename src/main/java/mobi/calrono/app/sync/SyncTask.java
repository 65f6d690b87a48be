package mobi.calrono.app.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.misdashboard.DashboardUpdateTask;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the cached resource versions of all accounts to the sync url (params: url, then the
 * versions as JSON text) and stores what the server returns for each account into that account's
 * details, except its apps, which go to AppDatabase where the app list and AppLoader read them,
 * and its dashboard change notices ("dashboard_updates"), each applied by a DashboardUpdateTask.
 * The open app list is then told to reload ("update-app-list"), and the screens waiting for the
 * account's details ("app-updated", through LocalBroadcastManager) to read them. The offline apps and dropdowns an
 * account's answer names ("field_dropdown_fields") are marked pending and handed to
 * OfflineAppReportsSyncService: a running one takes them by "dd_sync_broadcast", a new one reads
 * them from the database.
 */
public class SyncTask extends AsyncTask<String, Void, Boolean> {

    private static final OkHttpClient httpClient = new OkHttpClient();

    private final Context context;
    private final int mode;
    private final JSONObject cachedVersions;
    private final List<String> dashboardUpdates = new ArrayList<>();
    private final JSONObject offlineFields = new JSONObject();

    public SyncTask(Context context, int mode, JSONObject cachedVersions) {
        this.context = context.getApplicationContext();
        this.mode = mode;
        this.cachedVersions = cachedVersions;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String url = params[0];
        String body = params.length > 1 ? params[1] : String.valueOf(cachedVersions);
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "mode", mode);
        JsonUtils.put(payload, "versions", JsonUtils.prepareJsonObject(body));
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload.toString()))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            JSONObject reply = JsonUtils.parseObject(response.body() == null ? null : response.body().string());
            if (!response.isSuccessful() || reply == null || !reply.optBoolean("success")) return false;
            JSONObject result = reply.optJSONObject("result");
            if (result == null) return true;
            Iterator<String> accountIds = result.keys();
            while (accountIds.hasNext()) {
                String accountId = accountIds.next();
                JSONObject updates = result.optJSONObject(accountId);
                if (updates == null) continue;
                Object apps = updates.remove("apps");
                if (apps instanceof JSONArray) AppDatabase.getInstance(context).saveApps((JSONArray) apps, accountId);
                Object notices = updates.remove("dashboard_updates");
                for (int i = 0; notices instanceof JSONArray && i < ((JSONArray) notices).length(); i++) {
                    JSONObject notice = ((JSONArray) notices).optJSONObject(i);
                    if (notice == null) continue;
                    JsonUtils.put(notice, "accountId", accountId);
                    dashboardUpdates.add(notice.toString());
                }
                Object fields = updates.remove("field_dropdown_fields");
                if (fields instanceof JSONArray && ((JSONArray) fields).length() > 0) {
                    AppDatabase.getInstance(context).saveFieldDropdowns(JsonUtils.toList((JSONArray) fields), accountId);
                    AppDatabase.getInstance(context).markFieldDropdownsPending(JsonUtils.toList((JSONArray) fields), accountId);
                    JsonUtils.put(offlineFields, accountId, fields);
                }
                JSONObject details = JsonUtils.getAccountDetails(context, accountId);
                Iterator<String> keys = updates.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JsonUtils.put(details, key, updates.opt(key));
                }
                PrefsHelper.putJson(context, "userDetails_" + accountId, details);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.e("SyncTask", "sync failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        for (String notice : dashboardUpdates) {
            new DashboardUpdateTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notice);
        }
        context.sendBroadcast(new Intent("update-app-list").putExtra("updated", updated));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("app-updated"));
        if (offlineFields.length() > 0) {
            Iterator<String> accountIds = offlineFields.keys();
            while (accountIds.hasNext()) {
                String accountId = accountIds.next();
                context.sendBroadcast(new Intent("dd_sync_broadcast").setPackage(context.getPackageName())
                        .putExtra("accountId", accountId)
                        .putExtra("field_dropdown_fields", offlineFields.optJSONArray(accountId).toString()));
            }
            context.startService(new Intent(context, OfflineAppReportsSyncService.class));
        }
    }
}
