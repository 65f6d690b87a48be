/*
 * Shows a searchable, paged list of the reports for one app. onCreate binds views, reads the
 * intent extras and loads the app definition on a background thread. The adapter, converter, text
 * watcher and other listeners are installed only after that load finishes, because they depend on
 * dataStore. Typing, pull-to-refresh, scrolling to the end and returning from other screens all
 * lead to loadReports, which posts a form request and then replaces or extends the adapter items
 * according to the server's loadOnScroll flag. Deletion marks or removes the row at once and then
 * settles it from the server's reply.
 */
package mobi.calrono.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;

import mobi.calrono.app.base.ReportDataProvider;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.db.AppLoader;
import mobi.calrono.app.stages.ProcessDefinition;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.ItemActionListener;
import mobi.calrono.appsv2.QRCodeScannerActivity;
import mobi.calrono.appsv2.ReportListAdapter;
import mobi.calrono.appsv2.data.ReportRepository;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSearchActivity extends BaseActivity implements ReportDataProvider, ItemActionListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static int REQUEST_QR_SCAN = 1;
    private static int REQUEST_REPORT_EDIT = 2;
    private JSONObject userDetails;
    /**
     * Parsed from the "filters" extra; loadReports sends it unchanged with every search while it
     * is non-null.
     */
    private JSONObject filters;
    /**
     * Set when a search page comes back empty, which stops the scroll listener from asking for
     * more pages until a refresh or resetSearch clears it.
     */
    protected boolean endOfResults = false;
    /**
     * Filled on a background thread in onCreate and null until then, which is why the listeners
     * that need it are attached only in onPostExecute.
     */
    ProcessDefinition dataStore;
    AppDatabase reportDb;
    ImageView emptyImageView;
    LinearLayoutManager layoutManager;
    TextView infoText;
    TextView addInfoText;
    public LinearLayout emptyListLayout;
    /**
     * Created while the activity is constructed on the main thread, so the debounced searches it
     * posts run on the UI thread.
     */
    Handler handler = new Handler();
    RecyclerView searchList;
    ReportListAdapter reportAdapter;
    ImageView clearIcon;
    ImageView qrScannerButton;
    ImageView backButton;
    String appId;
    String linkedPage;
    boolean pendingRefresh = false;
    /**
     * Keeps the scroll listener from starting a second page request while one is in flight; every
     * callback and the early return in loadReports clear it.
     */
    private boolean loadingInProgress = false;
    ReportRepository reportConverter;
    ImageView searchIcon;
    EditText searchInput;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeLayout;
    RelativeLayout titleBar;
    /**
     * Set after a QR scan so that the next search sends "qr": true; loadReports consumes it once
     * and restores it only if it returns before sending.
     */
    boolean pendingQrSearch = false;
    /**
     * Debounces typing: each change cancels pending handler work and schedules a search 300 ms
     * later, so typing "abc" quickly sends one request for "abc" instead of three.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.v("test", String.valueOf(i) + "  " + String.valueOf(i1) + "  " + String.valueOf(i2));
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, final int i, int i1, int i2) {
            if (charSequence != null) {
                // Removes every pending callback and message on this handler, which also drops any
                // search scheduled by an earlier keystroke.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(searchRunnable, 300);
                // The clear icon appears only when the trimmed text is non-empty, so a lone space
                // leaves it hidden.
                if (charSequence.toString().trim().length() > 0) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.INVISIBLE);
                }
            }
        }

        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-scroll search; the server's loadOnScroll flag decides whether the
                    // result replaces the list or is added to it.
                    loadReports(false);
                } catch (Exception e) {
                    Log.e("IOException", e.getMessage());
                }
            }
        };

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Optimistic list update for deleteReport. A report with neither record_version nor _id counts
     * as local-only: its temporary record is deleted from the database and its row is removed at
     * once. Any other report is only marked with delete_status "temporary" and redrawn, and the
     * server reply decides its final state.
     */
    private void removeOrRefreshReport(JSONObject sessionReport, int position) {

        if (sessionReport.optString("record_version").isEmpty() && sessionReport.optString("_id").isEmpty()) {
            reportDb.deleteTemporaryReport(sessionReport.optString("temporary_report_id"));
            reportAdapter.items.remove(position);
            reportAdapter.notifyItemRemoved(position);
        } else {
            setDeleteStatus(position, true);
            reportAdapter.notifyItemChanged(position);
        }

        updateEmptyView();
    }

    /**
     * Values come only from the launching intent; a missing "filters" extra is tolerated because
     * loadReports sends filters only when it is non-null.
     */
    private void readIntentExtras() {
        appId = getIntent().getStringExtra("appId");
        filters = JsonUtils.parseObject(getIntent().getStringExtra("filters"));
        linkedPage = getIntent().getStringExtra("linked_page");
        userDetails = JsonUtils.parseObject(getIntent().getStringExtra("userDetails"));
    }

    /**
     * Allows deletion when the report's report_user_id equals the current user id, or otherwise
     * when the app definition has app_admin set. In every other case it shows a denial toast and
     * returns false.
     */
    private boolean canDeleteReport(JSONObject aReport) {


        if (!aReport.optString("report_user_id").equals(getUserId())) {
            if (!dataStore.getJson().optBoolean("app_admin")) {
                Toast.makeText(this, R.string.report_delete_denied, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Must run after setContentView. The layout manager created here is also read by the scroll
     * listener to detect the end of the list.
     */
    private void bindViews() {
        emptyListLayout = findViewById(R.id.empty_list_layout);
        emptyImageView = findViewById(R.id.emptyImage);
        qrScannerButton = findViewById(R.id.qrScanner);
        infoText = findViewById(R.id.info);
        addInfoText = findViewById(R.id.addInfo);
        searchList = findViewById(R.id.searchList);
        layoutManager = new LinearLayoutManager(this);
        searchList.setLayoutManager(layoutManager);
        searchIcon = findViewById(R.id.ivSearch);
        clearIcon = findViewById(R.id.ivClose);
        backButton = findViewById(R.id.ivBackButton);
        searchInput = findViewById(R.id.search);
        progressBar = findViewById(R.id.progressBar1);
        swipeLayout = findViewById(R.id.swipeLayout);
        titleBar = findViewById(R.id.titleBar);
    }

    /**
     * Empties the list and clears endOfResults before reloading, so the reload starts from an
     * empty list and paging is enabled again.
     */
    private void resetSearch() {
        reportAdapter.items = new ArrayList<>();
        reportAdapter.notifyDataSetChanged();
        endOfResults = false;
        loadReports(false);
    }

    /**
     * Empty state for a blank search box: the hint text is shown without the image.
     */
    private void showSearchHint() {
        emptyListLayout.setVisibility(View.VISIBLE);
        emptyImageView.setVisibility(View.GONE);
        infoText.setText(R.string.search_info);
        addInfoText.setText("");
    }

    /**
     * Runs only after the adapter exists, because refresh and scroll both reach reportAdapter
     * through loadReports.
     */
    private void setListeners() {

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the watcher, which schedules a search for the empty
                // string.
                searchInput.setText("");
                clearIcon.setVisibility(View.INVISIBLE);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh enables paging again, since a new first page may be followed by more
                // results.
                endOfResults = false;
                loadReports(false);
            }
        });

        qrScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQrScanner();
            }
        });

        searchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (!loadingInProgress) {
                    if (!endOfResults) {
                        // Asks for the next page when the last item is visible; for example, 20
                        // items with position 19 visible gives 20 <= 20. Skipped while a load is
                        // running or after an empty page.
                        if (totalItemCount <= lastVisiblePosition + 1) {
                            loadReports(true);
                        }
                    }
                }
            }
        });

    }

    /**
     * Without camera permission this method only makes the request and does not open the scanner
     * in that case.
     */
    private void startQrScanner() {
        if (ContextCompat.checkSelfPermission(ReportSearchActivity.this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    121);
        } else {
            Intent scannerIntent = new Intent(ReportSearchActivity.this, QRCodeScannerActivity.class);
            // The scanned code comes back in onActivityResult under REQUEST_QR_SCAN.
            startActivityForResult(scannerIntent, REQUEST_QR_SCAN);
        }
    }

    /**
     * true sets delete_status to "temporary" on the row's JSON, and false removes that key.
     * Exceptions, such as an out-of-range position, are printed and otherwise ignored.
     */
    private void setDeleteStatus(int position, boolean isTemporary) {
        try {
            JSONObject object = reportAdapter.items.get(position);
            if (isTemporary) {
                JsonUtils.putJson(object, "delete_status", "temporary");
            } else {
                object.remove("delete_status");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of three states: with rows, the empty layout is hidden; with no rows and blank
     * trimmed search text, the hint shows; with no rows and some text, the not-found message
     * shows.
     */
    private void updateEmptyView() {
        if (reportAdapter.items == null || reportAdapter.items.size() == 0) {
            if (searchInput.getText().toString().trim().equals("")) {
                showSearchHint();
            } else {
                showNoResults();
            }
        } else {
            emptyListLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public ProcessDefinition getReportData() {
        return dataStore;
    }

    @Override
    public String getScreenTitle() {
        return null;
    }

    /**
     * Needs bindViews first, because titleBar, backButton and searchInput are read from fields.
     */
    public void applyTheme() {
        AppTheme appTheme = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
        setStatusBarColor(appTheme.statusBarColor);
        titleBar.setBackgroundColor(appTheme.headerColor);
        findViewById(R.id.searchParentLayout).setBackgroundColor(appTheme.headerColor);
        findViewById(R.id.line1).setBackgroundColor(appTheme.accentColor);
        findViewById(R.id.line2).setBackgroundColor(appTheme.accentColor);
        findViewById(R.id.line3).setBackgroundColor(appTheme.accentColor);
        ((ImageView) findViewById(R.id.ivClose)).setColorFilter(appTheme.accentColor);
        ((ImageView) findViewById(R.id.ivSearch)).setColorFilter(appTheme.accentColor);
        backButton.setColorFilter(appTheme.iconColor);

        searchInput.setHintTextColor(appTheme.accentColor);
        searchInput.setTextColor(appTheme.inputTextColor);
        // Sets the cursor drawable through the hidden TextView field
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            // If the field lookup or the write throws, the empty catch keeps the default cursor.
            f.set(searchInput, appTheme.cursorDrawableRes);
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks permission, builds the delete request, updates the list optimistically and then sends
     * the request. The server reply is matched back to its row with indexOf, which compares the
     * JSONObject by identity, because the row's position may have shifted while the request was
     * running.
     */
    public void deleteReport(final int reportPosition) {

        final JSONObject aReport = reportAdapter.items.get(reportPosition);

        if (!canDeleteReport(aReport)) {
            return;
        }

        JSONObject apiRequest = new JSONObject();
        JSONObject params = new JSONObject();
        // A blank or whitespace-only _id falls back to temporary_report_id as the record id.
        String idKey = aReport.optString("_id").trim().equals("") ? "temporary_report_id" : "_id";
        String recordId = aReport.optString(idKey);
        JsonUtils.putJson(params, "accountId", getAccountId());
        JsonUtils.putJson(params, "userId", getUserId());
        JsonUtils.putJson(params, "appId", this.appId);
        JsonUtils.putJson(params, "record_id", recordId);
        // optInt gives 0 when record_version is missing or not numeric.
        JsonUtils.putJson(params, "record_version", aReport.optInt("record_version"));
        JsonUtils.putJson(apiRequest, "url", ApiConfig.baseUrl + "calrono/delete-report/");
        JsonUtils.putJson(apiRequest, "data", params);

        // Runs before the request so the list reacts immediately. A local-only row is already
        // removed by this point, so indexOf later returns -1 and the reply changes nothing in the
        // list.
        removeOrRefreshReport(aReport, reportPosition);

        new ApiRequestTask2(this, new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                // A non-200 reply leaves any delete_status mark in place.
                if (statusCode == 200) {

                    JSONObject jsonResponse = JsonUtils.parseObject(response);

                    boolean isSuccess = jsonResponse.optBoolean("success");

                    if (isSuccess) {
                        // Each id in deleted_reports is removed from the local database, and the
                        // row is then dropped if it is still listed.
                        if (jsonResponse.optJSONObject("result").has("deleted_reports")) {
                            JSONArray reports = jsonResponse.optJSONObject("result").optJSONArray("deleted_reports");
                            for (int i = 0; i < reports.length(); i++) {
                                reportDb.deleteReportRecord(appId, reports.optString(i));
                            }

                            int index = reportAdapter.items.indexOf(aReport);
                            if (index >= 0) {
                                reportAdapter.items.remove(index);
                                reportAdapter.notifyItemRemoved(index);
                            }

                        }
                    } else {
                        // The temporary mark is cleared only when a failed reply has both a
                        // not_deleted_reports array and an error field; that returns the row to
                        // its normal state.
                        if (jsonResponse.optJSONArray("not_deleted_reports") != null) {

                            if (jsonResponse.has("error")) {
                                int index = reportAdapter.items.indexOf(aReport);
                                if (index >= 0) {
                                    setDeleteStatus(index, false);
                                    reportAdapter.notifyItemChanged(index);
                                }
                            }
                        }
                    }
                }
            }

        }, 2, getAccountId()).execute(apiRequest);
    }

    /**
     * Menu items are taken by index (1 for delete, 2 for reminder), so this depends on the item
     * order in the report_popup menu resource. The reminder item is hidden in every case, and
     * delete shows only for rows that are not drafts. Returns false in every case.
     */
    public boolean showReportPopup(View v, final int position) {
        PopupMenu popup = new PopupMenu(ReportSearchActivity.this, v);
        popup.setOnMenuItemClickListener(new ReportMenuClickListener(this, position));
        popup.inflate(R.menu.report_popup);
        MenuItem delete = popup.getMenu().getItem(1);
        MenuItem reminder = popup.getMenu().getItem(2);
        reminder.setVisible(false);

        if (isNotDraft(position)) {
            delete.setVisible(true);
        } else {
            delete.setVisible(false);
        }
        popup.show();
        return false;
    }

    /**
     * A missing draftReport counts as not a draft, since optBoolean defaults to false.
     */
    public boolean isNotDraft(int position) {
        return !reportAdapter.items.get(position).optBoolean("draftReport");
    }

    /**
     * Builds the search parameters, posts them as one multipart form field named bulkData, and
     * applies the reply. With isScrolls true, the request carries the last row's sequence as a
     * paging cursor. With no rows there is nothing to page from, so the method returns early
     * without sending.
     */
    public void loadReports(boolean isScrolls) {

        loadingInProgress = true;
        JSONObject params = new JSONObject();

        // The QR flag is cleared as soon as it is copied into params, so only one search carries
        // it.
        if (pendingQrSearch) {
            JsonUtils.putJson(params, "qr", pendingQrSearch);
            pendingQrSearch = false;
        }

        JsonUtils.putJson(params, "accountId", DialogUtils.getAccountId(getApplicationContext()));
        JsonUtils.putJson(params, "userId", DialogUtils.getUserId(getApplicationContext()));
        if (filters != null) {
            JsonUtils.putJson(params, "filters", filters);
        }
        JsonUtils.putJson(params, "appId", appId);
        // The search key is trimmed, so "  abc " is sent as "abc".
        JsonUtils.putJson(params, "search_key", searchInput.getText().toString().trim());

        if (isScrolls) {
            if (reportAdapter.items != null && reportAdapter.items.size() > 0) {
                JsonUtils.putJson(params, "sequence", reportAdapter.items.get(reportAdapter.items.size() - 1).optString("sequence"));
            } else {
                loadingInProgress = false;
                // Restores the QR flag consumed above, because no request was sent.
                pendingQrSearch = params.optBoolean("qr");
                return;
            }
        }

        JsonUtils.putJson(params, "groupByStages", 1);
        progressBar.setVisibility(View.VISIBLE);

        okhttp3.MultipartBody requestBodyy = new okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("bulkData", params.toString())
                .build();

        ApiService apiService = ApiClient.from(this).create(ApiService.class);
        apiService.searchReports(requestBodyy).enqueue(new ApiCallback<okhttp3.ResponseBody>() {
            // Each failure path only turns off the spinners and the loading flag; the list and
            // endOfResults stay as they were.
            @Override
            public void onFailure(IOException e) {
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                loadingInProgress = false;
            }

            @Override
            public void onError(Throwable e) {
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                loadingInProgress = false;
            }

            @Override
            public void onResponseError(String errorBody) {
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                loadingInProgress = false;
            }

            @Override
            public void onSuccess(okhttp3.ResponseBody jsonResult) {

                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                // The loading flag is cleared before parsing, so a later scroll can request a page
                // even when this response turns out to be unusable.
                loadingInProgress = false;

                JSONObject jsonResponse;

                try {
                    jsonResponse = JsonUtils.parseObject(jsonResult.string());
                } catch (Exception e) {
                    // A body that cannot be read or parsed becomes an empty object, which fails
                    // the success check below and leaves the list unchanged.
                    jsonResponse = new JSONObject();
                }
                if (jsonResponse.optBoolean("success")) {
                    JSONArray reports = jsonResponse.optJSONObject("result").optJSONArray("reports");
                    // Reports go through the local database first; the rows shown are built from
                    // what saveReports returns, not from the raw response.
                    JSONArray convertedReports = reportDb.saveReports(reports, appId, DialogUtils.getAccountId(getApplicationContext()), true);

                    // The server, not isScrolls, decides how to apply the result: loadOnScroll
                    // true adds the rows to the list, and any other value replaces the whole list.
                    if (jsonResponse.optJSONObject("result").optBoolean("loadOnScroll")) {

                        if (convertedReports != null) {
                            reportAdapter.items.addAll(reportConverter.toReportList(convertedReports));
                        }

                    } else {
                        reportAdapter.items = reportConverter.toReportList(convertedReports);
                    }

                    reportAdapter.notifyDataSetChanged();

                    updateEmptyView();

                    // endOfResults follows the raw page size: an empty page stops further scroll
                    // requests, and any non-empty page allows them again.
                    if (reports.length() == 0) {
                        endOfResults = true;
                    } else {
                        endOfResults = false;
                    }

                }
            }
        });
    }

    /**
     * Empty state for a non-blank search with no rows: the image plus the not-found texts.
     */
    public void showNoResults() {
        emptyListLayout.setVisibility(View.VISIBLE);
        emptyImageView.setVisibility(View.VISIBLE);
        emptyImageView.setImageResource(R.drawable.search_vector);
        infoText.setText(R.string.result_not_found);
        addInfoText.setText(R.string.empty_search_report);
    }

    /**
     * The report's full_report JSON is stored in PendingObjectStore under a random UUID, and only
     * that UUID string travels in the intent as workingCopyUUID.
     */
    @Override
    public void onItemClick(View view, int position) {
        JSONObject reportObject = reportAdapter.items.get(position);

        final Intent intent = new Intent(this, AppFieldDisplyActivity.class);
        UUID uuid = UUID.randomUUID();
        intent.putExtra("workingCopyUUID", uuid.toString());
        PendingObjectStore.put(uuid, reportObject.optJSONObject("full_report"));

        intent.putExtra("search", true);
        intent.putExtra("appId", this.appId);
        intent.putExtra("app_name", getIntent().getStringExtra("app_name"));

        // A result with reportUpdated set to true triggers resetSearch in onActivityResult.
        startActivityForResult(intent, REQUEST_REPORT_EDIT);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        showReportPopup(view, position);
    }

    /**
     * Handles three cases: request code 17 with data reloads with the refresh indicator showing; a
     * successful QR scan writes the code into the search box; a successful edit that reports an
     * update resets the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 17 && data != null) {
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The indicator is switched on here and switched off again by every
                    // loadReports callback.
                    swipeLayout.setRefreshing(true);
                    loadReports(false);
                }
            });
        } else if (requestCode == REQUEST_QR_SCAN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String qrData = data.getStringExtra("qrCode");
                if (qrData != null) {
                    // Setting the text fires the watcher, and its debounced search then sends the
                    // qr flag set here.
                    pendingQrSearch = true;
                    searchInput.setText(qrData);
                    searchInput.setSelection(qrData.length());
                }
            }
        } else if (requestCode == REQUEST_REPORT_EDIT && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getBooleanExtra("reportUpdated", false)) {
                    resetSearch();
                }
            }
        }
    }

    /**
     * Order matters. Views are bound before applyTheme and the listeners read them, and the text
     * watcher is attached only after dataStore and the adapter exist, so no search can start
     * earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_search);

        bindViews();

        readIntentExtras();

        applyTheme();

        reportDb = AppDatabase.getInstance(getApplicationContext());

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {


                AppLoader appLoader = new AppLoader(getApplicationContext());
                // Runs off the main thread; the result is first used in onPostExecute.
                dataStore = appLoader.load(appId, getAccountId());


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                reportConverter = new ReportRepository(ReportSearchActivity.this,
                        getAccountId(), DialogUtils.getUserId(getApplicationContext()), dataStore.getJson(), true);
                reportAdapter = new ReportListAdapter(ReportSearchActivity.this, ReportSearchActivity.this);
                searchList.setAdapter(reportAdapter);
                // Starts in the empty-search state until the user types.
                showSearchHint();
                searchInput.setCursorVisible(true);
                searchInput.requestFocus();
                searchInput.setHint("Search");
                // Attached after the hint and focus setup, so searches start only from later text
                // changes: typing, the clear icon or a QR result.
                searchInput.addTextChangedListener(searchWatcher);

                setListeners();

                // The QR button shows only when the app definition sets qr_search.
                if (dataStore.getJson().optBoolean("qr_search")) {
                    qrScannerButton.setVisibility(View.VISIBLE);
                } else {
                    qrScannerButton.setVisibility(View.GONE);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

}
