package mobi.calrono.app.leavemanagement;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.w;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a fragment list supplied by the caller; the list is held by reference.
 */
class LeaveTabsAdapter extends w {

  public List<Fragment> fragments = new ArrayList<>();

  public LeaveTabsAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public int d() {
    return fragments.size();
  }

  @Override
  public Fragment t(int position) {
    return fragments.get(position);
  }

  /**
   * Swaps the list reference without notifying the pager.
   */
  public void setFragments(List<Fragment> fragments) {
    this.fragments = fragments;
  }
}
