/*
 * Lists options as checkboxes labelled by "name", with the option whose "_id" equals selectedId
 * checked. Tapping a box unchecks the previously checked one. After 100 ms, if the tapped box is
 * checked, it finishes the activity. Re-choosing the current option returns result 0 with no data;
 * any other choice returns result 1 with the option JSON, the record id and the activity's field
 * JSON.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;

public class SingleSelectAdapter extends BaseAdapter{
    DropdownActivity activity;
    JSONArray options;
    /**
     * Holds the constructor's optString argument, compared with equals on every bind, so it must
     * not be null.
     */
    String selectedId;
    /**
     * Box of the currently selected option, updated whenever that option's row is bound.
     */
    CheckBox selectedBox;
    String recordId;
    String fieldKey;

    SingleSelectAdapter(DropdownActivity activity, JSONArray options, String optString, String recordId, String fieldKey) {
        this.options = options;
        this.activity = activity;
        this.selectedId = optString;
        this.recordId = recordId;
        this.fieldKey = fieldKey;
    }

    @Override
    public int getCount() {
        return options.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SingleSelectViewHolder holder ;
        if(convertView == null){
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.multi_select_item, parent, false);
            holder = new SingleSelectViewHolder();
            holder.checkBox = convertView.findViewById(R.id.chk);
            holder.checkBox.setTypeface(activity.app.fonts.regular());
            convertView.setTag(holder);
        }else{
            holder = (SingleSelectViewHolder)convertView.getTag();
        }
        // Check state is set again on each bind because views are reused for other positions.
        if(selectedId.equals(options.optJSONObject(position).optString("_id"))) {
            holder.checkBox.setChecked(true);
            selectedBox = holder.checkBox;
        }else{
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setText(options.optJSONObject(position).optString("name"));
        holder.checkBox.setTag(position);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CheckBox checkBox  = (CheckBox)view;

                // CheckBox does not override equals, so this compares identity and leaves the
                // tapped box alone.
                if(selectedBox != null && !checkBox.equals(selectedBox)){
                    selectedBox.setChecked(false);
                }

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A tap that unchecked the box leaves the activity open.
                        if (checkBox.isChecked()) {
                            Intent i = new Intent();
                            // Position comes from the tag set during binding, not from the
                            // position that was captured.
                            int pos = (int) view.getTag();
                            if (selectedId.equals(options.optJSONObject(pos).optString("_id"))) {
                                activity.setResult(0, i);
                                activity.finish();
                                return;
                            }
                            i.putExtra("data", options.optJSONObject(pos).toString());
                            i.putExtra("_id", recordId);
                            i.putExtra("field", activity.field.toString());
                            activity.setResult(1, i);
                            activity.finish();
                        }
                    }
                }, 100);


            }
        });

        return convertView;
    }

    public class SingleSelectViewHolder{
        private CheckBox checkBox;
    }
}
