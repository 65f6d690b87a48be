package mobi.calrono.appsv2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.calrono.app.db.AppLoader;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.stages.ProcessDefinition;
import mobi.calrono.app.util.PendingObjectStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen that runs an app: AppReportActivity's record flow, started from the app lists,
 * searches, notifications and other records. "appId" names the app (for a notification, the
 * "notification_data" JSON carries it with the record's "_id"). What opens first follows the
 * extras:
 * - "ccAppCode": the customers or contacts list as a picker for the "ccDDField" dropdown; the
 *   chosen record comes back with result code 1 (returnSelectedReport).
 * - "workingCopyUUID" with "linked_page": that page of the record read-only, for the node held
 *   under "nodeUUID" (the record itself when there is none).
 * - "workingCopyUUID": the record, opened as openReportOnLoad decides.
 * - "get_report_from_db" or a notification: the record stored on the device under "_id" or
 *   "temporary_report_id" ("is_offline_app" marks an offline app's record editable).
 * - otherwise the app's landing list.
 * Screens opened from another record ("search", "linked_page", ccAppCode) close on the last back.
 */
public class AppFieldDisplyActivity extends AppReportActivity {
    /**
     * Whether the device is online, refreshed on every resume. Pickers that load options from the
     * server open only when online.
     */
    public boolean isOnline = true;
    /**
     * This screen answers app-sourced multi-selects with their own request code.
     */
    public boolean supportsAppMultiSelect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_app_field_display);
        toolbar = findViewById(R.id.toolbar);
        searchInput = findViewById(R.id.searchInput);
        rootView = findViewById(R.id.searchSection);
        container = findViewById(R.id.container);
        setSupportActionBar(toolbar);
        initToolbarTheme();

        Intent intent = getIntent();
        JSONObject notification = null;
        accountId = currentAccountId;
        userId = accountDetails != null ? accountDetails.optString("userId") : "";
        String appToOpen = intent.getStringExtra("appId");
        if (intent.getBooleanExtra("notification", false)) {
            notification = parse(intent.getStringExtra("notification_data"));
            if (!notification.optString("accountId").equals("")) accountId = notification.optString("accountId");
            appToOpen = !notification.optString("appId").equals("") ? notification.optString("appId") : notification.optString("app_id");
        }

        ProcessDefinition app = appToOpen != null ? new AppLoader(this).loadApp(appToOpen, accountId) : null;
        if (app == null || app.getJson() == null) {
            Toast.makeText(getApplicationContext(), R.string.app_page_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setReportEntry(app);
        loadAppDefinition(app.getJson());
        JSONObject summary = new JSONObject();
        try {
            summary.put(getAppId(), app.getJson());
            if (!appCode.equals("")) summary.put(appCode, app.getJson());
            // A customer's contacts are the contacts app's records, listed as that app lists them.
            ProcessDefinition contacts = appCode.equals("customers") ? new AppLoader(this).loadApp("582c3594d517f006dd6ff482", accountId) : null;
            if (contacts != null && contacts.getJson() != null) summary.put("contacts", contacts.getJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setAppSummary(summary);
        if (intent.getStringExtra("app_name") != null) {
            toolbar.setTitle(intent.getStringExtra("app_name"));
        } else {
            toolbar.setTitle(getAppName());
        }
        pageStack = new ArrayList<>();

        if (intent.getStringExtra("ccAppCode") != null) {
            isStandalone = true;
            pendingAction = intent.getStringExtra("ccAppCode");
            fieldDefinition = parse(intent.getStringExtra("ccDDField"));
            Bundle data = new Bundle();
            data.putString("activity", pendingAction);
            openCustomerContact(data);
        } else if (intent.getStringExtra("workingCopyUUID") != null && intent.getStringExtra("linked_page") != null) {
            isStandalone = true;
            JSONObject record = (JSONObject) PendingObjectStore.take(intent.getStringExtra("workingCopyUUID"));
            JSONObject node = intent.getStringExtra("nodeUUID") != null
                    ? (JSONObject) PendingObjectStore.take(intent.getStringExtra("nodeUUID")) : record;
            openPageForNode(record != null ? record : new JSONObject(), node != null ? node : new JSONObject(),
                    intent.getStringExtra("linked_page"));
        } else if (intent.getStringExtra("workingCopyUUID") != null) {
            isStandalone = true;
            openRecord((JSONObject) PendingObjectStore.take(intent.getStringExtra("workingCopyUUID")));
        } else if (intent.getBooleanExtra("get_report_from_db", false) || notification != null) {
            isStandalone = true;
            String id = notification != null ? notification.optString("_id") : intent.getStringExtra("_id");
            String tempId = notification != null ? notification.optString("temporary_report_id") : intent.getStringExtra("temporary_report_id");
            openRecord(getDataStore().loadReport(intent.getBooleanExtra("is_offline_app", false), getAppId(), accountId, id, tempId));
        } else {
            openHome();
        }
    }

    /**
     * A record that could not be found shows the app's landing list instead.
     */
    private void openRecord(JSONObject record) {
        if (record == null) {
            Toast.makeText(getApplicationContext(), R.string.app_page_not_found, Toast.LENGTH_LONG).show();
            openHome();
            return;
        }
        mode = "edit";
        pageMode = "edit";
        isEditable = record.optBoolean("isEditable");
        setReport(record);
        pageStack.clear();
        pageStack.add(record);
        openReportOnLoad(record);
    }

    /**
     * Customers and contacts open their own list screen; other apps their landing list.
     */
    private void openHome() {
        Bundle data = new Bundle();
        data.putString("appId", getAppId());
        if (appCode.equals("customers") || appCode.equals("contacts")) {
            data.putString("activity", appCode);
            openCustomerContact(data);
        } else {
            openLandingPage(data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        isOnline = info != null && info.isConnected();
    }

    private static JSONObject parse(String text) {
        try {
            return text != null ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
