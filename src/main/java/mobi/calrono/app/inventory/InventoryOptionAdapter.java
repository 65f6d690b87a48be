/*
 * Shows the options of the filter chosen in InventoryFilterActivity. Rows are plain text, or carry
 * a colour swatch when the filter's field_code is "colors". setFilter loads the field code and
 * options. The view type derived from the field code selects both the layout in layouts and the
 * holder class. Every holder bolds its label and tints its tick when the option's "_id" is in
 * activity.selectedOptions under the selected filter's "_id". A click calls activity.toggleOption
 * and rebinds that single row.
 */
package mobi.calrono.app.inventory;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryOptionAdapter extends RecyclerView.Adapter<InventoryOptionAdapter.OptionViewHolder> {

    JSONArray options;
    InventoryFilterActivity activity;
    /**
     * Starts empty so getItemViewType returns 0 before any filter is set.
     */
    String fieldCode = "";

    /**
     * Indexed by view type: 0 is the text layout and 1 the colour layout. The order must match
     * getItemViewType and onCreateViewHolder.
     */
    int[] layouts = new int[]{
        R.layout.filter_item_text,
        R.layout.filter_item_color
    };

    int selectedColor;
    int unselectedColor;
    Typeface selectedFont;
    Typeface regularFont;

    InventoryOptionAdapter(InventoryFilterActivity _activity){
        activity = _activity;
        // Tints for the tick icon in the selected and unselected states.
        selectedColor = Color.parseColor("#FF5871EF");
        unselectedColor = Color.parseColor("#FFDEDEDE");
        selectedFont = FontProvider.getInstance(_activity.getApplicationContext()).getBoldTypeface();
        regularFont = FontProvider.getInstance(_activity.getApplicationContext()).getRegularTypeface();
    }

    /**
     * The base constructor leaves root, label and tick null; each subclass must assign them before
     * applyStyle runs.
     */
    public abstract class OptionViewHolder extends RecyclerView.ViewHolder {


        View root;
        TextView label;
        ImageView tick;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void bind(JSONObject object);

        public void applyStyle(JSONObject object){
            if(isSelected(object)){
                label.setTypeface(selectedFont);
                tick.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                label.setTypeface(regularFont);
                tick.setColorFilter(unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Looks up the selection list of the filter being shown; an option counts as unselected
         * when that filter has no list. This requires activity.selectedFilter to be non-null.
         */
        public boolean isSelected(JSONObject object){
            if(activity.selectedOptions.get(activity.selectedFilter.optString("_id")) != null){
                return activity.selectedOptions.get(activity.selectedFilter.optString("_id")).contains(object.optString("_id"));
            }
            return false;
        }
    }



    private class TextOptionHolder extends OptionViewHolder {

        public TextOptionHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            label = itemView.findViewById(R.id.lbl);
            tick = itemView.findViewById(R.id.tick);
        }

        public void bind(JSONObject object){
            label.setText(object.optString("lbl"));
            applyStyle(object);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.toggleOption(object);
                    // Rebinds only this row, so its font and tick reflect the toggled state.
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }
    }

    private class ColorOptionHolder extends OptionViewHolder {

        View colorView;

        public ColorOptionHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            label = itemView.findViewById(R.id.lbl);
            colorView = itemView.findViewById(R.id.colorView);
            tick = itemView.findViewById(R.id.tick);
        }

        public void bind(JSONObject object){
            label.setText(object.optString("lbl"));
            // An invalid colour string throws inside parseColor. The exception is printed, and the
            // swatch keeps whatever background the recycled view already had.
            try {
                colorView.setBackgroundColor(Color.parseColor(object.optString("code")));
            } catch (Exception e){
                e.printStackTrace();
            }
            applyStyle(object);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.toggleOption(object);
                    notifyItemChanged(getAdapterPosition());
                }
            });

        }
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        holder.bind(options.optJSONObject(position));
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);

        // View type 1 gets the swatch holder; any other value gets the text holder.
        if(viewType == 1){
            return new ColorOptionHolder(view);
        } else {
            return new TextOptionHolder(view);
        }

    }

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row of one filter shares a single type, chosen by the filter's field code.
        if(fieldCode.equals("colors")){
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Does not notify the adapter; the caller must refresh the list after switching filters.
     */
    public void setFilter(JSONObject filter){
        fieldCode = filter.optString("field_code");
        options = filter.optJSONArray("options");
    }
}
