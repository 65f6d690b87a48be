/*
 * Process-wide holder of static references to navigation objects: the landing fragment, two report
 * activities, a root view, a menu item, a view pager, a tab layout and one boolean flag. Any code
 * can set or read them through the paired static accessors. Nothing here clears them, so each
 * value stays until a setter replaces it. A getter returns null until its setter has run, or false
 * for the flag.
 */
package mobi.calrono.appsv2;

import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class NavigationState {
  /**
   * The fields are also public, so they can be written directly without the setters.
   */
  public static AppLandingFragment reportsFragment;
  public static AppReportActivity secondaryHost;
  public static View rootView;
  public static MenuItem menuItem;
  public static boolean pendingFlag;
  public static ViewPager viewPager;
  public static AppReportActivity mainHost;

  public static TabLayout tabLayout;

  public static final AppLandingFragment getReportsFragment() {
    return reportsFragment;
  }

  public static final AppReportActivity getSecondaryHost() {
    return secondaryHost;
  }

  public static final View getRootView() {
    return rootView;
  }

  public static final MenuItem getMenuItem() {
    return menuItem;
  }

  public static final boolean isPendingFlag() {
    return pendingFlag;
  }

  public static final ViewPager getViewPager() {
    return viewPager;
  }

  public static final AppReportActivity getMainHost() {
    return mainHost;
  }

  public static final TabLayout getTabLayout() {
      return tabLayout;
    }

  public static final void setReportsFragment(AppLandingFragment value) {
    reportsFragment = value;
  }

  public static final void setSecondaryHost(AppReportActivity value) {
    secondaryHost = value;
  }

  public static final void setRootView(View value) {
    rootView = value;
  }

  public static final void setMenuItem(MenuItem value) {
    menuItem = value;
  }

  public static final void setPendingFlag(boolean value) {
    pendingFlag = value;
  }

  public static final void setViewPager(ViewPager value) {
    viewPager = value;
  }

  public static final void setMainHost(AppReportActivity value) {
    mainHost = value;
  }

  public static final void setTabLayout(TabLayout tabLayout1) {
      tabLayout = tabLayout1;
  }

}
