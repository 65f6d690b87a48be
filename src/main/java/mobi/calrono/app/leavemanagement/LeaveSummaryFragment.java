/*
 * Creates a divider-less ListView once and returns that same view on every later onCreateView. It
 * has no adapter of its own; it borrows the one the host LeaveActivity holds.
 */
package mobi.calrono.app.leavemanagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * The summary tab of LeaveActivity: the leave balances its LeaveListAdapter holds.
 */
public class LeaveSummaryFragment extends Fragment {

  private ListView listView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (listView == null) {
      listView = new ListView(inflater.getContext());
      listView.setDivider(null);
      // Under any other host the list gets no adapter and shows nothing.
      if (getActivity() instanceof LeaveActivity) {
        listView.setAdapter(((LeaveActivity) getActivity()).leaveListAdapter);
      }
    }
    return listView;
  }
}
