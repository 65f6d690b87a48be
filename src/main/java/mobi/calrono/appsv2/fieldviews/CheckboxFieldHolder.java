/*
 * Renders a multi-select field as up to four inline checkboxes. The field's entry in the
 * activity's field values is a JSON array of the selected option objects. setHost must run first
 * to look up the views and fill the slot list. bindData then rebuilds the selected ids from that
 * array, sets each slot's option and check state with ignoringChanges raised, and attaches
 * listeners unless the field is disabled. A user toggle adds or removes the option by _id and
 * notifies the fragment, the activity and the adapter, while the collect methods add entries to
 * FormDataBuilder output lists.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.views.InlineCheckbox;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckboxFieldHolder extends FieldViewHolder {
    public CheckboxFieldHolder(View view) {
        super(view);
        rootView = view;
    }

    /**
     * The four slots in display order. setHost fills this list, and bindOptions reads indexes 0 to
     * 3.
     */
    ArrayList<InlineCheckbox> checkboxes = new ArrayList<>();
    /**
     * The _id of each option stored as selected. loadSelectedIds rebuilds it on every bind.
     */
    ArrayList<String> selectedIds = new ArrayList<>();
    InlineCheckbox option1;
    InlineCheckbox option2;
    InlineCheckbox option3;
    InlineCheckbox option4;
    // Set while binding so that programmatic check changes are not treated as user input
    boolean ignoringChanges = false;

    /**
     * Each call returns a new listener that forwards to this holder's onOptionChecked.
     */
    private CompoundButton.OnCheckedChangeListener createCheckedListener() {
        return this::onOptionChecked;
    }

    /**
     * Matches by _id rather than by object identity, because the stored option and the checkbox's
     * data need not be the same instance. Returns -1 when nothing matches.
     */
    private int indexOfOption(JSONArray array, JSONObject option) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i).optString("_id").equals(option.optString("_id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * isChecked is never read. The stored array alone decides whether a click adds or removes the
     * option.
     */
    private void onOptionChecked(CompoundButton button, boolean isChecked) {
        if (ignoringChanges) return;
        JSONObject option = ((InlineCheckbox) button).getData();
        JSONArray selectionArray = activity.getFieldValues().optJSONArray(fieldData.optString("_id"));
        // No selection is stored yet, so the first checked option starts a one-element array.
        if (selectionArray == null) {
            JSONArray newArray = new JSONArray();
            newArray.put(option);
            JsonUtils.put( activity.getFieldValues(), fieldData.optString("_id"), newArray);
        } else {
            // Toggle: drop the option if already selected, otherwise append it
            int index = indexOfOption(selectionArray, option);
            if (index != -1) {
                ArrayList<Integer> toRemove = new ArrayList<>();
                toRemove.add(index);
                // The array returned by removeIndices replaces the stored one under the field's
                // _id.
                selectionArray = JsonUtils.removeIndices(toRemove, selectionArray);
                JsonUtils.put( activity.getFieldValues(), fieldData.optString("_id"), selectionArray);
            } else {
                // Appends in place to the array already held in the field values.
                selectionArray.put(option);
            }
        }
        host.refreshDependantsSafe(fieldData);
        activity.updateDependentFields(fieldData, host.adapter.getFieldList().getItems());
        host.onFieldChanged(fieldData);
        // Redrawing the row rebinds it from the updated values, and loadSelectedIds then derives
        // the check states again.
        host.adapter.notifyItemChanged(getAdapterPosition());
    }

    private void applyEnabledState() {
        boolean isDisabled = fieldData.optBoolean("disabled", false);
        option1.setEnabled(!isDisabled);
        option2.setEnabled(!isDisabled);
        option3.setEnabled(!isDisabled);
        option4.setEnabled(!isDisabled);

        // Listeners are attached only for enabled fields. A disabled field's boxes are disabled
        // too, so the user cannot toggle them.
        if (!isDisabled) {
            option1.setOnCheckedChangeListener(createCheckedListener());
            option2.setOnCheckedChangeListener(createCheckedListener());
            option3.setOnCheckedChangeListener(createCheckedListener());
            option4.setOnCheckedChangeListener(createCheckedListener());
        }
    }

    /**
     * Same four-slot rule as the radio field: options past the fourth are dropped, and unused
     * slots lose their text, data and check state.
     */
    private void bindOptions() {
        JSONArray options = fieldData.optJSONArray("options");
        if (options != null) {
            int index = 0;
            int length = options.length();
            // At most four options are shown
            while (index < 4) {
                InlineCheckbox checkbox = this.checkboxes.get(index);
                if (index < length) {
                    checkbox.setData(options.optJSONObject(index));
                    checkbox.setText(options.optJSONObject(index).optString("name"));
                    // Check state comes from selectedIds, so loadSelectedIds must run first, as
                    // bindData does.
                    if (selectedIds.contains(options.optJSONObject(index).optString("_id"))) {
                        checkbox.setChecked(true);
                    } else {
                        checkbox.setChecked(false);
                    }
                } else {
                    checkbox.setText("");
                    checkbox.setData(new JSONObject());
                    checkbox.setChecked(false);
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

        checkboxes.add(option1);
        checkboxes.add(option2);
        checkboxes.add(option3);
        checkboxes.add(option4);

        applyTheme();
    }

    @Override
    public void bindData(JSONObject field, int position) {
        // The flag covers both the setChecked calls in bindOptions and the attaching of listeners,
        // so binding never writes to the field values.
        ignoringChanges = true;
        this.fieldData = field;
        bindFieldData(field);
        loadSelectedIds(activity.getFieldValues().optJSONArray(field.optString("_id")));
        bindOptions();
        applyEnabledState();
        ignoringChanges = false;

        rootView.setOnClickListener(null);
        applyDisabledState(null, field, false);
    }

    /**
     * A null array means nothing is stored, which leaves the list empty so every box binds
     * unchecked.
     */
    public void loadSelectedIds(JSONArray json) {
        selectedIds.clear();
        if (json == null) return;
        for (int i = 0; i < json.length(); i++) {
            JSONObject data = json.optJSONObject(i);
            selectedIds.add(data.optString("_id"));
        }
    }

    /**
     * Adds a copy of the field whose text is the resolved data-fetch value and whose sub_type is
     * the one passed in. A null or blank value, such as "  ", adds nothing.
     */
    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {
        Object value = builder.getPage().resolveDataFetch(field, builder, parentField);
        if (value == null || value.toString().trim().equals(""))
            return;
        JSONObject entry = JsonUtils.parseObject(field.toString());
        JsonUtils.put(entry, "sub_type", subType);
        JsonUtils.put(entry, "text", value);
        list.add(entry);
    }

    /**
     * For dataFetchSub this behaves like collectEditable. For other sub types, options for the
     * field's source_id are loaded from the local database and written onto the field object
     * itself, not a copy, and that object is added.
     */
    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {
        if (subType.equals("dataFetchSub")) {
            Object value = builder.getPage().resolveDataFetch(field, builder, parentField);
            if (value == null || value.toString().trim().equals(""))
                return;
            JSONObject entry = JsonUtils.parseObject(field.toString());
            JsonUtils.put(entry, "text", value);
            JsonUtils.put(entry, "sub_type", subType);
            if (!value.toString().trim().equals("")) {
                list.add(entry);
            }
        } else {
            JsonUtils.put(field, "options", JsonUtils.toJsonArray(AppDatabase.getInstance(builder.getPage().getApplicationContext()).getSourceOptions(field.optString("source_id"))));
            list.add(field);
        }
    }

    /**
     * Adds nothing for repeating sections.
     */
    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {

    }

    /**
     * No work is needed when the form finishes.
     */
    @Override
    public void onDone() {

    }
}
