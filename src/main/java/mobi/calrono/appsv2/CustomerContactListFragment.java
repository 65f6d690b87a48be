/*
 * Shows a paged list of customer or contact records and lets the user open, add, search, select or
 * delete them. onCreateView builds everything once, then setupDataSource picks a ContactSearcher:
 * the local DefaultReportSearchRequest, or OnlineReportLoader, which may first wait for a geofence
 * location. The first page replaces the adapter's list. Later pages are appended when the last row
 * scrolls into view, using the last row's _id as the cursor. The loading and endReached flags keep
 * those fetches from overlapping or running past the end. A long press leads through
 * DeleteMenuListener and ConfirmDeleteClickListener back to deleteReport. In select mode, clicks
 * return records to the host activity instead of opening the editor.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.systemapps.attendance.GeoFenceLocator;
import mobi.calrono.app.systemapps.attendance.GeoFenceResult;
import mobi.calrono.appsv2.search.ContactSearcher;
import mobi.calrono.appsv2.search.ContactsListener;
import mobi.calrono.appsv2.search.DefaultReportSearchRequest;
import mobi.calrono.appsv2.search.OnlineReportLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerContactListFragment extends BaseFeedFragment implements ItemActionListener {
    CustomerContactListAdapter adapter;
    RecyclerView recyclerView;
    View rootView;
    /**
     * True when the field definition's type is multiSelect; set in setupAdapter.
     */
    boolean multiSelect;
    /**
     * True when the host's pendingAction is customers or contacts; item clicks then return records
     * instead of opening them.
     */
    boolean selectMode;
    /**
     * Set while a search request is in flight so the scroll listener does not start a second one.
     */
    boolean loading;
    /**
     * Set once a next-page request returns no rows; onSearch clears it.
     */
    boolean endReached = false;
    JSONObject syncData;
    ContactSearcher loader;
    LinearLayoutManager layoutManager;
    View locationSection;

    /**
     * Request code for the Places autocomplete screen; onActivityResult checks it before the
     * create and edit codes 11 and 12.
     */
    final int PLACE_REQUEST_CODE=178;

    /**
     * getArguments() must not be null here; missing keys become empty strings, so entityType and
     * moduleName are never null after this runs.
     */
    private void readArguments(){
        Bundle arguments = getArguments();
        entityType = arguments.getString("activity", "");
        moduleName = arguments.getString("appId", "");
    }

    private void bindViews(){
        recyclerView = rootView.findViewById(R.id.list);
        addButton = rootView.findViewById(R.id.fab_btn);
        refreshLayout = rootView.findViewById(R.id.swipe_container);
        contentView = rootView.findViewById(R.id.empty_list);
        locationSection = rootView.findViewById(R.id.locationSection);
        // Turns off the pull gesture; the spinner is still shown and hidden through setRefreshing
        // while pages load.
        refreshLayout.setEnabled(false);
        layoutManager = new LinearLayoutManager(getContext());
        // Kept in a field because the scroll listener reads its item count and last visible
        // position.
        recyclerView.setLayoutManager(layoutManager);
    }

    private void applyFabTint(){
        addButton.setBackgroundTintList(ColorStateList.valueOf(host.theme.primaryColor));
    }


    private boolean isOfflineAvailable(){
        return  (host.fieldDefinition != null && host.fieldDefinition.optBoolean("offline_available"));
    }

    /**
     * True when there is no field definition or it has no keys; setupDataSource then looks the
     * record type up in the app summary.
     */
    private boolean isCacheEmpty(){
        return (host.fieldDefinition==null || host.fieldDefinition.length() == 0);
    }

    /**
     * Loads page one with the pending key and a null cursor. Both callbacks clear loading and the
     * spinner, so scroll paging can start only after this returns.
     */
    private void fetchFirstPage() {
        refreshLayout.setRefreshing(true);
        loading = true;

        loader.search(syncData,
                host.fieldDefinition, sourceTag,
                buildLocationJson(), host.pendingKey,
                host.pendingRows, null, new ContactsListener() {
                    @Override
                    public void onFailure() {
                        updateEmptyView();
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(JSONArray d) {
                        // A successful first page replaces the whole list rather than appending to
                        // it.
                        adapter.reports = (ArrayList) JsonUtils.toList(d);
                        adapter.notifyDataSetChanged();

                        updateEmptyView();
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Three cases. With an empty definition, sync data is keyed by the entity's summary _id; with
     * an offline-available definition, it is keyed by the definition's own _id. Both use the local
     * searcher and need sync data. Otherwise the online loader is used, and syncData may stay
     * null.
     */
    private void setupDataSource() {
        if(isCacheEmpty()) {
            syncData = helper.getSyncData(host.getAppSummary().optJSONObject(entityType).optString("_id"), host.getAccountId());
            loader = new DefaultReportSearchRequest(getContext(), host.getAccountId());
            // Without sync data, a full sync is started and the activity is closed instead of
            // showing an empty list.
            if(syncData==null){
                Toast.makeText(getContext(), host.getString(R.string.outdated_cc_offline_app), Toast.LENGTH_LONG).show();
                JsonUtils.startFullSync(CalronoApplication.getInstance().getApplicationContext());
                host.finish();
                // Returning here skips fetchFirstPage, since the host is finishing.
                return;
            }
            fetchFirstPage();
        }
        else if(isOfflineAvailable()){
            syncData = helper.getSyncData(host.fieldDefinition.optString("_id"), host.getAccountId());
            loader = new DefaultReportSearchRequest(getContext(), host.getAccountId());
            if(syncData==null){
                Toast.makeText(getContext(), host.getString(R.string.outdated_cc_offline_app), Toast.LENGTH_LONG).show();
                JsonUtils.startFullSync(CalronoApplication.getInstance().getApplicationContext());
                host.finish();
                return;
            }
            fetchFirstPage();
        }
        else {
            // Sync data is still read in the online case; it is passed to the searcher and into
            // the edit page bundle in onItemClick.
            syncData = helper.getSyncData(host.fieldDefinition.optString("_id"), host.getAccountId());

            loader = new OnlineReportLoader(getContext(), host.getAccountId());
            ((OnlineReportLoader)loader).setPendingTag(host.pendingTag);

            // With geo_fence set, the list stays empty and the location section stays visible
            // until the locator reports back; only a result without an error triggers the first
            // fetch.
            if(host.fieldDefinition!=null && host.fieldDefinition.optBoolean("geo_fence")){
                locationSection.setVisibility(View.VISIBLE);
                GeoFenceLocator locator = new GeoFenceLocator(getContext(), new GeoFenceListener() {
                    @Override
                    public void onLocation(Location currentLocation) {

                    }

                    @Override
                    public void onResult(GeoFenceResult results) {
                        // The result can arrive after the fragment is detached, and touching views
                        // or host then would fail.
                        if (!isAdded()) return;

                        locationSection.setVisibility(View.GONE);

                        // A non-empty error object means no fetch at all. The Play Services dialog
                        // appears only when play_services is explicitly false; a missing key
                        // defaults to true and shows nothing.
                        if (results.getError() != null && results.getError().length() > 0) {
                            boolean playServices = results.getError().optBoolean("play_services", true);
                            if (!playServices) {
                                JsonUtils.showPlayServicesError(host);
                            }
                        } else {
                            // load the list with the current location
                            currentLocation = results.getLocation();
                            fetchFirstPage();
                        }
                    }
                }, "customer_contact_dd", true, host.getAccountId());

                locator.start();
            }
            else {
                fetchFirstPage();
            }
        }
    }

    /**
     * Items already chosen arrive in the intent's selectedList extra and are keyed by _id, so a
     * repeated _id keeps only its last entry. The adapter gets these together with the select
     * flags and the summary fields.
     */
    private void setupAdapter(){
        Map<String, JSONObject> selectedMap = new HashMap<>();
        if(host.getIntent().getStringExtra("selectedList")!=null) {
            JSONArray selectedList = JsonUtils.parseArray(host.getIntent().getStringExtra("selectedList"));
            if(selectedList!=null) {
                for (int i = 0; i < selectedList.length(); i++) {
                    JSONObject selectedItem = selectedList.optJSONObject(i);
                    selectedMap.put(selectedItem.optString("_id"), selectedItem);
                }
            }
        }

        JSONObject fields = null;
        // Summary fields come from the field definition when it has keys, and otherwise from the
        // app summary entry for entityType, which mirrors the branching in setupDataSource.
        if(host.fieldDefinition!=null && host.fieldDefinition.length()!=0)
            fields = host.fieldDefinition.optJSONObject("summary_fields");
        else
            fields = host.getAppSummary().optJSONObject(entityType).optJSONObject("summary_fields");

        multiSelect = host.fieldDefinition!=null && host.fieldDefinition.optString("type").equals("multiSelect");
        selectMode = (host.pendingAction!=null &&  (host.pendingAction.equals("customers") || host.pendingAction.equals("contacts")));

        adapter = new CustomerContactListAdapter(getContext(), fields, selectedMap, selectMode, multiSelect, host.theme, this);

        recyclerView.setAdapter(adapter);
        // Hides the host activity's own root view while this list is shown.
        host.rootView.setVisibility(View.GONE);
    }

    /**
     * Only contacts and customers get their own texts and image; any other entityType keeps the
     * layout's defaults.
     */
    public void bindEmptyState() {
        if(contentView!=null){
            ImageView emptyImage = contentView.findViewById(R.id.emptyImage);
            TextView info = contentView.findViewById(R.id.info);
            TextView addInfo = contentView.findViewById(R.id.addInfo);

            emptyImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if(entityType.equals("contacts")){
                info.setText(R.string.no_contacts);
                addInfo.setText(R.string.add_new_contact);
                emptyImage.setImageResource(R.drawable.empty_contacts_list_vector);
            }
            else if(entityType.equals("customers")){
                info.setText(R.string.no_customers);
                addInfo.setText(R.string.add_new_customer);
                emptyImage.setImageResource(R.drawable.empty_customers_list_vector);
            }
        }

    }

    /**
     * Shows the empty-state view when the list is null or has no rows, and hides it otherwise.
     */
    private void updateEmptyView() {
        if (adapter.reports == null || adapter.reports.size() == 0) {
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }
    }

    /**
     * Deletion is allowed when the record has no user object or was created by the current user.
     * The message drops the last letter of entityType, so customers becomes customer.
     */
    private boolean canDelete(JSONObject report) {
        if (report.optJSONObject("user") == null ||
                report.optJSONObject("user").optString("_id").equals(host.getUserId()))
            return true;
        else {
            Toast.makeText(host.getApplicationContext(), "You can not delete a " + entityType.substring(0, entityType.length() - 1) + " which is not created by you", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Removes the row from the list and local storage first, then sends the delete request. The
     * callback acts only on status 200 with success true, so other outcomes leave the row removed.
     */
    final void deleteReport(int position) {
        final JSONObject report = adapter.reports.get(position);
        if (report == null) return;

        if (!canDelete(report)) return;

        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        // The first step picks the key name and the second reads its value. For {_id: "",
        // temporary_report_id: "t1"}, record_id is "t1"; for {_id: "a9"}, it is "a9".
        String recordId = report.optString("_id").trim().equals("") ? "temporary_report_id" : "_id";
        recordId = report.optString(recordId);

        JsonUtils.put(data, "accountId", host.getAccountId());
        JsonUtils.put(data, "userId", host.getUserId());
        JsonUtils.put(data, "appId", moduleName);
        JsonUtils.put(data, "record_id", recordId);
        JsonUtils.put(data, "record_version", report.optInt("record_version"));

        JsonUtils.put(request, "url", ApiConfig.baseUrl + "calrono/delete-report/");
        JsonUtils.put(request, "data", data);


        removeReport(report, position);

        // On success, only the ids the server lists under deleted_reports are removed from the
        // local reports table.
        ApiRequestTask2 request3 = new ApiRequestTask2(host, new ResponseCallback() {
            @Override
            public void onResponse(String response, int status) {
                if (status == 200) {
                    JSONObject deleteResponse = JsonUtils.parseObject(response);
                    if (deleteResponse.optBoolean("success")) {
                        if (deleteResponse.optJSONObject("result").has("deleted_reports")) {
                            JSONArray deletedReportIds = deleteResponse.optJSONObject("result").optJSONArray("deleted_reports");
                            //remove deleted reports from reports table
                            helper.deleteReports(moduleName, host.getAccountId(), deletedReportIds);
                            Toast.makeText(host, DialogUtils.capitalize(entityType.substring(0, entityType.length()-1)) + " deleted", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }, 2, host.getAccountId());

        request3.execute(new JSONObject[]{request});
    }

    /**
     * A record with neither record_version nor _id is deleted from local storage by its temporary
     * id. Any other record is kept and marked removed. The adapter row at position is then
     * dropped, so position must still point at this record.
     */
    private void removeReport(JSONObject report, int position) {

        if((report.optString("record_version").isEmpty() && report.optString("_id").isEmpty())){
            helper.deleteLocalReport(moduleName, host.getAccountId(), report.optString("_id"), report.optString("temporary_report_id"));
        }
        else{
            helper.updateReportState(moduleName, host.getAccountId(), report, "removed");
        }

        adapter.reports.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * The _id of the last loaded row is the cursor for the next page (the searcher pages after that
     * record); null means start from the first page.
     */
    private String lastSequence() {
        if (adapter.reports != null && adapter.reports.size() > 0) {
            return adapter.reports.get(adapter.reports.size() - 1).optString("_id");
        } else {
            return null;
        }
    }

    // sets listeners for refresh, add button and scrolling
    private void setListeners() {
        // Loads the app definition for entityType before either path. Customers with
        // google_place_import first get an options sheet that has this fragment as its target;
        // every other case opens the create page directly.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.loadAppDefinition(host.getAppSummary().optJSONObject(entityType));
                if (entityType.equals("customers") && host.getAppConfig().optBoolean("google_place_import")) {
                    NewCustomerOptionsSheet newCustomerOptionsSheet = new NewCustomerOptionsSheet();
                    newCustomerOptionsSheet.setTargetFragment(CustomerContactListFragment.this, 777);
                    newCustomerOptionsSheet.show(getActivity().getSupportFragmentManager(), "");
                }
                else{
                    startCreate(CustomerContactListFragment.this);
                }
            }
        });

        // The spinner is stopped at once; a refresh only starts a manual sync when the target
        // fragment is a CustomerContactFragment and does nothing otherwise.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);

                Fragment parentFragment = getTargetFragment();
                if (parentFragment != null && parentFragment instanceof CustomerContactFragment) {
                    ((CustomerContactFragment) parentFragment).startManualSync();
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The first variable holds the total item count. With 20 items and last visible
                // position 19, the check 20 <= 20 passes, so the next page loads once the last row
                // is on screen.
                int firstVisibleItemIndex = layoutManager.getItemCount();
                int lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition();

                if (!loading && !endReached && firstVisibleItemIndex <= (lastVisibleItemIndex + 1)) {
                    refreshLayout.setRefreshing(true);
                    loading = true;
                    if (loader != null) {
                        // Next pages pass no pending key and use the last row's _id as the cursor,
                        // along with the current search text held in sourceTag.
                        loader.search(syncData, host.fieldDefinition, sourceTag, buildLocationJson(), null, host.pendingRows, lastSequence(), new ContactsListener() {
                            @Override
                            public void onFailure() {
                                updateEmptyView();
                                loading = false;
                                refreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onSuccess(JSONArray d) {
                                if (d != null && d.length() != 0) {
                                    adapter.reports.addAll(JsonUtils.toList(d));
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // An empty or null page stops further scroll loading until
                                    // onSearch resets the flag.
                                    endReached = true;
                                }
                                updateEmptyView();
                                loading = false;
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Resets the host's page stack to create mode with the place-derived report as its data. The
     * linked_page config becomes the field id, and for customers and contacts any non-blank search
     * text is passed as the default name.
     */
    private void addFromPlace(JSONObject report){
        host.clearPagesByKey();
        host.isEditable = true;
        host.pageStack.clear();
        host.mode = "create";
        host.pageMode = "create";
        host.setReport(report);
        Bundle arguments = new Bundle();
        arguments.putString("mode","create");
        arguments.putBoolean("pageReadMode", false);
        arguments.putBoolean("importContact",true);
        arguments.putString("fieldId",host.getAppConfig().optString("linked_page"));

        if(entityType!=null && (entityType.equals("customers")||entityType.equals("contacts"))) {
            if(host.searchInput!=null && !host.searchInput.getText().toString().trim().equals(""))
                arguments.putString("defaultName", host.searchInput.getText().toString().trim());
        }

        host.openPageWithTarget(arguments, this);
    }

    /**
     * With placesService true, the Places picker opens; otherwise the create page opens directly.
     * Both paths load the entityType definition first.
     */
    public void onAddClicked(boolean placesService){
        host.loadAppDefinition(host.getAppSummary().optJSONObject(entityType));
        if(placesService){
            launchPlacePicker();
        }
        else{
            startCreate(CustomerContactListFragment.this);
        }
    }

    /**
     * The Places SDK is set up lazily with the key from resources. The picker asks for eight place
     * fields, offers only establishments, and returns through onActivityResult with
     * PLACE_REQUEST_CODE.
     */
    public void launchPlacePicker(){
        if (!Places.isInitialized()) {
            Places.initialize(getContext(), getString(R.string.dev_places_key));
        }
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME,
                Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG, Place.Field.ADDRESS,
                Place.Field.WEBSITE_URI, Place.Field.PHOTO_METADATAS, Place.Field.PHONE_NUMBER);
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, placeFields
        ).setTypeFilter(TypeFilter.ESTABLISHMENT).build(getContext());

        startActivityForResult(intent, PLACE_REQUEST_CODE);
    }

    /**
     * The query is stored in sourceTag so later scroll pages keep using it. Clearing the list
     * before searching makes lastSequence return null, so results start from the first page. A
     * failure clears only the loading flag and leaves the spinner as it was.
     */
    protected void onSearch(String query, boolean submitted) {
        this.sourceTag = query;
        endReached = false;
        adapter.reports = new ArrayList<>();
        adapter.notifyDataSetChanged();
        if (loader != null) {
            loader.reset();
            loading = true;
            loader.search(syncData, host.fieldDefinition, query, buildLocationJson(), host.pendingKey,
                    host.pendingRows, lastSequence(), new ContactsListener() {
                        @Override
                        public void onFailure() {
                            loading = false;
                        }

                        @Override
                        public void onSuccess(JSONArray d) {
                            adapter.reports = (ArrayList) JsonUtils.toList(d);
                            adapter.notifyDataSetChanged();
                            loading = false;
                            updateEmptyView();
                        }
                    });
        }
    }

    /**
     * A picked place becomes a report for the create page; if the built JSON is empty, the plain
     * create flow runs instead. A cancelled picker does nothing. Code 11 with OK prepends the
     * returned report, and code 12 with OK replaces the matching row. Any other code, such as 777,
     * runs startCreate(null) whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==PLACE_REQUEST_CODE){
            if(resultCode==Activity.RESULT_OK){
                Place place = Autocomplete.getPlaceFromIntent(data);
                JSONObject jsonPlace = new PlaceJsonBuilder(host.getAppConfig()).buildPlaceJson(place);
                if(jsonPlace!=null && jsonPlace.length()>0) {
                    addFromPlace(jsonPlace);
                }else
                    startCreate(null);
            }

        }
        else if(requestCode==11 && resultCode==Activity.RESULT_OK){
            JSONObject report = JsonUtils.parseObject(data.getStringExtra("report"));
            adapter.reports.add(0, report);
            adapter.notifyItemInserted(0);
        }
        else if(requestCode==12 && resultCode==Activity.RESULT_OK){
            JSONObject report = JsonUtils.parseObject(data.getStringExtra("report"));
            replaceReport(report);
        }
        else if(requestCode!=11 && requestCode!=12){
            startCreate(null);
        }
    }

    /**
     * Rows are matched by temporary_report_id string, and a missing key compares as an empty
     * string. Only the first match is replaced. Exceptions are printed and swallowed, so a failed
     * replace leaves the list unchanged.
     */
    private void replaceReport(JSONObject editedReport) {
        try {
            if (adapter != null && adapter.reports != null && adapter.reports.size() > 0) {
                for (int i = 0; i < adapter.reports.size(); i++) {
                    JSONObject report = adapter.reports.get(i);
                    if (report.optString("temporary_report_id").equals(editedReport.optString("temporary_report_id"))) {
                        try {
                            adapter.reports.set(i, editedReport);
                            adapter.notifyItemChanged(i);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Every value in the adapter's selected map is returned with result code 1, along with the
     * module name and the field definition, and the activity then finishes. With nothing selected,
     * a toast is shown and the screen stays open.
     */
    public void returnSelection(){
        JSONArray selectedList = new JSONArray();

        for(String key: adapter.selectedItems.keySet()){
            selectedList.put(adapter.selectedItems.get(key));
        }
        if(selectedList.length()>0){
            Intent result = new Intent();
            result.putExtra("_id", moduleName);
            result.putExtra("fieldId", host.fieldDefinition.optString("_id"));
            result.putExtra("field", host.fieldDefinition.toString());
            result.putExtra("data", selectedList.toString());
            host.setResult(1, result);
            host.finish();
        }
        else{
            Toast.makeText(host.getApplicationContext(), R.string.select_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * In single-select mode, a click returns that record at once; in multi-select mode, this
     * method does nothing.
     */
    @Override
    public void onItemClick(View view, int position) {
        if(selectMode){
            if(!multiSelect)
                host.returnSelectedReport(adapter.reports.get(position));
        }
        else {
            // Outside select mode, the edit page opens after 200 ms, using the row at the position
            // captured at click time.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    host.loadAppDefinition(host.getAppSummary().optJSONObject(entityType));

                    host.pageStack.clear();
                    host.mode = "edit";
                    host.pageMode = "edit";
                    JSONObject report = adapter.reports.get(position);
                    // Removes temp_pic from the same object the adapter holds, not from a copy,
                    // before the record is handed to the host.
                    report.remove("temp_pic");
                    host.setReport(report);
                    host.pageStack.add(report);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", report.toString());
                    bundle.putString("app_code", entityType);
                    if (syncData != null) {
                        bundle.putString("sync_data", syncData.toString());
                    }
                    bundle.putString("accountId", host.accountId);
                    host.openFieldPageWithTarget(bundle, CustomerContactListFragment.this);
                }
            }, 200);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        showReportMenu(view, position);
    }

    /**
     * Menu items are found by index: 0 is delete, 1 is edit and 2 is duplicate, so this depends on
     * the order in report_popup. Only delete stays visible. The method always returns false.
     */
    public boolean showReportMenu(View view, final int position) {
        PopupMenu popupMenu = new PopupMenu(host, view);
        popupMenu.setOnMenuItemClickListener(new DeleteMenuListener(this, position));
        popupMenu.inflate(R.menu.report_popup);

        MenuItem edit = popupMenu.getMenu().getItem(1);
        MenuItem duplicate = popupMenu.getMenu().getItem(2);
        MenuItem delete = popupMenu.getMenu().getItem(0);

        delete.setTitle(R.string.delete);
        duplicate.setVisible(false);
        edit.setVisible(false);

        popupMenu.show();
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // nothing is saved
    }


    /**
     * The view is built once and kept; later calls only refresh the adapter. The order matters:
     * views and arguments come before the adapter, the database helper comes before
     * setupDataSource, and setupDataSource runs last because it starts loading and may finish the
     * activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.customer_contact_list_fragment, container, false);
            host = (AppReportActivity) getActivity();
            bindViews();
            readArguments();
            helper = AppDatabase.getInstance(host.getApplicationContext());
            setupAdapter();
            setListeners();
            bindEmptyState();
            updateAddButton();
            applyFabTint();
            setupDataSource();
        }
        else{
            adapter.notifyDataSetChanged();
        }
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The add button is hidden when the app summary's access is read, and shown otherwise or when
     * there is no summary.
     */
    private void updateAddButton(){
        if(host.getAppSummary()!= null && host.getAppSummary().optString("access").equals("read")){
            addButton.setVisibility(View.GONE);
        }
        else{
            addButton.setVisibility(View.VISIBLE);
        }
    }
}
