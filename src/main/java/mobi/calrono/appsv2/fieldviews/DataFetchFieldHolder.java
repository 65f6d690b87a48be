/*
 * A field type with no on-screen state: setHost keeps only the activity and bindData does nothing.
 * The collect methods add entries built from resolved data-fetch values to FormDataBuilder output
 * lists.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;

import java.util.ArrayList;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONObject;

public class DataFetchFieldHolder extends FieldViewHolder {
    public DataFetchFieldHolder(View view) {
        super(view);
    }

    @Override
    public void setHost(RecordFormFragment host) {
        this.activity = (AppFieldDisplyActivity) host.getActivity();
    }

    @Override
    public void bindData(JSONObject field, int position) {
        
    }

    /**
     * sub_type is always set to "dataFetchSub", whatever subType was passed. A null or blank value
     * adds nothing.
     */
    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {
        Object value = builder.getPage().resolveDataFetch(field, builder, parentField);
        if (value == null || value.toString().trim().equals(""))
            return;
        JSONObject entry = JsonUtils.parseObject(field.toString());
        JsonUtils.put(entry, "text", value);
        JsonUtils.put(entry, "sub_type", "dataFetchSub");
        list.add(entry);
    }

    /**
     * Other sub types add a plain copy of the field, with no text set.
     */
    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {
        if (subType.equals("dataFetchSub")) {
            Object value = builder.getPage().resolveDataFetch(field, builder, parentField);
            if (value == null || value.toString().trim().equals(""))
                return;
            JSONObject entry = JsonUtils.parseObject(field.toString());
            JsonUtils.put(entry, "text", value);
            JsonUtils.put(entry, "sub_type", "dataFetchSub");
            list.add(entry);
        } else {
            list.add(JsonUtils.parseObject(field.toString()));
        }
    }

    /**
     * Adds nothing for repeating sections, and onDone below has no work either.
     */
    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> list, JSONObject field, String subType, JSONObject parentField) {

    }

    @Override
    public void onDone() {

    }
}
