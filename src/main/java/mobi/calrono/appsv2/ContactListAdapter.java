/*
 * items is set from outside; while it is null the list shows no rows. Each row fills three labels
 * by looking up the keys leftTopLbl, leftMiddleLbl and rightLbl in summaryFields, and turns the
 * matching field into text with FieldValueResolver.
 */
package mobi.calrono.appsv2;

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
 * Rows of the contact picker: each contact shows the values its app's summary fields name
 * (leftTopLbl, leftMiddleLbl, rightLbl).
 */
public class ContactListAdapter extends BaseAdapter {
    public JSONArray items;
    Context context;
    JSONObject summaryFields;
    FieldValueResolver resolver = new FieldValueResolver("summary_fields");

    public ContactListAdapter(Context context, JSONObject summaryFields) {
        this.context = context;
        this.summaryFields = summaryFields != null ? summaryFields : new JSONObject();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject gives null for a position past the end, or for an entry that is not an
        // object.
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * When summaryFields has no field under key, the contact's own value under that key is shown,
     * or "" when it has none.
     */
    private String label(String key, JSONObject contact) {
        JSONObject field = summaryFields.optJSONObject(key);
        if (field == null) return contact.optString(key);
        return FieldValueResolver.displayText(resolver.resolve(field, contact));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.customer_contact_list_item, parent, false);
            // The call button is hidden once, when the row is inflated; reused rows keep it
            // hidden.
            convertView.findViewById(R.id.call).setVisibility(View.GONE);
        }
        JSONObject contact = items.optJSONObject(position);
        ((TextView) convertView.findViewById(R.id.val1)).setText(label("leftTopLbl", contact));
        ((TextView) convertView.findViewById(R.id.val2)).setText(label("leftMiddleLbl", contact));
        ((TextView) convertView.findViewById(R.id.val3)).setText(label("rightLbl", contact));
        return convertView;
    }
}
