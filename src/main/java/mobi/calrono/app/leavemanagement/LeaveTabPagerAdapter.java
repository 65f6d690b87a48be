/*
 * A pager adapter with two or four leave tabs, set by showAllTabs. Positions 0 and 1 are always
 * the inbox and the summary. Position 2 is a single ManagerLeaveInboxFragment kept in
 * cachedFragment so callers can reach it through getCachedFragment, and position 3 is the team
 * members list.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import mobi.calrono.app.leavemanagement.Fragment.TeamMembersFragment;
import mobi.calrono.app.leavemanagement.Fragment.LeaveInboxFragment;
import mobi.calrono.app.leavemanagement.Fragment.ManagerLeaveInboxFragment;

class LeaveTabPagerAdapter extends FragmentStatePagerAdapter {
  Context context;
  public boolean showAllTabs;

  ManagerLeaveInboxFragment cachedFragment;

  public LeaveTabPagerAdapter(Context context, FragmentManager fm, boolean showAllTabs) {
    super(fm);
    this.context = context;
    this.showAllTabs = showAllTabs;


  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
  }

  @Override
  public int getCount() {
    // getItem maps positions from this count, so toggling showAllTabs also needs a
    // notifyDataSetChanged to take effect.
    if (showAllTabs) {
      return 4;
    } else {
      return 2;
    }
  }

  @Override
  public Fragment getItem(int position) {
    if (position == 0) {
      return new LeaveInboxFragment();
    } else if (position == 1) {
      return new LeaveSummaryFragment();
    } else {
      // Every position from 3 on returns a new TeamMembersFragment; with four tabs that is only
      // position 3.
      if (position == 2) {
        // the third page is created once and reused
        if (cachedFragment == null) {
          cachedFragment = new ManagerLeaveInboxFragment();
        }
        return cachedFragment;
      }
      return new TeamMembersFragment();
    }
  }

  /**
   * Stays null until the pager first asks for position 2.
   */
  public ManagerLeaveInboxFragment getCachedFragment() {
    return cachedFragment;
  }
}
