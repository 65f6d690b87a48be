/*
 * Runs the leave screen: a ViewPager of leave tabs with a toolbar filter and search, a header that
 * opens over a tapped leave, and the calls that cancel or update a leave. onCreate binds views,
 * reads the intent extras and builds the toolbar and listeners. The pager is only built after a
 * background task has read the leave, holiday and workday profiles from preferences; if any of
 * them fails, the activity finishes. Menu items made in onCreateOptionsMenu are later shown or
 * hidden by the page listener and the header methods. Filter results return through
 * onActivityResult and reach inboxFragment or the pager's cached fragment. A broadcast receiver,
 * registered only while resumed, reacts to connectivity changes and leave updates.
 */
package mobi.calrono.app.leavemanagement;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.leavemanagement.Adapter.LeaveAdapter;
import mobi.calrono.app.leavemanagement.Adapter.LeaveListAdapter;
import mobi.calrono.app.leavemanagement.Fragment.LeaveInboxFragment;
import mobi.calrono.app.leavemanagement.Fragment.ManagerLeaveInboxFragment;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeHelper;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the listener of zoomInAnimation, but its three listener callbacks do
 * nothing.
 */
public class LeaveActivity extends BaseActivity implements Animation.AnimationListener {

    @Override
    public String getTitleText() {
        return ApiConfig.ApiConfigGroup.title;
    }

    /**
     * Created in initComponents, registered in onResume and unregistered in onPause, so the two
     * calls always come in pairs.
     */
    ConnectivityReceiver connectivityReceiver;
    IntentFilter connectivityFilter;

    /**
     * Written on the background thread once the profiles load, and set again in
     * onPrepareOptionsMenu. It chooses between the four-tab and the two-tab layout in setupTabs
     * and configureTabMode.
     */
    private boolean isManager = false;
    public TabLayout tabLayout;
    ViewPager viewPager;
    LeaveTabPagerAdapter pagerAdapter;
    public Fragment currentFragment;
    Button cancelButton;
    LinearLayout headerLayout;
    View lineView;
    View divider;
    TextView reporteeNameView;
    TextView reporteeDesignationView;
    LinearLayout buttonContainer;
    public RelativeLayout userProfileLayout;
    public RelativeLayout rootLayout;
    public LeaveListAdapter leaveListAdapter;


    /**
     * Dereferenced without a null check by the page listener, the header methods, cancel and the
     * code-2 filter result, so it must be set before any of these run.
     */
    public LeaveInboxFragment inboxFragment;
    JSONArray leaveTypes, holidays, workdays;
    /**
     * Each version and id comes from the first entry of the matching profile array stored in
     * preferences; see the load*Profile methods.
     */
    public float leaveProfileVersion, holidayProfileVersion, workdayProfileVersion;
    public String leaveProfileId, holidayProfileId, workdayProfileId;
    /**
     * leaveData is parsed from the "leaveData" extra and fills the reportee header in the manager
     * view. compensatoryLeave holds the balance entry whose sub_type is "compensatory".
     */
    public JSONObject leaveData, compensatoryLeave;
    Animation zoomInAnimation;
    int screenHeight, screenWidth;
    /**
     * collapseHeader slides contentView in from scrollOffset minus contentOffset pixels back to
     * its resting place.
     */
    public int scrollOffset, contentOffset = 0;
    public View contentView;
    /**
     * managerActivity is true when the screen shows a reportee's leaves and not the user's own.
     * isExpanded tracks whether the header is open over a tapped leave. resizeAnimPending lets the
     * tab slide run once, on the next page scroll.
     */
    public boolean pendingFlag = false, exitPending = false, managerActivity = false, managerMode, isExpanded = false, resizeAnimPending = false;
    MenuItem filterItem, searchItem;
    private EditText searchText;
    public ThemeHelper themeHelper;
    public boolean fromNotification = false;
    public JSONArray cachedLeaves = null;

    public HashMap<String, JSONObject> leaveDataCache = new HashMap<>();
    private JSONArray balanceList;
    ManagerLeaveInboxFragment detailsFragment;
    private Toolbar toolbar;

    /**
     * The reportee header appears only in the manager view, filled from leaveData's "name" and
     * "designations" keys. In the user's own view it is removed from layout with GONE.
     */
    private void updateProfileView(boolean managerActivity) {
        if (!managerActivity) {
            userProfileLayout.setVisibility(View.GONE);
        } else {
            userProfileLayout.setVisibility(View.VISIBLE);
            DialogUtils.bindProfileSection(userProfileLayout, leaveData);
            reporteeNameView.setText(leaveData.optString("name"));
            reporteeDesignationView.setText(leaveData.optString("designations"));
        }
    }

