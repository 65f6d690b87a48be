/*
 * Renders a form row for a composite field that links to another page. The row shows up to two
 * summary label/value pairs taken from the field's "summary_fields_objs", and a tap opens the
 * linked page's editor with a bundle describing the field. setHost must run before bindData,
 * because bindData and every click handler use the views, host fragment and activity it stores.
 * The clear icon either deletes a child item through the host (for "sub_type" fields) or removes
 * the field's entry from the activity's form values. In the second case it also refreshes
 * dependants, linked fields, formulas and this row. During collection, editable mode keeps the
 * field only when the value holds an object under its id, while display mode first seeds an empty
 * entry and then adds a copy.
 */
package mobi.calrono.appsv2.fieldviews;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.FormatUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositeEntryHolder extends FieldViewHolder {
    /**
     * Views for the two summary label/value pairs, filled in bindData from "leftBottom1Lbl" and
     * "leftBottom2Lbl".
     */
    TextView leftBottomLabel, leftBottomValue, leftBottom2Label, leftBottom2Value;
    /**
     * Copied from the field data in bindData and passed to the editor and to selectChildItem.
     */
    String parentId;
    /**
     * Resolver that bindData uses to read each summary field's value out of the activity's form
     * values.
     */
    FieldValueResolver summaryFields = new FieldValueResolver("summary_fields");

    public CompositeEntryHolder(View itemView) {
        super(itemView);
    }

    // Seeds an empty entry for this field, storing the builder key under the linked page's second field.
    private void ensureSummaryEntry(FormDataBuilder builder, JSONObject field) {
        // Runs only when the builder has a key and the form values have no entry yet for this
        // field id, so an existing entry is never overwritten.
        if (builder.getKey() != null && !builder.getPage().getFormValues().has(field.optString("_id"))) {
            AppReportActivity page = builder.getPage();
            JSONArray pageFields = page.getPageFieldsById(field.optString("linked_page"));
            if (pageFields != null) {
                // Index 1 is the linked page's second field; if the page has fewer than two
                // fields, nothing is written and no entry is created.
                JSONObject secondField = pageFields.optJSONObject(1);
                if (secondField != null) {
                    // The empty object must be stored first so the next line's optJSONObject finds
                    // it and can put the key inside it.
                    JsonUtils.put(builder.getPage().getFormValues(), field.optString("_id"), new JSONObject());
                    JsonUtils.put(builder.getPage().getFormValues().optJSONObject(field.optString("_id")), secondField.optString("_id"), builder.getKey());
                }
            }
        }
    }

    /**
     * Returns "create" when the form values are null, hold no object under the field id, or hold
     * an empty object; for example {} gives "create" and {"a":1} gives "edit".
     */
    private String getEditMode() {
        return (this.activity.getFormValues() == null || this.activity.getFormValues().optJSONObject(this.fieldData.optString("_id")) == null ||
                this.activity.getFormValues().optJSONObject(this.fieldData.optString("_id")).length() <= 0) ? "create" : "edit";
    }

    /**
     * Packs the field's settings into a bundle, marks the field or child item as selected, then
     * asks the activity to open the composite page.
     */
    private void openEditor() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", getEditMode());
        bundle.putBoolean("composite", true);
        bundle.putBoolean("disabled", this.fieldData.optBoolean("disabled", false));
        bundle.putString("title", this.fieldData.optString("lbl"));
        // "fieldId" carries the linked page id, not the field's own id, which goes under "_id".
        bundle.putString("fieldId", this.fieldData.optString("linked_page"));
        bundle.putString("_id", this.fieldData.optString("_id"));
        bundle.putString("parentId", this.parentId);
        bundle.putInt("pos", this.fieldData.optInt("pos"));
        bundle.putBoolean("sub_type", this.fieldData.optBoolean("sub_type"));
        // The editor opens in read mode while the host fragment is still loading.
        bundle.putBoolean("pageReadMode", this.host.isLoading);
        bundle.putString("toolBarTitle", this.fieldData.optString("lbl"));
        JSONObject monitorValuesJson = this.host.buildFormJson();
        // A snapshot of the current form is attached only when the host can build one.
        if (monitorValuesJson != null) {
            bundle.putString("monitorValues", monitorValuesJson.toString());
        }
        // Child items are selected by parent id and position; top-level fields are selected by
        // their own id.
        if (this.fieldData.optBoolean("sub_type")) {
            this.activity.selectChildItem(bundle.getString("parentId"), this.fieldData.optInt("pos"));
        } else {
            this.activity.selectField(bundle.getString("_id"));
        }
        this.activity.openCompositePage(bundle);
    }

    private void setupClearButton() {
        // For child items the icon is always shown and deletes the item through the host. Here the
        // parent id is read from the field data, not from the parentId field.
        if (this.fieldData.optBoolean("sub_type")) {
            this.iconView.setVisibility(View.VISIBLE);
            this.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CompositeEntryHolder.this.host.deleteChildItem(CompositeEntryHolder.this.fieldData.optString("_id"), CompositeEntryHolder.this.fieldData.optString("parentId"), CompositeEntryHolder.this.fieldData.optInt("pos"));
                }
            });
        } else {
            this.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the whole nested entry. The later steps then hide the icon, refresh
                    // dependant fields, update linked fields across all builder fields, recompute
                    // formulas and redraw only this row.
                    CompositeEntryHolder.this.activity.getFormValues().remove(CompositeEntryHolder.this.fieldData.optString("_id"));
                    CompositeEntryHolder.this.iconView.setVisibility(View.INVISIBLE);
                    CompositeEntryHolder.this.host.refreshDependantsSafe(CompositeEntryHolder.this.fieldData);
                    RecordFormFragment recordFormFragment = CompositeEntryHolder.this.host;
                    recordFormFragment.updateAllLinked(recordFormFragment.adapter.getDataBuilder().getFields());
                    CompositeEntryHolder.this.host.updateFormulas(null);
                    CompositeEntryHolder.this.host.adapter.notifyItemChanged(CompositeEntryHolder.this.getAdapterPosition());
                }
            });
            // For top-level fields the icon is shown only while an object is stored under the
            // field id.
            if (this.activity.getFormValues() == null || this.activity.getFormValues().optJSONObject(this.fieldData.optString("_id")) == null) {
                this.iconView.setVisibility(View.INVISIBLE);
            } else {
                this.iconView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setHost(RecordFormFragment host) {
        // Stores the host and its activity and looks up the row's views. The theme is applied
        // before the shared typeface is set on the four summary views.
        this.host = host;
        this.activity = (AppFieldDisplyActivity) host.getActivity();
        this.labelView = this.rootView.findViewById(R.id.lbl);
        this.errorView = this.rootView.findViewById(R.id.errorMsg);
        this.dividerView = this.rootView.findViewById(R.id.line);
        this.iconView = this.rootView.findViewById(R.id.clearButton);
        this.leftBottomLabel = this.rootView.findViewById(R.id.leftBottomlbl);
        this.leftBottomValue = this.rootView.findViewById(R.id.leftBottomVal);
        this.leftBottom2Label = this.rootView.findViewById(R.id.leftBottom2LblVal);
        this.leftBottom2Value = this.rootView.findViewById(R.id.leftBottom2Val);
        applyTheme();
        this.leftBottomLabel.setTypeface(this.typefaceProvider.getTypeface());
        this.leftBottom2Label.setTypeface(this.typefaceProvider.getTypeface());
        this.leftBottomValue.setTypeface(this.typefaceProvider.getTypeface());
        this.leftBottom2Value.setTypeface(this.typefaceProvider.getTypeface());
    }

    @Override
    public void bindData(JSONObject fieldData, int position) {
        bindFieldData(fieldData);
        // Must be read on every bind because holders are reused for different rows.
        this.parentId = fieldData.optString("parentId");
        setupClearButton();
        JSONObject summaryFieldsObjs = fieldData.optJSONObject("summary_fields_objs");
        if (summaryFieldsObjs != null) {
            // Each summary descriptor is parsed into a separate object, so the id rewrite below
            // leaves the field data unchanged.
            JSONObject leftBottom1Lbl = summaryFieldsObjs.optJSONObject("leftBottom1Lbl") != null ? JsonUtils.parse(summaryFieldsObjs.optJSONObject("leftBottom1Lbl").toString()) : null;
            JSONObject leftBottom2Lbl = summaryFieldsObjs.optJSONObject("leftBottom2Lbl") != null ? JsonUtils.parse(summaryFieldsObjs.optJSONObject("leftBottom2Lbl").toString()) : null;
            if (leftBottom1Lbl != null) {
                // Prefixes the summary field id with this field's id; for example, field "addr"
                // and summary "city" become "addr.city" before being resolved against the form
                // values.
                JsonUtils.put(leftBottom1Lbl, "_id", fieldData.optString("_id") + "." + leftBottom1Lbl.optString("_id"));
                leftBottomLabel.setText(resolveLabel(leftBottom1Lbl));
                leftBottomValue.setText(FormatUtils.formatFieldValue(leftBottom1Lbl, summaryFields.resolve(leftBottom1Lbl, activity.getFormValues()).toString(), activity.getAccountId()).toString());
            }
            if (leftBottom2Lbl != null) {
                JsonUtils.put(leftBottom2Lbl, "_id", fieldData.optString("_id") + "." + leftBottom2Lbl.optString("_id"));
                leftBottom2Label.setText(resolveLabel(leftBottom2Lbl));
                leftBottom2Value.setText(FormatUtils.formatFieldValue(leftBottom2Lbl, summaryFields.resolve(leftBottom2Lbl, activity.getFormValues()).toString(), activity.getAccountId()).toString());
            }
        }
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The editor opens 300 ms after the tap, after prepareFieldOpen has run on the
                // field data.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JsonUtils.prepareFieldOpen(CompositeEntryHolder.this.fieldData, view.getContext());
                        CompositeEntryHolder.this.openEditor();
                    }
                }, 300L);
            }
        });
        // While the host is loading, the clear icon is hidden, overriding what setupClearButton
        // chose.
        if (host.isLoading) {
            iconView.setVisibility(View.INVISIBLE);
        }
        applyDisabledState(null, fieldData, true);
    }

    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject value) {
        // Adds a parsed copy only when the value holds an object under the field id, so fields
        // with no nested entry are left out.
        if (value.optJSONObject(field.optString("_id")) != null) {
            accumulator.add(JsonUtils.parse(field.toString()));
        }
    }

    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject parent) {
        // Seeds the nested entry before adding a parsed copy of the field, whether or not the seed
        // was written.
        ensureSummaryEntry(builder, field);
        accumulator.add(JsonUtils.parse(field.toString()));
    }

    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject value) {
    }

    @Override
    public void onDone() {
        // Finishing the field reopens its editor.
        openEditor();
    }
}
