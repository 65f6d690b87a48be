/*
 * Shows a field that links to another app's records as a label, a value line and a clear icon, and
 * builds the entries that describe such a field when a record form is put together. setHost must
 * run before bindData, because it finds the views and the activity that binding and the clear
 * handler write to. Clearing removes the field's stored value from the activity's page data and
 * redraws the host's list. The collect methods add JSONObject entries to the list they are given.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppFieldHolder extends FieldViewHolder {

    public AppFieldHolder(View v) {
        super(v);
    }

    @Override
    public void setHost(RecordFormFragment host) {
        this.host = host;
        // The cast needs the host fragment to be attached to an AppFieldDisplyActivity, or it
        // throws ClassCastException; the clear handler later reaches page data through this
        // activity.
        this.activity = (AppFieldDisplyActivity) host.getActivity();
        labelView = rootView.findViewById(R.id.lbl);
        subLabelView = rootView.findViewById(R.id.value);
        errorView = rootView.findViewById(R.id.errorMsg);
        dividerView = rootView.findViewById(R.id.line);
        iconView = rootView.findViewById(R.id.clearButton);
        // The clear icon starts hidden, and the clear handler hides it again after clearing.
        iconView.setVisibility(View.INVISIBLE);

        applyTheme();
    }

    private void clearField() {
        findDataById(fieldData);
        subLabelView.setText("");
    }

    private void bindClearButton() {
        iconView.setOnClickListener(new ActionClickListener(host, fieldData) {
            @Override
            public void onAction() {
                subLabelView.setText("");
                iconView.setVisibility(View.INVISIBLE);

                // Removing the key equal to the field's "_id" drops this field's value from the
                // page data; notifyDataSetChanged then rebinds every row of the host's list.
                activity.getPageData().remove(fieldData.optString("_id"));
                host.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void bindData(JSONObject item, int position) {
        // bindFieldData runs first with the item, because the two calls after it work on
        // fieldData.
        bindFieldData(item);
        clearField();
        bindClearButton();
    }

    @Override
    public void collectEditable(FormDataBuilder dfb, ArrayList<JSONObject> arrayList, JSONObject field, String type, JSONObject value) {
        // For "app" sources, one section break titled with the field's "lbl" is added, then
        // buildFields is called once per record found under the field's "_id" in the value. For
        // example, three records give one break and three calls. Nothing is added when either
        // "display_fields" or that array is missing.
        if (field.optString("source").equals("app")) {
            JSONArray settings = field.optJSONArray("display_fields");
            JSONArray dataArray = value.optJSONArray(field.optString("_id"));

            if (settings != null && dataArray != null) {
                JSONObject sBreak = dfb.createSectionBreak(field.optString("lbl"));
                arrayList.add(sBreak);

                for (int i = 0; i < dataArray.length(); i++) {
                    dfb.buildFields(settings, dataArray.optJSONObject(i), type, "");
                }
            }
        } else {
            // For other sources, the page resolves the value. The entry is a copy of the field
            // made from its JSON text, with "sub_type" and "text" added, and it is skipped when
            // the result is null or only whitespace.
            Object sumObject = dfb.getPage().resolveDataFetch(field, dfb, value);

            if (sumObject != null && !sumObject.toString().trim().equals("")) {
                JSONObject lbl = JsonUtils.toJsonObject(field.toString());
                JsonUtils.putValue(lbl, "sub_type", type);
                JsonUtils.putValue(lbl, "text", sumObject);
                arrayList.add(lbl);
            }
        }
    }

    @Override
    public void collectDisplay(FormDataBuilder dfb, ArrayList<JSONObject> arrayList, JSONObject field, String type, JSONObject value) {
        // Only the "dataFetchSub" type gets a resolved text entry. Every other type adds the field
        // object itself and loads its dropdown options unless "offline_available" is true.
        if (type.equals("dataFetchSub")) {
            Object subObject = dfb.getPage().resolveDataFetch(field, dfb, value);

            if (subObject != null && !subObject.toString().trim().equals("")) {
                JSONObject lbl = JsonUtils.toJsonObject(field.toString());
                JsonUtils.putValue(lbl, "text", subObject);
                JsonUtils.putValue(lbl, "sub_type", type);

                if (!subObject.toString().trim().equals("")) {
                    arrayList.add(lbl);
                }
            }
        } else {
            arrayList.add(field);
            if (!field.optBoolean("offline_available")) {
                dfb.loadDropdownOptions(dfb.getPage().getApplicationContext(), field, dfb.getPage().getAccountId());
            }
        }
    }

    @Override
    public void collectRepeating(FormDataBuilder dfb, ArrayList<JSONObject> arrayList, JSONObject field, String type, JSONObject value) {
        // do nothing
    }

    @Override
    public void onDone() {
        // do nothing
    }
}
