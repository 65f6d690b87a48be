/*
 * Gives one app's report list page by page on reportsLiveData. loadReports and loadMoreReports use
 * isOffline to choose a path. loadRemote posts the parameters and builds rows from the reports
 * that saveReports returns. loadLocal reads stored rows by rowid on a background thread. Both
 * paths end in createReport, which reads appConfig and the summary resolver, and every load
 * publishes one result state, whose rows are null on failure.
 */
package mobi.calrono.appsv2.data;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.appsv2.FieldValueResolver;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The report list of one app. Online apps load their pages from the server (and keep a copy in
 * the local database); offline apps (type "app") read the records stored on the device. Each
 * loaded page is turned into list rows and published on reportsLiveData.
 *
 * A list row carries the summary labels of the app's linked page (its summary_fields_objs, one
 * key per label, e.g. leftTopLbl), the status keys the row shows, and the whole report under
 * full_report.
 */
public class ReportRepository {
    /**
     * Sets the size of a local page only; server pages are sized by the server.
     */
    static final int PAGE_SIZE = 20;

    public MutableLiveData<ReportsState> reportsLiveData = new MutableLiveData<>();

    Context context;
    String accountId;
    String userId;
    JSONObject appConfig;
    boolean searchMode;
    /**
     * Summary labels are resolved through "summary_fields".
     */
    FieldValueResolver resolver = new FieldValueResolver("summary_fields");

    public ReportRepository(Context context, String accountId, String userId, JSONObject appConfig, boolean searchMode) {
        this.context = context;
        this.accountId = accountId;
        this.userId = userId;
        // A null config becomes empty, so isOffline is false and loads go to the server.
        this.appConfig = appConfig != null ? appConfig : new JSONObject();
        this.searchMode = searchMode;
    }

    public boolean isOffline() {
        return appConfig.optString("type").equals("app");
    }

    /**
     * Loads the first page with the given request parameters. initial marks the load made when
     * the screen opens.
     */
    public void loadReports(JSONObject params, boolean initial) {
        // The loading state comes first and loadMore is false, so the result replaces the list.
        // Offline, params are not used and the newest stored page is read.
        reportsLiveData.setValue(new ReportsState(true, false, null));
        if (isOffline()) {
            loadLocal(null, false);
        } else {
            loadRemote(params, false);
        }
    }

