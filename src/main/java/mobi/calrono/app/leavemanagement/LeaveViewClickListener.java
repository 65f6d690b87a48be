/*
 * A click listener that forwards every click to the activity's onRefreshClick, passing the clicked
 * view.
 */
package mobi.calrono.app.leavemanagement;

import android.view.View;

public final class LeaveViewClickListener implements android.view.View.OnClickListener {

  public final LeaveActivity activity;

  public LeaveViewClickListener(LeaveActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    activity.onRefreshClick(view);
  }
}
