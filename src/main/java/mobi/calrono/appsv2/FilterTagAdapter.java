/*
 * Shows each filter tag as a tappable label and keeps the selected ones in a map keyed by id or
 * name. A tap toggles that tag, redraws every label and asks the fragment to reload its reports.
 * getSelectedTags turns the map into the array of keys the request sends.
 */
package mobi.calrono.appsv2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's filter tags above the report list. Tapping a tag selects or unselects it and reloads
 * the list filtered by the selected tags (getSelectedTags, sent as filter_tags).
 */
public class FilterTagAdapter extends RecyclerView.Adapter<FilterTagAdapter.TagHolder> {
    JSONArray tags;
    AppLandingFragment fragment;
    /**
     * Maps each selected tag's key to the tag itself; being a LinkedHashMap, it makes
     * getSelectedTags list keys in the order the tags were picked.
     */
    LinkedHashMap<String, Object> selected = new LinkedHashMap<>();

    public FilterTagAdapter(JSONArray tags, AppLandingFragment fragment) {
        this.tags = tags != null ? tags : new JSONArray();
        this.fragment = fragment;
    }

    private String keyOf(Object tag) {
        // An object tag's key is its "_id", falling back to its "name" when it has no "_id"; any
        // other tag is keyed by its string form, so two tags with the same key select and unselect
        // together.
        return tag instanceof JSONObject ? ((JSONObject) tag).optString("_id", ((JSONObject) tag).optString("name")) : String.valueOf(tag);
    }

    public JSONArray getSelectedTags() {
        JSONArray array = new JSONArray();
        for (Object tag : selected.values()) {
            // Uses the same key rule as keyOf, so the array holds ids or names rather than whole
            // tag objects.
            array.put(tag instanceof JSONObject ? ((JSONObject) tag).optString("_id", ((JSONObject) tag).optString("name")) : tag);
        }
        return array;
    }

    @NonNull
    @Override
    public TagHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TagHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_tag_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TagHolder holder, int position) {
        final Object tag = tags.opt(position);
        holder.name.setText(tag instanceof JSONObject ? ((JSONObject) tag).optString("name") : String.valueOf(tag));
        boolean isSelected = selected.containsKey(keyOf(tag));
        holder.name.setBackgroundColor(isSelected ? Color.parseColor("#1E88E5") : Color.parseColor("#E0E0E0"));
        holder.name.setTextColor(isSelected ? Color.WHITE : Color.BLACK);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by key: a second tap on the same tag removes it again.
                if (selected.containsKey(keyOf(tag))) {
                    selected.remove(keyOf(tag));
                } else {
                    selected.put(keyOf(tag), tag);
                }
                // Redraws every label because a toggled key can change the colour of several tags
                // at once.
                notifyDataSetChanged();
                fragment.refreshReports();
            }
        });
    }

    @Override
    public int getItemCount() {
        return tags.length();
    }

    class TagHolder extends RecyclerView.ViewHolder {
        TextView name;

        TagHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tag);
        }
    }
}
