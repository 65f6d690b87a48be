/*
 * Renders a dropdown or multi-select form field as a row that shows the chosen value's text and,
 * when tapped, opens a selection activity. The activity is picked from the field's type, source,
 * offline flag and connectivity, and each launch passes a request code that the hosting fragment
 * uses to handle the result. setHost must run before bindData, because it looks up the views and
 * the activity that bindValue, openSelector and the clear action all use. The clear icon wipes the
 * stored selection, then tells the host to recompute dependent fields and formulas. The collect
 * methods feed FormDataBuilder, where app-sourced fields become searchable fields or section
 * breaks, and other sources are resolved to text copies.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import mobi.calrono.app.db.ConditionFilter;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.DropdownActivity;
import mobi.calrono.appsv2.DropdownOfflineReportListActivity;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.MultiselectActivity;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropdownFieldHolder extends FieldViewHolder {

    public DropdownFieldHolder(View itemView) {
        super(itemView);
        // Kept so setHost can find the child views and setClickListeners can attach the row tap
        // listener.
        this.rootView = itemView;
    }


    /**
     * Resolves the field's sourceValues.value reference against the current report through
     * FieldValueResolver, then returns the "products" list with every bundle replaced by its
     * items. For example, products [A, bundle{items:[B,C]}, D] give [A, B, C, D]. An empty array
     * comes back when nothing resolves, the result is not a JSONObject, or it has no products.
     */
    private JSONArray getBundleProducts() {
        JSONArray products = new JSONArray();
        JSONObject valueData = fieldData.optJSONObject("sourceValues").optJSONObject("value");
        if (valueData != null) {
            FieldValueResolver fieldValueResolver = new FieldValueResolver("field_copy", activity.pageStack);
            // The resolver reads an object parsed from the report's string form rather than the
            // report object itself.
            JSONObject value = JsonUtils.toJsonObject(activity.getReport().toString());

            Object resolved = fieldValueResolver.resolve(valueData, value);
            if (resolved != null && resolved instanceof JSONObject) {

                JSONArray initialProducts = ((JSONObject) resolved).optJSONArray("products");
                if (initialProducts != null) {
                    for (int j = 0; j < initialProducts.length(); j++) {

                        // bundles are flattened into their items
                        if (initialProducts.optJSONObject(j).optString("type").equals("bundle")) {
                            JSONArray bundleItems = initialProducts.optJSONObject(j).optJSONArray("items");

                            // A bundle with no "items" array adds nothing to the result.
                            if (bundleItems != null) {
                                for (int a = 0; a < bundleItems.length(); a++) {
                                    products.put(bundleItems.optJSONObject(a));
                                }
                            }
                        } else {
                            products.put(initialProducts.optJSONObject(j));
                        }

                    }
                }
            }
        }

        return products;
    }

    /**
     * The branches are tested in order and only the first match runs, so order decides the
     * routing. An app-sourced dd is caught before the generic online dd branch, which therefore
     * handles every other dd source. An app-sourced multiSelect goes to DropdownActivity, while
     * other multiSelect sources go to MultiselectActivity. When offline, only a system dd with
     * offline_available opens anything, and every other tap does nothing.
     */
    private void openSelector() {

        if (fieldData.optString("type").equals("dd") && fieldData.optString("source").equals("app") && activity.isOnline) {
            Intent intent = new Intent(activity, DropdownActivity.class);

            intent.putExtra("appData", fieldData.toString());
            intent.putExtra("appId", activity.getAppId());
            intent.putExtra("app_name", activity.getAppName());
            intent.putExtra("accountId", activity.getAccountId());
            intent.putExtra("userId", activity.getUserId());
            // optString passes whatever is stored under the field's id in string form, or "" when
            // there is no selection yet.
            intent.putExtra("selectedList", activity.getSelectedValues().optString(fieldData.optString("_id")));

            host.startActivityForResult(intent, FormPageFragment.SELECTION_MADE_DD);
        } else if (fieldData.optString("type").equals("multiSelect") && fieldData.optString("source").equals("app") && activity.isOnline) {
            Intent intent = new Intent(activity, DropdownActivity.class);

            intent.putExtra("appData", fieldData.toString());
            intent.putExtra("appId", activity.getAppId());
            intent.putExtra("app_name", activity.getAppName());
            intent.putExtra("accountId", activity.getAccountId());
            intent.putExtra("userId", activity.getUserId());
            intent.putExtra("selectedList", activity.getSelectedValues().optString(fieldData.optString("_id")));

            // Same launch as the app-sourced dd, but with SELECTED_ITEM_CHANGED so the host can
            // tell a multi-select result apart.
            host.startActivityForResult(intent, FormPageFragment.SELECTED_ITEM_CHANGED);
        } else if (fieldData.optString("type").equals("dd") && fieldData.optString("source").equals("system") && fieldData.optBoolean("offline_available")) {
            Intent intent = new Intent(activity, DropdownOfflineReportListActivity.class);
            intent.putExtra("appData", fieldData.toString());
            intent.putExtra("appId", activity.getAppId());
            intent.putExtra("app_name", activity.getAppName());
            intent.putExtra("accountId", activity.getAccountId());
            intent.putExtra("userId", activity.getUserId());
            intent.putExtra("selectedList", activity.getSelectedValues().optString(fieldData.optString("_id")));

            // The field's conditions are turned into a query against the current report and page
            // stack. A null or blank query is left out of the intent.
            if (fieldData.optJSONArray("conditions") != null) {
                String filter = (new ConditionFilter()).buildQuery(fieldData.optJSONArray("conditions"), activity.getReport(), activity.pageStack);
                if (filter != null) {
                    if (!filter.trim().equals("")) {
                        intent.putExtra("filter_query_values", filter);
                    }
                }
            }
            host.startActivityForResult(intent, FormPageFragment.SELECTION_MADE_DD);

        } else if (fieldData.optString("type").equals("dd") && activity.isOnline) {
            Intent intent = new Intent(activity, DropdownActivity.class);
            intent.putExtra("appId", activity.getAppId());
            intent.putExtra("app_name", activity.getAppName());
            intent.putExtra("appData", fieldData.toString());
            intent.putExtra("accountId", activity.getAccountId());
            intent.putExtra("userId", activity.getUserId());
            intent.putExtra("selectedList", activity.getSelectedValues().optString(fieldData.optString("_id")));

            // True only when the conditions array exists and has at least one entry.
            intent.putExtra("isDependantField", (fieldData.optJSONArray("conditions") != null
                    && fieldData.optJSONArray("conditions").length() > 0));

            JSONArray nodes = activity.getNodes();

            // Nodes are sent only when the activity has some, and reportId falls back to "" when
            // there is no report.
            if (nodes != null && nodes.length() > 0) {
                intent.putExtra("nodes", nodes.toString());
                intent.putExtra("reportId", activity.getReport() != null ? activity.getReport().optString("_id") : "");
            }


            // This branch reports back under CREATE_REPORT rather than SELECTION_MADE_DD, so the
            // host handles its result on a separate path.
            host.startActivityForResult(intent, FormPageFragment.CREATE_REPORT);
        } else if (fieldData.optString("type").equals("multiSelect") && activity.isOnline) {
            Intent intent = new Intent(activity, MultiselectActivity.class);
            intent.putExtra("appData", fieldData.toString());
            intent.putExtra("accountId", activity.getAccountId());
            intent.putExtra("userId", activity.getUserId());

            // Only inventory-sourced multi-selects receive the flattened product list built by
            // getBundleProducts.
            if (fieldData.optString("source").equals("inventory")) {
                intent.putExtra("products", getBundleProducts().toString());
            }

            // Unlike the other branches, the selection is sent as a JSON array string, and only
            // when an array is stored under the field's id.
            if (activity.getSelectedValues().optJSONArray(fieldData.optString("_id")) != null) {
                intent.putExtra("selectedList", activity.getSelectedValues().optJSONArray(fieldData.optString("_id")).toString());
            }
            host.startActivityForResult(intent, FormPageFragment.SELECTION_MADE_MULTISELECT);
        }

    }


    /**
     * A dd value shows its "data" text when that is non-blank and its "name" otherwise. A
     * multiSelect array is turned into text by the activity. Any other type/value pairing, or no
     * value, shows an empty label, and the clear icon follows whether a value exists.
     */
    private void bindValue() {
        Object data = findDataById(fieldData);
        String name = "";
        if (data != null) {
            if (fieldData.optString("type").equals("dd") && data instanceof JSONObject) {
                JSONObject val = (JSONObject) data;
                if (!val.optString("data").trim().equals("")) {
                    name = val.optString("data");
                } else {
                    name = val.optString("name");
                }
            } else if (fieldData.optString("type").equals("multiSelect") && data instanceof JSONArray) {
                JSONArray nodeArray = (JSONArray) data;
                name = activity.getMultiSelectText(nodeArray);
            }
        }

        setIconVisibility(data);
        subLabelView.setText(name);


    }


    private void setClickListeners() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Waits 300 ms before opening the selector, so the activity launch comes after the
                // tap has registered on the view.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSelector();
                    }
                }, 300);
            }
        });

        // Clearing a field resets the label and hides the icon. It then removes the stored
        // selection and the value, tells the host, and reruns formulas that use this field's id.
        iconView.setOnClickListener(new ActionClickListener(host, fieldData) {
            @Override
            public void onAction() {

                // a repeating field also clears its linked pages
                if (fieldData.optString("type").equals("repeating")) {
                    // The left and right pages linked to the repeating field are cleared by their
                    // ids; a missing side is skipped.
                    JSONObject firstObject = activity.getLinkedPage(fieldData.optString("linked_page"));
                    if (firstObject != null) {
                        if (firstObject.optJSONObject("left") != null) {
                            activity.clearPageData(firstObject.optJSONObject("left").optString("_id"));
                        }
                        if (firstObject.optJSONObject("right") != null) {
                            activity.clearPageData(firstObject.optJSONObject("right").optString("_id"));
                        }
                    }
                }


                subLabelView.setText("");
                iconView.setVisibility(View.INVISIBLE);
                // The selection is dropped before the host is notified, so dependent fields and
                // formulas see the cleared state.
                activity.getSelectedValues().remove(fieldData.optString("_id"));

                activity.clearFieldValue(fieldData,host.adapter.getValueStore().getValues());
                host.onFieldChanged(fieldData);
                host.updateFormulas(fieldData.optString("_id"));
                // Rebinds this row so bindValue runs again with the cleared data.
                host.adapter.notifyItemChanged(getAdapterPosition());




            }
        });
    }

    /**
     * Caches the host, its activity and the row's views, and starts with the clear icon hidden
     * until bindValue finds a value.
     */
    @Override
    public void setHost(RecordFormFragment host) {

        this.host = host;
        activity = (AppFieldDisplyActivity) host.getActivity();
        labelView = rootView.findViewById(R.id.lbl);
        subLabelView = rootView.findViewById(R.id.value);
        errorView = rootView.findViewById(R.id.errorMsg);
        dividerView = rootView.findViewById(R.id.line);
        iconView = rootView.findViewById(R.id.clearButton);
        iconView.setVisibility(View.INVISIBLE);
        applyTheme();

    }

    @Override
    public void bindData(JSONObject fieldData, int position) {

        this.fieldData = fieldData;
        bindFieldData(fieldData);
        bindValue();

        // Listeners are rebuilt on every bind, so the clear action receives the fieldData of the
        // row's current field.
        setClickListeners();
        applyDisabledState(null, fieldData, false);
    }

    /**
     * App-sourced fields are added as they are for searching. Other sources are resolved through
     * the page's data fetch, and a copy carrying "sub_type" and "text" is added only when the
     * resolved text is non-blank.
     */
    @Override
    public void collectEditable(FormDataBuilder formDataBuilder, ArrayList<JSONObject> fieldsToSearch, JSONObject field, String sub_type, JSONObject value) {

        if (field.optString("source").equals("app")) {
            fieldsToSearch.add(field);
        } else {
            Object text = formDataBuilder.getPage().resolveDataFetch(field, formDataBuilder, value);

            if (text != null && !text.toString().trim().equals("")) {

                JSONObject textfield = JsonUtils.toJsonObject(field.toString());
                JsonUtils.putSafe(textfield, "sub_type", sub_type);

                JsonUtils.putSafe(textfield, "text", text);

                fieldsToSearch.add(textfield);
            }
        }

    }

    /**
     * Contributes nothing to repeating sections.
     */
    @Override
    public void collectRepeating(FormDataBuilder formDataBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject value) {

    }


    /**
     * Opens the selector straight away, without the delay a row tap uses.
     */
    @Override
    public void onDone() {
        openSelector();
    }

    /**
     * Has three modes. Read-only output expands app-sourced fields into a section break with their
     * display fields and turns other sources into text copies. A dataFetchSub does the same for
     * nested fetches, and the editable form adds the field itself and loads its options.
     */
    @Override
    public void collectDisplay(FormDataBuilder formDataBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject entry) {

        if (formDataBuilder.isReadOnly()) {


            if (field.optString("source").equals("app")) {
                if (entry != null) {
                    JSONObject section = formDataBuilder.createSectionBreak(field.optString("lbl"));
                    fields.add(section);


                    // Contacts and customers build every display field from linked data at once.
                    // Other apps match each display field separately against the nodes stored
                    // under this field's id.
                    if (field.optString("app_code").equals("contacts") || field.optString("app_code").equals("customers")) {
                        formDataBuilder.buildFields(field.optJSONArray("display_fields"), formDataBuilder.dataFetcher.getLinkedData(field.optString("_id"), entry), sub_type, "");
                    } else {


                        JSONArray conditions = field.optJSONArray("display_fields");


                        JSONObject pageData = entry.optJSONObject(field.optString("_id"));
                        if (conditions != null && pageData != null) {


                            for (int i = 0; i < conditions.length(); i++) {
                                // Each display field is built alone, as a one-element array, from
                                // a copy of its matched entry; a display field with no match is
                                // skipped.
                                JSONObject object = formDataBuilder.dataFetcher.findEntry(conditions.optJSONObject(i), pageData.optJSONObject("nodes"));
                                if (object != null) {
                                    JSONArray conditionArray = new JSONArray();
                                    conditionArray.put(conditions.optJSONObject(i));
                                    formDataBuilder.buildFields(conditionArray, JsonUtils.toJsonObject(object.toString()), sub_type, "");

                                }

                            }
                        }


                    }
                }
            } else {
                // When the field belongs to a stage other than the entry's and this is not a
                // nested fetch, the entry is swapped for the matching node before its value is
                // resolved.
                if (!field.optString("stage_id").equals(entry.optString("stageId")) && !sub_type.equals("dataFetchSub")) {

                    entry = formDataBuilder.dataFetcher.findEntry(field, entry.optJSONObject("nodes"));
                }
                Object result = formDataBuilder.dataFetchResolver.resolveValue(field, entry);
                if (result != null && !result.toString().trim().equals("")) {
                    JSONObject copy = JsonUtils.toJsonObject(field.toString());
                    JsonUtils.putSafe(copy, "text", result);
                    JsonUtils.putSafe(copy, "sub_type", sub_type);


                    if (!result.toString().trim().equals("")) {

                        fields.add(copy);
                    }
                }
            }
        } else if (sub_type.equals("dataFetchSub")) {

            if (field.optString("source").equals("app")) {
                JSONObject section = formDataBuilder.createSectionBreak(field.optString("lbl"));
                fields.add(section);

                // The display fields are built from a copy of the entry, and this field's id is
                // passed so the nested values can be looked up under it.
                formDataBuilder.buildFields(field.optJSONArray("display_fields"), JsonUtils.toJsonObject(entry.toString()), sub_type, field.optString("_id"));
            } else {
                Object value = formDataBuilder.dataFetchResolver.resolveValue(field, entry);
                if (value != null && !value.toString().trim().equals("")) {

                    JSONObject completeField = JsonUtils.toJsonObject(field.toString());
                    JsonUtils.putSafe(completeField, "sub_type", sub_type);

                    JsonUtils.putSafe(completeField, "text", value);

                    fields.add(completeField);


                }
            }

        } else {
            // In the editable form the field is added unchanged, and its options are loaded online
            // unless it is marked offline_available.
            fields.add(field);
            if (!field.optBoolean("offline_available")) {
                formDataBuilder.loadDropdownOptions(formDataBuilder.getPage().getApplicationContext(), field, formDataBuilder.getPage().getAccountId());
            }
        }


    }


}
