/*
 * Profile form field for a date: a label and a tappable text view in the holder's container. A tap
 * opens a DatePickerDialog preset to the stored date, or to today when none is stored or it cannot
 * be parsed. The chosen day is formatted once and both stored with setValue and shown. bind only
 * displays the stored value.
 */
package mobi.calrono.appsv2.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A date field of the profile form; the date is kept as dd-MM-yyyy.
 */
public class DateFieldHolder extends ProfileFieldHolder {
    TextView label;
    TextView dateText;
    /**
     * Locale.US keeps the digits and format independent of the device locale, so stored values
     * parse back the same way.
     */
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    public DateFieldHolder(View view, final Activity activity) {
        super(view);
        label = addLabel();
        dateText = new TextView(view.getContext());
        dateText.setPadding(0, 24, 0, 24);
        container().addView(dateText);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                try {
                    // An empty or missing value leaves the calendar at today; an unparseable one
                    // is logged and today is used as well.
                    if (item != null && !item.optString("value").equals("")) {
                        calendar.setTime(format.parse(item.optString("value")));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                new DatePickerDialog(activity, (picker, year, month, day) -> {
                    Calendar picked = Calendar.getInstance();
                    // The picker's month is zero-based like Calendar's, so day 5 with month index
                    // 2 formats as 05-03 followed by the year.
                    picked.set(year, month, day);
                    String text = format.format(picked.getTime());
                    setValue(text);
                    dateText.setText(text);
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    @Override
    public void bind(JSONObject value) {
        // bind does not call setValue, so showing the stored date never writes it back.
        item = value;
        label.setText(labelOf(value));
        dateText.setText(value.optString("value"));
    }
}
