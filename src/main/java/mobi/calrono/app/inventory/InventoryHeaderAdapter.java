/*
 * Lists the filter headers of InventoryFilterActivity. Each row shows its label and how many
 * options are selected under it, and the row whose "_id" matches activity.selectedFilter is
 * highlighted. A click switches directly only when the current filter's selection equals
 * savedSelection; otherwise the activity is asked to confirm the change. Either way, the clicked
 * id becomes currentFilterId and its selection is cloned into savedSelection, which the next click
 * compares against.
 */
package mobi.calrono.app.inventory;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryHeaderAdapter extends RecyclerView.Adapter{

    int normalColor;
    int selectedColor;
    JSONArray items;
    InventoryFilterActivity activity;

    InventoryHeaderAdapter(InventoryFilterActivity _activity){
        activity = _activity;
        // The selected row gets a white background against the grey of the other rows.
        normalColor = Color.parseColor("#f2f2f2");
        selectedColor = Color.parseColor("#ffffff");
    }


    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView countLabel;
        View root;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.lbl);
            countLabel = itemView.findViewById(R.id.selectedCount);
            root = itemView;
        }

        public void bind(JSONObject object){

            label.setText(object.optString("lbl"));

            // Headers are matched to the selected filter by "_id", not by position.
            if(activity.selectedFilter != null && activity.selectedFilter.optString("_id").equals(object.optString("_id"))){
                root.setBackgroundColor(selectedColor);
            } else {
                root.setBackgroundColor(normalColor);
            }

            countLabel.setText(formatCount(object));

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored while the activity reports it is busy.
                    if(!activity.isBusy()) {
                        // The snapshot taken when the current filter was entered is compared with
                        // its live selection; equal means no unsaved changes, so the switch needs
                        // no confirmation.
                        if (activity.isSameSelection(activity.savedSelection, activity.selectedOptions.get(activity.currentFilterId))) {
                            activity.selectFilter(object);
                            // Rebinds every row so the highlight moves to the new filter.
                            notifyDataSetChanged();
                        } else {
                            activity.confirmFilterChange(true, object.optString("_id"));
                        }

                        activity.currentFilterId = object.optString("_id");

                        // Cloned so that later toggles on the live list do not change the
                        // snapshot; null when the filter has no selection list yet.
                        activity.savedSelection = activity.selectedOptions.get(object.optString("_id")) != null
                                ? (ArrayList<String>) activity.selectedOptions.get(object.optString("_id")).clone()
                                : null;
                    }

                }
            });

        }
    }

    /**
     * Yields an empty string when nothing is selected and the count otherwise; three selected ids
     * show "3".
     */
    private String formatCount(JSONObject object){

        ArrayList<String> ids = activity.selectedOptions.get(object.optString("_id"));
        if(ids == null || ids.size() == 0){
            return "";
        } else {
            return String.valueOf(ids.size());
        }

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.length();
    }

    /**
     * Does not notify the adapter; the caller must refresh the list.
     */
    public void setItems(JSONArray _items){
        items = _items;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((HeaderViewHolder) holder).bind(items.optJSONObject(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.inventory_filter_header_item, parent, false);
        return new HeaderViewHolder(root);
    }
}
