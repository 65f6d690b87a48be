/*
 * onCreate parses the field and selection extras into field and selectedReports, then takes one of
 * two paths: a single-select field with its own "options" is listed at once, while any other
 * field, every multi-select included, starts loadOptions. Each loadOptions sends the current
 * nextPage with the request. onOptions runs on the UI thread and either appends the page or
 * replaces the list, then stores the next cursor; loading and nextPage together gate the scroll
 * listener. On Done the selected records go into PendingObjectStore under a random UUID, and only
 * that key comes back in the result, as "dataUUID".
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.dropdown.DropdownRequester;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picker for a dropdown or multi-select field. The field comes as "appData"; a field with its own
 * "options" lists them (single select, answered by SingleSelectAdapter), any other field fetches
 * its options from the server with the "ddFilterVal" condition values and lists them as records
 * (DropdownAdapter), a page at a time as the list reaches its end. The current selection comes as "selectedList" (a record or a JSON array of
 * records) or as an array held under "dataUUID". A single pick returns result code 1 at once; a
 * multi-select returns code 1 with the chosen records under "data" when Done is tapped.
 */
public class DropdownActivity extends BaseActivity {

    /**
     * Typefaces of the list rows.
     */
    public static class AppFonts {
        /**
         * Both fields are set to the same provider, so a row that reads either one gets the same
         * typefaces.
         */
        public final FontProvider fonts;
        public final FontProvider fontHelper;

        AppFonts(FontProvider provider) {
            fonts = provider;
            fontHelper = provider;
        }
    }

