/*
 * Shows the landing list of reports for the host AppReportActivity, with up to three monitor tiles
 * above it, a horizontal strip of filter tags and an add button. onCreateView builds all of this
 * once and returns the same inflated view on later calls. Every report load (first page, swipe
 * refresh, filter reload, next page) goes through dataSource, and its results come back through
 * the single reportsLiveData observer set up in setListeners, which replaces or extends
 * listHelper.items. The loadingReports and noMoreReports flags are shared by those load paths and
 * the scroll listener to gate paging. Deletion marks a row first and removes it only after the
 * server confirms.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.LinkedHashMap;

import mobi.calrono.app.ApiRequestQueue;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.data.ReportRepository;
import mobi.calrono.appsv2.data.ReportsState;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLandingFragment extends BaseFeedFragment implements ItemActionListener {
    /**
     * Set to true in onCreateView when the already inflated rootView is returned instead of a new
     * one.
     */
    boolean viewReused;
    /**
     * Set by the observer when a load-more result comes back empty, which stops scroll paging;
     * refresh, reload and setupReportList clear it again.
     */
    boolean noMoreReports = false;
    private LinearLayout monitorLayout;
    /**
     * Keeps the scroll listener from asking for another page while one is in flight. The LiveData
     * observer clears it once loading has finished.
     */
    private boolean loadingReports = false;
    RecyclerView reportList;
    View rootView;
    View searchSection;
    LinearLayout dividerSection;
    ImageView closeButton;
    ImageView backButton;
    MenuItem filterMenuItem;
    RecyclerView filterList;
    LinearLayoutManager reportLayoutManager;
    /**
     * Bound by bindMonitorViews only when monitors are not hidden; setMonitorText writes into them
     * by tile position 1 to 3.
     */
    TextView monitorValue1, monitorLabel1, monitorValue2, monitorLabel2, monitorValue3, monitorLabel3;
    /**
     * Request codes compared in onActivityResult; the sync code expects a result code of 2 rather
     * than RESULT_OK.
     */
    public static int requestSyncCode = 2;
    public static int requestFilterCode = 3;

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard for whichever view of the host currently has focus, so a
        // keyboard left open on another page does not stay on screen over the list.
        View view = host.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Decides whether the delete entry is shown in the long-press popup: it is refused for
     * customer or contact entity types, for the customersContacts, contacts and customers app
     * codes, and for rows flagged draftReport.
     */
    public boolean isReportMenuAllowed(int position) {
        if (entityType != null) {
            if (entityType.equals("customers") || entityType.equals("contacts")) {
                return false;
            }
        }
        if (host.appCode.equals("customersContacts") || host.appCode.equals("contacts") ||
                host.appCode.equals("customers") || listHelper.items.get(position).optBoolean("draftReport")) {
            return false;
        }
        return true;
    }

    public boolean showReportPopup(View v, int position) {
        PopupMenu popup = new PopupMenu(host, v);
        popup.setOnMenuItemClickListener(new ReportPopupListener(this, position));
        // Menu items are taken by index, so this relies on the order in report_popup: index 2 is
        // always hidden and index 1 (delete) is shown only when isReportMenuAllowed allows it.
        popup.inflate(R.menu.report_popup);
        MenuItem deleteCommentItem = popup.getMenu().getItem(2);
        MenuItem deleteItem = popup.getMenu().getItem(1);
        deleteCommentItem.setVisible(false);
        if (isReportMenuAllowed(position)) {
            deleteItem.setVisible(true);
        } else
            deleteItem.setVisible(false);
        popup.show();
        // The result is always false; the only shown caller, onItemLongClick, ignores it.
        return false;
    }

    public boolean isMonitorsHidden() {
        // optBoolean gives false when the key is missing, so monitors are shown unless the app
        // config asks to hide them.
        return host.getAppConfig().optBoolean("hideMonitors");
    }

    public void showMonitors(JSONArray monitorResult) {
        // With null, the monitor values stored in the local database for this app and account are
        // drawn instead, so cached values appear before the server answers.
        if (monitorResult == null) {
            String response = helper.getMonitors(host.getAppId(), host.currentAccountId);
            monitorResult = JsonUtils.parseArray(response);
        }
        JSONArray monitors = host.getAppConfig().optJSONArray("monitors");
        if (monitors == null || monitors.length() == 0) return;
        dividerSection.setVisibility(LinearLayout.VISIBLE);
        if (monitorResult != null) {
            // Labels come from the config's monitors array and values from the result by the same
            // index; tile position is index plus one, and setMonitorText ignores positions above
            // 3. Example: two configured monitors with result ["5","12"] fill tile 1 with "5" and
            // tile 2 with "12" and leave tile 3 untouched. A result shorter than the config gives
            // empty values.
            for (int i = 0; i < monitors.length(); i++) {
                final String label = monitors.optJSONObject(i).optString("label");
                final String value = monitorResult.optString(i);
                final int position = i + 1;
                // Posted to the UI thread because this method is also reached from a network
                // callback.
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMonitorText(label, value, position);
                    }
                });
            }
        }
    }

    private void saveMonitors(final JSONArray monitorResult) {
        if (isMonitorsHidden()) return;
        // Writes the fresh array into the database off the main thread, inserting the first time
        // for this app and account and updating afterwards, then draws it again once the write has
        // finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!helper.hasMonitors(host.getAppId(), host.currentAccountId)) {
                    helper.insertMonitors(host.getAppId(), host.currentAccountId, monitorResult.toString());
                } else {
                    helper.updateMonitors(host.getAppId(), host.currentAccountId, monitorResult.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showMonitors(monitorResult);
            }
        }.execute();
    }

    public void setupReportList() {
        // A new adapter replaces listHelper each time, so any rows it held are dropped until the
        // first page arrives through the observer.
        reportLayoutManager = new LinearLayoutManager(getContext());
        reportList.setLayoutManager(reportLayoutManager);
        listHelper = new ReportListAdapter(getContext(), this);
        reportList.setAdapter(listHelper);
        host.rootView.setVisibility(View.GONE);
        // loadingReports is set before the request so the scroll listener cannot start a second
        // load; the observer clears it when the state reports loading has finished.
        loadingReports = true;
        noMoreReports = false;
        refreshLayout.setRefreshing(true);
        // Unfiltered parameters are used here, as in the other load paths when neither
        // pendingObject nor selected tags are set.
        dataSource.loadReports(buildRequestParams(false), true);
    }

    public void setupEmptyView() {
        if (contentView != null) {
            ImageView emptyImage = (ImageView) contentView.findViewById(R.id.emptyImage);
            TextView info = (TextView) contentView.findViewById(R.id.info);
            TextView addInfo = (TextView) contentView.findViewById(R.id.addInfo);
            // The empty-state image is set to 200 dp, converted to pixels for this device.
            int size = JsonUtils.dpToPx(200, host.getApplicationContext());
            emptyImage.getLayoutParams().width = size;
            info.setText(R.string.no_reports);
            addInfo.setText(R.string.add_new_report);
            emptyImage.setImageResource(R.drawable.empty_report);
        }
    }

    /**
     * Builds a request of the form {url, data: {appId, accountId, userId}} and queues it; with
     * includeFilters the pending filter object and selected tag list are added to data, as on
     * refresh and filter reload, but not on first creation.
     */
    public void loadMonitors(boolean includeFilters) {
        String url = ApiConfig.baseUrl + "calrono/get-monitors/";
        JSONObject data = new JSONObject();
        JSONObject mData = new JSONObject();
        JsonUtils.putValue(mData, "appId", host.getAppId());
        JsonUtils.putValue(mData, "accountId", host.currentAccountId);
        JsonUtils.putValue(mData, "userId", host.currentUserId);
        if (includeFilters) {
            JsonUtils.putValue(mData, "filters", host.pendingObject);
            if (tagProvider != null)
                JsonUtils.putValue(mData, "filter_tags", tagProvider.getSelectedTags());
        }
        JsonUtils.putValue(data, "data", mData);
        JsonUtils.putValue(data, "url", url);
        ApiRequestQueue.add(new ApiRequestTask2(host, new ResponseCallback() {
            @Override
            public void onResponse(String results, int statusCode) {
                // Only a 200 response whose JSON has success true is used; anything else leaves
                // the monitors as they were.
                if (statusCode == 200) {
                    JSONObject json = JsonUtils.parseObject(results);
                    JSONArray monitorResult = null;
                    if (json.optBoolean("success")) {
                        monitorResult = json.optJSONArray("result");
                        saveMonitors(monitorResult);
                        showMonitors(monitorResult);
                    }
                }
            }
        }, 2), data, true);
    }

    /**
     * Must run before setListeners and setupReportList, which both use dataSource.
     */
    private void initHelpers() {
        helper = AppDatabase.getInstance(host.getApplicationContext());
        dataSource = new ReportRepository(getContext(), host.getAccountId(), host.getUserId(), host.getAppConfig(), false);
    }

    private void findViews() {
        reportList = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.fab_btn);
        searchSection = rootView.findViewById(R.id.searchSection);
        searchBox = (EditText) rootView.findViewById(R.id.search);
        closeButton = (ImageView) rootView.findViewById(R.id.ivClose);
        backButton = (ImageView) rootView.findViewById(R.id.backBtn);
        contentView = rootView.findViewById(R.id.empty_list);
        dividerSection = (LinearLayout) rootView.findViewById(R.id.dividerSection);
        monitorLayout = (LinearLayout) rootView.findViewById(R.id.monitorLayout);
        filterList = (RecyclerView) rootView.findViewById(R.id.filterList);
    }

    private void removeOrUpdateReport(JSONObject pendingReport, int adapterPosition) {
        // A row with neither record_version nor _id exists only on the device: its temporary copy
        // is deleted from the database and the row is removed at once. Any other row is only
        // marked delete_status temporary and redrawn while deleteReport waits for the server.
        if (pendingReport.optString("record_version").isEmpty() && pendingReport.optString("_id").isEmpty()) {
            helper.deleteTemporaryReport(pendingReport.optString("temporary_report_id"));
            listHelper.items.remove(adapterPosition);
            listHelper.notifyItemRemoved(adapterPosition);
        } else {
            markReportDeleting(adapterPosition, true);
            listHelper.notifyItemChanged(adapterPosition);
        }
        updateEmptyView();
    }

    private boolean canDeleteReport(JSONObject jsonObject) {
        // Deleting is allowed for the report's own user or when the app config carries app_admin;
        // otherwise a toast explains the refusal.
        boolean canDelete = jsonObject.optString("report_user_id").equals(host.getUserId()) || host.getAppConfig().optBoolean("app_admin");
        if (!canDelete)
            Toast.makeText(host, R.string.report_delete_denied, Toast.LENGTH_SHORT).show();
        return canDelete;
    }

    private JSONObject getLastReport() {
        if (listHelper.items != null && listHelper.items.size() > 0)
            return listHelper.items.get(listHelper.items.size() - 1);
        return null;
    }

    private boolean isSavedReport(JSONObject lastReport) {
        // Paging starts from the last row, so it needs both sequence and _id; a local unsent row
        // at the bottom of the list stops further pages from loading.
        return lastReport != null && !lastReport.optString("sequence").equals("") && !lastReport.optString("_id").equals("");
    }

    private void openReport(JSONObject selectedReport) {
        // Dispatches on report_open_type; an empty or unknown type opens nothing, though host
        // pages have already been cleared.
        host.clearPagesByKey();
        Bundle bundle = new Bundle();
        boolean openOffline = dataSource.isOffline();
        bundle.putBoolean("get_report_from_db", true);
        bundle.putString("_id", selectedReport.optString("_id"));
        bundle.putString("temporary_report_id", selectedReport.optString("temporary_report_id"));
        bundle.putBoolean("is_offline_app", openOffline);
        String openType = selectedReport.optString("report_open_type");
        if (!openType.equals("")) {
            switch (openType) {
                case "open_trail":
                    host.openAppListPage(bundle);
                    break;
                case "open_appfield_fragment_savednode":
                case "open_appfield_fragment":
                    host.pageStack.clear();
                    // A row with an empty _id has never been saved to the server, so it opens in
                    // create mode even though onItemClick set edit mode just before.
                    if (selectedReport.optString("_id").equals("")) {
                        host.mode = "create";
                        host.pageMode = "create";
                        bundle.putString("mode", "create");
                    } else {
                        host.mode = "edit";
                        host.pageMode = "edit";
                        bundle.putString("mode", "edit");
                    }
                    // Only the savednode variant passes save as true; both variants share the rest
                    // of the bundle.
                    bundle.putBoolean("save", openType.equals("open_appfield_fragment_savednode"));
                    bundle.putString("nodeId", selectedReport.optString("nodeId"));
                    bundle.putBoolean("comment", false);
                    bundle.putBoolean("pageReadMode", false);
                    host.openAppPage(bundle);
                    break;
                case "open_reportselect_fragment":
                    host.openReportSelect(bundle);
                    break;
                case "open_appfield_display":
                    // This type opens a separate read-only activity instead of a page inside the
                    // host, passing the same lookup keys as extras.
                    Intent intent = new Intent(host, AppFieldDisplyActivity.class);
                    intent.putExtra("appId", host.getAppId());
                    intent.putExtra("disableTrail", false);
                    intent.putExtra("pageReadMode", true);
                    intent.putExtra("get_report_from_db", true);
                    intent.putExtra("_id", selectedReport.optString("_id"));
                    intent.putExtra("temporary_report_id", selectedReport.optString("temporary_report_id"));
                    intent.putExtra("is_offline_app", dataSource.isOffline());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    private void setMonitorText(String text, String value, int position) {
        switch (position) {
            case 1:
                // A blank label makes both views INVISIBLE rather than GONE, so the tile keeps its
                // space in the row; the texts are still written either way.
                if (text.trim().equals("")) {
                    monitorValue1.setVisibility(View.INVISIBLE);
                    monitorLabel1.setVisibility(View.INVISIBLE);
                } else {
                    monitorValue1.setVisibility(View.VISIBLE);
                    monitorLabel1.setVisibility(View.VISIBLE);
                }
                monitorValue1.setText(value);
                monitorLabel1.setText(text);
                break;
            case 2:
                if (text.trim().equals("")) {
                    monitorValue2.setVisibility(View.INVISIBLE);
                    monitorLabel2.setVisibility(View.INVISIBLE);
                } else {
                    monitorValue2.setVisibility(View.VISIBLE);
                    monitorLabel2.setVisibility(View.VISIBLE);
                }
                monitorValue2.setText(value);
                monitorLabel2.setText(text);
                break;
            case 3:
                if (text.trim().equals("")) {
                    monitorValue3.setVisibility(View.INVISIBLE);
                    monitorLabel3.setVisibility(View.INVISIBLE);
                } else {
                    monitorValue3.setVisibility(View.VISIBLE);
                    monitorLabel3.setVisibility(View.VISIBLE);
                }
                monitorValue3.setText(value);
                monitorLabel3.setText(text);
                break;
        }
    }

    private void bindMonitorViews(View view) {
        monitorValue1 = (TextView) view.findViewById(R.id.monitorVal1);
        monitorLabel1 = (TextView) view.findViewById(R.id.motitor1);
        monitorValue2 = (TextView) view.findViewById(R.id.monitorVal2);
        monitorLabel2 = (TextView) view.findViewById(R.id.monitor2Text);
        monitorValue3 = (TextView) view.findViewById(R.id.monitorVal3);
        monitorLabel3 = (TextView) view.findViewById(R.id.monitor3Text);
        // All six monitor texts and the divider take their colors from the host theme.
        monitorLabel2.setTextColor(host.theme.textColor);
        monitorValue2.setTextColor(host.theme.textColor);
        monitorLabel3.setTextColor(host.theme.textColor);
        monitorValue3.setTextColor(host.theme.textColor);
        monitorLabel1.setTextColor(host.theme.textColor);
        monitorValue1.setTextColor(host.theme.textColor);
        view.findViewById(R.id.monitorDivider).setBackgroundColor(host.theme.dividerColor);
    }

    private void setupFilterList() {
        filterList.setLayoutManager(new LinearLayoutManager(filterList.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // tagProvider is built here from the config's filter_tags; the scroll listener and the
        // load paths read its selected tags, so this must run before they fire.
        tagProvider = new FilterTagAdapter(host.getAppConfig().optJSONArray("filter_tags"), this);
        filterList.setAdapter(tagProvider);
    }

    private void updateEmptyView() {
        if (contentView != null) {
            // The empty view shows when the list is null or has no rows and hides otherwise.
            if (listHelper.items == null || listHelper.items.size() == 0) {
                contentView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.GONE);
            }
        }
    }

    private void setListeners() {
        dataSource.reportsLiveData.observe(this, new Observer<ReportsState>() {
            @Override
            public void onChanged(ReportsState newState) {
                // A null state only refreshes the empty view; flags and spinner are left as they
                // are.
                if (newState == null) {
                    updateEmptyView();
                    return;
                }
                if (newState.hasResult()) {
                    // A load-more result is appended; an empty or null page marks the end, so the
                    // scroll listener stops asking for more.
                    if (newState.isLoadMore()) {
                        // next page
                        if (newState.getReports() != null && newState.getReports().size() > 0) {
                            listHelper.items.addAll(newState.getReports());
                        } else {
                            noMoreReports = true;
                        }
                    } else {
                        // refresh
                        listHelper.items = newState.getReports();
                    }
                    listHelper.notifyDataSetChanged();
                }
                // The in-flight flag is cleared and the spinner stopped only when loading has
                // finished.
                if (!newState.isLoading()) {
                    loadingReports = false;
                    refreshLayout.setRefreshing(false);
                }
                // Every emission hides the host's root view and re-checks the empty view, even
                // while loading continues.
                host.rootView.setVisibility(View.GONE);
                updateEmptyView();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreate(null);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An offline data source has nothing to refresh, so the spinner is simply stopped.
                if (dataSource.isOffline()) {
                    refreshLayout.setRefreshing(false);
                } else {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        noMoreReports = false;
                        loadingReports = true;
                        // Filtered parameters are used when a filter object or any selected tag
                        // exists; monitors are reloaded with the same filters unless hidden.
                        if (host.pendingObject != null && host.pendingObject.length() > 0) {
                            dataSource.loadReports(buildRequestParams(true), false);
                        } else if (tagProvider != null && tagProvider.getSelectedTags().length() > 0)
                            dataSource.loadReports(buildRequestParams(true), false);
                        else dataSource.loadReports(buildRequestParams(false), false);
                        if (!isMonitorsHidden())
                            loadMonitors(true);
                    } else {
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        reportList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // visibleItemCount is actually the adapter's total item count, so the test below
                // is true once the last row is visible. Example: 20 rows with last visible
                // position 19 gives 20 <= 20 and loads the next page.
                int visibleItemCount = reportLayoutManager.getItemCount(), pastVisibleItems = reportLayoutManager.findLastVisibleItemPosition();
                JSONObject lastReport = getLastReport();
                if (!loadingReports && !noMoreReports && visibleItemCount <= pastVisibleItems + 1 && isSavedReport(lastReport)) {
                    refreshLayout.setRefreshing(true);
                    loadingReports = true;
                    // The last report serves as the paging cursor and is sent together with the
                    // current filter object and tags; tagProvider must already be set by
                    // setupFilterList.
                    dataSource.loadMoreReports(lastReport, host.pendingObject, tagProvider.getSelectedTags());
                }
            }
        });
    }

    private void updateFabVisibility() {
        // The add button is hidden when offline or when the app's access is read; the filter strip
        // is hidden only when offline.
        if (dataSource.isOffline() || host.getAppConfig().optString("access").equals("read")) {
            addButton.hide();
        } else {
            addButton.show();
        }
        if (dataSource.isOffline()) {
            filterList.setVisibility(View.GONE);
        } else {
            filterList.setVisibility(View.VISIBLE);
        }
    }

    private void showMonitorSection() {
        monitorLayout.setVisibility(View.VISIBLE);
    }

    private void applyBackgroundColors() {
        addButton.setBackgroundTintList(ColorStateList.valueOf(host.theme.accentColor));
        monitorLayout.setBackgroundColor(host.theme.backgroundColor);
        rootView.findViewById(R.id.relMonitorPart3).setBackgroundColor(host.theme.backgroundColor);
        rootView.findViewById(R.id.relMonitor1).setBackgroundColor(host.theme.backgroundColor);
        rootView.findViewById(R.id.dividerSection).setBackgroundColor(host.theme.backgroundColor);
    }

    /**
     * The first item of the same record (isSameReport) is replaced; with no such item the report
     * goes in at the top. Exceptions are logged and swallowed.
     */
    private void replaceOrInsertReport(JSONObject report) {
        try {
            if (listHelper != null && listHelper.items != null) {
                if (listHelper.items.size() == 0) {
                    listHelper.items.add(0, report);
                    listHelper.notifyItemInserted(0);
                } else {
                    boolean replaced = false;
                    for (int i = 0; i < listHelper.items.size(); i++) {
                        if (isSameReport(listHelper.items.get(i), report)) {
                            // If set fails, replaced stays false and the search goes on; with no
                            // later match the report is then inserted at the top.
                            try {
                                listHelper.items.set(i, report);
                                listHelper.notifyItemChanged(i);
                                replaced = true;
                                break;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                    if (!replaced) {
                        listHelper.items.add(0, report);
                        listHelper.notifyItemInserted(0);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The same record: the same _id, or, for a row the server has not answered yet, the same
     * temporary_report_id. Records made elsewhere carry no temporary_report_id.
     */
    private static boolean isSameReport(JSONObject row, JSONObject report) {
        // An empty _id on the row never counts as a match, so two unsaved rows do not match
        // through blank ids. Example: row {_id "", temporary_report_id "t1"} and report {_id
        // "abc", temporary_report_id "t1"} fail the first test and match on t1, so the saved
        // report replaces the local row.
        if (!row.optString("_id").isEmpty() && row.optString("_id").equals(report.optString("_id"))) return true;
        return !row.optString("temporary_report_id").isEmpty()
                && row.optString("temporary_report_id").equals(report.optString("temporary_report_id"));
    }

    /**
     * Unlike swipe refresh, this always sends the filtered parameters; without a network it only
     * shows a toast.
     */
    public void refreshReports() {
        if (NetworkUtils.isNetworkAvailable(host.getApplicationContext())) {
            refreshLayout.setRefreshing(true);
            noMoreReports = false;
            loadingReports = true;
            dataSource.loadReports(buildRequestParams(true), false);
        } else {
            Toast.makeText(getContext(), R.string.no_network_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets or clears the delete_status marker on one row; a position out of range is caught and
     * only printed.
     */
    private void markReportDeleting(int position, boolean deleteStatus) {
        try {
            JSONObject item = listHelper.items.get(position);
            if (deleteStatus) {
                JsonUtils.putValue(item, "delete_status", "temporary");
            } else {
                item.remove("delete_status");
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void deleteReport(final int position) {
        final JSONObject report = listHelper.items.get(position);

        // The permission check runs before anything changes, so a refused delete leaves the list
        // untouched.
        if (!canDeleteReport(report)) return;

        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        // The server record is addressed by _id when it is not blank and by temporary_report_id
        // otherwise; optInt sends 0 for record_version when the row has none.
        String reportKey = report.optString("_id").trim().equals("") ? "temporary_report_id" : "_id";
        String reportId = report.optString(reportKey);
        JsonUtils.putValue(data, "accountId", host.getAccountId());
        JsonUtils.putValue(data, "userId", host.getUserId());
        JsonUtils.putValue(data, "appId", host.getAppId());
        JsonUtils.putValue(data, "record_id", reportId);
        JsonUtils.putValue(data, "record_version", report.optInt("record_version"));
        JsonUtils.putValue(request, "url", ApiConfig.baseUrl + "calrono/delete-report/");
        JsonUtils.putValue(request, "data", data);
        // The row is changed before the request goes out, so the user sees the delete at once; a
        // non-200 response leaves the row marked.
        removeOrUpdateReport(report, position);
        new ApiRequestTask2(host, new ResponseCallback() {
            @Override
            public void onResponse(String results, int statusCode) {
                if (statusCode == 200) {
                    JSONObject json = JsonUtils.parseObject(results);
                    if (!json.optBoolean("success")) {
                        // The row is looked up again with indexOf because positions may have
                        // shifted while the request ran; a row already removed locally gives -1
                        // and nothing changes.
                        int index = listHelper.items.indexOf(report);
                        if (json.optJSONArray("not_deleted_reports") != null && json.has("error") && index >= 0) {
                            markReportDeleting(index, false);
                            // The temporary mark is cleared only when the failure names
                            // not_deleted_reports and carries an error.
                            listHelper.notifyItemChanged(index);
                        }
                    } else {
                        JSONObject result = json.optJSONObject("result");
                        if (result.has("deleted_reports")) {
                            JSONArray deletedData = result.optJSONArray("deleted_reports");
                            for (int i = 0; i < deletedData.length(); i++) {
                                // Each id the server reports as deleted is also removed from the
                                // local database before the row leaves the list.
                                helper.deleteLocalReport(host.getAppId(), deletedData.optString(i));
                            }
                            int index = listHelper.items.indexOf(report);
                            if (index >= 0) {
                                listHelper.items.remove(index);
                                listHelper.notifyItemRemoved(index);
                            }
                        }
                    }
                }
            }
        }, 2, host.getAccountId()).execute(request);
    }

    public void reloadFromIntent(Intent intent) {
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        }, 10);
        // The filter screen returns the filter object in the data extra and a second object in
        // filter; both replace the host's current values before reloading.
        host.pendingObject = JsonUtils.parseObject(intent.getStringExtra("data"));
        host.tempObject = JsonUtils.parseObject(intent.getStringExtra("filter"));
        noMoreReports = false;
        loadingReports = true;
        if (host.pendingObject != null && host.pendingObject.length() > 0) {
            // Uses the same filtered or unfiltered choice as swipe refresh, then reloads monitors
            // with filters unless hidden.
            dataSource.loadReports(buildRequestParams(true), false);
        } else if (tagProvider != null && tagProvider.getSelectedTags().length() > 0)
            dataSource.loadReports(buildRequestParams(true), false);
        else dataSource.loadReports(buildRequestParams(false), false);
        if (!isMonitorsHidden())
            loadMonitors(true);

    }

    public void addReport(String newReportId, boolean simpleReport) {
        // The argument is parsed as report JSON, and dataSource.createReport turns it into a list
        // row.
        JSONObject justCreated = JsonUtils.parseObject(newReportId);
        JSONObject report = dataSource.createReport(justCreated);
        // A simple report replaces any row for the same record or goes on top; otherwise it is
        // always added at the top and the list scrolls there.
        if (simpleReport) {
            replaceOrInsertReport(report);
        } else {
            listHelper.items.add(0, report);
            listHelper.notifyItemInserted(0);
            reportList.scrollToPosition(0);
        }
        updateEmptyView();
    }

    @Override
    public void onItemClick(View view, int position) {
        JSONObject selectedReport = listHelper.items.get(position);
        // Resets the host's page state (node map, page stack, report and mode) before opening, so
        // nothing from a previously opened report carries over.
        host.nodeMap = new LinkedHashMap<>();
        host.pageStack.clear();
        host.setReport(new JSONObject());
        host.mode = "edit";
        host.pageMode = "edit";
        host.isEditable = selectedReport.optBoolean("isEditable");
        openReport(selectedReport);
    }

    @Override
    public void onItemLongClick(View view, final int position) {
        // The popup is offered only when the data source is online, since delete needs the server.
        if (!dataSource.isOffline()) {
            showReportPopup(view, position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (resultCode == Activity.RESULT_OK) {
            // Result of a contact pick: the contact URI is queried off the main thread and read by
            // ContactImporter; when the query returns no cursor an empty contact is used.
            if (requestCode == 179) {
                final Uri uri = resultIntent.getData();
                final ContactImporter importer = new ContactImporter(host);
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        JSONObject contact = new JSONObject();
                        Cursor contactsCursor = host.getContentResolver().query(uri,
                                null, null, null, null);
                        if (contactsCursor != null) {
                            contact = importer.readContact(contactsCursor, uri);
                        }
                        return contact;
                    }

                    @Override
                    protected void onPostExecute(final JSONObject contact) {
                        host.pageStack.clear();
                        host.mode = "create";
                        host.pageMode = "create";
                        host.isEditable = true;
                        host.setReport(contact);
                        Bundle bundle = new Bundle();
                        bundle.putString("mode", "create");
                        bundle.putBoolean("importContact", true);
                        bundle.putString("fieldId", host.getAppConfig().optString("linked_page"));
                        // The page stack receives an empty object and then the contact before the
                        // create page opens on the config's linked_page field.
                        host.pageStack.add(new JSONObject());
                        host.pageStack.add(contact);
                        host.openAppPage(bundle);
                        super.onPostExecute(contact);
                    }
                }.execute();
            } else if (requestCode == requestFilterCode) {
                reloadFromIntent(resultIntent);
            }
        }

        // Checked apart from the RESULT_OK branch because this result arrives with result code 2;
        // the data extra is sent to the server and the response is ignored.
        if (requestCode == requestSyncCode && resultCode == 2) {
            final JSONObject selectedReport = JsonUtils.parseObject(resultIntent.getStringExtra("data"));
            ApiRequestTask task = new ApiRequestTask(host, new ResponseCallback() {
                @Override
                public void onResponse(String results, int statusCode) {
                }
            }, 2, host.getAccountId());
            task.execute(selectedReport);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and wired once; the order matters, since initHelpers must precede
        // setListeners and setupReportList, and bindMonitorViews must precede showMonitors(null),
        // which writes into the monitor views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.applanding_fragment, container, false);
            host = (AppReportActivity) getActivity();
            findViews();
            setupFilterList();
            initHelpers();
            setupEmptyView();
            setListeners();
            if (!isMonitorsHidden()) {
                loadMonitors(false);
                showMonitorSection();
                bindMonitorViews(rootView);
                showMonitors(null);
            }
            setupReportList();
            updateFabVisibility();
            applyBackgroundColors();
        } else {
            // On reuse only the keyboard and the host's root view are hidden; lists and listeners
            // stay as they were.
            viewReused = true;
            View focus = host.getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            if (host.rootView != null) host.rootView.setVisibility(View.GONE);
        }
        // A standalone host activity is finished at once, although the view is still returned.
        if (host.isStandalone) {
            host.finish();
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.app_landing, menu);
        // The toolbar gets a back arrow, the app's name and this menu, and its navigation click
        // goes to the host's back handling.
        host.getToolbarHelper().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(host, R.drawable.ic_arrow_back));
        filterMenuItem = menu.findItem(R.id.menu_item_filter);
        host.getToolbarHelper().setTitle(host.getAppName());
        host.getToolbarHelper().setMenu(menu);
        host.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.handleBackPress();
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
