/*
 * Backs a list view with a JSON array and fills the one text view of each row. getView reuses
 * convertView when it is given and inflates a row only when it is not. The text comes from the
 * "address" key or from the entry itself, depending on the action.
 */
package mobi.calrono.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the pick list. For the "address" action each item is an address object and its
 * "address" text is shown; for any other action the items are plain strings.
 */
public class PickItemAdapter extends BaseAdapter {
    JSONArray items;
    Context context;
    String action;

    public PickItemAdapter(JSONArray items, Context context, String action) {
        // A null array becomes an empty one, so getCount returns 0 and no method needs a null
        // check.
        this.items = items != null ? items : new JSONArray();
        this.context = context;
        this.action = action;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an index out of range instead of throwing.
        return items.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow order and are not tied to entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pick_item_row, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.listItem);
        if ("address".equals(action)) {
            JSONObject address = items.optJSONObject(position);
            // A non-object entry shows an empty label, and an object without an "address" key also
            // shows empty text because optString defaults to "".
            textView.setText(address != null ? address.optString("address") : "");
        } else {
            textView.setText(items.optString(position));
        }
        return convertView;
    }
}
