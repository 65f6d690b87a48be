/*
 * Binds an address form of eight inputs (address1, street, state, city, pinCode, country, gstn,
 * landmark) to a JSON record. A top-level field keeps its record on the activity's current page
 * under its _id; a sub_type field keeps it as one entry of its parent record's data array. setHost
 * must run first to find the views and apply the theme. bindData then fills the inputs with the
 * watchers paused, reattaches one watcher per input, and sets up the map icon, the clear/delete
 * icon and the disabled state. Each watcher writes its trimmed text back into the record and
 * notifies the host. The three collect methods turn stored or fetched address data into rows for
 * the form-data builder.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressFieldHolder extends FieldViewHolder {
    // true while fields are filled from stored data, so the watchers ignore those changes
    boolean suppressWatchers;
    /**
     * Each input maps to one record key: address1 writes "name", pinCode writes "postal_code", and
     * every other input writes the key that matches its own name.
     */
    EditText address1;
    EditText street;
    EditText state;
    EditText city;
    EditText pinCode;
    EditText country;
    EditText gstn;
    EditText landmark;
    ImageView mapIcon;
    // watchers attached in the last bind, removed before new ones are added
    private final TextWatcher[] watchers = new TextWatcher[8];

    public AddressFieldHolder(View itemView) {
        super(itemView);
    }

    /**
     * Creates an empty object under the field's _id on the current page when none is there, so the
     * top-level watcher has a record to write into; an existing record is left as it is.
     */
    private void ensureRecord() {
        if (activity.getCurrentPage().optJSONObject(fieldData.optString("_id")) == null) {
            JsonUtils.putSafely(activity.getCurrentPage(), fieldData.optString("_id"), new JSONObject());
        }
    }

    /**
     * Detaches the watcher kept in slot i before adding a new one, so a recycled holder does not
     * keep a watcher from an earlier bind that writes into another field's record. Each slot is
     * fixed to one input, 0 for address1 through 7 for landmark.
     */
    private void attachWatcher(int i, EditText et, String fieldName) {
        if (watchers[i] != null) et.removeTextChangedListener(watchers[i]);
        watchers[i] = createWatcher(et, fieldName);
        et.addTextChangedListener(watchers[i]);
    }

    /**
     * In bindData the watchers are paused while this runs. In the clear action they are live: each
     * watcher recreates the record through ensureRecord, finds its key empty, and removes the
     * emptied record again, so no entry remains under _id.
     */
    private void clearFields() {
        address1.setText("");
        street.setText("");
        state.setText("");
        city.setText("");
        pinCode.setText("");
        country.setText("");
        gstn.setText("");
        landmark.setText("");
    }

    /**
     * Makes the input unfocusable so the keyboard never opens, and consumes every touch by
     * returning true. Only a finger lift reports the tap, by passing the field definition to
     * JsonUtils.onDisabledFieldClicked.
     */
    private void lockForMapPicker(EditText et) {
        et.setFocusable(false);
        et.setFocusableInTouchMode(false);
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    JsonUtils.onDisabledFieldClicked(fieldData, v.getContext());
                }
                return true;
            }
        });
    }

    /**
     * Picks the locked or the editable setup for one input from the field's disabled flag.
     */
    private void setEditable(EditText view, boolean isDisabled) {
        if (isDisabled)
            lockForMapPicker(view);
        else
            makeEditable(view);
    }

    /**
     * Reverses lockForMapPicker by restoring focus in both modes, removing the touch interceptor
     * and making the view clickable. This matters because a recycled holder may have been locked
     * by an earlier bind.
     */
    private void makeEditable(EditText et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.setOnTouchListener(null);
        et.setClickable(true);
    }

    /**
     * Finds the object the inputs read and write. For a sub_type field it is element pos of the
     * data array in the record under parentId; for example, parentId "p1" with pos 2 gives
     * currentPage.p1.data[2]. Otherwise it is the result of findDataById, kept only when it is a
     * JSONObject and null in every other case.
     */
    private JSONObject currentItemData() {
        if (fieldData.optBoolean("sub_type")) {
            return activity.getCurrentPage().optJSONObject(fieldData.optString("parentId")).optJSONArray("data").optJSONObject(fieldData.optInt("pos"));
        } else {
            Object obj = findDataById(fieldData);
            if (obj != null && (obj instanceof JSONObject)) return (JSONObject) obj;
            return null;
        }
    }

    /**
     * Applies the provider's typeface and the theme's field text colour to all eight inputs;
     * setHost calls it once, after applyTheme.
     */
    private void applyInputTheme() {
        address1.setTypeface(typefaceProvider.getTypeface());
        street.setTypeface(typefaceProvider.getTypeface());
        state.setTypeface(typefaceProvider.getTypeface());
        city.setTypeface(typefaceProvider.getTypeface());
        country.setTypeface(typefaceProvider.getTypeface());
        pinCode.setTypeface(typefaceProvider.getTypeface());
        gstn.setTypeface(typefaceProvider.getTypeface());
        landmark.setTypeface(typefaceProvider.getTypeface());
        address1.setTextColor(activity.theme.fieldTextColor);
        street.setTextColor(activity.theme.fieldTextColor);
        state.setTextColor(activity.theme.fieldTextColor);
        city.setTextColor(activity.theme.fieldTextColor);
        country.setTextColor(activity.theme.fieldTextColor);
        pinCode.setTextColor(activity.theme.fieldTextColor);
        gstn.setTextColor(activity.theme.fieldTextColor);
        landmark.setTextColor(activity.theme.fieldTextColor);
    }

    /**
     * Must run before bindData. It stores the host fragment and its activity, then finds every
     * view in the row, including the errorView, labelView, dividerView and iconView fields that
     * the base holder's theming uses.
     */
    @Override
    public void setHost(RecordFormFragment host_) {
        host = host_;
        activity = (AppFieldDisplyActivity) host.getActivity();
        address1 = rootView.findViewById(R.id.address1);
        street = rootView.findViewById(R.id.street);
        errorView = rootView.findViewById(R.id.errorMsg);
        state = rootView.findViewById(R.id.state);
        city = rootView.findViewById(R.id.city);
        pinCode = rootView.findViewById(R.id.pinCode);
        gstn = rootView.findViewById(R.id.gstn);
        landmark = rootView.findViewById(R.id.landMark);
        country = rootView.findViewById(R.id.country);
        mapIcon = rootView.findViewById(R.id.mapIcon);
        labelView = rootView.findViewById(R.id.lbl);
        dividerView = rootView.findViewById(R.id.line);
        iconView = rootView.findViewById(R.id.clearButton);

        applyTheme();
        applyInputTheme();
    }

    @Override
    public void bindData(JSONObject f, int pos) {
        bindFieldData(f);
        // The watchers stay paused until the inputs are filled, so loading stored values neither
        // writes them back nor calls updateLinkedObjects.
        suppressWatchers = true;

        // The gstn input is shown only when the field definition sets gstnEnabled. When hidden, it
        // still receives the stored value below.
        if (f.optBoolean("gstnEnabled")) {
            gstn.setVisibility(View.VISIBLE);
        } else {
            gstn.setVisibility(View.GONE);
        }

        // Clearing first stops a recycled holder from keeping old text when the current record is
        // null or lacks some keys. Where the record exists, optString already gives "" for a
        // missing key.
        clearFields();
        JSONObject data = currentItemData();
        if (data != null) {
            address1.setText(data.optString("name"));
            street.setText(data.optString("street"));
            state.setText(data.optString("state"));
            city.setText(data.optString("city"));
            pinCode.setText(data.optString("postal_code"));
            country.setText(data.optString("country"));
            gstn.setText(data.optString("gstn"));
            landmark.setText(data.optString("landmark"));
        }

        suppressWatchers = false;

        // Watchers are attached only after suppressWatchers is reset, and each index ties one
        // input to its slot in the watchers array.
        attachWatcher(0, address1, "name");
        attachWatcher(1, street, "street");
        attachWatcher(2, state, "state");
        attachWatcher(3, city, "city");
        attachWatcher(4, pinCode, "postal_code");
        attachWatcher(5, country, "country");
        attachWatcher(6, gstn, "gstn");
        attachWatcher(7, landmark, "landmark");
        // The map icon is active only for fields with checkIn; otherwise its listener is removed
        // and it is hidden.
        if (fieldData.optBoolean("checkIn")) {
            mapIcon.setOnClickListener(locationClickListener());
            mapIcon.setVisibility(View.VISIBLE);
        } else {
            mapIcon.setOnClickListener(null);
            mapIcon.setVisibility(View.GONE);
        }
        // A top-level field shows the clear icon only when a record exists under _id and the
        // activity is editable. Tapping it removes that record, notifies the host and empties the
        // inputs. A sub_type field instead uses the icon to delete its own entry from the parent.
        if (!fieldData.optBoolean("sub_type")) {
            if (activity.getCurrentPage().has(f.optString("_id")) && activity.isEditable) {
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
            iconView.setOnClickListener(new ActionClickListener(host, f) {
                @Override
                public void onAction() {
                    activity.getCurrentPage().remove(fieldData.optString("_id"));
                    host.updateLinkedObjects(fieldData);
                    clearFields();
                    iconView.setVisibility(View.GONE);
                }
            });
        } else {
            // The position is stored on the view tag and read back in onClick, so a tap deletes
            // the entry at the pos of this bind.
            iconView.setTag(f.optInt("pos"));
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    host.deleteChildItem(fieldData.optString("_id"), fieldData.optString("parentId"), position);
                }
            });

        }
        // A disabled field hides the map icon even when checkIn showed it, and locks every input.
        // Otherwise every input is restored to editable.
        boolean isDisabled = fieldData.optBoolean("disabled", false);
        if (isDisabled) mapIcon.setVisibility(View.GONE);

        setEditable(address1, isDisabled);
        setEditable(street, isDisabled);
        setEditable(state, isDisabled);
        setEditable(city, isDisabled);
        setEditable(pinCode, isDisabled);
        setEditable(country, isDisabled);
        setEditable(gstn, isDisabled);
        setEditable(landmark, isDisabled);
        // Drops any row click listener left from an earlier bind before applyDisabledState runs.
        rootView.setOnClickListener(null);
        applyDisabledState(null, f, false);
    }

    /**
     * Builds the map icon listener. Without either fine or coarse location permission, it requests
     * fine location with request code 111 and stops, so the user must tap again after granting.
     * With either permission it starts FeedMapActivity for a result. It passes the field's _id,
     * its parentId, its pos (-1 when absent), the whole field definition and, when a record exists
     * under _id, that record as "location".
     */
    public View.OnClickListener locationClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int res = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    int res1 = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (res1 != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 111
                        );
                        return;
                    }
                }
                Intent intent = new Intent(activity, FeedMapActivity.class);
                intent.putExtra("_id", fieldData.optString("_id"));
                intent.putExtra("parentId", fieldData.optString("parentId"));
                intent.putExtra("pos", fieldData.optInt("pos", -1));
                intent.putExtra("field", fieldData.toString());

                if (activity.getCurrentPage().optJSONObject(fieldData.optString("_id")) != null) {
                    intent.putExtra("location", activity.getCurrentPage().optJSONObject(fieldData.optString("_id")).toString());
                }

                host.startActivityForResult(intent, FormPageFragment.DYNAMIC_LOCATON_CHANGED);
            }
        };
    }

    /**
     * Both variants act only in onTextChanged, and only while suppressWatchers is false. They
     * store the trimmed text under fieldName and remove the key when that text is empty, so typing
     * only spaces leaves no key. They then show the icon only if a record exists under _id, and
     * call host.updateLinkedObjects.
     */
    public TextWatcher createWatcher(EditText editText, String fieldName) {
        // The sub_type watcher writes into the parent's data entry and never creates or removes
        // the record under _id.
        if (fieldData.optBoolean("sub_type")) {
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!suppressWatchers) {
                        JSONObject item = currentItemData();
                        JsonUtils.putSafely(item, fieldName, editText.getText().toString().trim());
                        if (item.optString(fieldName).equals("")) item.remove(fieldName);
                        if (activity.getCurrentPage().has(fieldData.optString("_id"))) {
                            iconView.setVisibility(View.VISIBLE);
                        } else {
                            iconView.setVisibility(View.GONE);
                        }
                        host.updateLinkedObjects(fieldData);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
        }
        // The top-level watcher creates the record through ensureRecord before writing, and
        // removes the whole record from the page once its last key is gone. For example, emptying
        // the only filled input deletes the entry under _id and hides the icon.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!suppressWatchers) {
                    ensureRecord();
                    JSONObject item = currentItemData();
                    JsonUtils.putSafely(item, fieldName, editText.getText().toString().trim());
                    if (item.optString(fieldName).equals("")) item.remove(fieldName);
                    if (item.length() == 0)
                        activity.getCurrentPage().remove(fieldData.optString("_id"));
                    if (activity.getCurrentPage().has(fieldData.optString("_id"))) {
                        iconView.setVisibility(View.VISIBLE);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                    host.updateLinkedObjects(fieldData);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
    }

    /**
     * Adds one location row, built by the page, for each element of the data array stored under
     * the field's _id in gatherItem. It then adds a copy of the field definition after those rows.
     * With no record or no data array, only the copy is added.
     */
    @Override
    public void collectRepeating(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {
        if (gatherItem.optJSONObject(fieldObj.optString("_id")) != null) {
            JSONObject itemData = gatherItem.optJSONObject(fieldObj.optString("_id"));
            JSONArray dataArray = itemData.optJSONArray("data");
            if (dataArray != null) {
                for (int pos = 0; pos < dataArray.length(); pos++) {
                    result.add(item.getPage().buildLocationRow(fieldObj, pos));
                }
            }
        }
        result.add(JsonUtils.toJsonObject(fieldObj.toString()));
    }

    @Override
    public void collectDisplay(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {
        // For dataFetchSub, the fetched nodes are applied to the field first when the builder is
        // read-only and gatherItem's stage_id equals its stageId. The resolved data, copied
        // through its string form, is added as a sub-row only when it is a non-empty object and
        // locationType is manualEntry. Any other typeId adds a copy of the field.
        if (typeId.equals("dataFetchSub")) {
            if (item.isReadOnly() && gatherItem.optString("stage_id").equals(gatherItem.optString("stageId"))) {
                item.dataFetcher.applyNodes(fieldObj, gatherItem.optJSONObject("nodes"));
            }
            JSONObject addressObject = JsonUtils.toJsonObject(item.getPage().resolveDataFetch(fieldObj, item, gatherItem).toString());
            if (addressObject != null && addressObject.length() > 0 && fieldObj.optString("locationType").equals("manualEntry")) {
                item.addDataFetchSub(result, fieldObj, addressObject);
            }
        } else {
            result.add(JsonUtils.toJsonObject(fieldObj.toString()));
        }
    }

    /**
     * A repeating field whose resolved data is an array adds one sub-row per element. Otherwise
     * one sub-row is added when the data is a JSONObject, and any other result, including null,
     * adds nothing.
     */
    @Override
    public void collectEditable(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {
        Object data = item.getPage().resolveDataFetch(fieldObj, item, gatherItem);
        if (fieldObj.optBoolean("repeating") && data instanceof JSONArray) {
            JSONArray addressArray = (JSONArray) data;
            if (addressArray != null) {
                for (int p = 0; p < addressArray.length(); p++) {
                    item.addDataFetchSub(result, fieldObj, addressArray.optJSONObject(p));
                }
            }
        } else if (data != null && data instanceof JSONObject) {
            item.addDataFetchSub(result, fieldObj, (JSONObject) data);
        }
    }

    /**
     * Nothing to finish here: the watchers have already written each change into the page data.
     */
    @Override
    public void onDone() {

    }
}