    /**
     * Copies the filter screen's "leave", "status" and "query" extras into a JSON object under the
     * same keys. Both filter request codes, 2 and 3, use it.
     */
    private JSONObject extractFilterParams(Intent data) {
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "leave", data.getStringExtra("leave"));
        JsonUtils.put(params, "status", data.getStringExtra("status"));
        JsonUtils.put(params, "query", data.getStringExtra("query"));
        return params;
    }

    /**
     * managerActivity and managerMode are read from the same "ManagerActivity" extra, so they
     * start out equal. Only the code-2 filter result consults managerMode.
     */
    private void readIntentExtras() {
        fromNotification = getIntent().getBooleanExtra("notification", false);
        managerActivity = getIntent().getBooleanExtra("ManagerActivity", false);
        leaveData = JsonUtils.parseObject(getIntent().getStringExtra("leaveData"));
        managerMode = getIntent().getBooleanExtra("ManagerActivity", false);
    }

    /**
     * Tab 0 is the inbox and uses the inbox filter; tab 2 is the approvals tab and uses the
     * manager filter. Tabs 1 and 3 have no filter.
     */
    private void openFilterForTab(int tab) {
        if (tab == 0) {
            openLeaveFilter();
        } else if (tab == 2) {
            openManagerFilter();
        }
    }

    /**
     * Must run after bindViews, because ToolbarController is handed the bound toolbar. The
     * receiver listens for both the app's leave action and connectivity changes.
     */
    private void initComponents() {
        themeHelper = new ThemeHelper(getApplicationContext());
        toolbarController = new ToolbarController(toolbar, themeHelper);
        connectivityFilter = new IntentFilter("com.leave.LEAVE_ACTION");
        connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityReceiver = new ConnectivityReceiver();
    }

    private void handleNavigationClick(View view) {
        handleBack();
    }

    /**
     * Cancels the leave the header is showing. It closes the header, marks that leave's row as
     * updating, then posts a cancel-leave request with the leave's id and version, the user, the
     * account and the current time. The callback hands the fragment either the server's "result"
     * or a bare leave_id. On a non-200 status, or a 200 without "success", applied_leave's
     * duration is added back to the balance of its type.
     */
    private void refreshLeaveStatus(View view) {
        collapseHeader();
        Context context = getApplicationContext();
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onResponse(String response, int status, String leaveId) {
                // Holds only the leave_id, so the fragment can find the row even when the server
                // returns no full leave.
                JSONObject leaveAdapter = new JSONObject();
                JsonUtils.put(leaveAdapter, "leave_id", leaveId);
                JSONObject jsonObject = JsonUtils.parseObject(response);
                if (status == 200) {
                    if (jsonObject.optBoolean("success")) {
                        inboxFragment.submitRequest(jsonObject.optJSONObject("result"));
                    } else {
                        inboxFragment.submitRequest(leaveAdapter);
                        if (jsonObject.has("applied_leave")) {
                            updateLeaveBalance(jsonObject.optJSONObject("applied_leave"), true);
                        }
                    }
                } else {
                    inboxFragment.submitRequest(leaveAdapter);
                    // An absent applied_leave gives null here, and updateLeaveBalance returns at
                    // once on null.
                    updateLeaveBalance(jsonObject.optJSONObject("applied_leave"), true);
                }
            }
        };
        LeaveAdapter leaveAdapter = (LeaveAdapter) inboxFragment.leaveAdapter;
        // The leave the header shows is cancelled: its row shows as updating until setRowData
        // clears the flag with the server's answer.
        JSONObject leave = inboxFragment.userJson;
        for (int i = 0; i < leaveAdapter.leaves.length(); i++) {
            if (leaveAdapter.leaves.optJSONObject(i).optString("_id").equals(leave.optString("_id"))) {
                JsonUtils.put(leaveAdapter.leaves.optJSONObject(i), "updating", true);
            }
        }
        leaveAdapter.notifyDataSetChanged();
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "leave_id", leave.optString("_id"));
        JsonUtils.put(data, "version", leave.optInt("version"));
        JsonUtils.put(data, "user_id", getUserId());
        JsonUtils.put(data, "accountId", getAccountId());
        // The timestamp is formatted as day-month-year with 24-hour time.
        JsonUtils.put(data, "date", JsonUtils.formatDate(Calendar.getInstance().getTime(), "dd-MM-yyyy HH:mm:ss"));
        JSONObject request = new JSONObject();
        JsonUtils.put(request, "url", ApiConfig.baseUrl + "leave/cancel-leave/");
        JsonUtils.put(request, "data", data);
        new ApiRequestTask(context, apiCallback, 2, leave.optString("_id"), getAccountId()).execute(request);
    }

    /**
     * Asks before cancelling. The dialog's buttons read "no" and "yes", and
     * LeaveViewClickListener, given this activity, receives the choice.
     */
    private void confirmCancelLeave(View view) {
        DialogUtils.showConfirmDialog(this,
                getString(R.string.cancel_leave_msg),
                R.drawable.alert_vector,
                getResources().getColor(R.color.calrono_title),
                new LeaveViewClickListener(this),
                getString(R.string.no),
                getString(R.string.yes)
        );
    }

    /**
     * Called from onPostExecute, so it runs on the main thread only after all three profiles have
     * loaded. The four-tab adapter is used only for a manager viewing their own leaves. An
     * offscreen limit of 4 keeps even four tabs alive at once. setupWithViewPager rebuilds the
     * tabs from the adapter, which is why the titles are set by setupTabs afterwards.
     */
    private void setupViewPager() {
        pagerAdapter = new LeaveTabPagerAdapter(this, getSupportFragmentManager(), isManagerUser() && !managerActivity);
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setEnabled(true);
        configureTabMode();
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
    }

    private void loadZoomAnimation() {
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.apply_leave_zoom_in);
        zoomInAnimation.setAnimationListener(this);
    }

    /**
     * Scans every entry and keeps the last one whose sub_type is "compensatory". If none matches,
     * or the array is null, compensatoryLeave keeps its earlier value.
     */
    private void extractCompensatoryLeave(JSONArray jsonArray) {
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.optJSONObject(i) != null && jsonArray.optJSONObject(i).optString("sub_type").equals("compensatory")) {
                    compensatoryLeave = JsonUtils.parseObject(jsonArray.optJSONObject(i).toString());
                }
            }
        }
    }

    private void loadScreenDimensions() {
        screenWidth = JsonUtils.getScreenWidth(this);
        screenHeight = JsonUtils.getScreenHeight(this);
    }

    /**
     * Wires the page listener, the toolbar's back arrow and the cancel button. The page listener
     * reads filterItem, and in the user's own view also searchItem, without a null check. The menu
     * must therefore exist before any page is selected.
     */
    private void setupListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every selection restyles the tabs before the filter and search items are shown
                // or hidden for the new page.
                TabStyler.applyTabStyle(tabLayout, position, themeHelper);
                if (managerActivity) {
                    if (position == 0) {
                        if (inboxFragment.leaveTypes.length() == 0) {
                            inboxFragment.statusFilters.length();
                        }
                        // In the manager view the reportee has two pages. Search stays hidden on
                        // both, and the filter appears only on page 0.
                        LeaveAdapter leaveAdapter = (LeaveAdapter) inboxFragment.leaveAdapter;
                        // The filter shows unless the reportee's inbox is unfiltered and empty.
                        filterItem.setVisible(inboxFragment.leaveTypes.length() != 0
                                || inboxFragment.statusFilters.length() != 0 || leaveAdapter.leaves.length() != 0);
                        if (searchItem != null) {
                            searchItem.setVisible(false);
                        }
                    } else if (position == 1) {
                        filterItem.setVisible(false);
                        if (searchItem != null) {
                            searchItem.setVisible(false);
                        }
                    }
                } else {
                    // In the user's own view, page 0 shows the filter only while the inbox says it
                    // is loading, and then syncs the inbox's loading state. Page 2, approvals,
                    // shows both filter and search; pages 1 and 3 show neither.
                    if (position == 0) {
                        searchItem.setVisible(false);
                        if (inboxFragment.isLoadingData()) {
                            filterItem.setVisible(true);
                            inboxFragment.syncLoadingState();
                        }
                    } else if (position == 1) {
                        filterItem.setVisible(false);
                        searchItem.setVisible(false);
                    } else if (position == 2) {
                        filterItem.setVisible(true);
                        searchItem.setVisible(true);
                    } else if (position == 3) {
                        filterItem.setVisible(false);
                        searchItem.setVisible(false);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The slide runs once per pending flag, on the first scroll callback that has
                // moved at least one pixel. A larger first step gives a faster slide: 20 px gives
                // 250 ms, 8 px gives 500 ms.
                if (resizeAnimPending && positionOffsetPixels > 0) {
                    Animation slideAnim = new SlideAnimation(tabLayout, 0, 240, true);
                    if (positionOffsetPixels > 15) {
                        slideAnim.setDuration(250L);
                    } else {
                        slideAnim.setDuration(500L);
                    }
                    tabLayout.startAnimation(slideAnim);
                    resizeAnimPending = false;
                }
            }
        });

        toolbar.setNavigationOnClickListener(v -> handleNavigationClick(v));
        cancelButton.setOnClickListener(v -> confirmCancelLeave(v));
    }

    /**
     * Loads the leave, holiday and workday profiles in that order on the thread-pool executor and
     * stops at the first that fails. AsyncTask runs onPostExecute on the main thread after
     * doInBackground, so the isManager value written here is visible when setupViewPager builds
     * the tabs. On failure, a toast explains that the profile is not activated and the activity
     * finishes.
     */
    private void loadProfilesAsync() {
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (!loadLeaveProfile()) {

                    return false;
                }

                if (!loadHolidayProfile()) {
                    return false;
                }

                if (!loadWorkdayProfile()) {

                    return false;
                }

                onProfilesLoaded();
                isManager = isManagerUser();

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    setupViewPager();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.profile_not_activated), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Sets up tab titles based on user role (manager vs employee).
     */
    private void setupTabs() {
        // The four titles go with the four-tab adapter chosen in setupViewPager. Both use the
        // manager flag, so the tab count and the title count have to agree. The first tab starts
        // selected.
        if (isManager && !managerActivity) {
            TabStyler.setTabTitles(tabLayout, this.getApplicationContext(),
                    new String[] {
                            getString(R.string.leave_tab),
                            getString(R.string.my_leave_details),
                            getString(R.string.approval_tab),
                            getString(R.string.my_tab_team)},
                    0,
                    themeHelper);
        } else {
            TabStyler.setTabTitles(tabLayout, this.getApplicationContext(),
                    new String[]{getString(R.string.leave_tab), getString(R.string.my_leave_details)},
                    0, themeHelper);
        }
    }

    /**
     * Configures the TabLayout mode for the four-tab manager layout, or full width otherwise.
     */
    private void configureTabMode() {
        if (!managerActivity && isManager) {
            // Posted, so the scrollable mode is set from the tab layout's message queue rather
            // than in the middle of this setup.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            });
        } else {
            // The other layouts have at most two tabs, which are stretched to the full width
            // instead of scrolling.
            tabLayout.setLayoutParams(new android.widget.TableLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Delegates to the shared database instance; both the type and the free-text query go straight
     * through.
     */
    public JSONArray queryLeaves(String type, String query) {
        return AppDatabase.getInstance(getApplicationContext()).queryLeaves(type, query);
    }

    /**
     * Opens the header over the inbox on a row tap: the filter and the FAB menu hide, cancel and
     * the divider show. collapseHeader() undoes it.
     */
    public void onItemClicked(JSONArray leaves) {
        setFilterVisible(false);
        if (!managerActivity) {
            // Only the user's own inbox has the FAB menu; the manager view never touches it.
            this.inboxFragment.fabMenu.setVisibility(View.GONE);
        }
        this.isExpanded = true;
        this.cancelButton.setVisibility(View.VISIBLE);
        setDividerVisible(true);
    }

    /**
     * Reverses onItemClicked: the background becomes transparent, the filter and FAB menu return,
     * cancel hides and the divider goes. Its animations then fade out the header's first child in
     * 300 ms and slide and fade the content back in. The tabs, the inbox refresh layout and, if
     * present, the details list fade in. It also clears fromNotification. handleBack and
     * refreshLeaveStatus both call it.
     */
    public void collapseHeader() {
        this.rootLayout.setBackgroundColor(Color.parseColor("#00000000"));
        setFilterVisible(true);
        if (!managerActivity) {
            this.inboxFragment.fabMenu.setVisibility(View.VISIBLE);
        }
        this.isExpanded = false;
        this.cancelButton.setVisibility(View.INVISIBLE);
        setDividerVisible(false);
        Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setDuration(100);
        alphaAnim.setFillAfter(true);
        clearAnimationState();
        Animation alphaAnim2 = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim2.setDuration(350);
        new AnimationSet(false).setFillAfter(true);
        Animation alphaAnim3 = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim3.setFillAfter(true);
        alphaAnim3.setDuration(300L);
        this.headerLayout.getChildAt(0).setAnimation(alphaAnim3);
        // Starts the content at the header's offset and decelerates it to rest in 350 ms, fading
        // it in over 250 ms. For example, contentOffset 300 and scrollOffset 100 start the content
        // at -200 px and slide it down to 0.
        Animation translateAnim = new TranslateAnimation(0.0f, 0.0f, -this.contentOffset + this.scrollOffset, 0.0f);
        translateAnim.setDuration(350);
        Animation alphaIn = new AlphaAnimation(0.0f, 1.0f);
        alphaIn.setDuration(250);
        AnimationSet animationSet2 = new AnimationSet(false);
        animationSet2.setFillAfter(true);
        animationSet2.addAnimation(translateAnim);
        animationSet2.addAnimation(alphaIn);
        animationSet2.setInterpolator(new DecelerateInterpolator(1.0f));
        this.contentView.startAnimation(animationSet2);
        Animation listZoomAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.list_zoom_in);
        listZoomAnim.setFillAfter(true);
        listZoomAnim.setDuration(450);
        AnimationSet animationSet3 = new AnimationSet(false);
        Animation listZoomAnim2 = AnimationUtils.loadAnimation(getApplicationContext().getApplicationContext(), R.anim.list_zoom_in);
        Animation alphaIn2 = new AlphaAnimation(0.0f, 1.0f);
        alphaIn2.setFillAfter(true);
        alphaIn2.setDuration(150);
        animationSet3.addAnimation(listZoomAnim2);
        animationSet3.addAnimation(alphaIn2);
        animationSet3.setFillAfter(true);
        animationSet3.setDuration(150);
        // One animation object is started on up to three views, so they share its 150 ms fade-in.
        this.tabLayout.startAnimation(alphaIn2);
        this.inboxFragment.refreshLayout.startAnimation(alphaIn2);
        ManagerLeaveInboxFragment fragment = this.detailsFragment;
        if (fragment != null) {
            fragment.swipeRefreshLayout.startAnimation(alphaIn2);
        }
        this.fromNotification = false;
    }

    /**
     * Needs themeHelper from initComponents. The toolbar gets a back arrow drawable in place of
     * the home-as-up indicator. Only the user's own view sets the "leave" title here.
     */
    public void setupToolbar() {
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.applyThemeColor(themeHelper.getPrimaryColor());
        this.getToolbarController().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.round_arrow_back_amber_a100_24));
        if (!this.managerActivity) {
            this.getToolbarController().setTitle(this.getString(R.string.leave));
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Reads the "holidayProfiles_<accountId>" array and takes its first entry for the holidays,
     * version and id. Any exception returns false and stops the profile load. That covers a
     * missing array or entry, or a version that is not a number: optString gives "" for a missing
     * key and Float.parseFloat("") throws. A version of "3" becomes 3.0f.
     */
    public boolean loadHolidayProfile() {
        try {
            holidays = JsonUtils.parseArray(PrefsHelper.getJsonArray(getApplicationContext(),
                    "holidayProfiles_" + userJson.optString(
                            "accountId")).optJSONObject(0).optString("holidays"));
            holidayProfileVersion = Float.parseFloat(PrefsHelper.getJsonArray(getApplicationContext(),
                    "holidayProfiles_" + userJson.optString("accountId"))
                    .optJSONObject(0).optString("version"));
            holidayProfileId = PrefsHelper.getJsonArray(getApplicationContext(), "holidayProfiles_" + userJson.optString("accountId")).optJSONObject(0).optString("_id");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same pattern as the holiday loader, on "leaveProfiles_<accountId>" and its "leaves" payload.
     * This one also prints the stack trace on failure.
     */
    public boolean loadLeaveProfile() {
        try {
            leaveTypes = JsonUtils.parseArray(
                    PrefsHelper.getJsonArray(this, "leaveProfiles_" + userJson.optString("accountId"))
                            .optJSONObject(0).optString("leaves"));
            leaveProfileVersion = Float.parseFloat(
                    PrefsHelper.getJsonArray(this, "leaveProfiles_" + userJson.optString("accountId"))
                            .optJSONObject(0).optString("version"));
            leaveProfileId = PrefsHelper.getJsonArray(this, "leaveProfiles_" + userJson.optString("accountId")).optJSONObject(0).optString("_id");
           return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern again, on "workdayProfiles_<accountId>" and its "workdays" payload. Failure
     * returns false without logging.
     */
    public boolean loadWorkdayProfile() {
        try {
            workdays = JsonUtils.parseArray(PrefsHelper.getJsonArray(getApplicationContext(),
                    "workdayProfiles_" + userJson.optString(
                            "accountId")).optJSONObject(0).optString("workdays"));
            workdayProfileVersion = Float.parseFloat(PrefsHelper.getJsonArray(getApplicationContext(),
                    "workdayProfiles_" + userJson.optString("accountId"))
                    .optJSONObject(0).optString("version"));
            workdayProfileId = PrefsHelper.getJsonArray(getApplicationContext(), "workdayProfiles_" + userJson.optString("accountId")).optJSONObject(0).optString("_id");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Back first closes an open header. If exitPending is set, the press only clears the flag, and
     * a later press finishes. Otherwise the activity finishes with the reverse slide transition.
     */
    public void handleBack() {
        if (this.isExpanded) {
            collapseHeader();
        } else if (exitPending) {
            exitPending = false;
            View view = new View(this.getApplicationContext());
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        } else {
            finish();
            overridePendingTransition(R.anim.apply_activti_going_backanmi3, R.anim.apply_activity_going_backanmi4);
        }
    }

    /**
     * The inbox filter returns under request code 2. In the manager view the filter lists the
     * reportee's leave types, passed as "balance".
     */
    public void openLeaveFilter() {
        Intent intent = new Intent(this, LeaveFilterActivity.class);
        LeaveAdapter leaveAdapter = (LeaveAdapter) inboxFragment.leaveAdapter;
        if (managerActivity) {
            intent.putExtra("balance", leaveListAdapter.items.toString());
            intent.putExtra("action", "ManagerLeaveInbox");
        } else {
            intent.putExtra("action", "UserLeaveInbox");
        }
        // The inbox's current type and status selections go along as JSON strings; the result
        // comes back under request code 2.
        intent.putExtra("leave", inboxFragment.leaveTypes.toString());
        intent.putExtra("status", inboxFragment.statusFilters.toString());
        startActivityForResult(intent, 2);
    }

    /**
     * Opens the approvals filter under request code 3. It needs a non-null detailsFragment, and it
     * does nothing unless both of that fragment's filter arrays exist. The balance list goes along
     * only when it is set.
     */
    public void openManagerFilter() {
        Intent intent = new Intent(this, LeaveFilterActivity.class);
        if (this.balanceList != null) {
            intent.putExtra("balance", this.balanceList.toString());
        }
        if (!(this.detailsFragment.leaveFilters == null || this.detailsFragment.statusFilters == null)) {
            intent.putExtra("leave", this.detailsFragment.leaveFilters.toString());
            intent.putExtra("action", "ManagerLeaveInbox");
            intent.putExtra("status", this.detailsFragment.statusFilters.toString());
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Styles the search box and connects it to the approvals search. The cursor drawable is set on
     * TextView's private mCursorDrawableRes field through reflection; if that fails, the default
     * cursor stays. Each text change runs a database search with detailsFragment's leave and
     * status filters. Submitting is consumed with no further action.
     */
    public void setupSearchView(MenuItem menuItem) {
        SearchManager searchMgr = (SearchManager) getSystemService("search");
        SearchView searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(menuItem);

        searchText = searchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            searchText.setTextColor(Color.WHITE);
            searchText.setHint(getString(R.string.search));
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(searchText, R.drawable.white_cursor);
            } catch (Exception ignored) {
            }
        }

        SearchView sv = null;
        if (menuItem != null) {
            // The same menu item's action view is fetched again through the framework, so it gets
            // the searchable info for this activity's component.
            sv = (SearchView) menuItem.getActionView();
            toolbarController.applyIconTint(menuItem.getIcon());
        }
        if (sv != null) {
            sv.setSearchableInfo(searchMgr.getSearchableInfo(getComponentName()));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {

                    // Before the approvals fragment exists, typing is consumed without any search.
                    if (detailsFragment == null) {
                        return true;
                    }

                    AppDatabase.getInstance(getApplicationContext()).searchLeaves(detailsFragment.leaveFilters, detailsFragment.statusFilters, newText);
                } catch (Exception e) {
                    // Any failure of the search is logged under this tag and never reaches the
                    // user.
                    Log.e("IOException", e.getMessage());
                }
                return true;
            }
        });
    }

    /**
     * Must follow setContentView and come before any method that touches these views; onCreate
     * calls it first.
     */
    public void bindViews() {
        this.userProfileLayout = (RelativeLayout) this.findViewById(
                R.id.rl_userProfile);
        this.divider = this.findViewById(R.id.divider);
        this.reporteeNameView = (TextView) this.findViewById(R.id.reportee_name);
        this.reporteeDesignationView = (TextView) this.findViewById(
                R.id.reportee_designation);
        this.toolbar = (Toolbar) this.findViewById(R.id.profile_toolbar);
        this.tabLayout = (TabLayout) this.findViewById(R.id.tab_four);
        this.buttonContainer = (LinearLayout) this.findViewById(R.id.linearButtonContainer);
        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        this.lineView = this.findViewById(R.id.line);
        this.cancelButton = (Button) this.findViewById(R.id.btn_cancel);
    }

    /**
     * Reads the stored user details for the account in "currentAccountId". Only the string "1"
     * under "isManager" counts as a manager; a missing key gives "" and so false.
     */
    public boolean isManagerUser() {
        JSONObject userJson = PrefsHelper.getJsonObject(this,
                "userDetails_" + PrefsHelper.getString(this, "currentAccountId"));
        return userJson.optString("isManager").equals("1");
    }

    /**
     * Code 2 is the inbox filter, code 3 the approvals filter and code 5 a leave edit. Both
     * filters apply only on result code 1, the platform's RESULT_FIRST_USER; a cancelled filter
     * (0) changes nothing. Code 5 needs RESULT_OK and data. It posts the edited leave to
     * update-leave with the user and account added, or shows a network-error toast when offline.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 2) {
            if (requestCode == 3) {
                if (resultCode == 1) {
                    pagerAdapter.getCachedFragment().applyFilters(extractFilterParams(intent
                    ));
                } else {
                    return;
                }
            } else if (requestCode == 5 && resultCode == RESULT_OK && intent != null) {
                if (NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
                    JSONObject leaveUpdate = JsonUtils.parseObject(intent.getStringExtra("data"));
                    JsonUtils.put(leaveUpdate, "user_id", getUserId());
                    JsonUtils.put(leaveUpdate,
                            "accountId",
                            getAccountId());
                    JSONObject request = new JSONObject();
                    JsonUtils.put(request,
                            "url",
                            ApiConfig.baseUrl + "leave/update-leave/");
                    JsonUtils.put(request, "data", leaveUpdate);
                    new ApiRequestTask(this.getApplicationContext(), new ApiCallback() {
                        @Override
                        public void onResponse(String response, int statusCode, String tag) {
                        }
                    }, 2, leaveUpdate.optString("_id"), userJson.optString("accountId")).execute(request);
                } else {
                    Toast.makeText(this.getApplicationContext(), this.getString(R.string.network_err), Toast.LENGTH_LONG).show();
                }
            }
        } else if (resultCode == 1) {
            JSONObject extractFilterParams = extractFilterParams(intent
            );
            if (!this.managerMode) {
                // In the user's own view the filter is applied as a search over the inbox; in the
                // manager view the inbox is fetched again with the filter.
                this.inboxFragment.applySearch(extractFilterParams);
            } else {
                this.inboxFragment.fetchInbox(extractFilterParams);
            }
        } else {
            return;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * A restored instance (savedInstanceState non-null) starts StartActivity in a new, cleared
     * task and finishes, though the setup below still runs on this instance. The order matters:
     * views are bound before extras fill them, themeHelper exists before the theme and toolbar use
     * it, and listeners come after the views. leaveListAdapter is created last, but it still
     * exists before the profile task's onPostExecute, which runs only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            this.finish();
        }
        this.setContentView(R.layout.leave_viewpager);
        bindViews();
        setDividerVisible(false);
        readIntentExtras();
        updateProfileView(managerActivity);
        initComponents();
        applyThemeColor(themeHelper.getPrimaryColor());
        loadScreenDimensions();
        loadZoomAnimation();
        setupToolbar();
        setupListeners();
        loadProfilesAsync();
        leaveListAdapter = new LeaveListAdapter(this, "apply");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the filter and search items that the page listener, setFilterVisible and
        // updateFilterIcon use later. In the manager view the title is not set here.
        getMenuInflater().inflate(R.menu.leave_inbox_menu, menu);
        filterItem = menu.findItem(R.id.action_filter);
        searchItem = menu.findItem(R.id.action_search);
        if(searchItem != null){
            setupSearchView(searchItem);
        }
        if(managerActivity)
        {
            return  true;
        }
        toolbarController.setTitle(getString(R.string.leave));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter opened depends on the page showing; see openFilterForTab.
        if (item.getItemId() == R.id.action_filter) {
            int tab = viewPager.getCurrentItem();
            openFilterForTab(tab);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.connectivityReceiver);
    }

    /**
     * Hides and tints both items each time the menu is prepared; the page listener and
     * updateFilterIcon show them again. In the user's own view it also rechecks the stored manager
     * flag, which can only turn isManager on, never off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.filterItem.setVisible(false);
        this.filterItem.getIcon().setColorFilter(themeHelper.accentColor, PorterDuff.Mode.SRC_IN);
        this.searchItem.setVisible(false);
        this.searchItem.getIcon().setColorFilter(themeHelper.accentColor, PorterDuff.Mode.SRC_IN);
        if(managerActivity){
            return  true;
        }
         toolbarController.applyMenuTheme(searchItem);
        if (PrefsHelper.getJsonObject(this,
                "userDetails_" + userJson.optString("accountId")
        ).optString("isManager").equals("1")) {
            isManager =true;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(this.connectivityReceiver, this.connectivityFilter);
    }

    /**
     * A filtered inbox shows the filled filter icon. An unfiltered one shows the list icon and
     * also forces the filter visible. The tint is applied again because setIcon replaces the
     * drawable.
     */
    public void updateFilterIcon(boolean filtered) {
        if (this.filterItem != null) {
            if (filtered) {
                this.filterItem.setIcon(R.drawable.ic_baseline_filter_24);
            } else {
                filterItem.setIcon(R.drawable.ic_baseline_filter_list_24);
                filterItem.setVisible(true);
            }
            toolbarController.applyIconTint(filterItem.getIcon());

        }
        if(searchItem !=null)
        {
        toolbarController.applyIconTint(searchItem.getIcon());
        }
    }

    /**
     * Null-safe, since the header methods can run before the options menu has been created.
     */
    public void setFilterVisible(boolean visible) {
        MenuItem menuItem = this.filterItem;
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    /**
     * Replaces the balance list, refreshes the adapter and picks out the compensatory entry.
     * Exceptions are only printed, so a failed update leaves the old list shown.
     */
    public void setLeaveList(JSONArray leaves) {
        try {
            this.leaveListAdapter.items = leaves;
            this.leaveListAdapter.notifyDataSetChanged();
            extractCompensatoryLeave(leaves);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDividerVisible(boolean visible) {
        if (visible) {
            this.divider.setVisibility(View.VISIBLE);
        } else {
            this.divider.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the first balance entry whose type matches the leave. It adds the leave's duration
     * when restore is true and subtracts it otherwise. With a balance of 5 and a duration of 1.5,
     * restoring gives 6.5 and applying gives 3.5. A null leave or a null list changes nothing.
     */
    public void updateLeaveBalance(JSONObject leave, boolean restore) {
        if (leave == null) {
            return;
        }

        String type = leave.optString("type");
        Double duration = leave.optDouble("duration");
        if (this.leaveListAdapter.items != null) {
            for (int i = 0; i < this.leaveListAdapter.items.length(); i++) {
                JSONObject balanceEntry = this.leaveListAdapter.items.optJSONObject(i);
                if (balanceEntry.optString("type").equals(type)) {
                    double balance = balanceEntry.optDouble("balance");
                    if (restore) {
                        balance += duration.doubleValue();
                    } else {
                        balance -= duration.doubleValue();
                    }
                    JsonUtils.put(balanceEntry, "balance", balance);
                    break;
                }
            }
            this.leaveListAdapter.notifyDataSetChanged();
        }
    }

    private void onProfilesLoaded() {
    }

    public void clearAnimationState() {
    }

    /**
     * On a connectivity change, the FAB menu shows only when the device is connected and the
     * screen is the user's own view. Nothing happens until the inbox fragment has a view. On the
     * leave action, the inbox reloads the "UserLeaveInbox" leaves from the database. If the header
     * is open on the leave whose id the broadcast carries, it is closed.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                if (inboxFragment != null && inboxFragment.getView() != null) {
                    if (NetworkUtils.isConnected(getApplicationContext()) && !managerActivity) {
                        inboxFragment.fabMenu.setVisibility(View.VISIBLE);
                    } else {
                        inboxFragment.fabMenu.setVisibility(View.GONE);
                    }
                }
            } else if (intent.getAction().equals("com.leave.LEAVE_ACTION")) {
                AppDatabase database = AppDatabase.getInstance(getApplicationContext());
                if (inboxFragment != null) {
                    inboxFragment.showLeaves(database.getLeavesByType("UserLeaveInbox"));
                    String stringExtra = intent.getStringExtra(ApiConfig.leaveIdExtra);
                    if (stringExtra != null && inboxFragment.userJson != null && isExpanded && inboxFragment.userJson.optString(
                            "_id").equals(stringExtra)) {
                        LeaveActivity.this.handleBack();
                    }
                }
            }
        }
    }

    /**
     * Starts the cancel request directly, without the confirm dialog. It takes a View, the shape a
     * layout click handler uses.
     */
    public void onRefreshClick(View v) {

        refreshLeaveStatus(v);
    }

}
