/*
 * A single-line text input field of the record form, kept in step with the activity's field
 * values. setHost must run first: it finds the views, attaches the text watcher and applies the
 * theme, and bindData relies on host, activity and editText from it. bindData fills the box from
 * the stored value. The watcher writes user edits back and notifies the host. The collect methods
 * turn the field's JSON config and a value into entries for a FormDataBuilder in editable,
 * repeating or display form.
 */
package mobi.calrono.appsv2.fieldviews;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text input field. The text is stored as a string under the field's "_id" in the activity's
 * field values; clearing it removes the key.
 */
public class TextFieldHolder extends FieldViewHolder {
    EditText editText;
    // Set while binding so that setText is not treated as user input
    boolean ignoringChanges = false;

    public TextFieldHolder(View view) {
        super(view);
        rootView = view;
    }

    /**
     * Attached in setHost. It returns early while a bind is running or before any field is bound,
     * so only user edits change the stored values.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ignoringChanges || fieldData == null) return;
            String text = s.toString();
            if (text.equals("")) {
                activity.getFieldValues().remove(fieldData.optString("_id"));
                iconView.setVisibility(View.INVISIBLE);
            } else {
                JsonUtils.put(activity.getFieldValues(), fieldData.optString("_id"), text);
                iconView.setVisibility(View.VISIBLE);
            }
            // The host is told in this order: change flag, field change, then formula update for
            // this _id, so the formulas read the value just stored.
            host.hasChanges = true;
            host.onFieldChanged(fieldData);
            host.updateFormulas(fieldData.optString("_id"));
        }
    };

    @Override
    public void setHost(RecordFormFragment host) {
        this.host = host;
        // The host's activity must be an AppFieldDisplyActivity; this cast throws otherwise.
        this.activity = (AppFieldDisplyActivity) host.getActivity();

        labelView = rootView.findViewById(R.id.lbl);
        editText = rootView.findViewById(R.id.editText);
        errorView = rootView.findViewById(R.id.errorMsg);
        iconView = rootView.findViewById(R.id.clearButton);
        dividerView = rootView.findViewById(R.id.line);
        editText.addTextChangedListener(textWatcher);

        applyTheme();
        editText.setTextColor(activity.theme.inputTextColor);
        editText.setTypeface(typefaceProvider.getInputTypeface());
    }

    @Override
    public void bindData(JSONObject field, int position) {
        // Stays true across bindFieldData, configureTextInput and setText, so the watcher neither
        // writes the bound value back nor marks the host as changed.
        ignoringChanges = true;
        bindFieldData(field);
        host.configureTextInput(field, editText);
        editText.setHint(field.optString("placeholder"));
        // optString yields "" when no value is stored, so an unset field shows an empty box with
        // its hint.
        String value = activity.getFieldValues().optString(field.optString("_id"));
        editText.setText(value);
        ignoringChanges = false;

        // The clear icon shows only when there is text and the field is enabled; for example,
        // "abc" on a disabled field keeps it hidden.
        iconView.setVisibility(value.equals("") || field.optBoolean("disabled", false) ? View.INVISIBLE : View.VISIBLE);
        iconView.setOnClickListener(new ActionClickListener(host, field) {
            @Override
            public void onAction() {
                // ignoringChanges is already false here, so this goes through the watcher: it
                // removes the key, hides the icon and notifies the host.
                editText.setText("");
            }
        });
        editText.setEnabled(!field.optBoolean("disabled", false));
        applyDisabledState(editText, field, false);
    }

    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String subType, JSONObject source) {
        // The page resolves the value, for instance from a data fetch; a value of "  " trims to ""
        // and adds no entry.
        Object value = builder.getPage().resolveDataFetch(field, builder, source);
        // Null, empty and whitespace-only values add nothing.
        if (value == null || value.toString().trim().equals(""))
            return;
        // The entry is a copy parsed from the field's JSON text, so adding sub_type and text
        // leaves the field config unchanged.
        JSONObject entry = JsonUtils.parseObject(field.toString());
        JsonUtils.put(entry, "sub_type", subType);
        JsonUtils.put(entry, "text", value);
        items.add(entry);
    }

    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String subType, JSONObject source) {
        // One entry row per stored value ({"data": [...]}), listed under the field's own row.
        JSONObject entry = JsonUtils.parseObject(field.toString());
        // For source {"f1":{"data":[a,b]}} with _id f1, buildContactField runs for indexes 0 and
        // 1. A missing object or array still adds the entry, with an empty summary_values.
        JSONObject value = source.optJSONObject(field.optString("_id"));
        JSONArray data = value != null ? value.optJSONArray("data") : null;
        JSONArray summaryValues = new JSONArray();
        for (int i = 0; data != null && i < data.length(); i++) {
            summaryValues.put(builder.getPage().buildContactField(field, i));
        }
        JsonUtils.put(entry, "summary_values", summaryValues);
        items.add(entry);
    }

    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String subType, JSONObject source) {
        // Only the dataFetchSub sub type carries a value, through collectEditable's empty check;
        // any other sub type adds a plain copy of the field.
        if (subType.equals("dataFetchSub")) {
            collectEditable(builder, items, field, subType, source);
        } else {
            items.add(JsonUtils.parseObject(field.toString()));
        }
    }

    @Override
    public void onDone() {
        // The next field takes the focus.
        editText.requestFocus();
    }
}
