/*
 * Backs a list of the channel_categories string array with the platform's checked-row layout; each
 * item is its string, and its id is its position.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import mobi.calrono.app.fair_exports.R;

/**
 * The channel categories, one checkable row each; the row of the category passed in is checked.
 */
public class CategoryAdapter extends BaseAdapter {

    /**
     * This field is public and read on every call, so a caller that replaces it must notify the
     * adapter.
     */
    public String[] categories;
    private final String selected;
    private final LayoutInflater inflater;

    public CategoryAdapter(Context context, String selected) {
        this.categories = context.getResources().getStringArray(R.array.channel_categories);
        this.selected = selected;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return categories.length;
    }

    @Override
    public Object getItem(int position) {
        return categories[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; setChecked below runs every time, so the row does not keep an
        // old check.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
        }
        CheckedTextView row = (CheckedTextView) convertView;
        row.setText(categories[position]);
        // Matched ignoring case; a null selection checks no row, and rows with the same name are
        // all checked.
        row.setChecked(categories[position].equalsIgnoreCase(selected));
        return convertView;
    }
}
