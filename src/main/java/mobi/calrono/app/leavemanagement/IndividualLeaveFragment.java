/*
 * A fragment with two pager tabs, one for applied leaves and one for leave balances, that fills
 * both from a single data load. onCreateView builds the pager and its two child fragments only
 * once, then calls loadLeaves. loadLeaves shows cached database data when the activity's user id
 * matches the profile id in the activity-scoped LandingPageViewModel. Otherwise, when the device
 * is online, it sends a request for applied leaves. handleLeavesResponse then passes the result to
 * the leaves tab and the leave list to both tabs. The child fragments must exist before loadLeaves
 * runs, because loadLeaves calls their methods straight away.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeaveFragment;
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeavesFragment;
import mobi.calrono.app.leavemanagement.viewmodel.LandingPageViewModel;
import mobi.calrono.appsv2.theme.ThemeHelper;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndividualLeaveFragment extends Fragment {

  BaseActivity activity;
  JSONArray leaveItems;
  JSONArray statusItems;
  private JSONArray inboxList;
  public JSONArray leaveList;
  public AppliedLeavesFragment leaveTabFragment;
  public AppliedLeaveFragment balanceFragment;
  LeaveTabsAdapter pagerAdapter;
  View rootView;
  ViewPager viewPager;
  TabLayout tabLayout;
  ThemeHelper tabsHelper;
  Context appContext;
  LandingPageViewModel viewModel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    appContext = getActivity().getApplicationContext();
    // rootView is kept in a field, so a later onCreateView returns the same view without
    // rebuilding the pager or reloading.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_individual_detail_screen, container, false);
      activity = (BaseActivity) getActivity();
      // Scoping the ViewModel to the activity gives this fragment the same profile that other
      // fragments of that activity see.
      viewModel = ViewModelProviders.of(getActivity()).get(LandingPageViewModel.class);
      viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
      tabLayout = rootView.findViewById(R.id.tab_layout);
      tabsHelper = new ThemeHelper(appContext);
      ArrayList<Fragment> items = new ArrayList<>();
      // The leaves tab calls back to this fragment as its parent.
      leaveTabFragment = new AppliedLeavesFragment();
      balanceFragment = new AppliedLeaveFragment();
      items.add(leaveTabFragment);
      items.add(balanceFragment);
      // The child fragment manager is used because the pages are nested inside this fragment.
      pagerAdapter = new LeaveTabsAdapter(getChildFragmentManager());
      pagerAdapter.setFragments(items);

      viewPager.setAdapter(pagerAdapter);
      viewPager.setEnabled(true);
      tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));
      // setupWithViewPager creates the tabs from the adapter; TabStyler then sets their labels and
      // styles tab 0 as selected.
      tabLayout.setupWithViewPager(viewPager);

      TabStyler.setupTabs(tabLayout, appContext,
              new String[]{
                      getString(R.string.leave_tab),
                      getString(R.string.leave_balance)
              }, 0, tabsHelper);
      // Null means no filters, so the first load asks only for the profile's user id.
      loadLeaves(null);
      configurePager();
      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
          // This listener only logs the selected page; tab highlighting is handled by the one
          // added in configurePager.
          Log.i("page", "onPageScrolled: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
      });
    }
    return rootView;
  }

  private void configurePager() {
    // A limit of 2 is at least the page count, so neither tab's fragment is torn down when
    // switching between them.
    viewPager.setOffscreenPageLimit(2);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        TabStyler.highlightTab(tabLayout, position, tabsHelper);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  /**
   * Reads the "status" and "leave" fields as JSON array text and stores them under "status" and
   * "type", the keys the request expects.
   */
  private JSONObject buildFilters(JSONObject filterData) {
    JSONObject filters = new JSONObject();
    JSONArray selectedStatus = JsonUtils.parseArray(filterData.optString("status"));
    JSONArray leaveTypes = JsonUtils.parseArray(filterData.optString("leave"));
    JsonUtils.putValue(filters, "status", selectedStatus);
    JsonUtils.putValue(filters, "type", leaveTypes);
    return filters;
  }


  /**
   * The spinner is stopped first, so it clears on every outcome; data changes only on HTTP 200
   * with "success" true, and any other reply leaves the current data in place.
   */
  private void handleLeavesResponse(JSONObject filter, String response, int statusCode) {
    leaveTabFragment.setRefreshing(false);
    if (statusCode == HttpURLConnection.HTTP_OK) {
      JSONObject obj = JsonUtils.parseObject(response);
      if (!obj.optBoolean("success")) {
        return;
      }
      // The filter that produced this request is restored into the leaves tab along with the
      // results.
      leaveTabFragment.restoreFilter(filter);
      leaveTabFragment.setAppliedLeaves(JsonUtils.parseArray(obj.optString("result")));
      leaveTabFragment.setRefreshing(false);
      JSONArray leaves = JsonUtils.parseArray(obj.optString("leaves"));
      leaveTabFragment.updateTempBalance(leaves);
      balanceFragment.setLeaves(leaves);
    }
  }

  /**
   * The first branch shows cached inbox data under the key "UserLeaveInbox" plus the cached
   * balance. The network branch runs only when online and the two ids differ. So a profile
   * matching the activity user is never fetched here, and if neither branch applies the spinner is
   * simply stopped.
   */
  public void loadLeaves(JSONObject filter) {
    leaveTabFragment.setRefreshing(true);
    if (activity.getUserId().equals(viewModel.getUserProfile().getId())) {
      AppDatabase database = AppDatabase.getInstance(appContext);
      inboxList = database.getCachedData("UserLeaveInbox");
      leaveList = database.getLeaveBalance();
      leaveTabFragment.setAppliedLeaves(inboxList);
      balanceFragment.setLeaves(leaveList);
      leaveTabFragment.setRefreshing(false);
    }
    if (NetworkUtils.isOnline(appContext) && !viewModel.getUserProfile().getId().equals(activity.getUserId())) {
      JSONObject requestBody = buildRequestBody(filter);
      ApiRequestTask requestTask = new ApiRequestTask(appContext,
              (response, statusCode) -> handleLeavesResponse(filter, response, statusCode), 2);
      requestTask.execute(requestBody);
    } else {
      leaveTabFragment.setRefreshing(false);
    }
  }

  /**
   * Wraps the target URL and a data object holding the profile's user id. Filters are attached
   * only when at least one of their two lists is non-empty: a filter with empty status and leave
   * lists sends just the user id. As a side effect, the parsed leave and status lists are kept in
   * leaveItems and statusItems.
   */
  public JSONObject buildRequestBody(JSONObject filter) {
    JSONObject data = new JSONObject();
    JSONObject requestObj = new JSONObject();
    JsonUtils.putValue(data, "userId", viewModel.getUserProfile().getId());
    if (filter != null) {
      JSONObject filters = buildFilters(filter);
      leaveItems = JsonUtils.parseArray(filter.optString("leave"));
      statusItems = JsonUtils.parseArray(filter.optString("status"));
      if (filters.optJSONArray("status").length() != 0 || filters.optJSONArray("type").length() != 0) {
        JsonUtils.putValue(data, "filters", filters);
      }
    }
    JsonUtils.putValue(requestObj, "url", ApiConfig.baseUrl + "leave/reportee/get-applied-leaves/");
    JsonUtils.putValue(requestObj, "data", data);
    return requestObj;
  }
}
