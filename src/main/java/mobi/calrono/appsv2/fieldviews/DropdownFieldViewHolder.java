/*
 * Displays one dropdown-type form field and opens the matching picker when the row is tapped.
 * bindData works out from the field JSON and the activity's form values whether to show a
 * placeholder or a selection, the clear button and the QR button. It wires click handling only
 * while the field is editable. A tap goes to an API list, a customers/contacts record picker, an
 * offline list or the general dropdown screen, chosen by system-dropdown type, app_code, source
 * and offline_available. Each launch goes through host.startActivityForResult with a request code
 * from FormPageFragment. Node lists and current selections for the general dropdown and the QR
 * scanner travel through PendingObjectStore under a random UUID, with only the key placed in the
 * intent. The collect methods fill "summary_values" on field items through FormDataBuilder, either
 * from form values keyed by _id or, in dataFetchSub mode, from a value looked up by dotted path.
 */
package mobi.calrono.appsv2.fieldviews;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

import mobi.calrono.app.db.ConditionFilter;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.DropdownActivity;
import mobi.calrono.appsv2.DropdownFilterBuilder;
import mobi.calrono.appsv2.DropdownOfflineReportListActivity;
import mobi.calrono.appsv2.FieldDropdownAdapter;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.SummaryFieldResolver;
import mobi.calrono.appsv2.dropdown.DropdownFieldMatcher;
import mobi.calrono.appsv2.dropdown.ui.ApiDropdownList;
import mobi.calrono.appsv2.qrScanner.QRScannerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropdownFieldViewHolder extends FieldViewHolder {
    ImageView qrButton;
    FieldDropdownAdapter dropdownAdapter;
    RecyclerView dropdownList;
    View tempView;
    /**
     * Recomputed on every bind from the field type; openDropdownDelayed uses it to decide whether
     * the current value is an array or a single object.
     */
    boolean multiSelect=false;
    /**
     * Passed to FormDataBuilder as the value source when building summary entries.
     */
    FieldValueResolver summaryFieldStore;
    SummaryFieldResolver summaryFieldFormatter;


    public DropdownFieldViewHolder(View itemView) {
        super(itemView);
        // Assigns rootView explicitly so later lookups and listeners use this item view.
        this.rootView=itemView;


                summaryFieldStore = new FieldValueResolver("summary_fields");
                summaryFieldFormatter = new SummaryFieldResolver("summary_fields");


    }

    // Walks the dotted "_id" path through a copy of the form data; the last segment may be an object or an array
    private Object findValueByPath(JSONObject field, JSONObject formData) {
        if (formData == null) return null;

        JSONObject current = null;
        try {
            // Example: _id "a.b" moves to the "a" object in a copy of formData, then returns its
            // "b" member, preferring an object and otherwise an array, or null when neither exists
            // or "a" is missing.
            String[] path = field.optString("_id").split("\\.");

            // Round-trips through a string so the returned value is detached from the caller's
            // formData.
            current= JsonUtils.toJsonObject(formData.toString());
            for (int i = 0; i < path.length; i++) {
                if (current == null) return null;

                if (i < path.length - 1) {
                    current = current.optJSONObject(path[i]);
                } else {

                    if(current.optJSONObject(path[i])!=null){
                        return current.optJSONObject(path[i]);
                    }else{
                        return current.optJSONArray(path[i]);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // split always yields at least one segment, so the loop returns on its own; this line is
        // reached only when an exception stops the walk.
        return current;


    }

    /**
     * Turns the stored array of selected objects into an array of their _id strings. It returns
     * null when this field has no array value; openQrScanner uses it for multiSelect fields only.
     */
    private JSONArray collectSelectedIds() {
        if (activity.getFormValues().optJSONArray(fieldData.optString("_id")) != null) {
            JSONArray array = activity.getFormValues().optJSONArray(fieldData.optString("_id"));
            JSONArray ids = new JSONArray();

            for (int i = 0; i < array.length(); i++) {
                ids.put(array.optJSONObject(i).optString("_id"));
            }

            return ids;
        }
        return null;
    }

    /**
     * Launches the API-backed list with the serialized field under the FIELD_SEARCH_AUTOCOMPLETE
     * request code; used when source is "api".
     */
    private void openApiDropdown() {
                Intent appDropdownIntent = new Intent(activity, ApiDropdownList.class);
                appDropdownIntent.putExtra("field", fieldData.toString());
                host.startActivityForResult(appDropdownIntent, FormPageFragment.FIELD_SEARCH_AUTOCOMPLETE);
    }

    private void openAppFieldPicker() {
                Intent appDropdownIntent = new Intent(activity, AppFieldDisplyActivity.class);
                appDropdownIntent.putExtra("appId", fieldData.optString("source_id"));
        // Any app_code other than "customers" gets the contacts label.
        if(fieldData.optString("app_code").equals("customers")) {
            appDropdownIntent.putExtra("app_name",activity.getString(R.string.customers));
        }else{
            appDropdownIntent.putExtra("app_name",activity.getString(R.string.contacts));
        }
                appDropdownIntent.putExtra("ccAppCode", fieldData.optString("app_code"));
                appDropdownIntent.putExtra("ccDDField", fieldData.toString());
                JSONArray nodes=activity.getNodes();
                // Nodes and reportId are sent only together and only when nodes exist; reportId is
                // empty when there is no report.
                if(nodes!=null&&nodes.length()>0) {
                    appDropdownIntent.putExtra("nodes", nodes.toString());
                    appDropdownIntent.putExtra("reportId",activity.getReport()!=null? activity.getReport().optString("_id"):"");
                }
                if(fieldData.optJSONArray("conditions")!=null) {
                    ConditionFilter conditionFilter = new ConditionFilter();
                    // The condition query is built against the current report and page stack; a
                    // null or blank result is left out of the intent.
                    String finalQuery = conditionFilter.buildQuery(fieldData.optJSONArray("conditions"), activity.getReport(),activity.pageStack);
                    if(finalQuery!=null && !finalQuery.trim().equals("")){
                        appDropdownIntent.putExtra("filter_query_values", finalQuery);
                    }

                }
        // A multiSelect field passes its whole current array and returns under
        // SELECTED_ITEM_CHANGED. A single-select field wraps its current object in a one-element
        // array and returns under REPORT_UPDATED, so the picker receives the same list shape in
        // both cases.
        if(fieldData.optString("type").equals("multiSelect")) {
            if (activity.getFormValues().optJSONArray(fieldData.optString("_id")) != null) {
                appDropdownIntent.putExtra("selectedList", activity.getFormValues().optJSONArray(fieldData.optString("_id")).toString());
            }
            host.startActivityForResult(appDropdownIntent, FormPageFragment.SELECTED_ITEM_CHANGED);

        }else{

                    if (activity.getFormValues().optJSONObject(fieldData.optString("_id")) != null) {
                        JSONArray selectedList=new JSONArray();
                        selectedList.put(activity.getFormValues().optJSONObject(fieldData.optString("_id")));
                        appDropdownIntent.putExtra("selectedList", selectedList.toString());
                    }
                    host.startActivityForResult(appDropdownIntent, FormPageFragment.REPORT_UPDATED);

                }
    }

    private void openQrScanner() {
        JSONArray nodes = activity.getNodes();
        Intent intent = new Intent(activity, QRScannerActivity.class);
        intent.putExtra("field", fieldData.toString());
        // Already selected ids are sent as "unique" only for multiSelect fields that have a stored
        // array.
        if(fieldData.optString("type").equals("multiSelect")) {
            JSONArray selectedIds = collectSelectedIds();
            if (selectedIds != null) {
                intent.putExtra("unique", selectedIds.toString());
            }
        }
        DropdownFilterBuilder ddFilterBuilder = new DropdownFilterBuilder();
        JSONObject selData = ddFilterBuilder.buildFilter(fieldData, activity.getReport(), activity.pageStack, false);
         if(selData!=null){
            intent.putExtra("ddFilterVal",selData.toString());
        }
        if (nodes != null && nodes.length() > 0) {
            // Nodes go through PendingObjectStore under a random UUID, and only the key and
            // reportId are put in the intent.
            UUID uuid = UUID.randomUUID();
            intent.putExtra("nodeUUID", uuid.toString());
            PendingObjectStore.put(uuid, nodes);
            intent.putExtra("reportId",activity.getReport()!=null? activity.getReport().optString("_id"):"");
        }
        host.startActivityForResult(
                intent,
                FormPageFragment.REPEATING_NODE_CREATED
        );
    }

    private void openDropdownDelayed() {
                // Runs the picker launch 300 ms later on rootView's message queue rather than
                // inside the click itself.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Example: a multiSelect field with source "app" gets
                        // SELECTION_MADE_MULTISELECT only when the activity's
                        // supportsAppMultiSelect is true. Every other combination gets
                        // SELECTION_MADE_DD.
                        int reqCode = fieldData.optString("type").equals("multiSelect") &&
                                fieldData.optString("source").equals("app") &&
                                activity.supportsAppMultiSelect
                                ? FormPageFragment.SELECTION_MADE_MULTISELECT
                                : FormPageFragment.SELECTION_MADE_DD;
                        // The offline list gets the current value as a string via optString, which
                        // is empty when unset, plus the condition query. The online branch instead
                        // sends a filter object, the dependant flag, nodes, dependantFields and
                        // the selection through PendingObjectStore.
                        if(fieldData.optBoolean("offline_available")){
                            Intent ddListPage = new Intent(activity, DropdownOfflineReportListActivity.class);
                            ddListPage.putExtra("appData",fieldData.toString());
                            ddListPage.putExtra("appId",activity.getAppId());
                            ddListPage.putExtra("app_name",activity.getAppName());
                            ddListPage.putExtra("accountId",activity.getAccountId());
                            ddListPage.putExtra("userId", activity.getUserId());
                            ddListPage.putExtra("selectedList",activity.getFormValues().optString(fieldData.optString("_id")));
                            if(fieldData.optJSONArray("conditions")!=null) {
                                ConditionFilter conditionFilter = new ConditionFilter();
                                String finalQuery = conditionFilter.buildQuery(fieldData.optJSONArray("conditions"), activity.getReport(),activity.pageStack);
                                if(finalQuery!=null && !finalQuery.trim().equals("")){
                                    ddListPage.putExtra("filter_query_values", finalQuery);
                                }

                            }
                            host.startActivityForResult(ddListPage,reqCode);
                        }else {
                            JSONArray nodes = activity.getNodes();
                            DropdownFilterBuilder ddFilterBuilder = new DropdownFilterBuilder();
                            JSONObject selData = ddFilterBuilder.buildFilter(fieldData, activity.getReport(), activity.pageStack, false);
                            Intent ddListPage = new Intent(activity, DropdownActivity.class);
                            ddListPage.putExtra("appData", fieldData.toString());
                            ddListPage.putExtra("appId", activity.getAppId());
                            ddListPage.putExtra("app_name", activity.getAppName());
                            ddListPage.putExtra("accountId", activity.getAccountId());
                            ddListPage.putExtra("userId", activity.getUserId());
                            if(selData!=null){
                                ddListPage.putExtra("ddFilterVal",selData.toString());
                            }
                            // True only when the conditions array exists and has at least one
                            // entry.
                            ddListPage.putExtra("isDependantField",fieldData.optJSONArray("conditions")!=null && fieldData.optJSONArray("conditions").length()>0);
                            if (nodes != null && nodes.length() > 0) {
                                UUID uuid = UUID.randomUUID();
                                ddListPage.putExtra("nodeUUID", uuid.toString());
                                PendingObjectStore.put(uuid, nodes);
                                ddListPage.putExtra("reportId", activity.getReport() != null ? activity.getReport().optString("_id") : "");
                            }
                            if(fieldData.optJSONArray("dependantFields") != null){
                                ddListPage.putExtra("dependantFields", fieldData.optJSONArray("dependantFields").toString());
                            }
                            // The current selection is handed over as a JSONArray in both cases; a
                            // single-select value is wrapped in a one-element array first. Nothing
                            // is stored when the field has no value.
                            if (multiSelect) {
                                if(activity.getFormValues().optJSONArray(fieldData.optString("_id"))!=null) {
                                    UUID uuid = UUID.randomUUID();
                                    ddListPage.putExtra("dataUUID", uuid.toString());
                                    PendingObjectStore.put(uuid, activity.getFormValues().optJSONArray(fieldData.optString("_id")));
                                }
                            } else {
                                if(activity.getFormValues().optJSONObject(fieldData.optString("_id"))!=null){
                                    JSONArray array = new JSONArray();
                                    array.put(activity.getFormValues().optJSONObject(fieldData.optString("_id")));
                                    UUID uuid = UUID.randomUUID();
                                    ddListPage.putExtra("dataUUID", uuid.toString());
                                    PendingObjectStore.put(uuid, array);
                                }
                            }
                            host.startActivityForResult(ddListPage, reqCode);
                        }
                    }
                },300);

    }

    /**
     * Builds one summary entry per selected item. Multi or single system dropdowns and
     * customers/contacts items go through createDdCcItem and putProfileLabels; all others go
     * through createDdWfItem and putLabelValues. isLastItem is true only at the final index, so
     * three items give false, false, true. Null or empty data gives an empty array.
     */
    private JSONArray buildSummaryArray(FormDataBuilder instance, JSONObject fieldData, JSONArray data, String mode){
        JSONArray summaryValues=new JSONArray();
        JSONObject summaryFields=fieldData.optJSONObject("summary_fields");
        if(data!=null && data.length()>0){
                    for(int i=0;i<data.length();i++) {
                        if(DropdownFieldMatcher.Companion.isMultiSelectSystem(fieldData)||DropdownFieldMatcher.Companion.isDropdownSystem(fieldData) ||
                                fieldData.optString("app_code").equals("customers")||
                                fieldData.optString("app_code").equals("contacts")
                        ) {
                            JSONObject summaryData = instance.putProfileLabels(instance.createDdCcItem(fieldData,i,mode,data.optJSONObject(i)), data.optJSONObject(i), summaryFields, summaryFieldStore);
                            JsonUtils.safePut(summaryData,"isLastItem",i==data.length()-1);
                            summaryValues.put(summaryData);
                        }else{
                            JSONObject summaryData = instance.putLabelValues(instance.createDdWfItem(fieldData,i,mode,data.optJSONObject(i)), data.optJSONObject(i), summaryFields, summaryFieldStore);
                            JsonUtils.safePut(summaryData,"isLastItem",i==data.length()-1);
                            summaryValues.put(summaryData);
                        }
                    }


        }
        return summaryValues;
    }

    /**
     * Single-value counterpart of buildSummaryArray: it produces at most one entry and passes -1
     * as the index. Unlike the array version, it checks only isDropdownSystem, not
     * isMultiSelectSystem. Null data gives an empty array.
     */
    private JSONArray buildSummaryObject(FormDataBuilder instance, JSONObject fieldData, JSONObject data, String mode){
        JSONArray summaryValue=new JSONArray();
        JSONObject summaryFields=fieldData.optJSONObject("summary_fields");
        if(data!=null ){
            if(DropdownFieldMatcher.Companion.isDropdownSystem(fieldData) ||
                    fieldData.optString("app_code").equals("customers")||
                    fieldData.optString("app_code").equals("contacts")
            ) {
                JSONObject summaryData = instance.putProfileLabels(instance.createDdCcItem(fieldData,-1,mode,data), data, summaryFields, summaryFieldStore);
                summaryValue.put(summaryData);
            }else{
                JSONObject summaryData = instance.putLabelValues(instance.createDdWfItem(fieldData,-1,mode,data), data, summaryFields, summaryFieldStore);
                summaryValue.put(summaryData);
            }
        }

        return summaryValue;
    }

    private void setupClickListeners() {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in order, and the first match wins: system dropdown,
                        // system multi-select, customers/contacts, source "api", then the delayed
                        // general dropdown.
                        if (DropdownFieldMatcher.Companion.isDropdownSystem(fieldData)) {
                                    Intent appDropdownIntent = new Intent(activity, ApiDropdownList.class);
                                    appDropdownIntent.putExtra("field", fieldData.toString());
                                    host.startActivityForResult(appDropdownIntent, FormPageFragment.REPORT_UPDATED);
                        }else if (DropdownFieldMatcher.Companion.isMultiSelectSystem(fieldData)) {
                            Intent appDropdownIntent = new Intent(activity, ApiDropdownList.class);
                            appDropdownIntent.putExtra("field", fieldData.toString());
                            host.startActivityForResult(appDropdownIntent, FormPageFragment.SELECTION_MADE_MULTISELECT);
                        }else if (fieldData.optString("app_code").equals("customers") ||
                                fieldData.optString("app_code").equals("contacts")) {
                            // With geo_fence set, the picker opens only when both fine and coarse
                            // location are granted. Otherwise only fine location is requested,
                            // with code 0, and this tap opens nothing.
                            if (fieldData.optBoolean("geo_fence")) {
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    openAppFieldPicker();
                                } else {
                                    host.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                                }
                            } else {
                                openAppFieldPicker();
                            }

                        }else if(fieldData.optString("source").equals("api")){

                            openApiDropdown();
                        }else{
                            openDropdownDelayed();
                        }
                    }
                });

                iconView.setOnClickListener(new ActionClickListener(host, fieldData){
                    @Override
                    public void onAction() {
                        // The value is removed before the dependant refresh, relinking and formula
                        // update below, so they all see the field as cleared. The row is then
                        // redrawn at this field's index in the adapter's field store.
                        activity.getFormValues().remove(fieldData.optString("_id"));
                        iconView.setVisibility(View.GONE);
                        // Remove summary_values
                        fieldData.remove("summary_values");
                        host.refreshDependantsSafe(fieldData);


                        host.adapter.notifyItemChanged(host.adapter.getFieldStore().indexOf(fieldData.optString("_id")));
                        host.updateAllLinked(host.adapter.getFieldStore().getFields());
                        host.updateFormulas(fieldData.optString("_id"));
                    }
                });
    }

    @Override
    public void setHost(RecordFormFragment host) {
                // Called once per holder before bindData. It binds the views and the adapter, and
                // attaches the QR button listener here, while row and clear-button listeners are
                // rebuilt on every bind.
                this.host = host;
        this.activity = (AppFieldDisplyActivity) host.getActivity();

                // Bind views
        labelView = rootView.findViewById(R.id.lbl);
        qrButton = rootView.findViewById(R.id.qrButton);
        iconView = rootView.findViewById(R.id.clearButton);
        errorView = rootView.findViewById(R.id.errorMsg);
        dividerView = rootView.findViewById(R.id.line);
                tempView = rootView.findViewById(R.id.temp);
                // Hidden until bindData decides from the current value whether the clear button
                // applies.
                iconView.setVisibility(View.INVISIBLE);

                dropdownList = rootView.findViewById(R.id.rv_dropdown);

                dropdownAdapter=new FieldDropdownAdapter(host);
                dropdownList.setAdapter(dropdownAdapter);

                qrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openQrScanner();
                    }
                });

                applyTheme();



    }

    @Override
    public void bindData(JSONObject fieldData, int position) {
        // Call parent for common setup
        bindFieldData(fieldData);

                multiSelect=this.fieldData.optString("type").equals("multiSelect");
                // A field that is neither fetched nor holding a form value loses any
                // summary_values left on it, so no selection summary is kept for an empty field.
                if(!fieldData.optBoolean("dataFetchSub")){
                    if(activity.getFormValues().opt(fieldData.optString("_id"))==null)
                        this.fieldData.remove("summary_values");
                }
                // A fetched field or one with a stored value hides the placeholder and shows the
                // clear button; otherwise the placeholder shows and the clear button is hidden.
                // The divider is visible either way.
                if(fieldData.optBoolean("dataFetchSub")||activity.getFormValues().opt(fieldData.optString("_id"))!=null){
                    tempView.setVisibility(View.GONE);
                    dividerView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.VISIBLE);
                }else{
                    tempView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                }

                // Fetched fields and any bind while the host is loading are made read-only. This
                // overrides the visibility above by hiding the clear button and removing both
                // click listeners.
                if(fieldData.optBoolean("dataFetchSub")||host.isLoading){
                    iconView.setVisibility(View.GONE);
                    rootView.setOnClickListener(null);
                    iconView.setOnClickListener(null);
                }else{
                    setupClickListeners();
                }

                // The embedded list adapter re-reads the field JSON, including summary_values, on
                // every bind.
                dropdownAdapter.updateData(fieldData);
                dropdownAdapter.notifyDataSetChanged();
                if(fieldData.optBoolean("dataFetchSub")){
                    rootView.setBackgroundColor(activity.theme.fetchedFieldBackground);
                }else{
                    rootView.setBackgroundColor(activity.theme.fieldBackground);
                }

        // Disabled state is applied after the listeners and backgrounds, and the placeholder's
        // click drawable then follows the field's disabled flag.
        applyDisabledState(null, fieldData, false);
        if(fieldData.optBoolean("disabled",false)){
                        tempView.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.click_effect_disable));
                    }else{
                        tempView.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.click_effect));
                    }



                    // The QR button appears only for an editable field (not fetched, host not
                    // loading) whose inputConfig array has at least one entry.
                    if (!fieldData.optBoolean("dataFetchSub") && !host.isLoading&&fieldData.optJSONArray("inputConfig")!=null&&fieldData.optJSONArray("inputConfig").length()>0) {
                        qrButton.setVisibility(View.VISIBLE);
                    } else {
                        qrButton.setVisibility(View.GONE);
                    }





    }

    @Override
    public void collectEditable(FormDataBuilder formDataBuilder, ArrayList<JSONObject> groupItems, JSONObject item, String mode, JSONObject formData) {
        // Editable collection reuses the display logic unchanged.
        collectDisplay(formDataBuilder,groupItems,item,mode,formData);
    }

    @Override
    public void onDone() {

    }

    @Override
    public void collectRepeating(FormDataBuilder formDataBuilder, ArrayList<JSONObject> groupItems, JSONObject item, String mode, JSONObject formData) {

    }

    @Override
    public void collectDisplay(FormDataBuilder instance, ArrayList<JSONObject> groupItems, JSONObject item, String mode, JSONObject formData) {
        // In dataFetchSub mode the item is marked as fetched and its value is looked up by dotted
        // path. A "dd" item expects an object there and a "multiSelect" item an array. The item is
        // added to groupItems only when a value is found, and other types are not added.
        if(mode.equals("dataFetchSub")) {
            JsonUtils.safePut(item,"dataFetchSub",Boolean.TRUE);
            if (item.optString("type").equals("dd")) {
                JSONObject selectedValue = (JSONObject) findValueByPath(item, formData);
                if (selectedValue != null) {
                    JsonUtils.safePut(item, "summary_values", buildSummaryObject(instance, item, selectedValue, mode));
                    groupItems.add(item);
                }
            } else if (item.optString("type").equals("multiSelect")) {
                JSONArray selectedItems = (JSONArray) findValueByPath(item, formData);
                if (selectedItems != null) {
                    if(item.optString("source").equals("api")){
                        JsonUtils.safePut(item, "summary_values",instance.buildApiDisplay(item, selectedItems));
                    }else{
                        JsonUtils.safePut(item, "summary_values",buildSummaryArray(instance, item, selectedItems, mode));
                    }

                    groupItems.add(item);
                }
            }
        }else{
            // Outside dataFetchSub, edit mode includes only items with a value in formData. Other
            // modes always include the item and start loading its dropdown options for the page's
            // account.
            if(instance.editMode){
                if (formData.opt(item.optString("_id")) != null) {
                    groupItems.add(item);
                }
            }else{
                groupItems.add(item);
                instance.loadDropdownOptions(instance.getPage().getApplicationContext(),item,instance.getPage().getAccountId());
            }
        }

        // Here the value is read by the item's _id directly, not by dotted path. A missing value
        // yields an empty summary array, and API-sourced multiSelect items use buildApiDisplay
        // instead.
        if(!mode.equals("dataFetchSub")) {
            if (item.optString("type").equals("dd")) {
                JsonUtils.safePut(item, "summary_values",buildSummaryObject(instance, item, formData.optJSONObject(item.optString("_id")), mode));
            } else if (item.optString("type").equals("multiSelect")) {
                JSONArray multiOptions = formData.optJSONArray(item.optString("_id"));

                if(item.optString("source").equals("api")){
                    JsonUtils.safePut(item, "summary_values",instance.buildApiDisplay(item, multiOptions));
                }else{
                    JsonUtils.safePut(item, "summary_values",buildSummaryArray(instance, item, multiOptions, mode));
                }
            }
        }
    }
}
