package mobi.calrono.app.leavemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import mobi.calrono.app.fair_exports.R;

/**
 * Lets the user pick the session of the date chosen on the calendar: first half, second half or
 * full day. When one half of that date is already on leave ("halfLeaveSession"), only the other
 * half is offered. The pick goes to the target fragment as "sessionType" (FIRSTHALF, SECONDHALF
 * or FULLDAY) with RESULT_OK, and the calendar and this picker are popped.
 */
public class SessionPickerFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LinearLayout layout = new LinearLayout(inflater.getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(0xFFFFFFFF);
    String bookedHalf = getArguments() != null ? getArguments().getString("halfLeaveSession") : null;
    if (!"first".equals(bookedHalf)) {
      addOption(layout, R.string.first_half, "FIRSTHALF");
    }
    if (!"second".equals(bookedHalf)) {
      addOption(layout, R.string.second_half, "SECONDHALF");
    }
    if (bookedHalf == null) {
      addOption(layout, R.string.full_day, "FULLDAY");
    }
    return layout;
  }

  private void addOption(LinearLayout layout, int label, String sessionType) {
    Button button = new Button(layout.getContext());
    button.setText(label);
    button.setOnClickListener(v -> onSessionPicked(sessionType));
    layout.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  private void onSessionPicked(String sessionType) {
    Intent data = new Intent();
    data.putExtra("sessionType", sessionType);
    data.putExtra("selected_date", getArguments() != null ? getArguments().getString("selected_date") : null);
    Fragment target = getTargetFragment();
    int requestCode = getTargetRequestCode();
    getParentFragmentManager().popBackStack("caldroidFrag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    if (target != null) {
      target.onActivityResult(requestCode, Activity.RESULT_OK, data);
    }
  }
}
