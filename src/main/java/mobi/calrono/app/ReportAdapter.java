/*
 * Turns a flat JSON array of rows into a RecyclerView list in which every row uses the same
 * layout. getItemViewType reads each entry's type string, and onBindViewHolder switches on it to
 * fill title, subtitle and divider. The type changes only the text chosen, the title's weight and
 * whether the divider shows.
 */
package mobi.calrono.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of a report's workflow trail, as built by WorkflowReportFragment: a title row per stage
 * ("wfRepTitle"), then its action rows, either a linked or submitted step ("wfSubActions") or a
 * user's create, assign or close ("wfUser"). The row type is read from "displyType".
 */
public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.RowHolder> {
    static final int TYPE_TITLE = 0;
    static final int TYPE_SUB_ACTION = 1;
    static final int TYPE_USER = 2;

    Context context;
    JSONArray items;
    JSONArray stages;

    public ReportAdapter(Context context, JSONArray items, JSONArray stages) {
        this.context = context;
        // A null array becomes an empty one, so getItemCount returns 0.
        this.items = items != null ? items : new JSONArray();
        this.stages = stages;
    }

    @Override
    public int getItemViewType(int position) {
        // Any other value, including a missing key that optString turns into "", makes the row a
        // user row.
        switch (items.optJSONObject(position).optString("displyType")) {
            case "wfRepTitle":
                return TYPE_TITLE;
            case "wfSubActions":
                return TYPE_SUB_ACTION;
            default:
                return TYPE_USER;
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type picks no layout; all three types share one row, which is why every case
        // resets the typeface and divider that a recycled view may still carry.
        View view = LayoutInflater.from(context).inflate(R.layout.workflow_report_row, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        JSONObject item = items.optJSONObject(position);
        switch (getItemViewType(position)) {
            case TYPE_TITLE:
                holder.title.setText(item.optString("name"));
                holder.title.setTypeface(null, Typeface.BOLD);
                // The closed label shows only when "closed" is true; otherwise the subtitle is
                // cleared so a recycled row loses its old text.
                holder.subtitle.setText(item.optBoolean("closed") ? context.getString(R.string.report_closed) : "");
                holder.divider.setVisibility(View.GONE);
                break;
            case TYPE_SUB_ACTION:
                // When actionLbl is absent the stage name fills the title, so such a step shows
                // the stage name on both lines.
                holder.title.setText(item.optString("actionLbl", item.optString("stageName")));
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.subtitle.setText(item.optString("stageName"));
                // The divider is hidden only when disableDivider is true; an absent key keeps it
                // visible.
                holder.divider.setVisibility(item.optBoolean("disableDivider") ? View.GONE : View.VISIBLE);
                break;
            default:
                // A row without a "user" object gets an empty title, and its subtitle falls back
                // from actionLbl to the raw action value.
                JSONObject user = item.optJSONObject("user");
                holder.title.setText(user != null ? user.optString("name") : "");
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.subtitle.setText(item.optString("actionLbl", item.optString("action")));
                holder.divider.setVisibility(item.optBoolean("disableDivider") ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    class RowHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        View divider;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            divider = view.findViewById(R.id.divider);
        }
    }
}
