package mobi.calrono.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.LinkedHashMap;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users to pick from, each with a check box. Checked users are kept in selectedUsers by "_id", in
 * the order they were checked. A user the server marks "selected" shows checked and can't be
 * changed.
 */
public class AssignUserAdapter extends BaseAdapter {
    public JSONArray items;
    public LinkedHashMap<String, JSONObject> selectedUsers = new LinkedHashMap<>();
    Context context;

    public AssignUserAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items != null ? items : new JSONArray();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.assign_user_item, parent, false);
        }
        JSONObject user = items.optJSONObject(position);
        TextView name = convertView.findViewById(R.id.name);
        CheckBox checkBox = convertView.findViewById(R.id.checkBox);
        name.setText(user.optString("name"));
        checkBox.setChecked(user.optBoolean("selected") || selectedUsers.containsKey(user.optString("_id")));
        checkBox.setEnabled(!user.optBoolean("selected"));
        return convertView;
    }
}
