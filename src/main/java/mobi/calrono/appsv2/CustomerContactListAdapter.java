/*
 * Binds a caller-filled list of report JSON objects to row views. Each report becomes three text
 * labels and an avatar, driven by the slot configs in summaryFields. Each slot ("leftTopLbl",
 * "leftMiddleLbl", "leftBottomLbl", "name", "image") is looked up in summaryFields and resolved
 * against the report by one of two FieldValueResolvers; a missing slot yields an empty string.
 * Selection is shared with the caller through the selectedItems map it passes in. toggle() edits
 * that map and asks for the row to be bound again, and binding reads the map back to set the
 * checkbox.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer and contact rows: an avatar (the first image of the summary "image" field, or the
 * initial of the name on one of the 20 colours), then the three summary labels. In select mode
 * each row has a checkbox; selection lives in selectedItems, keyed by the report "_id". Taps and
 * long presses go to the listener.
 */
public class CustomerContactListAdapter extends RecyclerView.Adapter<CustomerContactListAdapter.ReportHolder> {

    /**
     * Picked by row position modulo the 20 entries, not by the name, so row 23 takes colors[3] and
     * a record's colour changes if its row moves.
     */
    public static final String[] colors = {
            "#e57373", "#f06292", "#ba68c8", "#9575cd", "#7986cb",
            "#64b5f6", "#4fc3f7", "#4dd0e1", "#4db6ac", "#81c784",
            "#aed581", "#dce775", "#fff176", "#ffd54f", "#ffb74d",
            "#ff8a65", "#a1887f", "#90a4ae", "#f44336", "#3f51b5"};

    /**
     * Starts empty and is filled or replaced by the caller; getItemCount still guards against it
     * being set to null.
     */
    public ArrayList<JSONObject> reports = new ArrayList<>();
    /**
     * The caller's own map, not a copy, so selections made here are visible to the caller; keyed
     * by each report's "_id" string.
     */
    public Map<String, JSONObject> selectedItems;
    private final Context context;
    /**
     * Maps slot keys to field configs; may be null, in which case every label and the image
     * resolve to empty.
     */
    private final JSONObject summaryFields;
    private final boolean selectMode;
    private final boolean multiSelect;
    private final AppTheme theme;
    private final ItemActionListener listener;
    /**
     * Labels resolve in the "summary_fields" context and the avatar image in the "data_fetch"
     * context, so each slot type keeps its own resolver.
     */
    private final FieldValueResolver labelResolver = new FieldValueResolver("summary_fields");
    private final FieldValueResolver imageResolver = new FieldValueResolver("data_fetch");

    public CustomerContactListAdapter(Context context, JSONObject summaryFields, Map<String, JSONObject> selectedItems,
                              boolean selectMode, boolean multiSelect, AppTheme theme, ItemActionListener listener) {
        this.context = context;
        this.summaryFields = summaryFields;
        this.selectedItems = selectedItems;
        this.selectMode = selectMode;
        this.multiSelect = multiSelect;
        this.theme = theme;
        this.listener = listener;
    }

    class ReportHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView initialView;
        ImageView imageView;
        TextView topView;
        TextView middleView;
        TextView bottomView;

        ReportHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.chk);
            initialView = itemView.findViewById(R.id.initial);
            imageView = itemView.findViewById(R.id.profile_image);
            topView = itemView.findViewById(R.id.leftTopLbl);
            middleView = itemView.findViewById(R.id.leftMiddleLbl);
            bottomView = itemView.findViewById(R.id.leftBottomLbl);
        }
    }

    @NonNull
    @Override
    public ReportHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are built.
        View view = LayoutInflater.from(context).inflate(R.layout.report_list_item3, parent, false);
        return new ReportHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ReportHolder holder, int position) {
        JSONObject report = reports.get(position);
        String top = label("leftTopLbl", report);
        holder.topView.setText(top);
        holder.middleView.setText(label("leftMiddleLbl", report));
        holder.bottomView.setText(label("leftBottomLbl", report));

        // An empty path means no usable image, which switches the row to the letter avatar below.
        String image = firstImage(report);
        if (!image.equals("")) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.initialView.setVisibility(View.GONE);
            ImageLoader.loadThumbnail(image, holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.initialView.setVisibility(View.VISIBLE);
            String name = label("name", report);
            // Falls back to the top label when the name slot is blank; for example, name "" and
            // top "  acme " give the initial "A".
            if (name.trim().equals("")) name = top;
            holder.initialView.setText(name.trim().equals("") ? "" : name.trim().substring(0, 1).toUpperCase());
            holder.initialView.setBackgroundColor(Color.parseColor(colors[position % colors.length]));
        }

        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // Set on every bind because recycled holders keep the previous row's checked state; a null
        // map shows every box unchecked.
        holder.checkBox.setChecked(selectedItems != null && selectedItems.containsKey(report.optString("_id")));
        // Listeners are set again on each bind, and the position is read when tapped, not captured
        // here, so moved rows report their current position.
        holder.checkBox.setOnClickListener(v -> toggle(holder));
        holder.itemView.setOnClickListener(v -> {
            // Only multi-select mode turns a row tap into a toggle; in single-select or normal
            // mode the tap goes straight to the listener.
            if (selectMode && multiSelect) {
                toggle(holder);
            } else {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(v, holder.getAdapterPosition());
            // Returning true consumes the long press, so the row's plain click does not also fire.
            return true;
        });
    }

    /**
     * Multi-select toggles the row in selectedItems; single select hands the tap to the listener.
     */
    private void toggle(ReportHolder holder) {
        int position = holder.getAdapterPosition();
        // getAdapterPosition gives -1 when the holder is no longer laid out, such as during a
        // removal, so a late tap does nothing.
        if (position < 0) return;
        if (!multiSelect) {
            listener.onItemClick(holder.itemView, position);
            return;
        }
        JSONObject report = reports.get(position);
        String id = report.optString("_id");
        // Reports sharing an "_id", including ones without it (optString gives ""), share one map
        // entry and toggle together.
        if (selectedItems.containsKey(id)) {
            selectedItems.remove(id);
        } else {
            selectedItems.put(id, report);
        }
        // Binding the row again refreshes its checkbox from the map.
        notifyItemChanged(position);
    }

    private String label(String key, JSONObject report) {
        if (summaryFields == null || summaryFields.optJSONObject(key) == null) return "";
        return labelResolver.resolve(summaryFields.optJSONObject(key), report).toString();
    }

    private String firstImage(JSONObject report) {
        if (summaryFields == null || summaryFields.optJSONObject("image") == null) return "";
        // The resolved value may be a JSONArray already or its text form; text that fails to parse
        // gives no image.
        Object value = imageResolver.resolve(summaryFields.optJSONObject("image"), report);
        JSONArray images = null;
        if (value instanceof JSONArray) {
            images = (JSONArray) value;
        } else if (!FieldValueResolver.isBlank(value)) {
            try {
                images = new JSONArray(value.toString());
            } catch (Exception e) {
                return "";
            }
        }
        // Only the first entry counts, and it must be an object. A missing "filepath" gives "",
        // which shows the initial instead.
        if (images != null && images.optJSONObject(0) != null) {
            return images.optJSONObject(0).optString("filepath");
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return reports != null ? reports.size() : 0;
    }
}
