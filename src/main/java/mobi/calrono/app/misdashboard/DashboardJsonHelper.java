package mobi.calrono.app.misdashboard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the dashboard screens: date text in the formats the filters use, date and time
 * pickers for value fields, and copies between JSON arrays and lists.
 */
public class DashboardJsonHelper {

    public interface DatePickedListener {
        void onDatePicked(String date);
    }

    /**
     * Returns null for text that does not match the format.
     */
    public static Date parseDate(SimpleDateFormat format, String text) {
        if (text == null) return null;
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Rewrites a value from one pattern into another, e.g. "14:30:00" (HH:mm:ss) into "02:30 PM"
     * (hh:mm a). A value that does not match the source pattern is returned unchanged.
     */
    public static String convertFormat(SimpleDateFormat from, SimpleDateFormat to, String value) {
        Date date = parseDate(from, value);
        if (date == null) return value;
        return to.format(date);
    }

    /**
     * Opens a date picker, followed by a time picker when withTime is set, and writes the choice
     * into the field in the given format. minDate and maxDate are epoch millis; -1 leaves that end
     * open. The listener, when given, gets the written text.
     */
    public static void showDatePicker(Calendar initial, final EditText field, final Activity activity, final boolean withTime,
                                      long minDate, long maxDate, final SimpleDateFormat format, final DatePickedListener listener) {
        final Calendar calendar = initial != null ? initial : Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (withTime) {
                new TimePickerDialog(activity, (timeView, hourOfDay, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    writeDate(field, format, calendar, listener);
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            } else {
                writeDate(field, format, calendar, listener);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (minDate != -1L) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if (maxDate != -1L) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }
        dialog.show();
    }

    private static void writeDate(EditText field, SimpleDateFormat format, Calendar calendar, DatePickedListener listener) {
        String text = format.format(calendar.getTime());
        field.setText(text);
        field.setError(null);
        if (listener != null) {
            listener.onDatePicked(text);
        }
    }

    /**
     * Makes the two fields of a custom date range pick their dates ("dd-MM-yyyy"). The to date
     * cannot be before the from date.
     */
    public static void resetDateFields(final Activity activity, final EditText fromField, final EditText toField) {
        final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        fromField.setFocusable(false);
        toField.setFocusable(false);
        fromField.setOnClickListener(v -> showDatePicker(calendarOf(format, fromField), fromField, activity, false,
                -1L, -1L, format, date -> {
                    Date from = parseDate(format, date);
                    Date to = parseDate(format, toField.getText().toString().trim());
                    if (from != null && to != null && to.before(from)) {
                        toField.setText("");
                    }
                }));
        toField.setOnClickListener(v -> {
            Date from = parseDate(format, fromField.getText().toString().trim());
            showDatePicker(calendarOf(format, toField), toField, activity, false,
                    from != null ? from.getTime() : -1L, -1L, format, null);
        });
    }

    private static Calendar calendarOf(SimpleDateFormat format, EditText field) {
        Date date = parseDate(format, field.getText().toString().trim());
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Numbers and ratings get a number keyboard. Dates ("dd-MM-yyyy"), times ("hh:mm a") and date
     * times ("dd-MM-yyyy hh:mm a") are picked instead of typed. Anything else is plain text.
     */
    public static void applyInputType(final Activity activity, final EditText valueEdit, String fieldType) {
        valueEdit.setOnClickListener(null);
        valueEdit.setFocusable(true);
        valueEdit.setFocusableInTouchMode(true);
        switch (fieldType) {
            case "number":
            case "rating":
                valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case "date":
                setPicked(activity, valueEdit, new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()), false);
                break;
            case "dateTime":
                setPicked(activity, valueEdit, new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault()), true);
                break;
            case "time":
                valueEdit.setInputType(InputType.TYPE_NULL);
                valueEdit.setFocusable(false);
                final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                valueEdit.setOnClickListener(v -> {
                    final Calendar calendar = Calendar.getInstance();
                    Date current = parseDate(timeFormat, valueEdit.getText().toString().trim());
                    if (current != null) calendar.setTime(current);
                    new TimePickerDialog(activity, (view, hourOfDay, minute) -> {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        valueEdit.setText(timeFormat.format(calendar.getTime()));
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                });
                break;
            default:
                valueEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    private static void setPicked(final Activity activity, final EditText valueEdit, final SimpleDateFormat format, final boolean withTime) {
        valueEdit.setInputType(InputType.TYPE_NULL);
        valueEdit.setFocusable(false);
        valueEdit.setOnClickListener(v -> showDatePicker(calendarOf(format, valueEdit), valueEdit, activity, withTime,
                -1L, -1L, format, null));
    }

    /**
     * Returns the asset's text, or null when it cannot be read.
     */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ArrayList<JSONObject> toJsonObjectList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(item);
        }
        return list;
    }

    public static JSONArray toJsonArray(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        if (list == null) return array;
        for (JSONObject item : list) {
            array.put(item);
        }
        return array;
    }

    /**
     * A deep copy: later changes to the items do not reach the copy.
     */
    public static ArrayList<JSONObject> copyList(List<JSONObject> list) {
        ArrayList<JSONObject> copy = new ArrayList<>();
        if (list == null) return copy;
        for (JSONObject item : list) {
            try {
                copy.add(item == null ? null : new JSONObject(item.toString()));
            } catch (JSONException e) {
                copy.add(item);
            }
        }
        return copy;
    }
}
