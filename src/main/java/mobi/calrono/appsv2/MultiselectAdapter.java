/*
 * List adapter that draws each option of a JSONArray as a checkbox row showing its "name". The
 * selected map, keyed by "_id", records which options are ticked. addAll preselects options, each
 * bind sets the box from the map, and each click adds or removes the option. The activity supplies
 * the inflater and the typeface.
 */
package mobi.calrono.appsv2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.JsonArrayAdapter;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiselectAdapter extends JsonArrayAdapter {
    MultiselectActivity activity;
    /**
     * Option "_id" mapped to the option object; an id is ticked exactly when it has an entry here.
     */
    Map<String, JSONObject> selected;

    MultiselectAdapter(MultiselectActivity baseActivity, JSONArray listData) {
        super(baseActivity, listData);
        items = listData;
        activity = baseActivity;
        selected = new HashMap<String, JSONObject>();
    }


    /**
     * Adds options to the selection only and does not touch the displayed items. A repeated "_id"
     * just replaces the earlier entry.
     */
    public void addAll(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            selected.put(obj.optString("_id"), obj);
        }
    }

    public class CheckBoxHolder {
        private CheckBox checkBox;
    }


    @Override
    public int getCount() {
        return items.length();
    }

    /**
     * Every row reports no item and id 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CheckBoxHolder holder;
        // A row is inflated and given its typeface only when no recycled view is offered; later
        // binds reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.multi_select_item, parent, false);
            holder = new CheckBoxHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk);
            convertView.setTag(holder);

            holder.checkBox.setTypeface(activity.app.fontHelper.getTypeface());
        } else {
            holder = (CheckBoxHolder) convertView.getTag();
        }

        holder.checkBox.setText(items.optJSONObject(position).optString("name"));
        // The tag carries the option, and the click handler parses its string form back into a new
        // JSONObject, so the map stores that copy.
        holder.checkBox.setTag(items.optJSONObject(position));

        JSONObject option = items.optJSONObject(position);
        // The checked state is set on every bind because recycled rows keep the state of whatever
        // option they last showed.
        if (selected.get(option.optString("_id")) != null) {
            holder.checkBox.setChecked(true);

        } else {

            holder.checkBox.setChecked(false);
        }


        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v.findViewById(R.id.chk);
                JSONObject option = JsonUtils.parseObject(cb.getTag().toString());
                // The click has already toggled the box by the time this runs, so isChecked gives
                // the new state.
                if (cb.isChecked()) {
                    selected.put(option.optString("_id"), option);
                    cb.setChecked(true);
                } else {
                    selected.remove(option.optString("_id"));
                    cb.setChecked(false);

                }
            }
        });

        return convertView;
    }
}
