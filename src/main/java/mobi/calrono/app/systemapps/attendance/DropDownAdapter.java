/*
 * Shows each place object as a two-line row, its name above its address. setItems only swaps the
 * list, so the view redraws once the caller notifies the adapter of the change.
 */
package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The places the user can record an action at: nearby offices or a place found nearby, by name
 * with their address.
 */
class DropDownAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<JSONObject> items;

    DropDownAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 and getView is never asked for a
        // row.
        this.items = items != null ? items : new ArrayList<>();
    }

    void setItems(ArrayList<JSONObject> items) {
        this.items = items != null ? items : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points at a different place after setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a fresh row is inflated from the platform's
        // two-line layout, and its texts are overwritten below.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // A place without a name or address key shows a blank line there instead of failing.
        JSONObject place = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(place.optString("name"));
        ((TextView) row.findViewById(android.R.id.text2)).setText(place.optString("address"));
        return row;
    }
}
