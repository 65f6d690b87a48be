/*
 * Shows one address entry of a repeating parent field as eight text inputs, with a label, error
 * text, a clear button and an optional map icon, and writes edits back into the activity's field
 * values. The entry's data sits at getFieldValues()[parentId].data[pos], and currentData finds it
 * from the bound item's "parentId" and "pos". bind fills the inputs while the updating flag is
 * raised, then adds the text watchers on the first bind only. Each watcher stores its trimmed
 * input under one key and asks the fragment to update linked objects. The clear button removes the
 * entry and its summary value, then redraws the parent row.
 */
package mobi.calrono.appsv2.fieldviews;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressEntryHolder extends ItemViewHolder {
    EditText address1Input;
    EditText streetInput;
    TextView errorText;
    EditText stateInput;
    EditText cityInput;
    EditText pinCodeInput;
    EditText gstnInput;
    EditText landmarkInput;
    EditText countryInput;
    ImageView mapIcon;
    TextView labelText;
    View dividerLine;
    ImageView clearButton;
    /**
     * The bound entry descriptor. It is read for parentId, pos, lbl, errorMessage, gstnEnabled,
     * checkIn and _id, and it is replaced on every bind.
     */
    JSONObject item;
    RecordFormFragment fragment;
    // Set while filling the inputs so the text watchers ignore the changes
    boolean updating;
    // The watchers read the current item, so they are added once for the life of the holder
    private boolean watchersAdded;
    FontProvider fonts;

    /**
     * Views are looked up and themed once, here, so fragment.activity and its theme must already
     * be available when the holder is built.
     */
    AddressEntryHolder(View view, RecordFormFragment fragment) {
        super(view);
        this.fragment = fragment;
        fonts = FontProvider.getInstance(view.getContext());
        findViews();
    }

    /**
     * bind runs this before filling the inputs, so a recycled holder shows empty inputs when the
     * new entry has no data object yet.
     */
    private void clearFields() {
        address1Input.setText("");
        streetInput.setText("");
        stateInput.setText("");
        cityInput.setText("");
        pinCodeInput.setText("");
        countryInput.setText("");
        gstnInput.setText("");
        landmarkInput.setText("");
    }

    /**
     * Walks from the field values to the parent object by parentId, then to its "data" array, then
     * to the element at pos. The parent object and the data array must already exist. Only the
     * element itself may be absent, and then the result is null.
     */
    private JSONObject currentData() {
        return fragment.activity.getFieldValues()
                .optJSONObject(item.optString("parentId"))
                .optJSONArray("data")
                .optJSONObject(item.optInt("pos"));
    }

    /**
     * The watcher reads the item field at the moment of the change rather than capturing it. One
     * set of watchers therefore serves whichever entry is currently bound.
     */
    private TextWatcher createTextWatcher(EditText input, String key) {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made by bind while it fills the inputs are skipped, so loading an entry
                // neither writes it back nor triggers linked updates.
                if (!updating) {
                    JSONObject data = currentData();
                    if (data == null) {
                        // No object at pos yet, so a new one is created and stored at that index.
                        // org.json pads the gap with nulls, so pos 2 in an empty array gives
                        // [null, null, {}].
                        data = new JSONObject();
                        try {
                            fragment.activity.getFieldValues()
                                    .optJSONObject(item.optString("parentId"))
                                    .optJSONArray("data")
                                    .put(item.optInt("pos"), data);
                        } catch (JSONException e) {
                            // put throws for a negative pos. The edit is then dropped and nothing
                            // else runs.
                            return;
                        }
                    }
                    // The text is stored trimmed, so "  12 " is saved as "12".
                    JsonUtils.put(data, key, input.getText().toString().trim());
                    // Empty text removes the key instead of keeping an empty string.
                    if (data.optString(key).equals("")) {
                        data.remove(key);
                    }
                    // The clear button is shown only while the field values hold a key equal to
                    // currentItem's _id.
                    if (fragment.activity.getFieldValues().has(currentItem.optString("_id"))) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                    fragment.updateLinkedObjects(item);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    private void findViews() {
        address1Input = itemView.findViewById(R.id.address1);
        streetInput = itemView.findViewById(R.id.street);
        errorText = itemView.findViewById(R.id.errorMsg);
        stateInput = itemView.findViewById(R.id.state);
        cityInput = itemView.findViewById(R.id.city);
        pinCodeInput = itemView.findViewById(R.id.pinCode);
        gstnInput = itemView.findViewById(R.id.gstn);
        landmarkInput = itemView.findViewById(R.id.landMark);
        countryInput = itemView.findViewById(R.id.country);
        mapIcon = itemView.findViewById(R.id.mapIcon);
        labelText = itemView.findViewById(R.id.lbl);
        dividerLine = itemView.findViewById(R.id.line);
        clearButton = itemView.findViewById(R.id.clearButton);
        applyTheme();
        applyTextStyles();
    }

    private void applyTextStyles() {
        address1Input.setTypeface(fonts.getTypeface());
        streetInput.setTypeface(fonts.getTypeface());
        stateInput.setTypeface(fonts.getTypeface());
        cityInput.setTypeface(fonts.getTypeface());
        countryInput.setTypeface(fonts.getTypeface());
        pinCodeInput.setTypeface(fonts.getTypeface());
        gstnInput.setTypeface(fonts.getTypeface());
        landmarkInput.setTypeface(fonts.getTypeface());
        address1Input.setTextColor(fragment.activity.theme.inputTextColor);
        streetInput.setTextColor(fragment.activity.theme.inputTextColor);
        stateInput.setTextColor(fragment.activity.theme.inputTextColor);
        cityInput.setTextColor(fragment.activity.theme.inputTextColor);
        countryInput.setTextColor(fragment.activity.theme.inputTextColor);
        pinCodeInput.setTextColor(fragment.activity.theme.inputTextColor);
        gstnInput.setTextColor(fragment.activity.theme.inputTextColor);
        landmarkInput.setTextColor(fragment.activity.theme.inputTextColor);
    }

    /**
     * Inputs are filled only between raising and lowering updating. The watchers are added after
     * it is lowered, so no value loaded here is written back.
     */
    @Override
    public void bind(JSONObject item) {
        this.item = item;
        bindLabelAndError();
        updating = true;
        // The GSTN input appears only for items with gstnEnabled true; otherwise it is hidden but
        // still cleared and filled like the others.
        if (item.optBoolean("gstnEnabled")) {
            gstnInput.setVisibility(View.VISIBLE);
        } else {
            gstnInput.setVisibility(View.GONE);
        }
        clearFields();
        // Keys missing from the entry come back from optString as "", so those inputs stay empty.
        JSONObject addressData = currentData();
        if (addressData != null) {
            address1Input.setText(addressData.optString("name"));
            streetInput.setText(addressData.optString("street"));
            stateInput.setText(addressData.optString("state"));
            cityInput.setText(addressData.optString("city"));
            pinCodeInput.setText(addressData.optString("postal_code"));
            countryInput.setText(addressData.optString("country"));
            gstnInput.setText(addressData.optString("gstn"));
            landmarkInput.setText(addressData.optString("landmark"));
        }
        updating = false;
        if (!watchersAdded) {
        watchersAdded = true;
        address1Input.addTextChangedListener(createTextWatcher(address1Input, "name"));
        streetInput.addTextChangedListener(createTextWatcher(streetInput, "street"));
        stateInput.addTextChangedListener(createTextWatcher(stateInput, "state"));
        cityInput.addTextChangedListener(createTextWatcher(cityInput, "city"));
        pinCodeInput.addTextChangedListener(createTextWatcher(pinCodeInput, "postal_code"));
        countryInput.addTextChangedListener(createTextWatcher(countryInput, "country"));
        gstnInput.addTextChangedListener(createTextWatcher(gstnInput, "gstn"));
        landmarkInput.addTextChangedListener(createTextWatcher(landmarkInput, "landmark"));
        }
        // Without checkIn the listener is removed as well as the icon hidden. A recycled holder
        // then cannot open the map for an entry that has no check-in.
        if (this.item.optBoolean("checkIn")) {
            mapIcon.setOnClickListener(createMapClickListener());
            mapIcon.setVisibility(View.VISIBLE);
        } else {
            mapIcon.setOnClickListener(null);
            mapIcon.setVisibility(View.GONE);
        }
        // The pos is stored on the button at bind time and read back on click. The removed index
        // is therefore the pos of the entry bound when the click happens.
        clearButton.setTag(item.optInt("pos"));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray dataArray = fragment.activity.getFieldValues()
                        .optJSONObject(item.optString("parentId"))
                        .optJSONArray("data");
                if (dataArray != null) {
                    // Remove this entry from the parent's data and its summary values
                    List<Integer> indexToRemove = new ArrayList<>();
                    indexToRemove.add((int) view.getTag());
                    // The array returned by removeIndices is stored back as the parent's "data".
                    dataArray = JsonUtils.removeIndices(indexToRemove, dataArray);
                    JsonUtils.put(fragment.activity.getFieldValues().optJSONObject(item.optString("parentId")),
                            "data", dataArray);
                    JSONArray summaryArray = currentItem.optJSONArray("summary_values");
                    // Summary values are passed the same index list, so they stay aligned with the
                    // data array.
                    summaryArray = removeIndicesAndReindex(indexToRemove, summaryArray);
                    JsonUtils.put(currentItem, "summary_values", summaryArray);
                    // The parent row is found by its id in the adapter's field list and redrawn,
                    // so the removed entry disappears from the screen.
                    int position = fragment.adapter.getFieldList().indexOf(item.optString("parentId"));
                    fragment.adapter.notifyItemChanged(position);
                }
            }
        });
    }

    /**
     * When neither fine nor coarse location is granted, this only asks for fine location, and the
     * user must tap again after granting. Otherwise it opens FeedMapActivity with the entry's ids,
     * pos (-1 when absent), currentItem as JSON and, when present, the parent's values as a JSON
     * string. The result returns to the fragment under the table-field request code.
     */
    public View.OnClickListener createMapClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(fragment.getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(fragment.getContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(fragment.activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            111);
                } else {
                    Intent intent = new Intent(fragment.activity, FeedMapActivity.class);
                    intent.putExtra("_id", item.optString("_id"));
                    intent.putExtra("parentId", item.optString("parentId"));
                    intent.putExtra("pos", item.optInt("pos", -1));
                    intent.putExtra("field", currentItem.toString());
                    if (fragment.activity.getFieldValues().optJSONObject(item.optString("parentId")) != null) {
                        intent.putExtra("location", fragment.activity.getFieldValues()
                                .optJSONObject(item.optString("parentId")).toString());
                    }
                    fragment.startActivityForResult(intent, FormPageFragment.DYNAMIC_LOCATON_CHANGED_TABLE_FIELD);
                }
            }
        };
    }

    public void bindLabelAndError() {
        labelText.setText(item.optString("lbl"));
        // findViewById returns null when the layout has no errorMsg view, so the error text is set
        // only if the view was found.
        if (errorText != null) {
            errorText.setText(item.optString("errorMessage"));
        }
    }

    /**
     * Runs from findViews before any bind. Each optional view is themed only when the layout has
     * it.
     */
    public void applyTheme() {
        if (labelText != null) {
            labelText.setTextColor(fragment.activity.theme.labelColor);
            labelText.setTypeface(fonts.getTypeface());
        }
        if (dividerLine != null) {
            dividerLine.setBackgroundColor(fragment.activity.theme.lineColor);
        }
        if (clearButton != null) {
            clearButton.setColorFilter(fragment.activity.theme.iconTint);
            clearButton.setImageResource(fragment.activity.theme.clearIcon);
        }
    }
}
