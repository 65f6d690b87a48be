/*
 * A pager adapter that serves a fixed list of fragment instances handed in through setFragments,
 * with no new fragments created on demand.
 */
package mobi.calrono.app.leavemanagement;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

class LeaveTabsAdapter extends FragmentStatePagerAdapter {

  public List<Fragment> fragments = new ArrayList<>();

  public LeaveTabsAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  /**
   * Replaces the list by reference; it must be called before the adapter is attached, or be
   * followed by notifyDataSetChanged.
   */
  public void setFragments(List<Fragment> fragments) {
    this.fragments = fragments;
  }
}
