/*
 * Shows one child entry of a parent location field and lets the user pick a new location or delete
 * the entry. The entry is read by position from the parent's "data" array in the activity's field
 * values. setHost must run before bindData to find the views, and bindData reads the entry's
 * address and wires both clicks each time it binds. openLocationPicker launches the map screen
 * with any earlier coordinates and address once location permissions are granted; otherwise it
 * only asks for them. The collect methods and onDone do nothing.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationEntryHolder extends FieldViewHolder {
    /**
     * Shared by all instances; picker results come back to the host fragment under this code.
     */
    private static int locationRequestCode = FormPageFragment.DYNAMIC_LOCATON_CHANGED_TABLE_FIELD;

    TextView labelView2;
    TextView valueView;
    ImageView clearButton;
    /**
     * host2 and labelView2 are this class's own references; setHost fills them rather than the
     * inherited host and labelView fields.
     */
    RecordFormFragment host2;

    public LocationEntryHolder(View _rootView) {
        super(_rootView);
    }

    @Override
    public void setHost(RecordFormFragment _host) {
        host2 = _host;
        activity = (AppFieldDisplyActivity) host2.getActivity();
        labelView2 = rootView.findViewById(R.id.lbl);
        valueView = rootView.findViewById(R.id.value);
        clearButton = rootView.findViewById(R.id.clearButton);
        clearButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindData(final JSONObject _data, int _position) {
        fieldData = _data;
        labelView2.setText(fieldData.optString("lbl"));
        // The entry's position is carried on the clear button's tag, so the delete listener reads
        // the index from the view that was clicked.
        clearButton.setTag(fieldData.optInt("pos"));

        // Entries are stored as an array under the parent field's id, and pos indexes into it. An
        // out-of-range pos gives a null child and leaves the previous text in place.
        JSONObject cartData = activity.getFieldValues().optJSONObject(fieldData.optString("parentId"));
        JSONArray children = cartData.optJSONArray("data");
        JSONObject childItem = children.optJSONObject(fieldData.optInt("pos"));
        if (childItem != null) {
            String value = childItem.optString("address");
            valueView.setText(value);
        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocationPicker(fieldData);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion goes through the host fragment, which receives the entry id, the parent
                // id and the position read from the tag.
                host2.deleteChildItem(_data.optString("_id"), _data.optString("parentId"), (Integer) view.getTag());
            }
        });
        // The has-value flag is passed as false whether or not an address is shown.
        applyDisabledState(null, _data, false);
    }

    @Override
    public void collectRepeating(FormDataBuilder _formDataBuilder, ArrayList<JSONObject> _mutatedObjects, JSONObject _originalFieldData, String _subDataAction, JSONObject _formData) {

    }

    @Override
    public void collectEditable(FormDataBuilder _formDataBuilder, ArrayList<JSONObject> _mutatedObjects, JSONObject _originalFieldData, String _subDataAction, JSONObject _formData) {

    }

    @Override
    public void collectDisplay(FormDataBuilder _formDataBuilder, ArrayList<JSONObject> _mutatedObjects, JSONObject _originalFieldData, String _subDataAction, JSONObject _formData) {

    }

    @Override
    public void onDone() {

    }


    public void openLocationPicker(final JSONObject data) {

        // Both fine and coarse location must be granted, 0 being
        // PackageManager.PERMISSION_GRANTED.
        if ((ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat
                .checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {

            JSONArray children =
                    activity.getFieldValues().optJSONObject(data.optString("parentId")).optJSONArray("data");
            JSONObject childItem = children.optJSONObject(data.optInt("pos"));

            Intent intent = new Intent(activity, FeedMapActivity.class);
            intent.putExtra("action", "create");
            JSONObject dataAction = new JSONObject();
            JsonUtils.put(dataAction, "action", "create");
            intent.putExtra("data", dataAction.toString());
            intent.putExtra("fieldId", data.optString("parentId"));
            intent.putExtra("field", data.toString());

            //Pass the previously selected location, if any
            if (childItem != null) {
                // Coordinates are copied as strings under longitude and latitude, and only when
                // lon is present; lat is not checked on its own. An entry with none of these keys
                // still sends an empty location object.
                JSONObject location = new JSONObject();
                if(childItem.has("lon")) {
                    JsonUtils.put(location, "longitude", childItem.optString("lon"));
                    JsonUtils.put(location, "latitude", childItem.optString("lat"));
                }
                if(childItem.has("address"))
                    JsonUtils.put(location, "location", childItem.optString("address"));
                intent.putExtra("location", location.toString());
            }

            // The picker opens in create mode for the parent field id, as both the action extra
            // and the data JSON state.
            host2.startActivityForResult(intent, locationRequestCode);

        } else {
            //Request for location permission
            host2.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                    177);
        }
    }


}
