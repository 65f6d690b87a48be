/*
 * Shows a static label. setHost only looks up the label view, and each bind sets its text from the
 * field's lbl, which optString turns into an empty string when lbl is absent. It stores no host or
 * data, adds no rows in any collect pass and needs no finishing.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONObject;

public class LabelFieldHolder extends FieldViewHolder {

    public LabelFieldHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setHost(RecordFormFragment host_) {
        labelView = itemView.findViewById(R.id.lbl);
    }

    @Override
    public void bindData(JSONObject f, int pos) {
        labelView.setText(f.optString("lbl"));
    }

    @Override
    public void collectRepeating(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {

    }

    @Override
    public void collectDisplay(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {

    }

    @Override
    public void collectEditable(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {

    }

    @Override
    public void onDone() {

    }
}
