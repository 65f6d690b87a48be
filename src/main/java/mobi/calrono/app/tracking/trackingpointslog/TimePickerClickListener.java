/*
 * Opens a 12-hour time picker for either the from or the to label of RawTrackingPointsActivity. It
 * starts at that bound's current hour and minute, or at the present time when the bound is null.
 * The chosen time is handled by TimeSetListener, which reads this listener's activity and view
 * back to decide which bound to set.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import mobi.calrono.app.fair_exports.R;

class TimePickerClickListener implements View.OnClickListener {
    final RawTrackingPointsActivity activity;
    final TextView view;

    TimePickerClickListener(RawTrackingPointsActivity activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        final Calendar c = Calendar.getInstance();
        // Which bound to edit is decided by comparing the stored view with the activity's
        // fromView; any other view is treated as the to label.
        if (view.equals(activity.fromView)) {
            if (activity.fromDate != null)
                c.setTime(activity.fromDate);
            else c.setTime(new Date());
        } else {
            if (activity.toDate != null)
                c.setTime(activity.toDate);
            else c.setTime(new Date());
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, R.style.PickerDialogTheme,
                new TimeSetListener(this), hour, minute,
                false);
        timePickerDialog.show();
    }
}
