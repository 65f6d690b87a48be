package mobi.calrono.appsv2;

import android.widget.Toast;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

/**
 * Reply to uploading a report's pages (uploadNodes). The saved report the server returns is
 * stored and shown on the landing list; the rule the server matched moves the current page to
 * its stage, and when the user keeps working on the report its editor opens again. A failed
 * upload shows an error and leaves the report as it was.
 */
public class ReportUploadCallback implements ResponseCallback {
    AppReportActivity activity;
    StageFinder stageFinder;
    UploadCallbacks callbacks;
    boolean editAfterSave;

    public ReportUploadCallback(AppReportActivity activity, StageFinder stageFinder, UploadCallbacks callbacks, boolean editAfterSave) {
        this.activity = activity;
        this.stageFinder = stageFinder;
        this.callbacks = callbacks;
        this.editAfterSave = editAfterSave;
    }

    @Override
    public void onResponse(String response, int statusCode) {
        if (activity.isFinishing()) return;
        JSONObject res = statusCode == 200 ? JsonUtils.toJsonObject(response) : null;
        if (res == null || !res.optBoolean("success") || res.optJSONObject("result") == null) {
            Toast.makeText(activity, R.string.error_in_report, Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject result = res.optJSONObject("result");
        JSONObject report = result.optJSONObject("reports");
        if (report != null) {
            AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
            boolean deletePages = db.shouldDeletePages(report);
            db.storeReport(report, activity.getAppId(), activity.getAccountId(), deletePages);
            activity.refreshLandingReport(report, deletePages);
        }
        if (callbacks != null && result.optJSONObject("rule") != null) {
            callbacks.applyRule(result.optJSONObject("rule"));
        }
        if (editAfterSave && report != null) {
            activity.startEditing(report);
        }
    }
}
