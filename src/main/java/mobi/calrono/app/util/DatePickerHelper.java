package mobi.calrono.app.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import java.util.Calendar;

/**
 * Asks for a date and then a time, starting from the given calendar, and reports the combined
 * moment. Dates before the minimum, when one is set, cannot be picked.
 */
public class DatePickerHelper {
    private Long minDate;

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void show(Activity activity, Calendar initial, OnDateSelectedListener listener) {
        DatePickerDialog dateDialog = new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            picked.setTime(initial.getTime());
            picked.set(year, month, dayOfMonth);
            new TimePickerDialog(activity, (timeView, hourOfDay, minute) -> {
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                picked.set(Calendar.MINUTE, minute);
                picked.set(Calendar.SECOND, 0);
                listener.onDateSelected(picked.getTime());
            }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), false).show();
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            dateDialog.getDatePicker().setMinDate(minDate);
        }
        dateDialog.show();
    }
}
