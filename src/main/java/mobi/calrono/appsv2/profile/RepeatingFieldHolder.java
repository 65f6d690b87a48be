/*
 * Edits a list field as multi-line text. bind joins the item's "value" array into the box, one
 * entry per line. When the box loses focus, its lines are split, trimmed and written back as a new
 * array through setValue. Nothing is stored while typing, only when focus leaves the box.
 */
package mobi.calrono.appsv2.profile;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A repeating text field of the profile form: one value per line, kept as an array.
 */
public class RepeatingFieldHolder extends ProfileFieldHolder {
    TextView label;
    EditText input;

    public RepeatingFieldHolder(View view, Activity activity) {
        super(view);
        label = addLabel();
        input = new EditText(view.getContext());
        input.setMinLines(2);
        container().addView(input);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Skips the moment focus is gained, and a holder that has not been bound yet.
                if (hasFocus || item == null) return;
                JSONArray values = new JSONArray();
                for (String line : input.getText().toString().split("\n")) {
                    // Blank lines are dropped and the kept lines are trimmed, so the text "a", "",
                    // " b " is stored as ["a","b"].
                    if (!line.trim().equals("")) values.put(line.trim());
                }
                setValue(values);
            }
        });
    }

    @Override
    public void bind(JSONObject value) {
        item = value;
        label.setText(labelOf(value));
        JSONArray values = value.optJSONArray("value");
        StringBuilder text = new StringBuilder();
        for (int i = 0; values != null && i < values.length(); i++) {
            if (text.length() > 0) text.append("\n");
            text.append(values.optString(i));
        }
        input.setText(text.toString());
    }
}
