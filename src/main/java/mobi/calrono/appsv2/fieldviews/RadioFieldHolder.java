/*
 * Renders a single-choice field as up to four inline radio buttons. The field's entry in the
 * activity's field values is the one selected option object, removed when that option is
 * unchecked. setHost looks up the views and fills the slot list. bindData sets the label, the
 * options and the check state with ignoringChanges raised, then attaches listeners unless the
 * field is disabled. A change updates the stored value, notifies the fragment and the activity,
 * and redraws the whole adapter, while the collect methods add entries to FormDataBuilder output
 * lists.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.views.InlineRadioButton;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioFieldHolder extends FieldViewHolder {
    public RadioFieldHolder(View view) {
        super(view);
        rootView = view;
    }

    /**
     * The four slots in display order, filled by setHost. bindOptions reads indexes 0 to 3.
     */
    ArrayList<InlineRadioButton> options = new ArrayList<>();
    // Set while binding so that programmatic check changes are not treated as user input
    boolean ignoringChanges = false;

    InlineRadioButton option1;
    InlineRadioButton option2;
    InlineRadioButton option3;
    InlineRadioButton option4;
    
    private CompoundButton.OnCheckedChangeListener createCheckedListener() {
        return this::onOptionChecked;
    }

    /**
     * Checking a button stores its option, replacing any earlier one. Unchecking removes the
     * stored value only when its _id matches this button, so an uncheck from a button that no
     * longer holds the selection leaves the newer selection in place.
     */
    private void onOptionChecked(CompoundButton button, boolean isChecked) {
        if (ignoringChanges) return;

        if (isChecked) {
            JSONObject option = ((InlineRadioButton) button).getData();
            JsonUtils.put( activity.getFieldValues(), fieldData.optString("_id"), option);
        } else {
            JSONObject selection = activity.getFieldValues().optJSONObject(fieldData.optString("_id"));
            if (selection != null) {
                JSONObject data = ((InlineRadioButton) button).getData();
                if (selection.optString("_id").equals(data.optString("_id"))) {
                    activity.getFieldValues().remove(fieldData.optString("_id"));
                }
            }
        }

        host.refreshDependantsSafe(fieldData);
        host.onFieldChanged(fieldData);
        activity.updateDependentFields(fieldData, host.adapter.getFieldList().getItems());
        // Every row is redrawn, so other fields whose options or visibility depend on this choice
        // are rebound too.
        host.adapter.notifyDataSetChanged();
    }

    private void applyEnabledState() {
        boolean isDisabled = fieldData.optBoolean("disabled", false);
        option1.setEnabled(!isDisabled);
        option2.setEnabled(!isDisabled);
        option3.setEnabled(!isDisabled);
        option4.setEnabled(!isDisabled);

        // Listeners are attached only for enabled fields. Disabled buttons cannot be changed by
        // the user.
        if (!isDisabled) {
            option1.setOnCheckedChangeListener(createCheckedListener());
            option2.setOnCheckedChangeListener(createCheckedListener());
            option3.setOnCheckedChangeListener(createCheckedListener());
            option4.setOnCheckedChangeListener(createCheckedListener());
        }
    }

    /**
     * Needs setHost to have filled the four-slot list first. Options past the fourth are not
     * shown. With two options, slots 3 and 4 have their text, data and check state cleared. A missing "options"
     * array leaves every slot as it was.
     */
    private void bindOptions() {
        JSONArray options = fieldData.optJSONArray("options");
        if (options != null) {
            // The stored selection is read once and compared by _id against each option in turn.
            JSONObject selectedValue = activity.getFieldValues().optJSONObject(fieldData.optString("_id"));
            int index = 0;
            int length = options.length();
            // At most four options are shown
            while (index < 4) {
                InlineRadioButton radio = this.options.get(index);
                if (index < length) {
                    radio.setData(options.optJSONObject(index));
                    radio.setText(options.optJSONObject(index).optString("name"));
                    if (selectedValue != null && selectedValue.optString("_id").equals(options.optJSONObject(index).optString("_id"))) {
                        radio.setChecked(true);
                    } else {
                        radio.setChecked(false);
                    }
                } else {
                    radio.setText("");
                    radio.setData(new JSONObject());
                    radio.setChecked(false);
                }
                index++;
            }
        }
    }

    @Override
    public void setHost(RecordFormFragment host) {
        this.host = host;
        this.activity = (AppFieldDisplyActivity) host.getActivity();

        labelView = rootView.findViewById(R.id.lbl);
        option1 = rootView.findViewById(R.id.option1);
        option2 = rootView.findViewById(R.id.option2);
        option3 = rootView.findViewById(R.id.option3);
        option4 = rootView.findViewById(R.id.option4);
        dividerView = rootView.findViewById(R.id.line);

        options.add(option1);
        options.add(option2);
        options.add(option3);
        options.add(option4);

        applyTheme();
    }

    /**
     * Binds only the label and the error text from the field; the options are handled separately
     * by bindOptions.
     */
    @Override
    public void bindFieldData(JSONObject data) {
        this.fieldData = data;
        bindLabel();

        if (errorView != null) {
            errorView.setText(fieldData.optString("errorMessage"));
        }
    }

    @Override
    public void bindData(JSONObject field, int position) {
        // The flag covers the setChecked calls in bindOptions and the attaching of listeners, so
        // binding never changes the stored selection.
        ignoringChanges = true;
        this.fieldData = field;
        bindFieldData(field);
        bindOptions();
        applyEnabledState();
        ignoringChanges = false;

        rootView.setOnClickListener(null);
        applyDisabledState(null, field, false);
    }

    /**
     * Fields whose source is "app" are added as they are, with no copy and no data-fetch lookup.
     * Other fields get a copy with the resolved text and are skipped when that value is null or
     * blank.
     */
    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {
        if (field.optString("source").equals("app")) {
            list.add(field);
            return;
        }
        Object value = builder.getPage().resolveDataFetch(field, builder, parentField);
        if (value == null || value.toString().trim().equals(""))
            return;
        JSONObject entry = JsonUtils.parseObject(field.toString());
        JsonUtils.put(entry, "sub_type", subType);
        JsonUtils.put(entry, "text", value);
        list.add(entry);
    }

    /**
     * For dataFetchSub the value comes from builder.dataFetchResolver, not from the page's
     * resolveDataFetch. For other sub types, options for source_id are loaded from the local
     * database onto the field object itself, which is then added.
     */
    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {
        if (subType.equals("dataFetchSub")) {
            Object value = builder.dataFetchResolver.resolveValue(field, parentField);
            if (value == null || value.toString().trim().equals(""))
                return;
            JSONObject entry = JsonUtils.parseObject(field.toString());
            JsonUtils.put(entry, "sub_type", subType);
            JsonUtils.put(entry, "text", value);
            list.add(entry);
        } else {
            JsonUtils.put(field, "options", JsonUtils.toJsonArray(AppDatabase.getInstance(builder.getPage().getApplicationContext()).getSourceOptions(field.optString("source_id"))));
            list.add(field);
        }
    }

    /**
     * Adds nothing for repeating sections, and onDone below has no work either.
     */
    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {

    }

    @Override
    public void onDone() {

    }
}
