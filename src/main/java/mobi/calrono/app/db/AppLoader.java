package mobi.calrono.app.db;

import android.content.Context;

import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.stages.ProcessDefinition;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads app definitions kept in AppDatabase as ProcessDefinitions, and stores the leave,
 * holiday and workday profiles of the current account.
 */
public class AppLoader {

    private final Context context;

    public AppLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The app stored for the account, else the app under that id for any account; null when the
     * app is not stored.
     */
    public ProcessDefinition loadApp(String appId, String accountId) {
        AppDatabase db = AppDatabase.getInstance(context);
        JSONObject app = db.getAppInfo(appId, accountId);
        if (app == null) {
            app = db.getAppDetails(appId, null);
        }
        return app != null ? new ProcessDefinition(app, context) : null;
    }

    public ProcessDefinition load(String appId, String accountId) {
        return loadApp(appId, accountId);
    }

    public ProcessDefinition getApp(String appId, String accountId) {
        return loadApp(appId, accountId);
    }

    public ProcessDefinition loadProcess(String appId, String userId) {
        return loadApp(appId, userId);
    }

    /**
     * Kept under taskType + "_" + the current account id, where the leave sync reads them.
     */
    public void saveProfiles(JSONArray profiles, String taskType) {
        if (profiles == null) return;
        String accountId = PrefsHelper.getString(context, "currentAccountId");
        PrefsHelper.putArrayPref(context, taskType + "_" + accountId, profiles);
    }
}
