/*
 * Profile form field for an address: a label and a two-line EditText added to the holder's
 * container. bind shows the stored address with item cleared so the watcher ignores that setText.
 * Each user edit writes the typed text into the value object's "address" key through setValue.
 */
package mobi.calrono.appsv2.profile;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

/**
 * An address (location field of sub type address) of the profile form; the value is an object
 * whose "address" is the text typed.
 */
public class AddressFieldHolder extends ProfileFieldHolder {
    TextView label;
    EditText input;

    public AddressFieldHolder(View view, Activity activity) {
        super(view);
        label = addLabel();
        input = new EditText(view.getContext());
        input.setMinLines(2);
        container().addView(input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (item == null) return;
                // An existing value object is reused, so its other keys survive and only "address"
                // is replaced. A value stored as a plain string is replaced by a new object.
                JSONObject address = item.optJSONObject("value") != null ? item.optJSONObject("value") : new JSONObject();
                JsonUtils.put(address, "address", s.toString());
                setValue(address);
            }
        });
    }

    @Override
    public void bind(JSONObject value) {
        // With item null the watcher returns early, so the bound text is not written back; item is
        // set only after setText.
        item = null;
        label.setText(labelOf(value));
        JSONObject address = value.optJSONObject("value");
        // The value may be an object, so {"value":{"address":"X"}} shows X, or a plain string, so
        // {"value":"X"} also shows X.
        input.setText(address != null ? address.optString("address") : value.optString("value"));
        item = value;
    }
}