    public AppFonts app;
    public JSONObject field;
    public JSONArray dependantFields;
    String fieldId;
    String appId;
    String userId;
    boolean multiSelect;
    /**
     * Keyed by each record's "_id" in insertion order, which sets the order of the Done array. A
     * repeated id replaces the record but keeps its first place, e.g. a, b, a' gives a', b.
     */
    Map<String, JSONObject> selectedReports = new LinkedHashMap<>();
    ListView listView;
    ProgressBar progressBar;
    TextView emptyView;
    DropdownAdapter reportAdapter;
    DropdownRequester requester = new DropdownRequester();
    /**
     * Pagination value from the last response. When it is non-null, more pages exist, and
     * onOptions appends the next page instead of replacing the list.
     */
    Object nextPage;
    /**
     * True while a request is out, so scrolling to the end does not send a second one.
     */
    boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown_list);
        app = new AppFonts(FontProvider.getInstance(this));
        listView = findViewById(R.id.list);
        progressBar = findViewById(R.id.progress);
        emptyView = findViewById(R.id.emptyMsg);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Missing or malformed appData gives an empty object, so fieldId, the type and the title
        // fall back to empty strings instead of throwing.
        field = parseObject(getIntent().getStringExtra("appData"));
        fieldId = field.optString("_id");
        appId = getIntent().getStringExtra("appId");
        userId = getIntent().getStringExtra("userId");
        // Any type other than exactly "multiSelect", a missing one included, is treated as single
        // select.
        multiSelect = field.optString("type").equals("multiSelect");
        setTitle(field.optString("lbl"));
        if (getIntent().getStringExtra("dependantFields") != null) {
            // Kept only so it can be sent back unchanged with the Done result.
            dependantFields = parseArray(getIntent().getStringExtra("dependantFields"));
        }
        // Must run before either adapter is built, because both are given the selection.
        readSelection();

        JSONArray options = field.optJSONArray("options");
        // A multi-select field takes the server path even when it carries its own options.
        if (options != null && !multiSelect) {
            // Only the first selected record counts here; with none, an empty object makes the
            // preselected id an empty string.
            JSONObject selected = selectedReports.isEmpty() ? new JSONObject() : selectedReports.values().iterator().next();
            listView.setAdapter(new SingleSelectAdapter(this, options, selected.optString("_id"),
                    fieldId, fieldId));
            showEmpty(options.length() == 0);
        } else {
            // Starts with no rows; onOptions fills reports after each response.
            reportAdapter = new DropdownAdapter(this, field, new JSONArray(), fieldId, selectedReports, false);
            listView.setAdapter(reportAdapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // first + visible >= total holds once the last row is on screen, e.g. 15 + 5 >=
                // 20. Before the first reply nextPage is null and loading is true, so the empty
                // list (0 + 0 >= 0) requests nothing.
                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // Reaching the end of the list asks for the server's next page.
                    if (nextPage != null && !loading && first + visible >= total) loadOptions();
                }
            });
            loadOptions();
        }
    }

    /**
     * A "dataUUID" extra takes precedence: when it is present, "selectedList" is not read, even if
     * the held object is not a JSONArray.
     */
    private void readSelection() {
        JSONArray selection = null;
        if (getIntent().getStringExtra("dataUUID") != null) {
            Object held = PendingObjectStore.take(getIntent().getStringExtra("dataUUID"));
            if (held instanceof JSONArray) selection = (JSONArray) held;
        } else if (getIntent().getStringExtra("selectedList") != null) {
            // The first non-space character picks the form: "[" is an array of records and "{" is
            // one record; any other text leaves the selection empty.
            String list = getIntent().getStringExtra("selectedList").trim();
            if (list.startsWith("[")) {
                selection = parseArray(list);
            } else if (list.startsWith("{")) {
                selection = new JSONArray().put(parseObject(list));
            }
        }
        if (selection != null) {
            for (int i = 0; i < selection.length(); i++) {
                JSONObject item = selection.optJSONObject(i);
                // Entries that are not objects are skipped, and records without "_id" all share
                // the key "", so the last of them wins.
                if (item != null) selectedReports.put(item.optString("_id"), item);
            }
        }
    }

    private void loadOptions() {
        // Set before the request so the scroll listener stays idle until onOptions clears it.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        // Without a "ddFilterVal" extra the filter is null; a missing appId or userId is sent as
        // an empty string.
        JSONObject filter = getIntent().getStringExtra("ddFilterVal") != null
                ? parseObject(getIntent().getStringExtra("ddFilterVal")) : null;
        // runOnUiThread moves onOptions, which changes views, onto the UI thread.
        requester.fetchOptions(this, field, filter, appId != null ? appId : "", userId != null ? userId : "",
                getFormatOptions(), (response, statusCode) -> runOnUiThread(() -> onOptions(response, statusCode)), nextPage);
    }

    private void onOptions(String response, int statusCode) {
        // A reply that arrives after the activity has begun finishing is dropped without touching
        // its views.
        if (isFinishing()) return;
        progressBar.setVisibility(View.GONE);
        loading = false;
        // A next page adds to the options listed so far.
        JSONArray options = nextPage != null ? reportAdapter.reports : new JSONArray();
        // Cleared before the reply is read, so a failed or empty page ends paging.
        nextPage = null;
        // A non-200 status or a null body adds nothing. A failed first page shows the empty
        // message; a failed later page keeps the rows already listed.
        if (statusCode == 200 && response != null) {
            JSONObject resp = parseObject(response);
            JSONArray page = resp.optJSONArray("options");
            for (int i = 0; page != null && i < page.length(); i++) options.put(page.opt(i));
            // A cursor is kept only when this page had rows and "pagination" is present and not
            // null. An empty page stops paging even if the server still sends a cursor.
            if (page != null && page.length() > 0 && !resp.isNull("pagination")) nextPage = resp.opt("pagination");
        }
        reportAdapter.reports = options;
        reportAdapter.notifyDataSetChanged();
        showEmpty(options.length() == 0);
    }

    private void showEmpty(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * The format settings of the values shown are those of the account.
     */
    public String getFormatOptions() {
        // An "accountId" extra overrides the account id that BaseActivity gives.
        String accountId = getIntent().getStringExtra("accountId");
        return accountId != null ? accountId : getAccountId();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_menu, menu);
        menu.findItem(R.id.done).setVisible(multiSelect);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            JSONArray selected = new JSONArray();
            // Records come out in selectedReports order.
            for (JSONObject report : selectedReports.values()) {
                selected.put(report);
            }
            Intent data = new Intent();
            data.putExtra("fieldId", fieldId);
            data.putExtra("field", field.toString());
            // The array stays in PendingObjectStore under a fresh random UUID, and only that key
            // travels in the intent. The caller has to read "dataUUID" and fetch the array from
            // the store.
            UUID uuid = UUID.randomUUID();
            data.putExtra("dataUUID", uuid.toString());
            PendingObjectStore.put(uuid, selected);
            if (dependantFields != null) data.putExtra("dependantFields", dependantFields.toString());
            // Result code 1 is not Activity.RESULT_OK (-1), so the caller must compare against 1.
            setResult(1, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null or malformed text gives an empty object rather than an exception;
     * DropdownOfflineReportListActivity uses this too.
     */
    static JSONObject parseObject(String text) {
        try {
            return text != null ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Works like parseObject for arrays: null or malformed text gives an empty array.
     */
    static JSONArray parseArray(String text) {
        try {
            return text != null ? new JSONArray(text) : new JSONArray();
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
