/*
 * Shows a media attachment field as a label with a file-count summary and a clear icon, and opens
 * MediaFieldActivity to manage the files. setHost finds the views and hides the icon. bindData
 * must follow it: it recomputes the summary, reinstalls both listeners and then applies the
 * disabled state, using the hasFiles flag the summary sets. When form data is assembled, fetched
 * values are emitted as a section break titled with the field label, followed by a copy of the
 * field holding the result under "text".
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.MediaFieldActivity;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaFieldViewHolder extends FieldViewHolder {
    /**
     * Set by updateFileSummary and read right after it in bindData; true only for a non-empty
     * array.
     */
    private boolean hasFiles = false;

    public MediaFieldViewHolder(View _rootView) {
        super(_rootView);
    }

    private void updateFileSummary() {
        hasFiles = false;
        Object children = findDataById(fieldData);

        String summary = "";
        // Example: an array of 1 gives "1 file attached" and an array of 3 gives "3 files
        // attached". An empty array leaves the summary blank but is still passed to
        // setIconVisibility, while any non-array value is passed as null.
        if (children != null && children instanceof JSONArray) {
            int count = ((JSONArray) children).length();
            if (count > 0) {
                String file_count_suffix =
                        count > 1 ? " files attached" : " file attached";
                summary = count + file_count_suffix;
                hasFiles = true;
            }
        } else {
            children = null;
        }

        setIconVisibility(children);
        subLabelView.setText(summary);
    }

    private void setupListeners() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                JsonUtils.onFieldOpened(fieldData, v.getContext());
                // The screen opens 300 ms after onFieldOpened. The stored file array is passed
                // only when the value under the field's _id is an array.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(activity, MediaFieldActivity.class);
                        i.putExtra("appData", fieldData.toString());
                        i.putExtra("isEditable", activity.isEditable);
                        i.putExtra("disabled", fieldData.optBoolean("disabled", false));
                         if(activity.getFieldValues().optJSONArray(fieldData.optString("_id")) != null)
                             i.putExtra("data", activity.getFieldValues().optJSONArray(fieldData.optString("_id")).toString());
                        host.startActivityForResult(i, FormPageFragment.LIST_VALUE_UPDATED);
                    }
                }, 300);
            }
        });

        // ActionClickListener receives fieldData as it is when this bind runs, while the row click
        // handler reads fieldData when tapped.
        iconView.setOnClickListener(new ActionClickListener(host, fieldData) {
            @Override
            public void onAction() {
                // Clearing resets the summary and icon at once, drops the stored value, then
                // rebinds every row through notifyDataSetChanged.
                subLabelView.setText("");
                iconView.setVisibility(View.INVISIBLE);
                activity.getFieldValues().remove(fieldData.optString("_id"));
                host.adapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void setHost(RecordFormFragment _host) {
        host = _host;
        activity = (AppFieldDisplyActivity) host.getActivity();
        labelView = rootView.findViewById(R.id.lbl);
        subLabelView = rootView.findViewById(R.id.value);
        iconView = rootView.findViewById(R.id.clearButton);
        errorView = rootView.findViewById(R.id.errorMsg);
        dividerView = rootView.findViewById(R.id.line);
        iconView.setVisibility(View.INVISIBLE);

        applyTheme();
    }

    @Override
    public void bindData(final JSONObject _data, int _position) {
        bindFieldData(_data);
        updateFileSummary();
        setupListeners();

        applyDisabledState(null, _data, hasFiles);
    }

    @Override
    public void collectRepeating(FormDataBuilder _formDataBuilder, ArrayList<JSONObject> _mutatedObjects, JSONObject _originalFieldData, String _subDataAction, JSONObject _formData) {

    }

    @Override
    public void collectEditable(FormDataBuilder _formDataBuilder, ArrayList<JSONObject> _mutatedObjects, JSONObject _originalFieldData, String _subDataAction, JSONObject _formData) {
        // Writes sub_type into the original field whatever the action is, then resolves through
        // the page. A null or blank result adds nothing; otherwise two entries are appended.
        JsonUtils.put(_originalFieldData, "sub_type", _subDataAction);

        Object result = _formDataBuilder.getPage().resolveDataFetch(_originalFieldData, _formDataBuilder, _formData);
        if (result != null && !result.toString().trim().equals("")) {
            JSONObject sectionHeader = _formDataBuilder.createSectionBreak(_originalFieldData.optString("lbl"));
            _mutatedObjects.add(sectionHeader);

            JSONObject data = JsonUtils.parseObject(_originalFieldData.toString());
            JsonUtils.put(data, "text", result);
            _mutatedObjects.add(data);


        }


    }

    @Override
    public void collectDisplay(FormDataBuilder _formDataBuilder, ArrayList<JSONObject> _mutatedObjects, JSONObject _originalFieldData, String _subDataAction, JSONObject _formData) {
        if (_subDataAction.equals("dataFetchSub")) {
            JsonUtils.put(_originalFieldData, "sub_type", _subDataAction);
            // A null formData yields an empty result, so nothing is added; otherwise the resolver
            // works on a parsed copy of formData.
            Object result = _formData == null ? "" : _formDataBuilder.dataFetchResolver.evaluate(_originalFieldData, JsonUtils.parseObject(_formData.toString()));
            if (result != null && !result.toString().trim().equals("")) {
                JSONObject sectionHeader = _formDataBuilder.createSectionBreak(_originalFieldData.optString("lbl"));
                _mutatedObjects.add(sectionHeader);

                JSONObject data = JsonUtils.parseObject(_originalFieldData.toString());
                JsonUtils.put(data, "text", result);
                _mutatedObjects.add(data);
            }
        } else {
            // Outside dataFetchSub, the original object itself is appended, not a copy.
            _mutatedObjects.add(_originalFieldData);
        }
    }

    @Override
    public void onDone() {

    }

}
