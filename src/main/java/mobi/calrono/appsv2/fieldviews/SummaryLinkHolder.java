/*
 * Shows one text row that, when tapped, expands its "nodes" into a flat list of detail entries and
 * opens them through AppReportActivity.openDfDetail. For each node the list gets a user entry
 * followed by one "dataFetchSub" entry per display field whose resolved value is non-blank, with
 * rating fields carrying their raw value and star settings as well. The list travels as a JSON
 * string under "fields" in a Bundle. The collect methods and onDone do nothing, so this holder
 * contributes no elements when a form is collected.
 */
package mobi.calrono.appsv2.fieldviews;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.FormDataBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryLinkHolder extends FieldViewHolder {

    View itemView;
    TextView textView;
    public  FieldValueResolver fieldResolver;
    RecordFormFragment fragment;
    AppReportActivity reportActivity;
    public SummaryLinkHolder(@NonNull View itemView) {
        super(itemView);
        this.itemView = itemView;
        // Resolves display field values against a node using the "summary_fields" setting; rating
        // entries use a second resolver built with "field_copy".
        fieldResolver = new FieldValueResolver("summary_fields");

    }

    @Override
    public void setHost(RecordFormFragment host) {
        textView = itemView.findViewById(R.id.text);
        this.fragment = host;
        // The host's activity must be an AppReportActivity, since the click handler opens the
        // detail view through it.
        this.reportActivity = (AppReportActivity) host.getActivity();
    }



    @Override
    public void bindData(JSONObject  data, int position) {

        this.textView.setText(data.optString("text"));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both arrays are read when the row is tapped, not when it is bound.
                JSONArray nodes = data.optJSONArray("nodes");
                JSONArray fields = data.optJSONArray("display_fields");
                JSONArray items = new JSONArray();

                // Each node contributes a user entry followed by its non-empty display fields.
                for (int i = 0; i < nodes.length(); i++) {


                    // Example: two nodes and three display fields, one blank for the second node,
                    // give 1+3 plus 1+2, seven entries in total.
                    items.put(buildUserEntry(nodes.optJSONObject(i)));


                    for (int j = 0; j < fields.length(); j++) {
                        JSONObject obj = new JSONObject();
                        JsonUtils.put(obj, "sub_type", "dataFetchSub");
                        JsonUtils.put(obj, "type", fields.optJSONObject(j).optString("type"));
                        JSONObject node =nodes.optJSONObject(i);

                        String resolved = fieldResolver.resolve(fields.optJSONObject(j), node).toString();
                        if (resolved == null || resolved.trim().equals("")){
                            continue;
                        }
                        JsonUtils.put(obj, "text", resolved);

                        // A field with its own "display_fields" takes its label from the first
                        // nested entry; otherwise it uses its own "lbl".
                        if (
                                fields.optJSONObject(j).optJSONArray("display_fields") != null ){
                            JsonUtils.put(obj, "lbl", fields.optJSONObject(j).optJSONArray("display_fields").optJSONObject(0).optString("lbl"));
                        }else{
                            JsonUtils.put(obj, "lbl", fields.optJSONObject(j).optString("lbl"));
                        }

                        // Rating entries also copy the unformatted value into "data" and the
                        // maxValue, halfStarEnabled and commentEnabled settings, in addition to
                        // the resolved text.
                        if (obj.optString("type").equals("rating")){
                            JsonUtils.put(obj, "data",  new FieldValueResolver("field_copy").resolve(fields.optJSONObject(j), node));
                            JsonUtils.put(obj, "maxValue",  fields.optJSONObject(j).opt("maxValue"));
                            JsonUtils.put(obj, "halfStarEnabled",  fields.optJSONObject(j).opt("halfStarEnabled"));
                            JsonUtils.put(obj, "commentEnabled",  fields.optJSONObject(j).opt("commentEnabled"));

                        }
                        items.put(obj);




                    }
                }

                Bundle b = new Bundle();
                b.putString("fields", items.toString());
                // The detail screen receives only the serialized entries, not the nodes
                // themselves.
                reportActivity.openDfDetail(fragment, b);
            }
        });

    }



    @Override
    public void collectDisplay(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject fieldData, String type, JSONObject parentField) {
        Log.v("", "");


    }

    @Override
    public void collectEditable(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject node, String type, JSONObject parentField) {

    }

    @Override
    public void collectRepeating(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject node, String type, JSONObject parentField) {

    }

    @Override
    public void onDone() {

    }


    /**
     * Wraps the node's "user" object, reparsed from its string form, in a one-element "users"
     * array on an entry of type "user".
     */
    private JSONObject buildUserEntry(JSONObject node){

        JSONObject obj = new JSONObject();

        JSONArray users = new JSONArray();
        JSONObject user  =JsonUtils.parseJson(node.optJSONObject("user").toString());
        users.put(user);

        JsonUtils.put(obj, "type",  "user");
        JsonUtils.put(obj, "users",  users);
        return obj;
    }
}
