package mobi.calrono.app.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.List;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

/**
 * Pickers for date, time and date-time fields. Each starts at the given calendar and reports the
 * picked moment; a date-only pick keeps the calendar's time, a time-only pick keeps its date.
 */
public class DateTimePickerHelper {

    /**
     * A disabled field opens no picker; the user is told why instead.
     */
    public boolean canOpenPicker(Context context, JSONObject field, JSONObject report, List<Object> pageStack) {
        if (field != null && field.optBoolean("disabled", false)) {
            JsonUtils.onDisabledFieldClicked(field, context);
            return false;
        }
        return true;
    }

    public void showDatePicker(Activity activity, Calendar initial, OnDateSelectedListener listener) {
        new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            picked.setTime(initial.getTime());
            picked.set(year, month, dayOfMonth);
            listener.onDateSelected(picked.getTime());
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void showTimePicker(Activity activity, Calendar initial, OnDateSelectedListener listener) {
        new TimePickerDialog(activity, (view, hourOfDay, minute) -> {
            Calendar picked = Calendar.getInstance();
            picked.setTime(initial.getTime());
            picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
            picked.set(Calendar.MINUTE, minute);
            picked.set(Calendar.SECOND, 0);
            listener.onDateSelected(picked.getTime());
        }, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), false).show();
    }

    public void showDateTimePicker(Activity activity, Calendar initial, OnDateSelectedListener listener) {
        new DatePickerHelper().show(activity, initial, listener);
    }
}
