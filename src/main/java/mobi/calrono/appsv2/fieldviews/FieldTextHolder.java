package mobi.calrono.appsv2.fieldviews;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only row showing a field's label and text. The whole row is hidden when the text is blank.
 */
public class FieldTextHolder extends FieldViewHolder {
    TextView valueView;
    TextView label;
    View itemView;
    LinearLayout container;

    AppReportActivity fieldActivity;
    RecordFormFragment fragment;


    public FieldTextHolder(View itemView) {
        super(itemView);

    }
    @Override
    public void setHost(RecordFormFragment fragment){
        this.fragment=fragment;
        // The host activity must be an AppFieldDisplyActivity, or this cast throws.
        this.fieldActivity = (AppFieldDisplyActivity) fragment.getActivity();
        label=itemView.findViewById(R.id.lbl);
        valueView=itemView.findViewById(R.id.value);
        container=itemView.findViewById(R.id.container);
    }

    @Override
    public void bindData(JSONObject obj,int position){

        label.setText(obj.optString("lbl"));
        // Labels are hidden in the "contacts" app and shown everywhere else; both branches are
        // needed for recycled rows.
        if(fieldActivity.appCode.equals("contacts")) {
            label.setVisibility(View.GONE);
        }else{
            label.setVisibility(View.VISIBLE);
        }
        String text=obj.optString("text");
        // A "ddDisply" value holds a JSON array and only its size is shown, so three entries
        // display as "3 item". Text that does not parse as an array is shown unchanged.
        if(obj.optString("sub_type").equals("ddDisply")){
            JSONArray array= JsonUtils.parseArray(text);
            if(array!=null)
            text=array.length()+" item";
        }
        // Whitespace-only text counts as empty and hides the container.
        if(!text.trim().equals("")) {
            valueView.setText(text);
            container.setVisibility(View.VISIBLE);
        }else{
            valueView.setText("");
            container.setVisibility(View.GONE);
        }

        label.setTextColor(fieldActivity.theme.labelColor);
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });




    }

    @Override
    public void collectEditable(FormDataBuilder fieldProcessor, ArrayList<JSONObject> repeatingFields, JSONObject previousField, String path, JSONObject itemNode) {

    }

    @Override
    public void collectDisplay(FormDataBuilder fieldProcessor, ArrayList<JSONObject> repeatingFields, JSONObject previousField, String newValue, JSONObject node) {
        Log.v("","");
    }

    @Override
    public void collectRepeating(FormDataBuilder fieldProcessor, ArrayList<JSONObject> repeatingFields, JSONObject previousField, String path, JSONObject itemNode) {

    }

    @Override
    public void onDone() {

    }


}
