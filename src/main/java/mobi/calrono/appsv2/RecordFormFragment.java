/*
 * Hosts an editable record form as a RecyclerView list and keeps each field's value in the JSON
 * page objects of the host activity: getCurrentPage for writes, pageStack for lookups. A field
 * change marks the field as updated, recomputes which dependent fields are visible, and may post
 * the form rows to a webhook whose result values are written back into the page. Dropdown
 * dependencies run as a chain: refreshDependants calls updateFieldOptions, which calls
 * DropdownRequester.fetchOptions, whose callback handleLookupResult auto-selects a single option
 * or clears the value and its dependants, then re-runs updateFormulas. The public fields activity,
 * adapter, formState and fieldService are assigned from outside and dereferenced without checks,
 * so they must be set before any method other than onCreate runs.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.calrono.app.StartActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.workflow.WorkflowUtils;
import mobi.calrono.appsv2.apirequest.ApiCaller;
import mobi.calrono.appsv2.dropdown.DropdownFieldMatcher;
import mobi.calrono.appsv2.dropdown.DropdownRequester;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;
import mobi.calrono.appsv2.fieldviews.FieldViewHolder;
import mobi.calrono.appsv2.validation.FormValidator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordFormFragment extends Fragment  {
    public RecyclerView recyclerView;
    public DetailsAdapter adapter;
    public AppReportActivity activity;
    public FormValidator helper;
    /**
     * Request code of the workflow actions screen; its result (the actions taken) is handled by
     * FormPageFragment as MULTISELECT_RESULT.
     */
    public static final int ACTION_REQUEST_CODE = 58;
    /**
     * Shared form model used throughout: fieldItems and formulaOnFlyIndexes for formulas,
     * dependents for visibility links, dropdownIds for option refreshes, fieldsById for field
     * definitions, computedValues for computed outputs.
     */
    public   FormDataBuilder formState;
    /**
     * Supplies the webhook path looked up by field id in onFieldChanged; a null path means the
     * change posts nothing.
     */
    public StageFinder fieldService ;
    ArrayList<JSONObject> summaryList;
    public View loaderView;
    public JSONObject currentObject;
    public String fieldKey, fieldLabel;
    public Animation loaderAnimation;
    public  boolean hasChanges = false;
    AlertDialog dialog = null;
    public List<String> pendingFieldIds = new ArrayList<>();
    ApiCaller serviceHelper= new ApiCaller();
    public static int CODE_1 =1;
    public static int CODE_2 =2;
    public static int CODE_3 =3;
    public static int CODE_4 =4;
    public static int CODE_5 =5;
    public static int CODE_6 =6;
    public static int CODE_7 =7;
    public static int CODE_8 =8;
    public static int CODE_12 =12;
    public static int CODE_14 =14;
    public static int CODE_15 =15;
    public static int CODE_16 =16;
    public static int CODE_17 =17;
    public static int CODE_18 =18;
    public static int CODE_19 =19;
    public static int CODE_20 =20;
    public static int CODE_21 =21;
    public static int CODE_22 =22;
    public static int CODE_23 =23;
    public static int CODE_24 =24;
    public JSONObject pendingObject;





    public boolean isLoading = false;
    public ArrayList<JSONObject> items;

    public boolean isRefreshing = false;




    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being recreated from saved state, so the app
        // restarts at StartActivity in a cleared task and the current host activity finishes.
        if (savedInstanceState != null) {
            Intent activity = new Intent(getActivity(), StartActivity.class);
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(activity);
            getActivity().finish();
        }

    }





    /**
     * Rebuilds the left-to-right gradient from activity.colors and reloads the animation on every
     * call, then loops it with a one-second cycle until hideLoader clears it.
     */
    public void showLoader(){
        loaderView.setVisibility(View.VISIBLE);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                activity.colors);
        loaderView.setBackgroundDrawable(gd);
        loaderAnimation = AnimationUtils.loadAnimation(activity, R.anim.login_loader);
        loaderAnimation.setDuration(1000);
        loaderAnimation.setRepeatCount(Animation.INFINITE);
        loaderView.startAnimation(loaderAnimation);
    }

    public void hideLoader(){
        loaderView.setVisibility(View.GONE);
        loaderView.clearAnimation();

    }


    public boolean isLoading(){return isLoading;}


    /**
     * A null fieldKey re-evaluates every indexed item; evaluateFormula only acts on "formula"
     * items, so "formulaOnFly" items are left to the adapter. With a key, an on-the-fly item that
     * references the key is refreshed through adapter.updateFormulaAt, and any other item goes
     * through evaluateFormula. Each row is redrawn, and items that reference the key also refetch
     * their dependent dropdowns. Example: fieldKey "price" and a formulaOnFly item whose formula
     * holds {type:"field", field:{prefix_id:"price"}} leads to updateFormulaAt, notifyItemChanged,
     * then refreshDependants. One try wraps the whole loop, so an exception skips all remaining
     * indexes.
     */
    public void updateFormulas(String fieldKey) {
        try {
            for (int index : formState.formulaOnFlyIndexes) {
                JSONObject item = formState.fieldItems.get(index);
                if (fieldKey == null) {
                    evaluateFormula(item);
                }
                if (item.optString("type").equals("formulaOnFly") && fieldKey != null && hasFormulaField(item, fieldKey)) {
                    adapter.updateFormulaAt(index);
                } else {
                    evaluateFormula(item);
                }
                adapter.notifyItemChanged(index);
                if (fieldKey != null && hasFormulaField(item, fieldKey)) {
                    refreshDependants(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks each "field" term of the formula array against the key in two forms: the _id
     * converted by JsonUtils.toFieldKey, or the raw prefix_id. A missing formula array gives
     * false.
     */
    private boolean hasFormulaField(JSONObject obj, String fieldKey) {
        JSONArray formulaArray = obj.optJSONArray("formula");
        if (formulaArray != null) {
            for (int i = 0; i < formulaArray.length(); i++) {
                if (formulaArray.optJSONObject(i).optString("type").equals("field")) {
                    if ((fieldKey.equals(JsonUtils.toFieldKey(formulaArray.optJSONObject(i).optJSONObject("field").optString("_id"))))
                            || (fieldKey.equals(formulaArray.optJSONObject(i).optJSONObject("field").optString("prefix_id")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }




    /**
     * Keyed by adapter position. notifyNextHolder signals the holder one position further down, so
     * a chain of holders can be driven one step at a time. A missing next entry ends the chain
     * silently.
     */
    public HashMap<Integer, ActionCallback> holdersByPosition;
    public void notifyNextHolder(ActionCallback holder, int position) {
        if (holdersByPosition.get(position + 1) != null) {
            holdersByPosition.get(position + 1).onDone();
        }
    }

    public ApiCaller getServiceHelper(){return serviceHelper;}


    /**
     * Only for workflow apps: takes the last stage in the report's stageActions and its latest
     * action. If that action has a non-empty comment, a copy made by reparsing its JSON text gets
     * type "workflowComment" and is appended to items. Because it is a copy, the report's own
     * action keeps its type.
     */
    public void addWorkflowComment() {
        if (activity.appType.equals("workflow")) {
            JSONArray stageActions = activity.getReport().optJSONArray("stageActions");
            if (stageActions != null) {
                JSONObject lastStage = stageActions.optJSONObject(stageActions.length() - 1);
                if (lastStage != null) {
                    JSONObject action = WorkflowUtils.getLatestAction(lastStage.optJSONArray("actions"));
                    if (action != null && !action.optString("comment").equals("")) {
                        JSONObject comment = JsonUtils.parseJson(action.toString());
                        JsonUtils.putValue(comment, "type", "workflowComment");
                        items.add(comment);
                    }
                }
            }
        }
    }




    /**
     * Walks every entry in formState.dependents, so all linked fields have their visibility
     * recomputed against the given list. The parameter shadows the items field.
     */
    public void updateAllLinked(ArrayList<JSONObject> items) {
        for (Map.Entry<String, Set<JSONObject>> entry : formState.dependents.entrySet()) {
            String relatedFieldId = entry.getKey();
            Set<JSONObject> formFields = formState.dependents.get(relatedFieldId);
            if (formFields != null) {
                for (JSONObject f : formFields) {
                    activity.updateFieldVisibility(f, items);
                    int pos = adapter.getFieldList().indexOfField(f.optString("_id"));
                    adapter.notifyItemChanged(pos);
                }
            }
        }

    }


    /**
     * Same as updateLinkedItems, except that visibility is judged against the adapter's current
     * field list instead of the items field.
     */
    public void updateLinkedObjects(JSONObject field) {
        Set<JSONObject> formFields = formState.dependents.get(field.optString("_id"));
        if (formFields != null) {
            for (JSONObject f : formFields) {
                activity.updateFieldVisibility(f, adapter.getFieldList().getFields());
                adapter.notifyItemChanged(adapter.getFieldList().indexOfField(f.optString("_id")));
            }
        }

    }

    /**
     * Recomputes visibility only for the fields registered as dependents of this field's _id,
     * using the items field as the source of values, and redraws each one.
     */
    public void updateLinkedItems(JSONObject field) {
        Set<JSONObject> formFields = formState.dependents.get(field.optString("_id"));
        if (formFields != null) {
            for (JSONObject f : formFields) {
                activity.updateFieldVisibility(f, items);
                int pos = adapter.getFieldList().indexOfField(f.optString("_id"));
                adapter.notifyItemChanged(pos);
            }
        }

    }


    /**
     * Wraps the computedValues map in a JSONObject. Returns null when the map is absent or the
     * conversion throws.
     */
    public JSONObject buildFormJson(){
        try {
            if(formState.computedValues!=null) {

                JSONObject computedObj = new JSONObject(formState.computedValues);

               return computedObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Inserts the new row at the position of the first row whose _id equals parentId. The current
     * page is then guaranteed to hold an object under parentId with a "data" array: an existing
     * object gets an empty array only if it has none, and a missing one is created. The insert is
     * announced only when the parent row was found.
     */
    public void addItem(JSONObject object, String parentId) {
        int parentPos = -1;
        for (int i = 0; i < adapter.getFieldCount(); i++) {
            if (adapter.getField(i).optString("_id").equals(parentId)) {
                parentPos = i;
                adapter.insertField(object, parentPos);
                break;
            }
        }
        if (activity.getCurrentPage().optJSONObject(parentId) != null) {
            if (activity.getCurrentPage().optJSONObject(parentId).optJSONArray("data") == null) {
                JsonUtils.putValue(activity.getCurrentPage().optJSONObject(parentId), "data", new JSONArray());
            }
        } else {
            JsonUtils.putValue(activity.getCurrentPage(), parentId, new JSONObject());
            JsonUtils.putValue(activity.getCurrentPage().optJSONObject(parentId), "data", new JSONArray());
        }
        if (parentPos != -1) {
            adapter.notifyItemInserted(parentPos);
        }
    }

    /**
     * Linear scan that returns the first match, or -1 for a null list or no match.
     */
    public int indexOfId(ArrayList<JSONObject> items, String id) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).optString("_id").equals(id)) return i;
            }
        }

        return -1;
    }

    /**
     * Builds the dropdown's filter from the report and the page stack. An empty filter sends no
     * request, so the current options and value stay as they are.
     */
    private void updateFieldOptions(JSONObject drop) {
        DropdownFilterBuilder builderDrop = new DropdownFilterBuilder();
        JSONObject filter = builderDrop.buildFilter(drop, activity.getReport(), activity.pageStack, true);
        if (filter.length() > 0) {
            summaryUpdater.fetchOptions(getContext(), drop, filter, activity.getAppId(), activity.getUserId(), activity.getAccountId(), (data, tag1) -> {
                handleLookupResult(drop, data, tag1);
            });
        }

    }
    DropdownRequester summaryUpdater = new DropdownRequester();
    /**
     * Stores the array on the first adapter row whose _id matches; a null array is ignored. No
     * redraw is requested here, so callers must notify the adapter themselves.
     */
    public void setSummaryValues(String fieldId, JSONArray summaryValues) {
        if (summaryValues != null) {
            for (int i = 0; i < adapter.getFieldCount(); i++) {
                JSONObject object = adapter.getField(i);
                if (object.optString("_id").equals(fieldId)) {
                    JsonUtils.putValue(object, "summary_values", summaryValues);
                    break;
                }
            }

        }
    }



    /**
     * Dropdown ids may be dotted paths; lastPart reduces them to the key used in getReportForApp.
     * Each id has its own try, so one failing dropdown does not stop the rest.
     */
    public void refreshAllDependants() {
        if (formState != null && formState.dropdownIds != null && activity.getReportForApp() != null) {
            for (int i = 0; i < formState.dropdownIds.size(); i++) {
                try {
                    JSONObject drop = activity.getReportForApp().optJSONObject(lastPart(formState.dropdownIds.get(i)));
                    if (drop != null) {
                        updateFieldOptions(drop);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Refetches options only for dependants that are registered dropdowns and are not the field
     * itself, which prevents a field from refreshing its own options in response to its own
     * change.
     */
    public void refreshDependants(JSONObject drop) {
        JSONArray depIds = drop.optJSONArray("dependantFields");
        if (depIds != null && activity.getReportForApp() != null) {
            for (int i = 0; i < depIds.length(); i++) {
                try {
                    String rid = depIds.optString(i);
                    if (!rid.equals(drop.optString("_id")) && formState.dropdownIds.contains(rid)) {
                        JSONObject field = activity.getReportForApp().optJSONObject(lastPart(rid));
                        if (field != null) {
                            updateFieldOptions(field);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }

    }

    /**
     * Builds one summary entry, with index -1, from the single selected option. System dropdowns
     * and the customers and contacts apps use the profile-label builders; every other dropdown
     * uses the label-value builders. Dependants are refreshed afterwards so they filter on the new
     * selection. Nothing happens when the page holds no object for this field.
     */
    public void addSummaryFromSingle(JSONObject field) {
        FieldValueResolver summaryHelper = new FieldValueResolver("summary_fields", formState.getPage().pageStack);
        JSONObject summaryConfig = field.optJSONObject("summary_fields");
        JSONObject selectedOption = activity.getCurrentPage().optJSONObject(field.optString("_id"));
        if (selectedOption != null) {
            JSONArray summaryArray = new JSONArray();
            if (!DropdownFieldMatcher.Companion.isDropdownSystem(field)  && !field.optString("app_code").equals("customers") && !field.optString("app_code").equals("contacts")) {
                JSONObject obj1 = formState.createDdWfItem(field, -1, "", selectedOption);
                summaryArray.put(formState.putLabelValues(obj1, selectedOption, summaryConfig, summaryHelper));
            } else {
                JSONObject obj2 = formState.createDdCcItem(field, -1, "", selectedOption);
                summaryArray.put(formState.putProfileLabels(obj2, selectedOption, summaryConfig, summaryHelper));
            }
            setSummaryValues(field.optString("_id"), summaryArray);
            refreshDependants(field);
        }
    }

    /**
     * Builds one summary entry per selected value and flags only the final entry with isLastItem.
     * Example: with three selections, k=2 is the only entry where isLastItem is true. The check
     * that picks the builder pair uses isMultiSelectSystem here, where the single-select path uses
     * isDropdownSystem.
     */
    public void addSummaryFromMulti(JSONObject field) {
        FieldValueResolver summaryHelper = new FieldValueResolver("summary_fields", formState.getPage().pageStack);
        JSONObject summaryConfig = field.optJSONObject("summary_fields");
        JSONArray selectedValues = activity.getCurrentPage().optJSONArray(field.optString("_id"));
        if (selectedValues != null && selectedValues.length() > 0) {
            JSONArray summaryArray = new JSONArray();
            for (int k = 0; k < selectedValues.length(); k++) {
                if (DropdownFieldMatcher.Companion.isMultiSelectSystem(field) || field.optString("app_code").equals("customers") || field.optString("app_code").equals("contacts")) {
                    JSONObject obj2 = formState.createDdCcItem(field, k, "", selectedValues.optJSONObject(k));
                    JSONObject obj3 = formState.putProfileLabels(obj2, selectedValues.optJSONObject(k), summaryConfig, summaryHelper);
                    JsonUtils.putValue(obj3, "isLastItem", k == selectedValues.length() - 1);
                    summaryArray.put(obj3);
                } else {
                    JSONObject obj1 = formState.createDdWfItem(field, k, "", selectedValues.optJSONObject(k));
                    JSONObject obj4 = formState.putLabelValues(obj1, selectedValues.optJSONObject(k), summaryConfig, summaryHelper);
                    JsonUtils.putValue(obj4, "isLastItem", k == selectedValues.length() - 1);
                    summaryArray.put(obj4);
                }
            }
            setSummaryValues(field.optString("_id"), summaryArray);
            refreshDependants(field);
        }
    }

    /**
     * Clears dependants depth-first: a dependant that has its own dependantFields has those
     * cleared before its own value is removed. An entry equal to fieldId is skipped.
     */
    public void refreshDependantFields(String fieldId, JSONArray depFields) {
        if (depFields != null && activity.getReportForApp() != null) {
            for (int i = 0; i < depFields.length(); i++) {
                String id = depFields.optString(i);
                if (!id.equals(fieldId)) {
                    JSONObject field = activity.getReportForApp().optJSONObject(lastPart(id));
                    if (field != null && field.optJSONArray("dependantFields")!=null) {
                        refreshDependantFields(field.optString("_id"), field.optJSONArray("dependantFields"));
                    }
                    removeFieldValue(id);
                }
            }

        }
    }
    /**
     * Marks the image as newly added through mode "new", with the local file path it was taken
     * from.
     */
    public JSONObject createImageObject(String path) {
        JSONObject item = new JSONObject();
        JsonUtils.putValue(item, "mode", "new");
        JsonUtils.putValue(item, "filepath", path);
        JsonUtils.putValue(item, "type", "image");
        return item;
    }

    /**
     * Nothing happens unless the response has success true. Exactly one option is stored as the
     * value: the option object for "dd", or the whole one-element array for "multiSelect". That
     * value's summary is then built. Two or more options leave the value untouched. A missing or
     * empty options list clears the value, clears its dependants recursively, and recomputes every
     * linked visibility. In all successful cases the row is redrawn and formulas that reference
     * this field are updated.
     */
    private void handleLookupResult(JSONObject drop, String data, int tag) {
        JSONObject resp = JsonUtils.parseJson(data);
        if (resp.optBoolean("success")) {
            if ((resp.optJSONArray("options") != null) && (resp.optJSONArray("options").length() != 0)) {
                if ((resp.optJSONArray("options").length() == 1)) {
                    try {
                        if (drop.optString("type").equals("dd")) {
                            JsonUtils.putValue(activity.getCurrentPage(), drop.optString("_id"), resp.optJSONArray("options").optJSONObject(0));
                            addSummaryFromSingle(drop);
                        } else if (drop.optString("type").equals("multiSelect")) {
                            JsonUtils.putValue(activity.getCurrentPage(), drop.optString("_id"), resp.optJSONArray("options"));
                            addSummaryFromMulti(drop);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                try {
                    removeFieldValue(drop.optString("_id"));
                    refreshDependantsSafe(drop);
                    updateAllLinked(adapter.getFieldList().getFields());

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            adapter.notifyItemChanged(adapter.getFieldList().indexOfField(drop.optString("_id")));
            updateFormulas(drop.optString("_id"));
        }


    }

    /**
     * Null-tolerant entry point to refreshDependantFields for a field definition that may lack
     * dependantFields.
     */
    public void refreshDependantsSafe(JSONObject field){
        if (field != null && field.optJSONArray("dependantFields")!=null) {
            refreshDependantFields(field.optString("_id"), field.optJSONArray("dependantFields"));
        }
    }

    /**
     * Example: "total" removes the key from the topmost page that has it, drops the field's
     * summary_values, and redraws the "total" row. "group.item" instead removes "item" inside
     * "group" on every page and redraws the row of the top-level "group".
     */
    private void removeFieldValue(String id) {
        String[] parts = id.split("\\.");

        if (parts.length == 1) {
            removeTopLevelValue(parts);
            JSONObject field = formState.fieldsById.get(id);

            if (field != null) {
                field.remove("summary_values");
            }

            adapter.notifyItemChanged(adapter.getFieldList().indexOfField(id));
        } else {
            removeNestedValue(parts);
            adapter.notifyItemChanged(adapter.getFieldList().indexOfField(parts[0]));
        }
    }

    /**
     * Searches from the end of pageStack (the most recent page) backwards, skipping entries that
     * are not JSONObjects, and removes the key only from the first page that has it.
     */
    private void removeTopLevelValue(String[] parts) {
        if (activity.pageStack == null) {
            return;
        }

        for (int j = activity.pageStack.size() - 1; j >= 0; j--) {
            Object obj = activity.pageStack.get(j);

            if (!(obj instanceof JSONObject)) {
                continue;
            }

            JSONObject object = (JSONObject) obj;
            if (object.has(parts[0])) {
                object.remove(parts[0]);
                break;
            }
        }
    }

    /**
     * Example: "group.sub.field" gives "field"; an id without a dot is returned unchanged.
     */
    private String lastPart(String fieldId) {
        String[] parts = fieldId.split("\\.");
        return parts.length == 1 ? fieldId : parts[parts.length - 1];
    }

    // Walks the dotted path in every page and removes the last key from its parent object
    private void removeNestedValue(String[] parts) {
        if (activity.pageStack == null) {
            return;
        }

        for (int j = activity.pageStack.size() - 1; j >= 0; j--) {
            Object obj = activity.pageStack.get(j);

            if (!(obj instanceof JSONObject)) {
                continue;
            }

            JSONObject object = (JSONObject) obj;
            int n = parts.length;
            if (object.has(parts[0])) {
                // Example: parts ["a","b","c"] steps into a (i=0), then into a.b (i=1, which
                // equals n-2), and removes "c" from it. A missing step ends that page's walk
                // without changes.
                for (int i = 0; i < n; i++) {
                    object = object.optJSONObject(parts[i]);
                    if (object == null) {
                        break;
                    } else if (i == n - 2) {
                        object.remove(parts[i + 1]);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies the parent field's "position" onto the summary value and writes it at the given index
     * through JSONArray.put, which replaces an existing entry or pads with nulls up to that index.
     * If the field has no summary_values array, the resulting exception is printed and nothing is
     * stored.
     */
    public void insertSummaryValue(FormPageFragment holder, String parentId, JSONObject summaryValue, int position) {
        for (int i = 0; i < holder.adapter.getFieldCount(); i++) {
            JSONObject fieldItem = holder.adapter.getField(i);
            if (!fieldItem.optString("_id").equals(parentId)) {
                continue;
            }
            try {
                JsonUtils.putValue(summaryValue, "position", fieldItem.optInt("position"));
                JSONArray summaryArray = fieldItem.optJSONArray("summary_values");
                summaryArray.put(position, summaryValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }
    /**
     * A null field is ignored. The field's registered definition and the passed object both get
     * the updated status, so the holder sees the change whichever copy it reads. Linked visibility
     * is refreshed before any network call. When the field has a webhook, all upload rows are
     * posted with the report _id (or "" when there is no report), and the reply goes to
     * onFieldValueResponse.
     */
    public void onFieldChanged(JSONObject changedField) {
        if (changedField == null) {
            return;
        }
        if (formState.fieldsById != null && formState.fieldsById.get(changedField.optString("_id")) != null) {
            JsonUtils.putValue(formState.fieldsById.get(changedField.optString("_id")), "fieldValueStatus", FieldViewHolder.DEFAULT_UPDATED_STATE);
            JsonUtils.putValue(changedField, "fieldValueStatus", FieldViewHolder.DEFAULT_UPDATED_STATE);

        }

        updateLinkedItems(changedField);

        String webhookPath = fieldService.getWebhookPath(changedField.optString("_id"));

        if (webhookPath != null) {
            Log.v("","");
            String payloadId = activity.getReport() != null ? activity.getReport().optString("_id") : "";
            getServiceHelper().postApiCall(getContext(), activity.getAppId() ,webhookPath, payloadId,  activity.collectUploadRows(), (data, tag1) -> onFieldValueResponse( data, tag1));
                }
    }
    /**
     * Values are applied only for HTTP status 200 with success true; any other reply is dropped
     * without notice.
     */
    private void onFieldValueResponse(String data, int tag1) {
        if (tag1 == 200) {
            JSONObject resp = JsonUtils.parseJson(data);
            if(resp.optBoolean("success")){
                applyResultValues(resp.optJSONObject("result"));

            }
        }
    }

    /**
     * Writes every key of the result into the current page. Only keys that match a row in the
     * adapter trigger a redraw, so values for fields that are not shown are stored silently.
     */
    public void applyResultValues(JSONObject result) {
        Iterator<?> keys = result.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            JsonUtils.putValue(activity.getCurrentPage(), key, result.opt(key));
            int pos = adapter.getFieldList().indexOfField(key);
            if (pos != -1) adapter.notifyItemChanged(pos);
        }
    }


    /**
     * Copies the key set into an array first, then passes each computed value to the activity's
     * monitor by field id.
     */
    public void applyFormValues(){
        if (formState.computedValues != null && formState.computedValues.size() > 0) {
            Object[] ids = formState.computedValues.keySet().toArray();
            for (Object id : ids) {
                String value = formState.computedValues.get(id.toString());
                activity.setMonitorValue(id.toString(), value);
            }
        }
    }



    /**
     * Removes the first row whose _id is childId. Following rows with the same parentId then get
     * their "pos" lowered by one, and the walk stops at the first row with a different parentId.
     * The parent's data array is rebuilt without index removePos; for example, [A,B,C] with
     * removePos 1 becomes [A,C]. Composite children are copied as objects and others as raw
     * values. The page must already hold parentId with a data array.
     */
    public void deleteChildItem(String childId, String parentId, int removePos) {
        List<Integer> toRemove = new ArrayList<>();
        boolean isComposite = false;
        int parentPos = -1;
        for (int i = 0; i < adapter.getFieldCount(); i++) {
            JSONObject object = adapter.getField(i);
            if (object.optString("_id").equals(childId)) {
                parentPos = i;
                isComposite = object.optString("type").equals("composite");
                String relatedFieldId = object.optString("parentId");
                toRemove.add(i);
                adapter.removeField(i);
                for (int x = parentPos; x < adapter.getFieldCount(); x++) {
                    JSONObject item = adapter.getField(x);
                    if (!relatedFieldId.equals(item.optString("parentId"))) break;
                    JsonUtils.putValue(item, "pos", item.optInt("pos") - 1);
                }
                break;
            }

        }
        JSONArray removedChild = new JSONArray();
        for (int j = 0; j < activity.getCurrentPage().optJSONObject(parentId).optJSONArray("data").length(); j++) {
            if (j != removePos) {
                if (isComposite) {
                    removedChild.put(activity.getCurrentPage().optJSONObject(parentId).optJSONArray("data").optJSONObject(j));
                } else {
                    removedChild.put(activity.getCurrentPage().optJSONObject(parentId).optJSONArray("data").opt(j));

                }
            }

        }
        JsonUtils.putValue(activity.getCurrentPage().optJSONObject(parentId), "data", removedChild);

        adapter.notifyItemRemoved(parentPos);


    }

    /**
     * Creates summary_values on the first matching row when it is absent, then appends the value
     * at the end.
     */
    public void appendSummaryValue(FormPageFragment holder, JSONObject summaryValue, String parentId) {
        for (int i = 0; i < holder.adapter.getFieldCount(); i++) {
            JSONObject fieldItem = holder.adapter.getField(i);
            if (!fieldItem.optString("_id").equals(parentId)) {
                continue;
            }
            JSONArray summaryArray = fieldItem.optJSONArray("summary_values");
            if (summaryArray == null) {
                summaryArray = new JSONArray();
            }
            summaryArray.put(summaryValue);
            JsonUtils.putValue(fieldItem, "summary_values", summaryArray);
            break;
        }
    }

    /**
     * Removes index pos from the stored value array when the value is an array, then reapplies
     * formula values. The same index is then removed from summary_values, and the result is stored
     * on the matching adapter row. No redraw is requested here.
     */
    public void removeSummaryItem(int pos, JSONObject summaryData, FormPageFragment holder) {
        JSONArray data = activity.getCurrentPage().optJSONArray(summaryData.optString("_id"));
        if (data != null) {
            List<Integer> indexesToRemove = new ArrayList<>();
            indexesToRemove.add(pos);

            JSONArray updated = JsonUtils.removeIndexes(indexesToRemove, data);
            JsonUtils.putValue(activity.getCurrentPage(), summaryData.optString("_id"), updated);
        }
        formState.applyFormulaValues(summaryData, holder, true);
        List<Integer> indexesToRemove = new ArrayList<>();
        indexesToRemove.add(pos);
        JSONArray summaryValues = JsonUtils.removeIndexes(indexesToRemove, summaryData.optJSONArray("summary_values"));
        for (int i = 0; i < adapter.getFieldCount(); i++) {
            JSONObject obj = adapter.getField(i);
            if (obj.optString("_id").equals(summaryData.optString("_id"))) {
                JsonUtils.putValue(obj, "summary_values", summaryValues);

                break;
            }
        }
    }


    /**
     * Only visible "formula" fields are computed. The result is stored as the text of a double, so
     * 3 becomes "3.0" and 12.5 becomes "12.5". A failed evaluation stores "" so that no earlier
     * result remains.
     */
    public void evaluateFormula(JSONObject field) {
        if ((field != null) && field.optString("type").equals("formula")) {
            if (!field.optBoolean("hidden")) {
                JSONArray formulaList = field.optJSONArray("formula");
                String str2 = JsonUtils.buildFormulaExpression(activity.getReport(), formulaList, activity.pageStack, formState);
                double val = 0.0;
                try {
                    val = AppUtils.evaluate(str2);
                    JsonUtils.putValue(activity.getCurrentPage(), field.optString("_id"), val + "");
                } catch (Exception e) {
                    JsonUtils.putValue(activity.getCurrentPage(), field.optString("_id"), "");
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Starts from single-line text defaults, then applies flags in a fixed order, and a later
     * input type replaces an earlier one. Example: phone and number with maxPrecision 2 ends as
     * NUMBER|DECIMAL. Multiline only changes line count, gravity and the enter action, so the
     * input type set by a later flag still applies.
     */
    public void configureTextInput(JSONObject fieldJson, EditText et) {
        et.setMinLines(0);
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et.setKeyListener(TextKeyListener.getInstance());

        if (fieldJson.optBoolean("phone")) {
            et.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (fieldJson.optBoolean("multiline")) {
            et.setSingleLine(false);
            et.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            et.setGravity(Gravity.TOP);
            et.setMinLines(2);
        }

        if (fieldJson.optBoolean("email")) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        if (fieldJson.optBoolean("number")) {
            if (fieldJson.optInt("maxPrecision", 0) == 0) {
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
    }
    /**
     * When permission is already granted the picker opens at once. Otherwise a request with code
     * 179 is made on API 16 and above only, and the position is not part of that request.
     */
    public void checkContactsPermission( final int pos) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        179);
            }
        } else {
           pickContact(pos);
        }
    }
    /**
     * The row position is used as the request code, so the picked contact's result can be matched
     * to the row that asked for it.
     */
    public void pickContact(final int pos) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(intent, pos);
    }

}
