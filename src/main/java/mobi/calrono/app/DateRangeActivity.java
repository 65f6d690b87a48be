/*
 * Lets the user choose either a preset span or a custom from/to range and hands the choice back in
 * the result intent. onCreate seeds the radio group and both labels from the incoming extras, then
 * lets saved state override the dates. It also wires the labels to pickDate and Done to
 * returnResult. pickDate writes each chosen date into fromDate or toDate and its label, and
 * returnResult reads those two fields only when no preset is checked.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;

/**
 * Picks the date part of a report filter: a preset (last 7, 30 or 60 days, returned as
 * "time_delta") or a range (returned as "from_date" and "to_date", dd-MM-yyyy). The filter's
 * current choice comes in under the same names. Done returns result code 1.
 */
public class DateRangeActivity extends Activity {
    /**
     * One formatter both parses stored dates in pickDate and formats picked ones, so the saved,
     * shown and returned strings all share one pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    RadioGroup presets;
    TextView fromText;
    TextView toText;
    String fromDate;
    String toDate;

    private void pickDate(final boolean from) {
        Calendar calendar = Calendar.getInstance();
        String current = from ? fromDate : toDate;
        // With no date chosen yet the dialog opens on today; an unparsable string is logged and
        // also leaves the dialog on today.
        if (current != null) {
            try {
                calendar.setTime(dateFormat.parse(current));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // DatePicker gives a zero-based month, as Calendar expects, so it passes through
                // unchanged; the time of day left in picked never reaches the formatted text.
                picked.set(year, month, dayOfMonth);
                String text = dateFormat.format(picked.getTime());
                if (from) {
                    fromDate = text;
                    fromText.setText(text);
                } else {
                    toDate = text;
                    toText.setText(text);
                }
                // Picking any date checks the custom option, so returnResult uses the dates
                // instead of a preset that was still checked.
                presets.check(R.id.customRange);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void returnResult() {
        Intent intent = new Intent();
        // A checked preset wins even when dates are stored; the dates are used only when no preset
        // is checked.
        int checked = presets.getCheckedRadioButtonId();
        if (checked == R.id.last7) {
            intent.putExtra("time_delta", 7);
        } else if (checked == R.id.last30) {
            intent.putExtra("time_delta", 30);
        } else if (checked == R.id.last60) {
            intent.putExtra("time_delta", 60);
        } else if (fromDate != null && toDate != null) {
            intent.putExtra("from_date", fromDate);
            intent.putExtra("to_date", toDate);
        } else {
            // With either end missing the user gets a hint and the activity stays open with no
            // result set.
            Toast.makeText(this, R.string.forms_custom_range, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(1, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the dates here lets a range picked in this session survive recreation, since
        // onCreate would otherwise reload only the intent's dates.
        outState.putString("from_date", fromDate);
        outState.putString("to_date", toDate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_range_activity);
        presets = findViewById(R.id.radioGroup);
        fromText = findViewById(R.id.fromDate);
        toText = findViewById(R.id.toDate);
        Button doneButton = findViewById(R.id.btDone);

        // A missing time_delta reads as 0, so it and any value other than 7, 30 or 60 fall to the
        // custom branch.
        switch (getIntent().getIntExtra("time_delta", 0)) {
            case 7:
                presets.check(R.id.last7);
                break;
            case 30:
                presets.check(R.id.last30);
                break;
            case 60:
                presets.check(R.id.last60);
                break;
            default:
                fromDate = getIntent().getStringExtra("from_date");
                toDate = getIntent().getStringExtra("to_date");
                // The custom option is checked only when a from date arrived; toDate is shown as
                // given.
                if (fromDate != null) {
                    fromText.setText(fromDate);
                    toText.setText(toDate);
                    presets.check(R.id.customRange);
                }
        }
        // Saved state is applied after the extras, so saved dates replace incoming ones; a null
        // saved value still clears the field but leaves the label as set above.
        if (savedInstanceState != null) {
            fromDate = savedInstanceState.getString("from_date");
            toDate = savedInstanceState.getString("to_date");
            if (fromDate != null) {
                fromText.setText(fromDate);
            }
            if (toDate != null) {
                toText.setText(toDate);
            }
        }
        fromText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(true);
            }
        });
        toText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(false);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
    }
}
