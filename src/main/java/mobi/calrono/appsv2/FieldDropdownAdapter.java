/*
 * RecyclerView adapter that shows the "summary_values" array of a config object, picking one of
 * two layouts and holder types for all items together. updateData sets the values, the config and
 * the layout choice. "dd_cc" is used for dropdown or multi-select system fields and for
 * "customers" or "contacts" app codes, and "dd_wf" for everything else.
 */
package mobi.calrono.appsv2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.dropdown.DropdownFieldMatcher;
import mobi.calrono.appsv2.fieldviews.FieldSummaryHolder;
import mobi.calrono.appsv2.fieldviews.SummaryValueHolder;
import mobi.calrono.appsv2.fieldviews.SummaryItemHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldDropdownAdapter extends RecyclerView.Adapter<SummaryValueHolder> {
    public JSONArray values;
    /**
     * Indexed by getItemViewType: 0 gives field_dd_wf and 1 gives field_dd_cc.
     */
    int[] layouts = {R.layout.field_dd_wf, R.layout.field_dd_cc};
    RecordFormFragment callback;
    JSONObject config;
    String viewType;

    public FieldDropdownAdapter(RecordFormFragment fragment) {
        this.callback = fragment;
    }

    @Override
    public void onBindViewHolder(@NonNull SummaryValueHolder holder, int position) {
        // Each holder receives the whole config before binding its own entry.
        holder.data = config;
        holder.bind(values.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        // Zero until updateData supplies a config that has "summary_values".
        return values == null ? 0 : values.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item gets the same type because it depends only on the adapter-wide viewType, not
        // on the position.
        if ("dd_wf".equals(viewType)) return 0;
        return 1;
    }

    @NonNull
    @Override
    public SummaryValueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
        return createHolder(v);
    }

    private SummaryValueHolder createHolder(View v) {
        // Holder class follows the same viewType string that chose the layout, so
        // SummaryItemHolder always pairs with field_dd_cc.
        if ("dd_cc".equals(viewType)) return new SummaryItemHolder(v, callback);
        return new FieldSummaryHolder(v, callback);
    }

    public void updateData(JSONObject config) {
        values = config.optJSONArray("summary_values");
        this.config = config;
        if (DropdownFieldMatcher.Companion.isDropdownSystem(config) ||
                DropdownFieldMatcher.Companion.isMultiSelectSystem(config) ||
                config.optString("app_code").equals("customers") ||
                config.optString("app_code").equals("contacts")) {
            viewType = "dd_cc";
        } else
            viewType = "dd_wf";
    }

}
