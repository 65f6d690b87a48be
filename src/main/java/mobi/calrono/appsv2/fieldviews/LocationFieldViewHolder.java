/*
 * Renders a location form field. setHost caches the views, and bindData shows the stored location
 * as an address or coordinates and wires taps. A tap checks the location permission after a short
 * delay and then opens FeedMapActivity for a result with the current value; the clear icon removes
 * the stored value and refreshes the row. Stored values live in the activity's field values under
 * the field's _id. The collect methods turn location fields into row items for a FormDataBuilder,
 * one per fetched location when the field is repeating.
 */
package mobi.calrono.appsv2.fieldviews;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationFieldViewHolder extends FieldViewHolder{

    TextView infoText;
    View fieldSection;
    public LocationFieldViewHolder(View view) {
        super(view);
        this.rootView = view;

    }

    /**
     * Taps do nothing for currentLocation fields. Otherwise, after 300 ms the map opens only when
     * both fine and coarse location are granted; if not, a permission request goes to the host.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(fieldData.optString("locationType").equals("currentLocation")){
                return;
            }

            view.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        openMapActivity();

                    } else {

                        requestLocationPermission();
                    }
                }
            }, 300);

        }
    };

    /**
     * Asks only for fine location, with request code 0; the host fragment receives the result.
     */
    private void requestLocationPermission() {
        host.requestPermissions(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                0
        );
    }

    /**
     * The value found by findDataById is shown as its address when that is non-blank, otherwise as
     * lat/lon through the coordinates_ string. In that case lat and lon must parse as doubles,
     * because Double.parseDouble throws on an empty or non-numeric string. Non-object values leave
     * the text empty.
     */
    private void bindLocationText() {

        Object value = findDataById(fieldData);

        subLabelView.setText("");

        if (value != null && value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;

            if (!json.optString("address").trim().equals("")) {
                subLabelView.setText(json.optString("address"));

            } else {

                subLabelView.setText(
                        subLabelView.getContext().getString(
                                R.string.coordinates_,
                                Double.parseDouble(
                                        json.optString("lat")),
                                Double.parseDouble(json.optString("lon"))
                        )
                );
            }
        }

        updateClearButton(value,fieldData);

        if(!fieldData.optString("info").equals("")){

            infoText.setText(fieldData.optString("info"));

        } else{

            infoText.setText("");
        }
    }

    /**
     * The clear icon, through ActionClickListener, removes the stored value, tells the host the
     * field changed and rebinds this row at its current adapter position.
     */
    private void setClickListeners() {

        rootView.setOnClickListener(clickListener);

        iconView.setOnClickListener(new ActionClickListener(host, fieldData) {
            @Override
            public void onAction() {

                iconView.setVisibility(View.INVISIBLE);

                activity.getFieldValues().remove(fieldData.optString("_id"));

                host.onFieldChanged(fieldData);
                host.adapter.notifyItemChanged(getAdapterPosition());
            }
        });
    }

    /**
     * Always opens the map in create mode, with myLocOnly true only for currentLocation fields. An
     * existing value is passed as location JSON, with lon/lat renamed to longitude/latitude and
     * address to location; the result reaches the host under DYNAMIC_LOCATON_CHANGED.
     */
    private void openMapActivity() {

        JSONObject dataObject = activity.getFieldValues().optJSONObject(fieldData.optString("_id"));

        Intent intent = new Intent(activity, FeedMapActivity.class);
        intent.putExtra("action", "create");

        JSONObject dataJson = new JSONObject();
        JsonUtils.put(dataJson, "action", "create");
        intent.putExtra("data", dataJson.toString());

        if (fieldData.optString("locationType").equals("currentLocation")) {

            intent.putExtra("myLocOnly", true);

        } else {

            intent.putExtra("myLocOnly", false);
        }

        intent.putExtra("fieldId", fieldData.optString("_id"));
        intent.putExtra("field", fieldData.toString());

        if (dataObject != null) {
            JSONObject location = new JSONObject();

            // Latitude is copied only when lon exists, so a value with lat but no lon sends
            // neither coordinate.
            if (dataObject.has("lon")) {

                JsonUtils.put(location, "longitude", dataObject.optString("lon"));
                JsonUtils.put(location, "latitude", dataObject.optString("lat"));
            }

            if (dataObject.has("address")) {

                JsonUtils.put(location, "location", dataObject.optString("address"));
            }

            intent.putExtra("location", location.toString());
        }

        host.startActivityForResult(intent, FormPageFragment.DYNAMIC_LOCATON_CHANGED);
    }

    /**
     * Caches the views used by binding and clearing, with the clear button held in iconView,
     * before applyTheme runs.
     */
    @Override
    public void setHost(RecordFormFragment host) {
        this.host = host;
        activity = (AppFieldDisplyActivity) host.getActivity();
        subLabelView = rootView.findViewById(R.id.value);
        labelView = rootView.findViewById(R.id.lbl);
        infoText = rootView.findViewById(R.id.info);
        fieldSection = rootView.findViewById(R.id.fieldSection);
        dividerView = rootView.findViewById(R.id.line);
        iconView = rootView.findViewById(R.id.clearButton);

        applyTheme();
    }

    /**
     * Text, listeners and disabled state are set again on every bind, so a recycled row takes on
     * the new field's behaviour.
     */
    @Override
    public void bindData(JSONObject field, int adapterPosition) {
        bindFieldData(field);
        bindLocationText();
        setClickListeners();
        applyDisabledState(null, field, false);

    }

    /**
     * The clear icon shows only for a stored value on a field that is not currentLocation; a null
     * iconView is ignored.
     */
    public void updateClearButton(Object location, JSONObject field) {
        if (iconView != null) {
            if (location != null) {

                if (field.optString("locationType").equals("currentLocation")) {

                    iconView.setVisibility(View.GONE);
                    return;
                }

                iconView.setVisibility(View.VISIBLE);

            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds one location row per entry in the stage's data array under this field's _id, then
     * always adds a copy of the field itself last. Example: three stored entries give rows 0, 1, 2
     * followed by the field copy.
     */
    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> addedElements, JSONObject field, String type, JSONObject stageData) {

        if (stageData.optJSONObject(field.optString("_id")) != null) {

            JSONArray jsonArray = stageData.optJSONObject(field.optString("_id")).optJSONArray("data");

            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject nextStageField = builder.getPage().buildLocationRow(field, i);

                    addedElements.add(nextStageField);
                }
            }
        }

        addedElements.add(JsonUtils.parseObject(field.toString()));
    }

    /**
     * Tags the field with the given sub_type, then adds display items. Repeating fields get one
     * row per fetched entry with a non-blank address, e.g. addresses [A, blank, B] give rows for
     * indices 0 and 2; other fields get a single item when the fetched object is non-empty.
     */
    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String dataFetchSub, JSONObject stageData) {

        JsonUtils.put(field, "sub_type", dataFetchSub);

        if(field.optBoolean("repeating")) {

            JSONArray result = JsonUtils.parseArray(builder.getPage().resolveDataFetch(field, builder, stageData).toString());

            if (result != null) {

                for (int i = 0; i < result.length(); i++) {

                    JSONObject textField = builder.getPage().buildLocationRow(field, i);

                    if (!result.optJSONObject(i).optString("address").trim().equals("")) {

                        JsonUtils.put(textField, "sub_type", "dataFetchSub");
                        JsonUtils.put(textField, "lbl", field.optString("lbl"));
                        JsonUtils.put(textField, "location", true);
                        JsonUtils.put(textField, "lat", result.optJSONObject(i).optString("lat"));
                        JsonUtils.put(textField, "lon", result.optJSONObject(i).optString("lon"));
                        JsonUtils.put(textField, "text", result.optJSONObject(i).optString("address"));
                        items.add(textField);
                    }
                }
            }
        } else {

            // A single value becomes a new item carrying the label, lat, lon and address as text;
            // the field JSON itself is not added.
            JSONObject location = JsonUtils.parseObject(builder.getPage().resolveDataFetch(field, builder, stageData).toString());

            if (location != null && location.length() > 0) {

                JSONObject dataObj = new JSONObject();

                JsonUtils.put(dataObj, "sub_type", "dataFetchSub");
                JsonUtils.put(dataObj, "lbl", field.optString("lbl"));
                JsonUtils.put(dataObj, "location", true);

                JsonUtils.put(dataObj, "lat", location.optString("lat"));
                JsonUtils.put(dataObj, "lon", location.optString("lon"));
                JsonUtils.put(dataObj, "text", location.optString("address"));

                items.add(dataObj);
            }
        }
    }

    /**
     * Non-fetched fields are added as copies. For fetched fields in read-only mode whose stage ids
     * match, stage data is first resolved from the nodes, and a null result adds nothing. The
     * extracted value goes through addDataFetchSub for manualEntry fields; other types get a text
     * item with the address, plus lat/lon when present.
     */
    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String dataFetchSub, JSONObject stageData) {

        if (dataFetchSub.equals("dataFetchSub")) {
            if (builder.isReadOnly()) {

                if (!stageData.optString("stage_id").equals("")) {
                    if (stageData.optString("stage_id").equals(stageData.optString("stageId"))) {

                        stageData = builder.dataFetcher.resolveStageData(field, stageData.optJSONObject("nodes"));
                    }
                }
            }

            Object subObjectData = "";

            if (stageData != null) {

                subObjectData = builder.dataFetchResolver.extractValue(field, JsonUtils.parseObject(stageData.toString()));
            }

            JSONObject displayField = JsonUtils.parseObject(subObjectData.toString());
            if (displayField != null && displayField.length() > 0) {

                if (field.optString("locationType").equals("manualEntry")) {

                    builder.addDataFetchSub(items, field, displayField);

                } else {

                    JSONObject dataObj = new JSONObject();
                    JsonUtils.put(dataObj, "type", "text");
                    JsonUtils.put(dataObj, "lbl", field.optString("lbl"));
                    JsonUtils.put(dataObj, "text", displayField.optString("address"));
                    JsonUtils.put(dataObj, "sub_type", "dataFetchSub");

                    JsonUtils.put(dataObj, "dataFetchSub", field.optBoolean("dataFetchSub"));

                    if (displayField.has("lat")) {

                        JsonUtils.put(dataObj, "lat", displayField.optString("lat"));
                        JsonUtils.put(dataObj, "lon", displayField.optString("lon"));
                    }

                    items.add(dataObj);

                }
            }
        } else {

            JSONObject dataObj = JsonUtils.parseObject(field.toString());
            items.add(dataObj);
        }
    }

    @Override
    public void onDone() {

    }
}
