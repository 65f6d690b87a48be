/*
 * Writes a picked time into the from or to label as the date text plus an AM/PM time. It then
 * parses that label back into the matching bound and re-filters the points. If parsing fails, the
 * label has already changed but the bound keeps its old value.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final TimePickerClickListener clickListener;

    TimeSetListener(TimePickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        try {
            // The condition amounts to hourOfDay < 12. Hours 0 to 11 are shown as AM, 12 stays 12
            // PM, and 13 to 23 lose 12 and become PM. For example, 15:07 is shown as "3:7 PM",
            // since minutes are not zero-padded.
            if (hourOfDay <= 12 && hourOfDay != 12)
                clickListener.view.setText(clickListener.activity.dateView.getText() + " " + hourOfDay + ":" + minute + " " + "AM");
            else {
                if (hourOfDay != 12)
                    hourOfDay = hourOfDay - 12;
                clickListener.view.setText(clickListener.activity.dateView.getText() + " " + hourOfDay + ":" + minute + " " + "PM");
            }
            // The pattern matches the dd-MM-yyyy date text followed by the time. Locale.ENGLISH
            // lets the AM and PM markers parse.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH);

            if (clickListener.view.equals(clickListener.activity.fromView)) {
                clickListener.activity.fromDate = sdf.parse(clickListener.activity.fromView.getText().toString());
                // Either bound change calls applyFilter(false), so the map tab gets keepFormat
                // false.
                clickListener.activity.applyFilter(false);
            } else {
                clickListener.activity.toDate = sdf.parse(clickListener.activity.toView.getText().toString());
                clickListener.activity.applyFilter(false);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
