/*
 * Shows a field's attachments as a horizontal strip of items. setHost finds the views, creates the
 * adapter with an empty array and applies the divider colour. bindData then supplies the items,
 * which are parsed once from the field's "text" JSON and kept in valuesCache under the field's
 * "_id", so later binds of the same field skip parsing. The three collect methods and onDone are
 * empty, so this field adds nothing to collected form data.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.ListItemAdapter;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentFieldHolder extends FieldViewHolder {

    RecyclerView recyclerView;
    ListItemAdapter adapter;
    /**
     * The array the adapter shows; it is the same instance that is stored in valuesCache.
     */
    JSONArray cachedValues;
    LinearLayout holder;
    View itemRoot;
    int whiteColor;
    int greyColor;

    public AttachmentFieldHolder(View itemView) {
        super(itemView);
        this.itemRoot = itemView;
    }

    @Override
    public void setHost(RecordFormFragment fragment) {
        activity = (AppFieldDisplyActivity) fragment.getActivity();
        recyclerView = itemRoot.findViewById(R.id.recycler_view);
        holder = itemRoot.findViewById(R.id.holder);
        dividerView = itemView.findViewById(R.id.line);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(fragment.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        recyclerView.setHasFixedSize(false);
        // The adapter starts with an empty array and bindData swaps in the real items, so bindData
        // must follow setHost.
        adapter = new ListItemAdapter(fragment.getActivity(), new JSONArray());
        recyclerView.setAdapter(adapter);
        whiteColor = Color.parseColor("#ffffff");
        greyColor = fragment.getResources().getColor(R.color.lightest_grey);
        dividerView.setBackgroundColor(activity.theme.lineColor);
    }

    @Override
    public void bindData(JSONObject data, int position) {

        cachedValues = valuesCache.get(data.optString("_id"));
        // Parsing and file preparation happen only on a cache miss. If parsing yields null,
        // nothing is cached, so the next bind parses again and the adapter receives null items.
        if (cachedValues == null) {
            cachedValues = JsonUtils.parseArray(data.optString("text"));
            if (cachedValues != null) {
                for (int i = 0; i < cachedValues.length(); i++) {
                    JSONObject item = cachedValues.optJSONObject(i);
                    // Only elements whose "type" is "file" go to prepareFileItem. This happens
                    // once per cached array, because this loop runs only before caching.
                    if (item.optString("type").equals("file")) {
                        JsonUtils.prepareFileItem(item, recyclerView.getContext());
                    }
                }
                valuesCache.put(data.optString("_id"), cachedValues);
            }
        }
        adapter.items = cachedValues;
        adapter.notifyDataSetChanged();
        // Both branches set a colour because holders are reused for other fields: "ddDisply" rows
        // get white and all others get transparent.
        if (data.optString("sub_type").equals("ddDisply")) {
            holder.setBackgroundColor(whiteColor);
        } else {
            holder.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void collectEditable(FormDataBuilder formData, ArrayList<JSONObject> formFields, JSONObject thisField, String fd, JSONObject data) {

    }

    @Override
    public void collectDisplay(FormDataBuilder dataBuilder, ArrayList<JSONObject> formFields, JSONObject jsonObject, String t, JSONObject linkPage) {
    }



    @Override
    public void collectRepeating(FormDataBuilder formData, ArrayList<JSONObject> formFields, JSONObject jo, String t, JSONObject rDField) {
    }

    @Override
    public void onDone() {

    }
}