    /**
     * Loads the page after lastReport, with the filters and tags the list is shown with.
     */
    public void loadMoreReports(JSONObject lastReport, JSONObject filters, JSONArray filterTags) {
        if (isOffline()) {
            loadLocal(lastReport, true);
            return;
        }
        // Server pages after the first are asked for with groupByStages, the app, user and
        // account, any non-empty filters and tags, and the sequence of lastReport.
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "groupByStages", 1);
        JsonUtils.put(params, "appId", appConfig.optString("_id"));
        JsonUtils.put(params, "userId", userId);
        JsonUtils.put(params, "accountId", accountId);
        if (filters != null && filters.length() > 0) {
            JsonUtils.put(params, "filters", filters);
        }
        if (filterTags != null && filterTags.length() > 0) {
            JsonUtils.put(params, "filter_tags", filterTags);
        }
        if (lastReport != null) {
            JSONObject full = lastReport.optJSONObject("full_report");
            // The row's own "sequence" wins. Otherwise the sequence comes from full_report, and ""
            // is used when neither has one.
            JsonUtils.put(params, "sequence", lastReport.optString("sequence", full != null ? full.optString("sequence") : ""));
        }
        loadRemote(params, true);
    }

    private void loadRemote(JSONObject params, final boolean loadMore) {
        // The whole parameter object goes as one form field, "bulkData".
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", params.toString())
                .build();
        ApiClient.from(context).create(ApiService.class).searchReports(body).enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                JSONObject response;
                try {
                    response = JsonUtils.parseObject(responseBody.string());
                } catch (Exception e) {
                    response = null;
                }
                // Rows are built only when "success" is true and "result" is an object; every
                // other outcome publishes a null result, which ends the loading state.
                if (response != null && response.optBoolean("success") && response.optJSONObject("result") != null) {
                    JSONArray reports = response.optJSONObject("result").optJSONArray("reports");
                    // Rows are built from the array that saveReports returns, not from the raw
                    // response.
                    JSONArray saved = AppDatabase.getInstance(context).saveReports(reports, appConfig.optString("_id"), accountId, true);
                    reportsLiveData.setValue(new ReportsState(false, loadMore, toReportList(saved)));
                } else {
                    reportsLiveData.setValue(new ReportsState(false, loadMore, null));
                }
            }

            @Override
            public void onNetworkError(IOException e) {
                reportsLiveData.setValue(new ReportsState(false, loadMore, null));
            }

            @Override
            public void onFailure(Throwable t) {
                reportsLiveData.setValue(new ReportsState(false, loadMore, null));
            }

            @Override
            public void onError(String message) {
                reportsLiveData.setValue(new ReportsState(false, loadMore, null));
            }
        });
    }

    private void loadLocal(final JSONObject lastReport, final boolean loadMore) {
        // The query runs off the main thread, and the result is published from onPostExecute.
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                return readStoredReports(lastReport);
            }

            @Override
            protected void onPostExecute(JSONArray reports) {
                reportsLiveData.setValue(new ReportsState(false, loadMore, toReportList(reports)));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The stored records of this app, newest first, a page after lastReport.
     */
    JSONArray readStoredReports(JSONObject lastReport) {
        JSONArray reports = new JSONArray();
        String sql = "SELECT data FROM reports WHERE app_id = ? AND account_id = ?";
        String[] args = new String[]{appConfig.optString("_id"), accountId};
        if (lastReport != null && !lastReport.optString("_id").equals("")) {
            // Pages go by rowid. If lastReport is stored at rowid 41, the next page takes rows
            // below 41. If its id is not stored, the subquery is NULL and the page comes back
            // empty.
            sql += " AND rowid < (SELECT MIN(rowid) FROM reports WHERE report_id = ?)";
            args = new String[]{appConfig.optString("_id"), accountId, lastReport.optString("_id")};
        }
        // Higher rowids come first, so the page is newest first and holds at most 20 rows.
        sql += " ORDER BY rowid DESC LIMIT " + PAGE_SIZE;
        Cursor cursor = AppDatabase.getInstance(context).getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                JSONObject report = JsonUtils.parseObject(cursor.getString(0));
                if (report != null) reports.put(report);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            AppDatabase.closeCursor(cursor);
        }
        return reports;
    }

    /**
     * The summary labels of the app's linked page; empty when the app has none.
     */
    private JSONObject getSummaryFields() {
        JSONArray pages = appConfig.optJSONArray("pages");
        String linkedPage = appConfig.optString("linked_page");
        if (pages != null) {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.optJSONObject(i);
                // The page whose "_id" equals linked_page is used; if several match, the first
                // wins.
                if (page != null && page.optString("_id").equals(linkedPage)) {
                    JSONObject summary = page.optJSONObject("summary_fields_objs");
                    return summary != null ? summary : new JSONObject();
                }
            }
        }
        return new JSONObject();
    }

    /**
     * The list row of one report.
     */
    public JSONObject createReport(JSONObject report) {
        JSONObject row = new JSONObject();
        // A null report gives an empty row.
        if (report == null) return row;
        String[] keys = {"_id", "temporary_report_id", "sequence", "status", "custom_status", "modified_on",
                "is_read", "draftReport", "isEditable", "has_saved_reports", "is_pending_report", "delete_status",
                "image", "repId", "report_open_type", "nodeId", "report_user_id", "record_version"};
        for (String key : keys) {
            // Only keys the report has are copied, so a missing key stays missing instead of
            // becoming null.
            if (report.has(key)) JsonUtils.put(row, key, report.opt(key));
        }
        JSONObject summaryFields = getSummaryFields();
        Iterator<String> labels = summaryFields.keys();
        while (labels.hasNext()) {
            String label = labels.next();
            JSONObject field = summaryFields.optJSONObject(label);
            if (field == null) continue;
            // Each label is filled with the display text of the resolved field. For example,
            // {"leftTopLbl":{...}} puts that field's text under "leftTopLbl".
            JsonUtils.put(row, label, FieldValueResolver.displayText(resolver.resolve(field, report)));
        }
        JsonUtils.put(row, "full_report", report);
        return row;
    }

    public ArrayList<JSONObject> toReportList(JSONArray reports) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        // A null array gives an empty list, and entries that are not objects are skipped.
        for (int i = 0; reports != null && i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i);
            if (report != null) rows.add(createReport(report));
        }
        return rows;
    }

    public ArrayList<JSONObject> toReportItems(JSONArray reports) {
        // Gives exactly the rows toReportList gives.
        return toReportList(reports);
    }
}
