/*
 * Edits a single text value. bind shows the field's label and its "value", and the text watcher
 * copies every edit of the box into the bound item's "value" at once through setValue.
 */
package mobi.calrono.appsv2.profile;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A text field of the profile form.
 */
public class TextFieldHolder extends ProfileFieldHolder {
    TextView label;
    EditText input;

    public TextFieldHolder(View view, Activity activity) {
        super(view);
        label = addLabel();
        input = new EditText(view.getContext());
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
                setValue(s.toString());
            }
        });
    }

    @Override
    public void bind(JSONObject value) {
        // item is cleared while setText runs, so the watcher fired by filling the box finds no
        // item. Without this, a recycled holder would write the new row's text into the row it was
        // bound to before.
        item = null;
        label.setText(labelOf(value));
        input.setText(value.optString("value"));
        item = value;
    }
}
