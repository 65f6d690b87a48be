/*
 * Renders a composite, repeating text or repeating location field as a form row whose container
 * click adds one empty entry. Entries live on the activity's current page as {"data": [...]} under
 * the field's "_id". For text and location fields the new row is also appended to the field's
 * "summary_values", and the field's adapter position is redrawn so bindData can rebuild the inline
 * list. Composite entries are inserted into the host list as rows of their own instead. For form
 * collection, a repeating field yields one row per stored entry followed by this row, while a
 * single-entry field delegates to CompositeEntryHolder.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.DetailsAdapter;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.FormDataBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositeFieldHolder extends FieldViewHolder {

    LinearLayout clickableContainer;
    LinearLayout visibilityContainer;
    ImageView addButton;

    RecyclerView repeatingList;
    ImageView importContactButton;
    FieldSummaryAdapter repeatingAdapter;

    public CompositeFieldHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void setHost(RecordFormFragment host) {
        this.activity = (AppFieldDisplyActivity) host.getActivity();
        this.host = host;
        this.labelView = rootView.findViewById(R.id.lbl);
        errorView = rootView.findViewById(R.id.errorMsg);
        // clickableContainer and visibilityContainer both resolve R.id.container, so hiding the
        // row in bindData also hides the area that receives this click listener.
        clickableContainer = rootView.findViewById(R.id.container);
        clickableContainer.setOnClickListener(createContainerClickListener());
        dividerView = rootView.findViewById(R.id.line);
        visibilityContainer = rootView.findViewById(R.id.container);
        addButton = rootView.findViewById(R.id.addBtn);
        importContactButton = rootView.findViewById(R.id.importContact);
        // The add icon is tinted with the theme accent here, once per setHost, not on each bind.
        addButton.setColorFilter(activity.theme.accentColor);
        repeatingList = rootView.findViewById(R.id.rv_repeating);
        applyTheme();
    }


    public View.OnClickListener createContainerClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Composite entries become separate rows inserted through the host, while every
                // other type goes through the inline summary list.
                if (fieldData.optString("type").equals("composite")){
                    // Creates the {"data": []} wrapper on first use so the append below always has
                    // an array to write to.
                    if (activity.getCurrentPage().optJSONObject(fieldData.optString("_id")) == null) {
                        JsonUtils.put(activity.getCurrentPage(), fieldData.optString("_id"), new JSONObject());
                        JsonUtils.put(activity.getCurrentPage().optJSONObject(fieldData.optString("_id")), "data", new JSONArray());
                    }
                    activity.getCurrentPage().optJSONObject(fieldData.optString("_id")).optJSONArray("data").put(new JSONObject());
                    // Index -1 is passed to buildCompositeRow for the freshly appended entry;
                    // existing entries are built with their real index in collectRepeating.
                    JSONObject newItem = activity.buildCompositeRow(fieldData, -1);
                    host.addItem(newItem, fieldData.optString("_id"));
                }else{
                    addSummaryValue();
                }
            }
        };
    }


    // Appends an empty entry for repeating text or location fields and refreshes this row.
    private void addSummaryValue(){
        JSONObject newItem = null;
        String id = fieldData.optString("_id");

        // Same lazy creation of the {"data": []} wrapper as the composite branch, keyed by the
        // field's "_id".
        if (activity.getCurrentPage().optJSONObject(id) == null) {
            JsonUtils.put(activity.getCurrentPage(), id, new JSONObject());
            JsonUtils.put(activity.getCurrentPage().optJSONObject(id), "data", new JSONArray());
        }

        // Only "text" and "location" append a stored entry and build a row: text stores an empty
        // string and asks the new row to take focus, location stores an empty object.
        if (fieldData.optString("type").equals("text")){
            activity.getCurrentPage().optJSONObject(id).optJSONArray("data").put("");
            newItem = activity.buildContactField(fieldData, -1);
            JsonUtils.put(newItem, "focus", true);
        }else if (fieldData.optString("type").equals("location")){
            activity.getCurrentPage().optJSONObject(id).optJSONArray("data").put(new JSONObject());
            newItem = activity.buildLocationRow(fieldData, -1);
        }


        // The summary list is kept on fieldData itself, which FieldSummaryAdapter reads when
        // bindData runs again.
        JSONArray existingSummary = fieldData.optJSONArray("summary_values");

        if (existingSummary == null){
            existingSummary = new JSONArray();
        }
        existingSummary.put(newItem);
        JsonUtils.put(fieldData, "summary_values",existingSummary);

        DetailsAdapter adapter = host.adapter;
        // Redrawing this field's position makes the adapter rebind it, and bindData then attaches
        // a new FieldSummaryAdapter that includes the added row.
        int position = adapter.getFieldStore().positionOf(id);
        adapter.notifyItemChanged(position);

    }

    private void openFieldEditor(View v) {

        // The adapter position is stored on fieldData and the field is parked in
        // host.pendingObject before the contacts permission check, so the host can tell which row
        // to fill once permission is resolved.
        JsonUtils.put(fieldData, "positionInList", getAdapterPosition());
        host.pendingObject = fieldData;
        host.checkContactsPermission(179);
    }

    @Override
    public void bindData(JSONObject  data, int position) {
        fieldData = data;
        bindLabel();
        dividerView.setBackgroundColor( activity.theme.dividerColor);

        // A "ddDisply" sub-type hides the whole container, which also removes the click target for
        // adding entries.
        if (fieldData.optString("sub_type").equals("ddDisply")){
            visibilityContainer.setVisibility(View.GONE);
        }else{
            visibilityContainer.setVisibility(View.VISIBLE);
        }
        errorView.setText(fieldData.optString("errorMessage"));
        // The contact import button appears only when the field data carries a true "phone" flag.
        if (data.optBoolean("phone")) {
            importContactButton.setVisibility(View.VISIBLE);
        } else {
            importContactButton.setVisibility(View.GONE);
        }
        importContactButton.setOnClickListener(v -> openFieldEditor(v));

        // A new FieldSummaryAdapter is created on every bind, so the inline list always reflects
        // fieldData's current "summary_values".
        if (fieldData.optString("type").equals("text") || fieldData.optString("type").equals("location")){
            repeatingList.setVisibility(View.VISIBLE);
            repeatingAdapter = new FieldSummaryAdapter(host, fieldData);
            repeatingList.setAdapter(repeatingAdapter);
            repeatingAdapter.notifyDataSetChanged();
        }else {
            repeatingList.setVisibility(View.GONE);

        }
    }

    // A single-entry composite field is one row that opens its linked page, collected as that row's holder does.
    @Override
    public void collectDisplay(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject fieldData, String type, JSONObject parentField) {
        new CompositeEntryHolder(itemView).collectDisplay(formFieldBuilder, elements, fieldData, type, parentField);
    }

    @Override
    public void collectEditable(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject fieldData, String type, JSONObject parentField) {
        // A repeating field with nothing stored under its "_id" in parentField adds no elements at
        // all, not even the add row.
        if (fieldData.optBoolean("repeating")) {
            if (parentField.optJSONObject(fieldData.optString("_id")) != null) {
                collectRepeating(formFieldBuilder, elements, fieldData, type, parentField);
            }
        } else {
            new CompositeEntryHolder(itemView).collectEditable(formFieldBuilder, elements, fieldData, type, parentField);
        }
    }

    // One row per stored entry ({"data": [...]}) that opens the entry on the linked page, then
    // this row (the add control), which adds new entry rows above itself.
    @Override
    public void collectRepeating(FormDataBuilder formFieldBuilder, ArrayList<JSONObject> elements, JSONObject fieldData, String type, JSONObject parentField) {
        JSONObject value = parentField.optJSONObject(fieldData.optString("_id"));
        JSONArray data = value != null ? value.optJSONArray("data") : null;
        // Example: with two stored entries this adds rows for indexes 0 and 1 and then the add
        // row, three elements in total.
        for (int i = 0; data != null && i < data.length(); i++) {
            elements.add(formFieldBuilder.getPage().buildCompositeRow(fieldData, i));
        }
        // The add row is built from fieldData's serialized form rather than by adding the
        // fieldData object itself.
        elements.add(JsonUtils.parseObject(fieldData.toString()));
    }

    @Override
    public void onDone() {

    }

}
