package mobi.calrono.appsv2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.fieldviews.RepeatingRowHolder;
import mobi.calrono.appsv2.fieldviews.RepeatingItemHolder;
import mobi.calrono.appsv2.fieldviews.RepeatingListItemHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of a repeating field: one per entry of its "summary_values". A grid field shows each
 * row as three columns under the grid header, any other as a top label with two label/value pairs.
 * Every row holder gets the field itself as its data, so a tap opens the field's linked page on
 * that row.
 */
public class SummaryAdapter extends RecyclerView.Adapter<RepeatingRowHolder> {
    private static final int LIST = 0, GRID = 1;

    private final RecordFormFragment host;
    private JSONArray values = new JSONArray();
    private JSONObject field = new JSONObject();

    public SummaryAdapter(RecordFormFragment host) {
        this.host = host;
    }

    /**
     * A null array shows no rows.
     */
    public void setValues(JSONArray values, JSONObject field) {
        this.values = values != null ? values : new JSONArray();
        this.field = field;
    }

    @Override
    public int getItemViewType(int position) {
        return field.optString("displayType").equals("grid") || field.optString("displyType").equals("grid") ? GRID : LIST;
    }

    @NonNull
    @Override
    public RepeatingRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == GRID) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_repeating_item_holder, parent, false);
            return new RepeatingItemHolder(view, host);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_summary_item_holder2, parent, false);
        return new RepeatingListItemHolder(view, host);
    }

    @Override
    public void onBindViewHolder(@NonNull RepeatingRowHolder holder, int position) {
        holder.data = field;
        holder.bindData(values.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return values.length();
    }
}
