/*
 * A placeholder holder that shows nothing and adds no rows. setHost only stores the host fragment
 * and its activity; binding, the three collect methods and onDone do nothing.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;

import java.util.ArrayList;

import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONObject;

public class EmptyFieldHolder extends FieldViewHolder {

    public EmptyFieldHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setHost(RecordFormFragment host_) {
        host = host_;
        // The cast means the host fragment must belong to an AppFieldDisplyActivity; any other
        // activity makes it throw ClassCastException.
        activity = (AppFieldDisplyActivity) host.getActivity();
    }

    @Override
    public void bindData(JSONObject f, int pos) {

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
