package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

/**
 * Click listener for a field's action icon (clear and the like). A tap on a disabled field only
 * reports that the field is disabled; otherwise onAction runs.
 */
public abstract class ActionClickListener implements View.OnClickListener {
    protected RecordFormFragment host;
    protected JSONObject field;

    public ActionClickListener(RecordFormFragment host, JSONObject field) {
        this.host = host;
        this.field = field;
    }

    public abstract void onAction();

    @Override
    public void onClick(View view) {
        if (field != null && field.optBoolean("disabled", false)) {
            JsonUtils.onDisabledFieldClicked(field, view.getContext());
            return;
        }
        onAction();
    }
}
