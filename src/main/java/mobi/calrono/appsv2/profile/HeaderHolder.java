/*
 * Shows a form row as a section heading: the constructor adds one bold label to the row's layout,
 * and bind fills it with the field's label.
 */
package mobi.calrono.appsv2.profile;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A section title of the profile form.
 */
public class HeaderHolder extends ProfileFieldHolder {
    TextView title;

    public HeaderHolder(View view, Activity activity) {
        super(view);
        title = addLabel();
        title.setTypeface(null, Typeface.BOLD);
        // With a bare number, setTextSize takes scaled pixels, so 18 follows the user's font size
        // setting.
        title.setTextSize(18);
    }

    @Override
    public void bind(JSONObject value) {
        item = value;
        title.setText(labelOf(value));
    }
}
