package mobi.calrono.appsv2.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

/**
 * A row of the profile form. Each field row shows the field's label and edits its "value" in
 * place, so the adapter's items hold the answers. The rows are built into the row layout's
 * LinearLayout.
 */
public abstract class ProfileFieldHolder extends RecyclerView.ViewHolder {
    protected JSONObject item;

    public ProfileFieldHolder(View view) {
        super(view);
    }

    public abstract void bind(JSONObject value);

    protected LinearLayout container() {
        return (LinearLayout) itemView;
    }

    protected TextView addLabel() {
        TextView label = new TextView(itemView.getContext());
        label.setPadding(0, 16, 0, 0);
        container().addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return label;
    }

    protected String labelOf(JSONObject field) {
        return field.optString("label", field.optString("name"));
    }

    protected void setValue(Object value) {
        if (item != null) JsonUtils.put(item, "value", value);
    }
}
