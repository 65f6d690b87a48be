/*
 * Shows the signed-in user's leave inbox as a list with pull-to-refresh, a floating action menu
 * for applying for leave or comp-off, and a filter state shared with the hosting LeaveActivity.
 * onCreateView must call bindViews first, because every later step reads the views and the
 * activity reference it stores. loadLeaves then takes one of two paths. Managers go through
 * fetchInbox, a multipart Retrofit-style call whose results go straight to showLeaves. Everyone
 * else goes through fetchLeaves, an ApiRequestTask whose reply handleResponse saves to AppDatabase
 * under "UserLeaveInbox" and then re-reads into the adapter. Results from the apply-leave screen
 * (request code 1) and the comp-off screen (request code 5) come back through onActivityResult,
 * which wraps them into {url, data} objects and sends them with ApiRequestTask.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.db.AppLoader;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.leavemanagement.Adapter.LeaveAdapter;
import mobi.calrono.app.leavemanagement.ApplyCompOffActivity;
import mobi.calrono.app.leavemanagement.ApplyLeaveActivity;
import mobi.calrono.app.leavemanagement.LeaveActivity;
import mobi.calrono.app.leavemanagement.LeaveApi;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.SlideAnimation;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveInboxFragment extends Fragment {

    /**
     * Inflated root of this fragment's own layout; the list, FAB menu, refresh container and
     * empty-state views are looked up in it.
     */
    View rootView;

    /**
     * Made visible by showLeaves only when the array it receives has length 0, and hidden
     * otherwise.
     */
    View emptyDataImage;

    /**
     * Hosting activity, cast in bindViews. Nearly every method reads its fields (userDetails,
     * managerActivity, profile ids), so nothing here may run before bindViews.
     */
    LeaveActivity leaveActivity;

    /**
     * Wired to open the apply screen only when the activity has a compensatoryLeave; otherwise
     * setupFabMenu puts that action on the menu button itself.
     */
    public FloatingActionButton addButton;

    public FloatingActionButton compOffButton;

    /**
     * Swipe container whose spinner is started by showRefreshing and stopped by each response,
     * error and offline path.
     */
    public SwipeRefreshLayout refreshLayout;
    /**
     * Overlay faded in while the FAB menu is open and hidden when it closes; when comp-off is
     * available, tapping it closes the menu.
     */
    RelativeLayout patchLayout;

    ListView listView;

    /**
     * Width and height are filled by readScreenSize from the default display metrics.
     */
    int screenWidth;

    int screenHeight;

    /**
     * Scroll offset estimated on the previous onScroll callback; it is compared with the new
     * estimate to tell the scroll direction.
     */
    int lastScrollY;

    /**
     * Largest offset recorded while moving down. Scrolling back up to more than 8 px below it
     * triggers the reverse slide.
     */
    int scrollMark;

    FrameLayout frameLayout;
    ImageView emptyImage;
    TextView infoText;
    TextView addInfoText;
    TextView rejectText;
    TextView rejectHeadText;
    TextView durationDayText;
    TextView appliedDateText;
    RelativeLayout durationLayout;
    RelativeLayout approverNoteLayout;

    LinearLayout bottomLayout;
    LinearLayout rejectSection;
    LinearLayout contentSection;

    /**
     * The view of leaveActivity.currentFragment, not of this fragment. All the detail fields below
     * are found in it, so that fragment must already have a view when bindViews runs.
     */
    View detailView;

    ScrollView scrollView;

    /**
     * Last "leaves" array taken from a successful applied-leaves response in handleResponse.
     */
    JSONArray leavesArray;
    public JSONObject userJson;

    RelativeLayout cancelLayout;
    TextView toDateText;
    /**
     * Whether leave data is still loading.
     */
    boolean loadingFlag = false;

    /**
     * Most recent fetchInbox call, cancelled in onDestroyView. A newer call replaces the
     * reference, so only the latest one can be cancelled.
     */
    private ApiCall<ResponseBody> pendingCall;

    View horizontalDivider;
    Button cancelButton;
    public FloatingActionMenu fabMenu;
    String searchQuery;
    /**
     * After a successful fetchInbox it equals whether a filter object was passed, whatever the
     * number of results.
     */
    public boolean filterActive;
    public LeaveAdapter leaveAdapter;
    TextView leaveTypeText;
    TextView fromDateText;
    TextView fromSessionText;
    TextView toSessionText;
    TextView durationText;
    TextView noteText;
    TextView statusText;
    TextView noteHeadText;
    TextView fromDateHead;
    TextView toDateHead;
    int scrollThreshold = 350;
    /**
     * Current filter selections, parsed from a dto's "leave" and "status" strings; onRefresh
     * resets both to empty while online.
     */
    public JSONArray leaveTypes = new JSONArray();
    public JSONArray statusFilters = new JSONArray();

    /**
     * Assigns new empty arrays instead of emptying the old ones, so any other holder of the
     * previous array references keeps their contents.
     */
    private void clearFilters() {
        statusFilters = new JSONArray();
        leaveTypes = new JSONArray();
    }

    /**
     * Builds the status/type filter object from a search dto.
     */
    private JSONObject applyStatusFilters(JSONObject dto) {
        JSONObject filterJson = new JSONObject();

        JSONArray statusArray = JsonUtils.parseArray(dto.optString("status"));
        JSONArray typeArray = JsonUtils.parseArray(dto.optString("leave"));

        JsonUtils.putSafe(filterJson, "status", statusArray);
        JsonUtils.putSafe(filterJson, "type", typeArray);
        return filterJson;
    }

    /**
     * Opens ApplyLeaveActivity only when the activity's leave list adapter holds at least one
     * item. It passes the user details, mode "apply" and those items as strings. Request code 1
     * matches the first branch of onActivityResult. A null or empty list only shows a toast.
     */
    private void openApplyLeave() {
        boolean leavesAvailable = false;
        if (leaveActivity.leaveListAdapter.items != null
                && leaveActivity.leaveListAdapter.items.length() > 0)
            leavesAvailable = true;

        if (leavesAvailable) {
            Intent leaveIntent = new Intent(leaveActivity, ApplyLeaveActivity.class);
            leaveIntent.putExtra("accountDetailsDto", leaveActivity.userDetails.toString());
            leaveIntent.putExtra("mode", "apply");
            leaveIntent.putExtra("data", leaveActivity.leaveListAdapter.items.toString());
            startActivityForResult(leaveIntent, 1);
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.leave_not_avail_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the leave and status selections, but the rows come from a local queryLeaves on
     * "UserLeaveInbox" that receives only the query text. No network request is made.
     */
    public void applySearch(JSONObject searchDto) {
        leaveTypes = JsonUtils.parseArray(searchDto.optString("leave"));
        statusFilters = JsonUtils.parseArray(searchDto.optString("status"));
        searchQuery = searchDto.optString("query");
        JSONArray results = leaveActivity.queryLeaves("UserLeaveInbox", searchQuery);
        leaveAdapter.leaves = results;
        leaveAdapter.notifyDataSetChanged();
    }

    /**
     * Returns whether leave data is still loading.
     */
    public boolean isLoadingData() {
        // Prefers the adapter's own flag once an adapter exists and falls back to this fragment's
        // flag before that.
        return leaveAdapter != null ? leaveAdapter.loadingFlag : loadingFlag;
    }

    public HashMap<String, JSONObject> profileCache = new HashMap<>();

    /* Init methods   */
    public void bindViews() {
        // Binds views from two places: rootView (this fragment) and the current fragment's view
        // (the detail panel). The 80dp spinner end target set here is later replaced by the 50dp
        // one in applyTheme, because onCreateView calls applyTheme afterwards.
        leaveActivity = (LeaveActivity) getActivity();

        addButton = (FloatingActionButton) rootView.findViewById(R.id.fab_btn);
        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fabMenu);
        compOffButton = (FloatingActionButton) rootView.findViewById(R.id.fabNewCompOff);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        listView = (ListView) rootView.findViewById(R.id.rv_applied_leave);
        emptyImage = (ImageView) rootView.findViewById(R.id.emptyImage);
        infoText = (TextView) rootView.findViewById(R.id.info);
        addInfoText = (TextView) rootView.findViewById(R.id.addInfo);
        emptyDataImage = rootView.findViewById(R.id.empty_data_image);
        patchLayout = (RelativeLayout) rootView.findViewById(R.id.patch);
        detailView = leaveActivity.currentFragment.getView();
        cancelLayout = (RelativeLayout) leaveActivity.currentFragment.getView().findViewById(R.id.rlCancel);

        frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        cancelButton = (Button) leaveActivity.currentFragment.getView().findViewById(R.id.btn_cancel);
        rejectSection = (LinearLayout) leaveActivity.currentFragment.getView().findViewById(R.id.rejectSection);


        refreshLayout.setProgressViewEndTarget(true, JsonUtils.dpToPx(80, leaveActivity));
        bottomLayout = (LinearLayout) leaveActivity.currentFragment.getView().findViewById(R.id.bottomLayout);
        leaveTypeText = (TextView) detailView.findViewById(R.id.txt_leave_type);
        fromDateText = (TextView) detailView.findViewById(R.id.txt_from_date);
        toDateText = (TextView) detailView.findViewById(R.id.txt_todate);
        fromSessionText = (TextView) detailView.findViewById(R.id.txt_from_session);
        toSessionText = (TextView) detailView.findViewById(R.id.txt_to_session);
        durationText = (TextView) detailView.findViewById(R.id.txt_duration);
        noteText = (TextView) detailView.findViewById(R.id.txt_note);
        statusText = (TextView) detailView.findViewById(R.id.txt_status);
        fromDateHead = (TextView) detailView.findViewById(R.id.txtFromdateHead);
        toDateHead = (TextView) detailView.findViewById(R.id.txtTodateHead);
        noteHeadText = (TextView) detailView.findViewById(R.id.txtNoteHead);
        rejectText = (TextView) detailView.findViewById(R.id.tv_reject);
        rejectHeadText = (TextView) detailView.findViewById(R.id.tvRejectHd);
        durationDayText = (TextView) detailView.findViewById(R.id.txt_duration_day);
        durationLayout = (RelativeLayout) detailView.findViewById(R.id.rlDuration);
        appliedDateText = (TextView) detailView.findViewById(R.id.txt_applied_date);
        horizontalDivider = detailView.findViewById(R.id.horizontalDivider);
        bottomLayout = (LinearLayout) detailView.findViewById(R.id.bottomLayout);
        contentSection = (LinearLayout) detailView.findViewById(R.id.contentSection);
        approverNoteLayout = (RelativeLayout) detailView.findViewById(R.id.approver_note_layout);

        // Gives the activity its rootLayout reference from the detail view, so the activity
        // depends on this method having run.
        leaveActivity.rootLayout = (RelativeLayout) detailView.findViewById(R.id.mainLayout);

        TextView typeLbl = (TextView) detailView.findViewById(R.id.txt_leave_type);
        typeLbl.setTypeface(leaveActivity.themeHelper.fonts.regular());

        TextView statusLbl = (TextView) detailView.findViewById(R.id.statusLbl);
        statusLbl.setTypeface(leaveActivity.themeHelper.fonts.regular());

        appliedDateText.setTypeface(leaveActivity.themeHelper.fonts.regular());
        statusText.setTypeface(leaveActivity.themeHelper.fonts.getLightTypeface());

        TextView durationLbl = (TextView) detailView.findViewById(R.id.txtDurtionHead);
        durationLbl.setTypeface(leaveActivity.themeHelper.fonts.regular());

        leaveTypeText.setTypeface(leaveActivity.themeHelper.fonts.regular());
        fromDateHead.setTypeface(leaveActivity.themeHelper.fonts.regular());
        fromSessionText.setTypeface(leaveActivity.themeHelper.fonts.regular());
        toDateHead.setTypeface(leaveActivity.themeHelper.fonts.regular());
        toSessionText.setTypeface(leaveActivity.themeHelper.fonts.regular());
        noteHeadText.setTypeface(leaveActivity.themeHelper.fonts.regular());
        noteText.setTypeface(leaveActivity.themeHelper.fonts.getLightTypeface());
    }

    /**
     * The menu close is animated, and the apply screen opens 50 ms later through a posted Runnable
     * so the close starts first.
     */
    private void onAddClick(View v) {
        fabMenu.close(true);
        fabMenu.postDelayed(new Runnable() {
            @Override
            public void run() {
                openApplyLeave();
            }
        }, 50);
    }

    /**
     * Starts the comp-off screen through leaveActivity.inboxFragment, which setupList points at
     * this fragment, so the result arrives here with request code 5. Without a compensatoryLeave
     * it only closes the menu.
     */
    private void onCompOffClick(View v) {
        fabMenu.close(true);
        if (leaveActivity.compensatoryLeave != null) {
            Intent compOffIntent = new Intent(leaveActivity, ApplyCompOffActivity.class);
            compOffIntent.putExtra("leave_type", leaveActivity.compensatoryLeave.toString());
            leaveActivity.inboxFragment.startActivityForResult(compOffIntent, 5);
        }
    }

    /**
     * Ignores the position and hands the adapter's whole leaves array to the activity, 200 ms
     * after closing the menu without animation.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fabMenu.close(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                leaveActivity.onItemClicked(leaveAdapter.leaves);
            }
        }, 200);
    }

    /**
     * Consumes list touches while the detail view is expanded or an exit is pending.
     */
    private boolean onListTouch(View v, MotionEvent ev) {
        if (leaveActivity.isExpanded) return true;
        return leaveActivity.exitPending;
    }

    /**
     * Online, it clears filters and reloads through the manager or user path. Offline,
     * LoadAdapterTask only reattaches the existing adapter and stops the spinner.
     */
    private void onRefresh() {
        if (NetworkUtils.isNetworkAvailable(leaveActivity.getApplicationContext())) {
            clearFilters();
            loadLeaves();
        } else {
            new LoadAdapterTask().execute();
        }
    }

    /**
     * Only status 200 is handled. Any other code only stops the spinner and leaves the list as it was.
     */
    private void handleResponse(String body, int statusCode) {
        // With success true, the server's "result" array goes to the database under
        // "UserLeaveInbox" for the account, and the list is then re-read from the database.
        if (statusCode == 200) {
            JSONObject response = JsonUtils.parseObject(body);

            // Any exception in this branch is printed and swallowed, so the steps after the
            // failing one, including stopping the spinner, are skipped.
            if (response.optBoolean("success")) {
                    try {
                        JSONArray resultArray = JsonUtils.parseArray(response.optString("result"));
                        leaveActivity.setLeaveList(JsonUtils.parseArray(response.optString("leaves")));

                        // Only non-manager users get the FAB menu set up, and only after a
                        // successful load, because its mode depends on compensatoryLeave.
                        if (!leaveActivity.managerActivity) {
                            setupFabMenu();
                        }

                        AppDatabase.getInstance(leaveActivity.getApplicationContext())
                                .saveLeaves(resultArray, "UserLeaveInbox", leaveActivity.userDetails.optString("accountId"));
                        leavesArray = JsonUtils.parseArray(response.optString("leaves"));

                        refreshLayout.setRefreshing(false);

                        JSONArray dbLeaves = leaveActivity.queryLeaves("UserLeaveInbox", null);
                        // An empty database read keeps whatever rows the adapter already had
                        // instead of blanking the list.
                        if (dbLeaves.length() != 0) {
                            leaveAdapter.leaves = dbLeaves;
                            leaveAdapter.notifyDataSetChanged();
                        }

                        refreshLayout.setRefreshing(false);
                        loadingFlag = false;
                        leaveAdapter.setDataLoading(false);
                        syncLoadingState();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


            } else {
                // With success false, each profile array present starts its own ProfileSyncTask.
                // For example, a reply with only "leaveProfiles" starts one task, shows the toast
                // and calls loadLeaves again after 500 ms. A reply with none of the three keys
                // only stops the spinner.
                boolean needRefresh = false;

                if (response.has("leaveProfiles")) {
                    new ProfileSyncTask("leaveProfiles").execute(response.optJSONArray("leaveProfiles"));
                    needRefresh = true;
                }
                if (response.has("holidayProfiles")) {
                    new ProfileSyncTask("holidayProfiles").execute(response.optJSONArray("holidayProfiles"));
                    needRefresh = true;
                }
                if (response.has("workdayProfiles")) {
                    new ProfileSyncTask("workdayProfiles").execute(response.optJSONArray("workdayProfiles"));
                    needRefresh = true;
                }

                refreshLayout.setRefreshing(false);

                if (needRefresh) {
                    Toast.makeText(leaveActivity, R.string.updating_leave_profiles, Toast.LENGTH_LONG).show();
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadLeaves();
                        }
                    }, 500);
                }
            }
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    private void setupFabMenu() {
        // Only used on the non-manager path.
        fabMenu.setVisibility(0);

        // With comp-off available the menu expands into separate add and comp-off buttons. Without
        // it, pressing the menu button runs the apply-leave action directly.
        if (leaveActivity.compensatoryLeave != null) {
            addButton.setOnClickListener(addClickListener());
            compOffButton.setOnClickListener(compOffClickListener());

            patchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabMenu.close(true);
                }
            });
        } else {
            fabMenu.setOnMenuButtonClickListener(addClickListener());
        }

        // On open, the overlay fades in over 400 ms; on close, it is set to GONE and a 400 ms
        // fade-out is started on it.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    patchLayout.setVisibility(View.VISIBLE);
                    AlphaAnimation rotate = new AlphaAnimation(0.0f, 1.0f);
                    rotate.setDuration(400);
                    patchLayout.clearAnimation();
                    patchLayout.startAnimation(rotate);
                } else {
                    patchLayout.setVisibility(View.GONE);
                    AlphaAnimation rotate = new AlphaAnimation(1.0f, 0.0f);
                    rotate.setDuration(400);
                    patchLayout.clearAnimation();
                    patchLayout.startAnimation(rotate);
                }
            }
        });
    }

    /**
     * Both factory methods return listeners that delegate to the private handlers, so the
     * behaviour lives in one place for both menu modes.
     */
    private View.OnClickListener addClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddClick(view);
            }
        };
    }

    private View.OnClickListener compOffClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCompOffClick(view);
            }
        };
    }

    /**
     * Shows the refresh spinner and hides the FAB menu while loading.
     */
    private void showRefreshing() {
        // 0 is View.VISIBLE and 4 is View.INVISIBLE; the menu stays hidden until setupFabMenu
        // shows it after a successful non-manager load.
        refreshLayout.setVisibility(0);
        refreshLayout.setRefreshing(true);
        fabMenu.setVisibility(4);
    }

    private void applyTheme() {
        refreshLayout.setProgressViewEndTarget(true, JsonUtils.dpToPx(50, leaveActivity));
        // The refresh spinner cycles through these three colours; the FAB colours come from the
        // theme helper's primary colour.
        refreshLayout.setColorSchemeColors(
                Color.rgb(18, 184, 95),
                Color.rgb(237, 56, 50),
                Color.parseColor("#ffbf00"));
        fabMenu.setMenuButtonColorNormal(leaveActivity.themeHelper.getPrimaryColor());
        addButton.setColorNormal(leaveActivity.themeHelper.getPrimaryColor());
        compOffButton.setColorNormal(leaveActivity.themeHelper.getPrimaryColor());
    }

    /**
     * The background step returns an empty array. Only onPostExecute matters: on the UI thread it
     * reattaches leaveAdapter to the list and stops the spinner.
     */
    class LoadAdapterTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            return new String[0];
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            listView.setAdapter(leaveAdapter);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Saves one kind of profile array through AppLoader off the main thread, then on the UI thread
     * asks the activity to reload the matching profile. A taskType other than the three known
     * strings is saved but triggers no reload.
     */
    public class ProfileSyncTask extends AsyncTask<JSONArray, Void, Void> {

        String taskType;

        ProfileSyncTask(String taskType) {
            this.taskType = taskType;
        }

        @Override
        protected Void doInBackground(JSONArray... params) {
            new AppLoader(leaveActivity).saveProfiles(params[0], taskType);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (taskType.equals("leaveProfiles")) {
                leaveActivity.loadLeaveProfile();
            } else if (taskType.equals("holidayProfiles")) {
                leaveActivity.loadHolidayProfile();
            } else if (taskType.equals("workdayProfiles")) {
                leaveActivity.loadWorkdayProfile();
            }
        }
    }

    /**
     * puts the LeaveAdapter as the listview adapter
     */
    private void setupList() {

        // Registers this instance as the activity's inboxFragment; onCompOffClick starts its
        // activity through that reference.
        leaveActivity.inboxFragment = this;

        listView.setAdapter(leaveAdapter);
        listView.setDivider(null);
    }

    private void setupListeners() {
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        listView.setOnTouchListener((v, ev) -> onListTouch(v, ev));
        refreshLayout.setOnRefreshListener(this::onRefresh);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // With no child rows there is no row to measure, so the offset cannot be
                // estimated.
                if (listView.getChildCount() <= 0) {
                    return;
                }
                View firstVisibleItemView = listView.getChildAt(0);
                int previousRow = listView.getFirstVisiblePosition();
                // Estimates the pixel offset as rows above times row height, plus how far the
                // first row is cut off, which assumes equal row heights. For example, position 3
                // with 100 px rows and top -60 gives 60 + 300 = 360.
                int currentScrollY = -firstVisibleItemView.getTop()
                        + previousRow * firstVisibleItemView.getHeight();
                if (currentScrollY > lastScrollY) {
                    scrollMark = currentScrollY;
                }
                // From the 360 example, with a previous offset of 340, the offset is above 350 and
                // growing, so a SlideAnimation is built on the tab layout with flag false.
                // resizeAnimPending blocks a repeat. Scrolling back below 352 (mark 360 minus 8)
                // builds it with flag true and clears the flag.
                if (currentScrollY > lastScrollY && currentScrollY > 350
                        && !leaveActivity.resizeAnimPending) {
                    new SlideAnimation(leaveActivity.tabLayout, 0,
                            240,
                            false)
                            .setDuration(500);
                    leaveActivity.resizeAnimPending = true;
                } else if (currentScrollY < (scrollMark - 8) && leaveActivity.resizeAnimPending) {
                    new SlideAnimation(leaveActivity.tabLayout, 0,
                            240,
                            true)
                            .setDuration(500);
                    leaveActivity.resizeAnimPending = false;
                }
                lastScrollY = currentScrollY;
            }
        });
    }

    private void loadLeaves() {
        // Managers get the unfiltered reportee inbox through fetchInbox(null); other users get
        // their own applied leaves through fetchLeaves.
        if (leaveActivity.managerActivity) {
            fetchInbox(null);
        } else {
            fetchLeaves();
        }
    }

    /**
     * Replaces the adapter's rows and clears both loading flags. syncLoadingState then passes
     * false to updateFilterIcon, so a caller that tracks filter state must set the icon again
     * afterwards, as fetchInbox does.
     */
    public void showLeaves(JSONArray leaveArray) {
        leaveAdapter.leaves = leaveArray;
        leaveAdapter.notifyDataSetChanged();
        loadingFlag = false;
        leaveAdapter.setDataLoading(false);
        syncLoadingState();
        emptyDataImage.setVisibility(leaveArray.length() == 0 ? View.VISIBLE : View.GONE);
        refreshLayout.setRefreshing(false);
    }


    public void fetchLeaves() {
        if (NetworkUtils.isNetworkAvailable(leaveActivity)) {
            try {
                JSONObject requestData = new JSONObject();
                JSONObject request = new JSONObject();

                // Cached profile ids are read from preferences keyed by kind plus "_" plus the
                // account id, for example "leaveProfiles_" followed by the accountId, so the
                // server can compare them with its own.
                JSONArray leaveTypes = JsonUtils.toJsonArray(PrefsHelper.getString(leaveActivity, "leaveProfiles_" + leaveActivity.userDetails.optString("accountId")));
                requestData.put("leaveProfiles", leaveTypes);
                JSONArray holidayTypes = JsonUtils.toJsonArray(PrefsHelper.getString(leaveActivity, "holidayProfiles_" + leaveActivity.userDetails.optString("accountId")));
                requestData.put("holidayProfiles", holidayTypes);
                JSONArray workdayTypes = JsonUtils.toJsonArray(PrefsHelper.getString(leaveActivity, "workdayProfiles_" + leaveActivity.userDetails.optString("accountId")));
                requestData.put("workdayProfiles", workdayTypes);

                requestData.put("profile_id", leaveActivity.leaveProfileId);
                requestData.put("version", leaveActivity.leaveProfileVersion);
                requestData.put("user_id", leaveActivity.userDetails.optString("userId"));
                requestData.put("accountId", leaveActivity.userDetails.optString("accountId"));

                request.put("url", ApiConfig.BASE_URL + "leave/get-applied-leaves/");
                request.put("data", requestData);

                // The reply is handled by handleResponse on the callback's thread. The task is not
                // stored, so onDestroyView cannot cancel it.
                new ApiRequestTask(leaveActivity.getApplicationContext(), (body, statusCode) -> {
                    handleResponse(body, statusCode);
                }, 2).execute(request);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(leaveActivity, "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);

            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }

            // offline: show the leaves stored locally
            showLeaves(AppDatabase.getInstance(leaveActivity.getApplicationContext()).getLeaves("UserLeaveInbox"));

            if (!leaveActivity.pendingFlag) {
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        return 0;
                    }

                    @Override
                    protected void onPostExecute(Integer count) {
                    }
                }.execute();
            }
        }
    }

    /**
     * Sends the manager's inbox request as one multipart form field, "bulkData", holding the JSON
     * text. Offline, nothing happens, the spinner included.
     */
    public void fetchInbox(JSONObject filter) {
        if (NetworkUtils.isNetworkAvailable(leaveActivity)) {
            JSONObject data = new JSONObject();
            JsonUtils.putSafe(data, "userId", leaveActivity.leaveData.optString("_id"));


            // a filter with neither status nor type selected sends no request
            if (filter != null) {
                JSONObject filterJson = applyStatusFilters(filter);
                // The selections are stored before the emptiness check, so they update even when
                // the method returns early without touching the spinner or the list.
                leaveTypes = JsonUtils.parseArray(filter.optString("leave"));
                statusFilters = JsonUtils.parseArray(filter.optString("status"));

                if (filterJson.optJSONArray("status").length() == 0
                        && filterJson.optJSONArray("type").length() == 0) {
                    return;
                } else {
                    JsonUtils.putSafe(data, "filters", filterJson);
                }
            }

            MultipartBody form = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("bulkData", data.toString())
                    .build();

            pendingCall = ApiClient.getInstance(getContext())
                    .create(LeaveApi.class)
                    .getReporteeAppliedLeaves(form);

            pendingCall.enqueue(new ApiCallback<ResponseBody>() {
                @Override
                public void onResponse(ResponseBody boolResponse) {
                    refreshLayout.setRefreshing(false);
                    JSONObject jsonResponse;
                    try {
                        // A body that cannot be read is treated as an empty object, so its success
                        // flag is false and the error toast is shown.
                        jsonResponse = JsonUtils.parseObject(boolResponse.string());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        jsonResponse = new JSONObject();
                    }

                    if (jsonResponse.optBoolean("success")) {
                        JSONArray filteredArray = JsonUtils.parseArray(jsonResponse.optString("result"));

                        // The four branches reduce to filterActive = (filter != null). For
                        // example, a filter that matches nothing gives filterActive true, an empty
                        // list and the empty-state image.
                        if (filter == null && filteredArray.length() == 0) {
                            filterActive = false;
                        } else if (filter != null && filteredArray.length() == 0) {
                            filterActive = true;
                            leaveActivity.updateFilterIcon(true);
                        } else if (filter == null && filteredArray.length() != 0) {
                            filterActive = false;
                            leaveActivity.updateFilterIcon(false);
                        } else if (filter != null && filteredArray.length() != 0) {
                            filterActive = true;
                            leaveActivity.updateFilterIcon(true);
                        }

                        showLeaves(filteredArray);
                        // Runs after showLeaves, whose syncLoadingState already set the icon from
                        // loadingFlag. This call sets the icon's final state from the filter.
                        leaveActivity.updateFilterIcon(filterActive);

                        // The activity's leave list comes from the separate "leaves" key, not from
                        // the "result" rows shown in the list.
                        JSONArray rawLeaves = JsonUtils.parseArray(jsonResponse.optString("leaves"));
                        leaveActivity.setLeaveList(rawLeaves);
                    } else {
                        Toast.makeText(getContext(), R.string.err_fetching_data, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String message) {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onException(Throwable throwable) {
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(IOException ex) {
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void readScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public JSONObject buildApplyRequest(Intent intent) {
        // Captured once per call, in the device's current time, as day-month-year with 24-hour
        // time.
        String formattedAppliedOn = JsonUtils.formatDate(Calendar.getInstance().getTime(), "dd-MM-yyyy HH:mm:ss");
        try {
            // Parsing the "data" extra with the constructor throws on text that is not valid JSON.
            // The catch below then turns that into a null return, as it does for a missing
            // leave_reason or a non-numeric duration.
            JSONObject data = new JSONObject(intent.getStringExtra("data"));

            JSONObject selfLeaveProfileObj = new JSONObject();
            JSONObject selfHolidayProfileObj = new JSONObject();
            JSONObject selfWorkdayProfileObj = new JSONObject();

            JSONObject payload = JsonUtils.parseObject(intent.getStringExtra("data"));

            // Each of the three profile arrays holds exactly one {_id, version} object, taken from
            // the activity's current leave, holiday and workday profiles.
            selfLeaveProfileObj.put("_id", leaveActivity.leaveProfileId);
            selfLeaveProfileObj.put("version", leaveActivity.leaveProfileVersion);
            JSONArray leaveProfiles = new JSONArray();
            leaveProfiles.put(selfLeaveProfileObj);
            payload.put("leaveProfiles", leaveProfiles);

            selfHolidayProfileObj.put("_id", leaveActivity.holidayProfileId);
            selfHolidayProfileObj.put("version", leaveActivity.holidayProfileVersion);
            JSONArray holidayProfiles = new JSONArray();
            holidayProfiles.put(selfHolidayProfileObj);
            payload.put("holidayProfiles", holidayProfiles);

            selfWorkdayProfileObj.put("_id", leaveActivity.workdayProfileId);
            selfWorkdayProfileObj.put("version", leaveActivity.workdayProfileVersion);
            JSONArray workdayProfiles = new JSONArray();
            workdayProfiles.put(selfWorkdayProfileObj);
            payload.put("workdayProfiles", workdayProfiles);

            payload.put("logic", "server");
            payload.put("user_id", leaveActivity.userDetails.optString("userId"));
            payload.put("accountId", leaveActivity.userDetails.optString("accountId"));
            payload.put("leave_reason", data.getString("leave_reason"));
            payload.put("applied_from", data.optJSONObject("applied_from"));
            payload.put("applied_to", data.optJSONObject("applied_to"));
            // The duration arrives as a string and is sent as a number; for example "1.5" becomes
            // 1.5. Every new request goes out as pending with version 1.
            payload.put("duration", Float.parseFloat(data.getString("duration")));
            payload.put("status", "pending");
            payload.put("version", 1);
            payload.put("applied_on", formattedAppliedOn);

            JSONObject outer = new JSONObject();
            outer.put("url", ApiConfig.BASE_URL + "leave/apply-leaves/");
            outer.put("data", payload);
            return outer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * LeaveDataTask updates the adapter's row data off the main thread and refreshes the list
     * afterwards. The database instance fetched on the next line is not used further here.
     */
    public void submitRequest(JSONObject createdLeaveJson) {
        new LeaveDataTask().execute(createdLeaveJson);

        AppDatabase.getInstance(leaveActivity.getApplicationContext());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 1 is a custom code returned by the apply screen. The request object is built
        // by buildApplyRequest and sent with the account id.
        if (requestCode == 1) {
            if (resultCode == 1) {
                JSONObject payload = JsonUtils.parseObject(buildApplyRequest(intent).optString("data"));

                new ApiRequestTask(leaveActivity.getApplicationContext(), 2, leaveActivity.userDetails.optString("accountId")).execute(buildApplyRequest(intent));
            }
        } else if (requestCode == 5 && resultCode == -1) {
            JSONObject compOffPayload = JsonUtils.parseObject(intent.getStringExtra("data"));
            JsonUtils.putSafe(compOffPayload, "user_id", leaveActivity.userDetails.optString("userId"));
            JsonUtils.putSafe(compOffPayload, "accountId", leaveActivity.userDetails.optString("accountId"));

            JSONObject outer = new JSONObject();
            JsonUtils.putSafe(outer, "url", ApiConfig.BASE_URL + "leave/apply-leaves/");
            JsonUtils.putSafe(outer, "data", compOffPayload);
            new ApiRequestTask(leaveActivity.getApplicationContext(), 2, leaveActivity.userDetails.optString("accountId")).execute(outer);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. Views are bound before anything uses them, the spinner is shown
        // before the load starts, and applyTheme runs after bindViews so its 50dp target wins. The
        // layout is inflated without a parent, so no container layout params apply.
        rootView = inflater.inflate(R.layout.activity_user_leave_inbox, null, false);
        bindViews();
        showRefreshing();
        setupList();
        readScreenSize();
        loadLeaves();
        applyTheme();
        setupListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Copied to a local so the null check and the cancel act on the same reference.
        ApiCall<ResponseBody> call = pendingCall;
        if (call != null) {
            call.cancel();
        }
    }

    public void syncLoadingState() {
        // Passes the loading flag to the same activity method that fetchInbox uses for the filter
        // state, so the icon reflects whichever was set last.
        leaveActivity.updateFilterIcon(loadingFlag);
    }

    public class LeaveDataTask extends AsyncTask<JSONObject, Void, Void> {

        /**
         * setRowData runs on the background thread; the list is refreshed only in onPostExecute,
         * on the UI thread, where adapter change notifications must be made.
         */
        @Override
        protected Void doInBackground(JSONObject... params) {
            leaveAdapter.setRowData(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            AppDatabase.getInstance(leaveActivity.getApplicationContext());

            leaveAdapter.notifyDataSetChanged();
        }
    }
}
