/*
 * Shows a manager's inbox of team leave requests in a RecyclerView. The list is filled first from
 * the activity's cached copy and then refreshed from the server. The toolbar filter opens a filter
 * screen whose result is run against the local database, and the search box queries the same
 * database as the user types. Tapping a leave opens either the comp-off screen or the action
 * screen. A decision returned from the action screen is posted to the backend, and LeaveUpdateTask
 * writes the new statuses into the adapter data and the database. The isSearching flag, true while
 * any filter is active, decides whether fresh data is shown directly or the last filter is run
 * again after saving.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Date;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.ManagerAdapter;
import mobi.calrono.app.leavemanagement.ApplyCompOffActivity;
import mobi.calrono.app.leavemanagement.LeaveApi;
import mobi.calrono.app.leavemanagement.LeaveFilterActivity;
import mobi.calrono.app.leavemanagement.ManagerLeaveAction;
import mobi.calrono.app.leavemanagement.model.UserProfile;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.appsv2.theme.ThemeHelper;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerLeaveInboxFragment extends Fragment {

    /**
     * Inflated once and then reused, so every later onCreateView call returns this same view.
     */
    private View rootView;

    RecyclerView recyclerView;
    public ManagerAdapter adapter;
    ImageView emptyImageView;
    TextView infoText, addInfoText;
    public SwipeRefreshLayout swipeRefreshLayout;
    View emptyDataView;

    /**
     * Last applied leave-type and status selections. They start empty, are sent back to the filter
     * screen so it can preselect them, and are combined with the typed text on each search.
     */
    public JSONArray leaveFilters = new JSONArray();
    public JSONArray statusFilters = new JSONArray();
    /**
     * Assigned only when the filter screen returns request code 3 with result 1; reapplyFilter
     * passes it to applyFilters again.
     */
    JSONObject filterParams;
    private String query;
    /**
     * Set in updateFilterIcon and true whenever a leave or status filter is applied; typed search
     * text does not change it.
     */
    Boolean isSearching = false;

    LeaveLandingActivity activity;
    ThemeHelper themeHelper;
    Context context;
    ProgressBar progressBar;

    /**
     * Holds only the most recent inbox request, so a newer fetch replaces the reference, and
     * onDestroyView cancels whatever is held.
     */
    private ApiCall<ResponseBody> currentCall;

    MenuItem filterMenuItem;
    MenuItem searchMenuItem;
    private EditText searchEditText;

    /**
     * Given to the inbox save task and run by LeaveUpdateTask, so that once new data is stored the
     * last filter is executed again against the database.
     */
    private LeaveLandingActivity.DataSavedCallback refreshCallback = this::reapplyFilter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework does not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment, and the filter and search items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity, theme helper and application context are captured only on the first
        // call, together with the inflation.
        if (rootView == null) {

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.manager_leave_inbox_slider, container, false);

            // The cast requires the host to be LeaveLandingActivity, which this fragment uses for
            // the cache, the toolbar and the request builders.
            activity = (LeaveLandingActivity) getActivity();
            themeHelper = new ThemeHelper(activity.getApplicationContext());
            context = activity.getApplicationContext();

        }

        return rootView;
    }

    //Function to apply filters when filter provided
    public void applyFilters(JSONObject filterParams) {

        // Stores the selections so the filter screen and the search listener use the same filters
        // that produced the current list.
        leaveFilters = JsonUtils.parseJsonArray(filterParams.optString("leave"));
        statusFilters = JsonUtils.parseJsonArray(filterParams.optString("status"));

        query = filterParams.optString("query");

        // The filter screen's condition stored in filterParams is sent together with the tab name
        // to the database filter.
        JSONArray filteredData = queryLeaves(query, "ManagerLeaveInbox");
        JSONArray leaveFilter = JsonUtils.parseJsonArray(filterParams.optString("leave"));
        JSONArray statusFilter = JsonUtils.parseJsonArray(filterParams.optString("status"));
        // The adapter's data is replaced with the database result for this tab and query.
        adapter.updateData(filteredData, true);
        // The icon shows the applied state when either list has an entry. For example, leave
        // ["Sick"] with status [] gives true, which also sets isSearching.
        if (leaveFilter.length() == 0 && statusFilter.length() == 0) {
            updateFilterIcon(false);
        } else {
            updateFilterIcon(true);
        }

        // The empty view is driven by the filtered result, so a filter matching nothing shows the
        // empty-filter picture.
        updateEmptyState(filteredData);
    }

    //Querying database
    public JSONArray queryLeaves(String query, String tabName) {
        // The filtering itself is done by the database for the given tab name and query; this
        // method only forwards the arguments.
        AppDatabase databaseInstance = AppDatabase.getInstance(activity.getApplicationContext());
        return databaseInstance.getFilteredLeaves(tabName, query);
    }

    //Function used to adjust filter icon based on filters applied
    private void updateFilterIcon(boolean isActive) {

        // The flag is set before the null check, so it stays correct even when the menu has not
        // been created yet.
        isSearching = isActive;
        if (filterMenuItem == null) {
            return;
        }

        if (isActive) {
            filterMenuItem.setIcon(R.drawable.filter_applied);
        } else {
            filterMenuItem.setIcon(R.drawable.filter_icon);
            // Visibility is set again only in the inactive branch.
            filterMenuItem.setVisible(true);
        }
        // The tint is applied again because setIcon installs a new drawable without the earlier
        // colour filter.
        filterMenuItem.getIcon().setColorFilter(themeHelper.iconColor, PorterDuff.Mode.SRC_IN);
    }

    //Shows the empty state when a search returns no results
    public void updateSearchEmptyState(boolean isEmpty) {
        // Works like updateEmptyState but shows the search picture; with results, the empty view
        // is simply hidden.
        if (isEmpty) {
            emptyDataView.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
            emptyImageView.setImageResource(R.drawable.search_vector);
            addInfoText.setText("Sorry! No data found");
        } else {
            emptyDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.leave_inbox_menu, menu);
        // Both references are refreshed again in onPrepareOptionsMenu.
        filterMenuItem = menu.findItem(R.id.action_filter);
        searchMenuItem = menu.findItem(R.id.action_search);
        filterMenuItem.getIcon().setColorFilter(themeHelper.iconColor, PorterDuff.Mode.SRC_IN);

        if (searchMenuItem != null) {
            setupSearchView(searchMenuItem);
        }

        // The toolbar title is set each time the menu is built, so the approvals title comes back
        // whenever this fragment's menu is created.
        activity.getToolbarHelper().setTitle(getString(R.string.approvals));


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the filter item is handled here; every item still falls through to the default
        // handling.
        if (item.getItemId() == R.id.action_filter) {
            openFilterScreen();
        }

        return super.onOptionsItemSelected(item);
    }

    private void openFilterScreen(){
        Intent filterIntent = new Intent(activity, LeaveFilterActivity.class);
        // Current selections go as JSON text so the filter screen can preselect them, and the
        // action extra names the tab being filtered.
        filterIntent.putExtra("leave", leaveFilters.toString());
        filterIntent.putExtra("action", "ManagerLeaveInbox");
        filterIntent.putExtra("status", statusFilters.toString());
        // Request code 3 is matched in onActivityResult, together with result code 1.
        startActivityForResult(filterIntent, 3);
    }


    //Function to set search option to toolbar
    public void setupSearchView(MenuItem searchMenuItem) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // search_src_text is the SearchView's inner text field; it gets white text and the search
        // hint.
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setTextColor(Color.WHITE);
            searchEditText.setHint(getString(R.string.search));

            try {
                // Reflection writes TextView's private cursor drawable field. If the field cannot
                // be found or set, the exception is swallowed and the cursor keeps its default
                // look.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchEditText, R.drawable.white_cursor);
            } catch (Exception e) {
            }
        }

        SearchView searchTemp = null;

        if (searchMenuItem != null) {
            // The same action view is read again here to attach the activity's searchable
            // configuration and tint the search icon.
            searchTemp = (SearchView) searchMenuItem.getActionView();
            activity.getToolbarHelper().tintIcon(searchMenuItem.getIcon());
        }

        if (searchTemp != null) {
            searchTemp.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        }

        // Each text change runs a database query on the calling thread that combines the current
        // leave and status filters with the typed text, so typing narrows results inside any
        // active filter.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
                    String finalQuery = db.buildSearchQuery(leaveFilters, statusFilters, newText);
                    JSONArray filteredResults = db.runQuery(finalQuery);
                    adapter.updateData(filteredResults, true);
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {

                    // A failed query only logs the exception message and leaves the list as it
                    // was.
                    Log.e("IOException", e.getMessage());
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing further, because results are already refreshed on every
                // keystroke.
                return true;
            }
        });

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Items are looked up again each time the menu is prepared, made visible, and tinted and
        // styled by the toolbar helper.
        searchMenuItem = menu.findItem(R.id.action_search);
        filterMenuItem = menu.findItem(R.id.action_filter);
        searchMenuItem.setVisible(true);
        filterMenuItem.setVisible(true);

        activity.getToolbarHelper().tintMenuIcons(menu);
        activity.getToolbarHelper().styleSearchItem(searchMenuItem);

    }



    //Binds views, sets up pull to refresh and loads the inbox
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Must run before the listener below, since swipeRefreshLayout is assigned inside
        // bindViews.
        bindViews(view);


        swipeRefreshLayout.setOnRefreshListener(this::fetchLeavesFromServer);
        // Shows cached data at once, then fetches from the server when a network is available.
        refreshIfOnline();

    }

    private void bindViews(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_managerInbox);
        emptyImageView = (ImageView) view.findViewById(R.id.emptyImage);
        infoText = (TextView) view.findViewById(R.id.info);
        addInfoText = (TextView) view.findViewById(R.id.addInfo);
        emptyDataView = (View) view.findViewById(R.id.empty_data_image);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);

        // A new adapter is created each time the view is created, and it receives this fragment.
        adapter = new ManagerAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    private void refreshIfOnline() {
        // The cache is loaded before the network check, so offline users still see the last saved
        // inbox.
        reloadFromCache();
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            fetchLeavesFromServer();
        } else {
            Toast.makeText(activity, R.string.network_not_available, Toast.LENGTH_SHORT).show();
            // Offline, the refresh spinner is switched off here, because no fetch runs that would
            // clear it.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * An empty array shows the empty view with the filter picture and hides the info text; any
     * data hides the empty view.
     */
    private void updateEmptyState(JSONArray data) {
        if (data.length() == 0) {
            emptyDataView.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
            emptyImageView.setImageResource(R.drawable.empty_filter);
            addInfoText.setText("Sorry! No data found");
        } else {
            emptyDataView.setVisibility(View.GONE);
        }
    }

    //Opens the details page for the selected leave
    public void openLeaveDetails(int pos) {
        try {
            // The position indexes the adapter's current data. Any exception in this method is
            // caught and only printed, so no screen opens.
            JSONObject object = adapter.data.optJSONObject(pos);
            // A compensatory_dates key selects the comp-off screen. It is started from the
            // activity with code 5, so its result goes to the activity, not to this fragment.
            if (object.has("compensatory_dates")) {
                Intent i = new Intent(getContext(), ApplyCompOffActivity.class);
                i.putExtra("leaveDetails", object.toString());
                i.putExtra("isManager", true);
                UserProfile userProfile = parseUserProfile(object);
                i.putExtra("user_profile_data", userProfile);
                activity.startActivityForResult(i, 5);
            } else {
                // Other leaves are converted to the detail format and started from the fragment
                // with code 6. The position travels along so the result can find the same item.
                JSONObject leaveDetails = convertToLeaveJson(object);
                Intent intent = new Intent(getContext(), ManagerLeaveAction.class);
                intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                intent.putExtra("data", leaveDetails.toString());
                intent.putExtra("adapter_selected_position", pos);
                startActivityForResult(intent, 6);
            }
            // The transition animation is applied whichever screen was opened.
            activity.overridePendingTransition(R.anim.apply_forward_animation_activity1, R.anim.apply_forward_animation_activity2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //converts inbox leave json to the leave details json format
    public JSONObject convertToLeaveJson(JSONObject data) {
        // Copies inbox fields under the keys the details screen reads, renaming some on the way:
        // user_id becomes userId, manager_id becomes managerId, and applied_from.half becomes
        // from-session.
        JSONObject object = new JSONObject();

        // applied_from, applied_to and type must be present as objects; otherwise optJSONObject
        // returns null and the chained call throws. Dates are parsed and written back in the same
        // dd-MM-yyyy pattern.
        Date from_date = JsonUtils.parseDate(data.optJSONObject("applied_from").optString("date"), "dd-MM-yyyy");
        Date to_date = JsonUtils.parseDate(data.optJSONObject("applied_to").optString("date"), "dd-MM-yyyy");
        JsonUtils.putValue(object, "name", data.optString("name"));
        JsonUtils.putValue(object, "_id", data.optString("_id"));
        JsonUtils.putValue(object, "version", data.optString("version"));
        JsonUtils.putValue(object, "status", data.optString("status"));
        JsonUtils.putValue(object, "reject_reason", data.optString("reject_reason"));
        JsonUtils.putValue(object, "duration", data.optString("duration"));
        JsonUtils.putValue(object, "type", data.optJSONObject("type").optString("type"));
        JsonUtils.putValue(object, "from-date",            JsonUtils.formatDate(from_date, "dd-MM-yyyy"));
        JsonUtils.putValue(object, "to-date", JsonUtils.formatDate(to_date, "dd-MM-yyyy"));
        JsonUtils.putValue(object, "leave_reason", data.optString("leave_reason"));
        JsonUtils.putValue(object, "to-session", data.optJSONObject("applied_to").optString("half"));
        JsonUtils.putValue(object, "from-session", data.optJSONObject("applied_from").optString("half"));
        JsonUtils.putValue(object, "profile_pic_thumbnail", data.optString("profile_pic_thumbnail"));
        JsonUtils.putValue(object, "gender", data.optString("gender"));
        JsonUtils.putValue(object, "applied_on", data.optString("applied_on"));
        JsonUtils.putValue(object, "last_updated_on", data.optString("last_updated_on"));
        JsonUtils.putValue(object, "userId", data.optString("user_id"));
        // is_reportee defaults to false when absent.
        JsonUtils.putValue(object, "is_reportee", data.optBoolean("is_reportee", false));
        JsonUtils.putValue(object, "managerId", data.optString("manager_id"));
        return object;
    }

    private UserProfile parseUserProfile(JSONObject object) {
        // Missing keys give empty strings from optString.
        String profile_pic_thumbnail = !(object.optString("profile_pic_thumbnail") == null) ? object.optString("profile_pic_thumbnail").toString() : "";
        String user_id = !(object.optString("user_id") == null) ? object.optString("user_id") : "";
        // The designation is read from the key "designations".
        String designation = !(object.optString("designations") == null) ? object.optString("designations") : "";
        // A missing template gives 0 from optInt.
        int template = object.optInt("template");
        String pic_color = !(object.optString("pic_color") == null) ? object.optString("pic_color") : "";
        String employee_id = !(object.optString("employee_id") == null) ? object.optString("employee_id") : "";
        String name = !(object.optString("name") == null) ? object.optString("name") : "";
        String gender = !(object.optString("gender") == null) ? object.optString("gender") : "";
        // The id is fixed to "user" and the token is left empty for every profile built here.
        String id = "user";
        String token_id = "";
        UserProfile userProfile = new UserProfile(profile_pic_thumbnail, user_id, designation, template, pic_color, employee_id, id, name, gender, token_id);
        return userProfile;
    }

    public void reloadFromCache() {
        // The adapter's data is replaced with the inbox cached by the activity.
        JSONArray cachedData = activity.loadManagerInbox();
        adapter.updateData(cachedData, false);
    }

    public void fetchLeavesFromServer() {
        // The spinner is cleared in onSuccess, whatever the reply, and in every failure callback.
        swipeRefreshLayout.setRefreshing(true);
        // The request is a multipart form with one part, bulkData, holding an empty JSON object
        // "{}".
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", new JSONObject().toString());
        MultipartBody requestBody = multipartBuilder.build();
        ApiClient apiClient = ApiClient.getInstance(context);
        LeaveApi api = apiClient.create(LeaveApi.class);
        // Kept so onDestroyView can cancel it.
        currentCall = api.getManagerAppliedLeaves(requestBody);

        currentCall.enqueue(new ApiCallback<ResponseBody>() {

            @Override
            public void onSuccess(ResponseBody result) {
                // If the body cannot be read the object stays empty, success reads false and
                // only the spinner stops.
                JSONObject resultInJson = new JSONObject();
                try {
                    resultInJson = JsonUtils.parseJsonObject(result.string());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only a reply whose success flag is true changes the list; its result text is
                // parsed as the inbox array.
                if (resultInJson.optBoolean("success")) {
                    JSONArray inboxData = JsonUtils.parseJsonArray(resultInJson.optString("result"));
                    // With a filter active, the raw server list is not shown. It is saved, and the
                    // save task's callback runs the last filter again so the list stays filtered.
                    // Otherwise the list is shown at once and saved without a callback.
                    if (isSearching) {
                        new LeaveLandingActivity.ManagerInboxSaveTask(activity, refreshCallback).execute(inboxData);
                    } else {
                        adapter.updateData(inboxData, false);
                        new LeaveLandingActivity.ManagerInboxSaveTask(activity, null).execute(inboxData);
                    }

                    // The empty state here is judged on the full server list, not on any filtered
                    // view.
                    updateEmptyState(inboxData);
                }
                swipeRefreshLayout.setRefreshing(false);
            }


            @Override
            public void onNetworkError(IOException e) {

                // Network errors and other failures only stop the spinner, without a message.
                swipeRefreshLayout.setRefreshing(false);
            }


            @Override
            public void onFailure(Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
            }


            @Override
            public void onError(String message) {
                // Handling request failed scenario here
                swipeRefreshLayout.setRefreshing(false);
                // An error reply shows the server's message as a toast.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

//Reapplies the last filter once the inbox data is saved
    private void reapplyFilter() {
        // Reached through refreshCallback after inbox data is saved, using the params kept from
        // the last filter result.
        applyFilters(filterParams);
    }



//Backend api call for leave statuses
    private void submitLeaveAction(JSONObject updatedLeave) {
        // The leave's _id and the account id from the activity go to ApiRequestTask, whose reply
        // arrives in onLeaveActionResponse.
        JSONObject leaveData = updatedLeave.optJSONObject("data");
        ApiRequestTask apiRequestTask = new ApiRequestTask(
                activity.getApplicationContext(),
                this::onLeaveActionResponse,
                2,
                leaveData.optString("_id"),
                activity.accountDetails.optString("accountId")
        );
        // The whole request object, not just its data part, is sent.
        apiRequestTask.execute(updatedLeave);
    }

    private void onLeaveActionResponse(String response, int statusCode, String selectedLeaveId) {
        JSONArray leaveResults;
        // A one-item array holding only the leave_id is prepared for the non-200 path.
        JSONObject updatedLeaveRef = new JSONObject();
        JsonUtils.putValue(updatedLeaveRef, "leave_id", selectedLeaveId);
        JSONArray updatedLeaveArray = new JSONArray();
        updatedLeaveArray.put(updatedLeaveRef);
        if (statusCode == 200) {
            JSONObject updatedLeaveData = JsonUtils.parseJsonObject(response);
            // On success, every returned leave decrements the "Team's Request" card by 1 and
            // refreshes the user's leave. For example, two results lower the count by 2 and
            // refresh twice.
            if (updatedLeaveData.optBoolean("success")) {
                leaveResults = updatedLeaveData.optJSONArray("result");
                new LeaveUpdateTask(this).execute(leaveResults);
                for (int i = 0; i < leaveResults.length(); i++) {
                    activity.updateCardCounts(null, "Team's Request", -1);
                    activity.refreshUserLeave();
                }
            } else {
                //Handling leave request failed scenario here
                Toast.makeText(activity.getApplicationContext(), R.string.some_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // With only leave_id present, LeaveUpdateTask skips the adapter status branch and just
            // clears that item's updating flag.
            new LeaveUpdateTask(this).execute(updatedLeaveArray);
        }
    }


//Applies updated leave statuses to the adapter data and the local database, then refreshes the UI on post execute
    public static class LeaveUpdateTask extends AsyncTask<JSONArray, Void, Void> {

        //Creating a weak reference to ManagerLeaveInboxFragment
        private WeakReference<ManagerLeaveInboxFragment> fragmentRef;

        //Initializing fragmentRef to ManagerLeaveInboxFragment
        public LeaveUpdateTask(ManagerLeaveInboxFragment fragment) {
            // A weak reference keeps the task from holding the fragment in memory after it has
            // gone.
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(JSONArray... leaves) {
            ManagerLeaveInboxFragment leaveInboxFragment = fragmentRef.get();
            // All work is skipped if the fragment has been collected or detached.
            if (leaveInboxFragment != null && !leaveInboxFragment.isDetached()) {
                JSONArray adapterData = leaveInboxFragment.adapter.data;
                AppDatabase db = AppDatabase.getInstance(leaveInboxFragment.activity.getApplicationContext());
                // The tab's whole stored list is loaded once, edited in place and saved back.
                JSONArray dbData = db.getLeaves("ManagerLeaveInbox");

                // Only the first array passed to execute is used.
                for (int i = 0; i < leaves[0].length(); i++) {

                    JSONObject updatedLeaveObj = leaves[0].optJSONObject(i);

                    for (int j = 0; j < adapterData.length(); j++) {
                        JSONObject leaveObj = adapterData.optJSONObject(j);
                        // The adapter match ignores case, while the database match below compares
                        // exactly.
                        if (leaveObj.optString("_id").equalsIgnoreCase(updatedLeaveObj.optString("leave_id"))) {
                            // Status, version and last_updated_on are copied only when the update
                            // carries a status, while the updating flag is cleared on any match.
                            if (updatedLeaveObj.has("status")) {
                                JsonUtils.putValue(adapterData.optJSONObject(j), "status", updatedLeaveObj.optString("status"));
                                JsonUtils.putValue(adapterData.optJSONObject(j), "version", updatedLeaveObj.optInt("version"));
                                JsonUtils.putValue(adapterData.optJSONObject(j), "last_updated_on", updatedLeaveObj.optString("last_updated_on"));
                            }
                            JsonUtils.putValue(adapterData.optJSONObject(j), "updating", Boolean.FALSE);
                            // Only the first matching item is updated.
                            break;
                        }
                    }

                    for (int k = 0; k < dbData.length(); k++) {
                        JSONObject obj = dbData.optJSONObject(k);
                        if (obj.optString("_id").equals(updatedLeaveObj.optString("leave_id"))) {
                            JsonUtils.putValue(obj, "status", updatedLeaveObj.optString("status"));
                            JsonUtils.putValue(obj, "version", updatedLeaveObj.optInt("version"));
                            JsonUtils.putValue(obj, "last_updated_on", updatedLeaveObj.optString("last_updated_on"));
                            JsonUtils.replaceJsonObject(dbData, obj, k);
                            break;
                        }
                    }
                    // The full list is saved once for each updated leave, inside the outer loop.
                    AppDatabase.getInstance(leaveInboxFragment.activity.getApplicationContext()).saveLeaves(dbData, "ManagerLeaveInbox", leaveInboxFragment.activity.getCurrentUserId());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread. With a filter active it reruns the filter against the
            // database; otherwise it redraws the adapter data edited in the background.
            if(fragmentRef.get() != null && !fragmentRef.get().isDetached()) {
                if (fragmentRef.get().isSearching) {
                    fragmentRef.get().refreshCallback.onSaved();
                } else {
                    fragmentRef.get().adapter.notifyDataSetChanged();
                }
            }
        }
    }

//Applies filters returned by the filter screen and submits the action returned by the leave details screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 1 from the filter screen: the activity builds query params from the returned
        // intent, and they are kept for reapplyFilter.
        if (requestCode == 3 && resultCode == 1) {
            filterParams= activity.buildLeaveQuery(data);
            applyFilters(filterParams);
        }

        // Result -1 is Activity.RESULT_OK from the action screen. Without internet the decision is
        // dropped without a message.
        if (requestCode == 6 && resultCode == -1) {
            boolean internet = NetworkUtils.checkInternet(activity);
            if (internet) {
                // The returned position picks the same adapter item that was opened, with -1 as
                // the default.
                int updatedLeavePos = data.getIntExtra("adapter_selected_position", -1);
                JSONObject selectedLeave = adapter.data.optJSONObject(updatedLeavePos);
                String status = data.getStringExtra("status");
                String reject_reason = data.getStringExtra("reject_reason");
                // The activity builds the backend request from the selected leave, the chosen
                // status and the reject reason.
                JSONObject updatedLeave = activity.buildUpdateLeaveRequest(selectedLeave, status, reject_reason);
                submitLeaveAction(updatedLeave);
            }
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending inbox request is cancelled when the view goes away, while rootView itself is
        // kept for reuse.
        if (currentCall != null) currentCall.cancel();
    }


}
