/*
 * Shows and edits a date, time or date-time value, where the kind is fixed by the fieldType given
 * to the constructor. Values are stored on the activity's current page under the field's "_id"
 * using a storage pattern and are shown using a separate display pattern. Tapping the row hides
 * the keyboard and opens the matching picker when the activity is editable, and the clear icon
 * removes the stored value. A picked value is saved only if its storage string differs from the
 * one already stored, followed by dependant, formula and change notifications. The collect methods
 * add copies of the field, filling "text" from a data fetch when one resolves.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.DateTimePickerHelper;
import mobi.calrono.app.util.OnDateSelectedListener;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.FormDataBuilder;

import org.json.JSONObject;

public class DateTimeFieldHolder extends FieldViewHolder {
    String fieldType;
    /**
     * Paired storage and display patterns; for example, a "time" value stored as "14:30" with
     * HH:mm is shown as "02:30 PM" with hh:mm a.
     */
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    SimpleDateFormat displayTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    SimpleDateFormat displayDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
    SimpleDateFormat storageDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    SimpleDateFormat storageDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    SimpleDateFormat storageTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Set to the storage pattern each time the picker opens.
     */
    SimpleDateFormat activeFormat;

    @Override
    public void setHost(RecordFormFragment host) {
        this.host = host;
        this.activity = (AppFieldDisplyActivity) host.getActivity();
        this.labelView = rootView.findViewById(R.id.lbl);
        this.subLabelView = rootView.findViewById(R.id.value);
        errorView = rootView.findViewById(R.id.errorMsg);
        iconView = rootView.findViewById(R.id.clearButton);
        // The clear icon starts hidden; setIconVisibility in bindValue decides whether it shows
        // for the bound value.
        iconView.setVisibility(View.INVISIBLE);
        dividerView = rootView.findViewById(R.id.line);
        applyTheme();
    }

    @Override
    public void bindData(JSONObject data, int position) {
        // Order matters: fieldData must be bound before bindValue reads it and before the click
        // listeners capture it.
        bindFieldData(data);
        bindValue();
        attachClickListeners();
        applyDisabledState(null, data, false);
    }

    // Converts the stored value into its display format.
    private void bindValue() {
        // The text is cleared first so a recycled row never shows the previous field's value when
        // the new one is missing or fails to parse.
        subLabelView.setText("");
        Object value = findDataById(fieldData);

        if (value != null) {
            try {
                String valueString = value.toString().trim();

                // The stored string is parsed with the storage pattern and reformatted for
                // display; a parse failure is caught and leaves the text empty, and any fieldType
                // other than the three listed shows nothing.
                switch (fieldType) {
                    case "date_time":
                        java.util.Date parsed_date = storageDateTimeFormat.parse(valueString);
                        subLabelView.setText(displayDateTimeFormat.format(parsed_date));
                        break;
                    case "date":
                        parsed_date = storageDateFormat.parse(valueString);
                        subLabelView.setText(displayDateFormat.format(parsed_date));
                        break;
                    case "time":
                        parsed_date = storageTimeFormat.parse(valueString);
                        subLabelView.setText(displayTimeFormat.format(parsed_date));
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setIconVisibility(value);
    }

    /**
     * Returns null for any fieldType other than "date_time", "date" or "time".
     */
    public SimpleDateFormat getStorageFormat() {
        switch (fieldType) {
            case "date_time":
                return storageDateTimeFormat;
            case "date":
                return storageDateFormat;
            case "time":
                return storageTimeFormat;
        }
        return null;
    }

    public SimpleDateFormat getDisplayFormat() {
        switch (fieldType) {
            case "date_time":
                return displayDateTimeFormat;
            case "date":
                return displayDateFormat;
            case "time":
                return displayTimeFormat;
        }
        return null;
    }

    private void attachClickListeners() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager =
                        (InputMethodManager)
                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        v.getWindowToken(), 0);
                // The picker is opened 300 ms after the keyboard hide request instead of at once,
                // and only while the activity is editable.
                if (activity.isEditable) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openPicker();
                        }
                    }, 300L);
                }
            }
        });

        iconView.setOnClickListener(new ActionClickListener(host, fieldData) {
            @Override
            public void onAction() {
                subLabelView.setText("");
                iconView.setVisibility(View.INVISIBLE);
                // Clearing removes the key from the page entirely rather than storing an empty
                // string, then reruns visibility rules, notifies the host and recomputes formulas
                // that depend on this field.
                activity.getCurrentPage().remove(fieldData.optString("_id"));
                activity.updateFieldVisibility(fieldData, host.adapter.getFieldStore().getFields());
                host.onFieldChanged(fieldData);
                host.updateFormulas(fieldData.optString("_id"));
            }
        });
    }

    private void onDatePicked(Calendar outputDate, Date date) {
        // The comparison uses storage strings, so picking the same time again for a "time" field
        // stored as "09:15" changes nothing and fires no notifications.
        if (!activity.getCurrentPage().optString(fieldData.optString("_id")).equals(getStorageFormat().format(date))) {
            subLabelView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            // refreshDependantsSafe runs before the new value is written and refreshDependants
            // after it, so dependants are notified both around the old value and once the new
            // value is stored.
            host.refreshDependantsSafe(fieldData);
            // Updates the calendar that the picker was seeded with, so it holds the chosen moment.
            outputDate.setTime(date);
            String formatted = getDisplayFormat().format(date);
            subLabelView.setText(formatted);
            JsonUtils.put(activity.getCurrentPage(), fieldData.optString("_id"), getStorageFormat().format(date));
            JsonUtils.put(fieldData, "fieldValueStatus", FieldViewHolder.DEFAULT_UPDATED_STATE);
            host.onFieldChanged(fieldData);
            host.updateFormulas(fieldData.optString("_id"));
            host.refreshDependants(fieldData);
        }
    }

    private void openPicker() {
        activeFormat = getStorageFormat();
        final Calendar cal = Calendar.getInstance();

        // The picker starts at the stored value when one parses with the storage pattern, and
        // otherwise at the current time from Calendar.getInstance.
        if (activity.getCurrentPage().has(fieldData.optString("_id"))) {

            try {
                Date dd = activeFormat.parse(activity.getCurrentPage().optString(fieldData.optString("_id")));
                cal.setTime(dd);
            } catch (ParseException e) {

                e.printStackTrace();
            }
        }

        DateTimePickerHelper dateUtil = new DateTimePickerHelper();
        // DateTimePickerHelper may refuse to open the picker based on the field, report and page
        // stack, and nothing happens then.
        if (!dateUtil.canOpenPicker(itemView.getContext(), fieldData, activity.getReport(), activity.pageStack)) {
            return;
        }
        switch (fieldType) {
            case "date_time":
                dateUtil.showDateTimePicker(activity, cal, new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        onDatePicked(cal, date);
                    }
                });
                break;
            case "date":
                dateUtil.showDatePicker(activity, cal, new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        onDatePicked(cal, date);
                    }
                });
                break;
            case "time":
                dateUtil.showTimePicker(activity, cal, new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        onDatePicked(cal, date);
                    }
                });
                break;
        }
    }

    public DateTimeFieldHolder(@NonNull View itemView, String fieldType) {
        super(itemView);
        // Each holder instance serves one kind of value; every format choice below switches on
        // this string.
        this.fieldType = fieldType;
    }

    @Override
    public void collectDisplay(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject fieldData, String type, JSONObject parentField) {
        JSONObject newField;
        // For "dataFetchSub" the passed fieldData is marked with that sub-type, and an element is
        // added only when the fetch resolves to non-blank text; any other type adds a copy of the
        // field unchanged.
        if (type.equals("dataFetchSub")) {
            JsonUtils.put(fieldData, "sub_type", type);
            Object resolved = formFieldBuilder.getPage().resolveDataFetch(fieldData, formFieldBuilder, parentField);

            if (resolved != null && !resolved.toString().trim().equals("")) {
                newField = JsonUtils.parseJson(fieldData.toString());
                JsonUtils.put(newField, "text", resolved);
                elements.add(newField);
            }
        } else {
            elements.add(JsonUtils.parseJson(fieldData.toString()));
        }

    }

    @Override
    public void collectEditable(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject fieldData, String type, JSONObject parentField) {
        // Unlike collectDisplay, the type argument is ignored and the field is always resolved,
        // contributing only when the result is non-blank.
        Object resolved = formFieldBuilder.getPage().resolveDataFetch(fieldData, formFieldBuilder, parentField);

        if (resolved != null && !resolved.toString().trim().equals("")) {
            JSONObject newField = JsonUtils.parseJson(fieldData.toString());
            JsonUtils.put(newField, "text", resolved);
            elements.add(newField);
        }
    }

    @Override
    public void collectRepeating(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject fieldData, String type, JSONObject parentField) {

    }

    @Override
    public void onDone() {
        // Opens the picker directly, without the keyboard hiding and delay used by a row tap.
        if (activity.isEditable) {
            openPicker();
        }
    }
}
