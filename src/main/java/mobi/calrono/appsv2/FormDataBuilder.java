/*
 * Turns a page's JSON field definitions and its stored data into a flat list of JSONObject items
 * for a form or report screen, and also builds summary rows for linked pages and fetches dropdown
 * options. buildItems starts a fresh list with workflow comments and then calls buildFields.
 * buildFields applies defaults when not in edit mode, then lets a FieldViewHolder chosen by field
 * type collect items into the shared fieldItems list. It also records visibility dependents and
 * the positions of formula, location and dropdown items. Defaults are written into the activity's
 * current page, formula results go into a form page's computedValues, and fetched dropdown options
 * are saved to the app database.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.view.View;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.FormatUtils;
import mobi.calrono.app.workflow.WorkflowUtils;
import mobi.calrono.appsv2.dropdown.DropdownFieldMatcher;
import mobi.calrono.appsv2.fieldviews.AddressFieldHolder;
import mobi.calrono.appsv2.fieldviews.AppFieldHolder;
import mobi.calrono.appsv2.fieldviews.AppFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.BookingFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.CheckboxFieldHolder;
import mobi.calrono.appsv2.fieldviews.QrScanFieldHolder;
import mobi.calrono.appsv2.fieldviews.CompositeFieldHolder;
import mobi.calrono.appsv2.fieldviews.DataFetchFieldHolder;
import mobi.calrono.appsv2.fieldviews.DateTimeFieldHolder;
import mobi.calrono.appsv2.fieldviews.DisplayFieldHolder;
import mobi.calrono.appsv2.fieldviews.DropdownFieldHolder;
import mobi.calrono.appsv2.fieldviews.DropdownFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;
import mobi.calrono.appsv2.fieldviews.EmptyFieldHolder;
import mobi.calrono.appsv2.fieldviews.ExpenseFieldHolder;
import mobi.calrono.appsv2.fieldviews.FieldViewHolder;
import mobi.calrono.appsv2.fieldviews.InventoryFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.LocationFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.MediaFieldViewHolder;
import mobi.calrono.appsv2.fieldviews.NumericFormulaHolder;
import mobi.calrono.appsv2.fieldviews.RadioFieldHolder;
import mobi.calrono.appsv2.fieldviews.RatingFieldHolder;
import mobi.calrono.appsv2.fieldviews.SectionBreakHolder;
import mobi.calrono.appsv2.fieldviews.SummaryFieldHolder;
import mobi.calrono.appsv2.fieldviews.TextFieldHolder;
import mobi.calrono.appsv2.fieldviews.TextFormulaHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holders receive this builder in collectEditable, collectRepeating and collectDisplay, so its
 * public sets, maps and helper methods are the surface they work against while collecting items.
 */
public class FormDataBuilder {
    private String key;
    public SummaryFieldResolver dataFetchResolver;
    /**
     * Resolves repeating-field defaults in applyRepeatingDefault and the profile name in
     * putProfileLabels.
     */
    public FieldValueResolver dataFetcher;
    /**
     * Built with the activity's page stack, unlike the resolvers created inside single methods.
     */
    public FieldValueResolver fieldCopier;
    /**
     * Only ever set through setReadOnly and returned by isReadOnly; nothing in this class reads
     * it.
     */
    boolean readOnly = false;
    /**
     * Outside edit mode, buildFields copies this onto every item as its "disabled" flag when it is
     * true.
     */
    boolean disabled = false;
    /**
     * Only ever set to true, so once one build finds a formula item, the flag stays true for later
     * builds with the same builder.
     */
    public boolean hasFormulas;
    /**
     * Positions in fieldItems, counted after any workflow comment items that buildItems adds ahead
     * of the fields.
     */
    public HashSet<Integer> formulaOnFlyIndexes = new HashSet<>();
    /**
     * Positions in fieldItems of items that read the device's current location, as selected by
     * isCurrentLocation.
     */
    public HashSet<Integer> locationIndexes = new HashSet<>();
    public HashMap<String, String> computedValues = new HashMap<>();
    /**
     * _id values of dropdowns sourced from "app" that carry conditions, in the order the items
     * appear.
     */
    public ArrayList<String> dropdownIds = new ArrayList<>();
    /**
     * A single View shared by every holder that createField makes; here the holders only collect
     * items and never bind to it.
     */
    View placeholderView;
    /**
     * Created only in buildItems, so buildFields, addFields, hideTrailingUsers and
     * addWorkflowComments all need a prior buildItems call.
     */
    ArrayList<JSONObject> fieldItems;
    AppReportActivity activity;
    public boolean editMode;
    /**
     * Keyed by the _id of the field a visibility condition reads; each set holds the fields whose
     * visibility must be re-evaluated when that field changes. The same JSONObject instance is
     * stored at most once per key.
     */
    public HashMap<String, Set<JSONObject>> dependents;
    /**
     * Keyed by each field's _id as it was before addFields applies a prefix, though the stored
     * object itself gets the prefixed _id.
     */
    public HashMap<String, JSONObject> fieldsById;

    RepeatingHelper repeatingHelper;

    public FormDataBuilder(AppReportActivity activity, boolean editMode, boolean disabled) {
        this.activity = activity;
        dataFetchResolver = new SummaryFieldResolver("data_fetch");
        dataFetcher = new FieldValueResolver("data_fetch");
        fieldCopier = new FieldValueResolver("field_copy", activity.pageStack);
        placeholderView = new View(activity);
        this.editMode = editMode;
        this.dependents = new HashMap<>();
        this.fieldsById = new HashMap<>();
        this.repeatingHelper = new RepeatingHelper();
        this.disabled = disabled;
    }



    /**
     * Fills an empty repeating field from a linked source record. It looks first in the report's
     * nodes and then in the first local record, and swallows any exception from that fallback
     * lookup. The status is marked as default as soon as the value is blank, even if no source or
     * rows are found. Rows are written only when the resolved value is a JSONArray and
     * repeatingHelper returns at least one row; the rows are built with the fields of the page
     * named by "linked_page".
     */
    private void applyRepeatingDefault(JSONObject field) {
        Object fieldVal = activity.getCurrentPage().opt(field.optString("_id"));
        // A value the user cleared keeps the DEFAULT_CLEARED_STATE status, so it is not refilled;
        // blank includes whitespace-only strings.
        if((fieldVal == null || fieldVal.toString().trim().equals(""))
                && !field.optString("fieldValueStatus").equals(FieldViewHolder.DEFAULT_CLEARED_STATE)) {
            JsonUtils.put(field, "fieldValueStatus", FieldViewHolder.DEFAULT_STATE);
            JSONObject source = dataFetcher.findSource(field.optJSONObject("defaultSourceId"), activity.getReport().optJSONObject("nodes"));
            if(source == null){
                try {
                    source = dataFetcher.findSource(field.optJSONObject("defaultSourceId"), activity.getLocalRecords().optJSONObject(0));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(source != null){
                Object valueArray = dataFetcher.resolveValue(field.optJSONObject("defaultSourceId"), source);
                if(valueArray != null && valueArray instanceof JSONArray){
                    JSONArray bindedArray = repeatingHelper.buildRepeatingRows(field, activity, activity.getPageFieldsById(field.optString("linked_page")), (JSONArray) valueArray);
                    if (bindedArray != null && bindedArray.length() > 0){
                        JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), (bindedArray));
                    }

                }
            }

        }
    }

    /**
     * Returns true as soon as any visibility condition reads the sender or sender node; a null
     * conditions array gives false.
     */
    private boolean hasSenderCondition(JSONObject field) {
        JSONArray visibilityConditions = field.optJSONArray("visibilityConditions");
        if(visibilityConditions != null) {
            for(int j=0; j < visibilityConditions.length(); j++) {
                JSONObject condition = visibilityConditions.optJSONObject(j);
                if(condition.optString("fieldType").equals("sender") || condition.optString("fieldType").equals("senderNode")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Field items that fill from the current location. Data-fetch sub rows are excluded so that
     * only the page's own location fields are tracked.
     */
    private boolean isCurrentLocation(JSONObject field) {
        return field.optString("type").equals("location")
                && field.optString("locationType").equals("currentLocation")
                && !field.optString("sub_type").equals("dataFetchSub");
    }

    /**
     * Matches both dd and multiSelect when the source is "app" and conditions exist.
     * loadSystemDropdownOptions handles the "system" source without conditions instead.
     */
    private boolean isAppDropdown(JSONObject field) {
        return (field.optString("type").equals("dd") ||
                field.optString("type").equals("multiSelect"))
                && field.optString("source").equals("app")
                && field.optJSONArray("conditions") != null;
    }

    /**
     * True only when the summary field is a media field with the same _id as the chosen image
     * field, so that putLabelValues does not show one media field as both image and text.
     */
    private boolean isSameMedia(JSONObject displayField, JSONObject summaryField) {
        return displayField != null && summaryField != null
                && summaryField.optString("type").equals("media")
                && displayField.optString("_id").equals(summaryField.optString("_id"));
    }

    /**
     * Walks the field definitions in order and decides how each one becomes items: api_fetch
     * fields are added directly, edit mode uses collectEditable, and display mode uses
     * collectRepeating or collectDisplay. Each field's _id gets the prefix, for example prefix
     * "p1" and id "f9" give "p1.f9", while fieldsById keeps the key "f9". The parent is parsed
     * again from its JSON text for every field, so each holder receives its own parent object.
     */
    private void addFields(JSONArray sourceFields, JSONObject parent, String subType, String prefix) {
        for (int i = 0; i < sourceFields.length(); i++) {
            JSONObject copyParent = JsonUtils.parseObject(parent.toString());
            if (sourceFields.optJSONObject(i) != null && copyParent != null) {
                JSONObject field = sourceFields.optJSONObject(i);
                fieldsById.put(field.optString("_id"), field);
                JsonUtils.put(field, "_id", prefix.equals("") ? field.optString("_id") : prefix + "." + field.optString("_id"));
                if(subType.equals("dataFetchSub")) {
                    JsonUtils.put(field, "dataFetchSub", true);
                }

                // The holder is created before the branch because createField can also mark the
                // field (dataFetch sets "reportView"), even when the holder is not used.
                FieldViewHolder holder = createField(field, copyParent);
                // Non-dataFetch fields flagged api_fetch skip holder collection entirely; they are
                // appended as data-fetch sub items.
                if(!field.optString("type").equals("dataFetch") && field.optBoolean("api_fetch")) {
                    JsonUtils.put(field, "sub_type", "dataFetchSub");
                    fieldItems.add(field);
                    continue;
                } else if(editMode){
                    // Sender-based conditions are evaluated immediately in edit mode, and a field
                    // that ends up hidden adds no items.
                    if(hasSenderCondition(field)) {
                        activity.updateFieldVisibility(field, fieldItems);
                        if(field.optBoolean("hidden")) {
                            continue;
                        }
                    }

                    JSONObject sourceNode = copyParent;
                    // When the parent has no stage or a stage other than the field's, the field's
                    // value is read from the latest node of the field's own stage in the report.
                    // This applies only if the parent carries a "nodes" object, and it falls back
                    // to the parent when no node is found.
                    if(copyParent.optString("stageId").equals("") || !copyParent.optString("stageId").equals(field.optString("stage_id"))) {
                        if(copyParent.has("nodes") && copyParent.optJSONObject("nodes") != null) {
                            sourceNode = activity.findLatestStageNode(activity.getReport(), field.optString("stage_id"));
                            if(sourceNode == null) {
                                sourceNode = copyParent;
                            }
                        }

                    }
                    holder.collectEditable(this, fieldItems, field, subType, sourceNode);
                } else {
                    if(field.optBoolean("repeating")) {
                        holder.collectRepeating(this, fieldItems, field, subType, copyParent);
                    } else {
                        holder.collectDisplay(this, fieldItems, field, subType, copyParent);
                    }
                }
            }
        }
    }

    /**
     * Fetches options for a system dropdown and caches them under the field's "appId" key. A
     * non-200 status or an unsuccessful response leaves the cache unchanged.
     */
    private void fetchDropdownOptions(Context context, JSONObject field, String tag) {
        // Same endpoint as fetchDropdownOptionsAsync; the request is identified by the field's _id
        // as "dd_id" and by "display_field_id" as "fieldId".
        String url = ApiConfig.BASE_URL + "calrono/get-dropdown-options/";

        // Prepare request data
        JSONObject data = new JSONObject();
        JsonUtils.put(data, ApiConfig.SOURCE_ID_KEY, field.optString("source_id"));
        JsonUtils.put(data, "fieldId", field.optString("display_field_id"));
        JsonUtils.put(data, "dd_id", field.optString("_id"));
        JsonUtils.put(data, "sourceType", field.optString("source"));
        JsonUtils.put(data, "view", "dd");

        // Wrap the request data together with its endpoint
        JSONObject requestsArray = new JSONObject();
        JsonUtils.put(requestsArray, "data", data);
        JsonUtils.put(requestsArray, "url", url);

        // Execute API task
        ApiRequestTask2 apiTask = new ApiRequestTask2(
                context,
                (response, statusCode) -> {
                    // Handle successful response
                    if (statusCode == 200) {
                        JSONObject responseObj = JsonUtils.parseObject(response);
                        // Only a 200 status with "success" true reaches the save, which stores the
                        // options array's text under the field's appId and _id.
                        if (responseObj.optBoolean("success")) {
                            // Parse and save values
                            JSONArray values = responseObj.optJSONArray("options");

                            // Update database with latest values
                            AppDatabase.getInstance(context).saveDropdownOptions(values.toString(),
                                    field.optString("appId"), field.optString("_id"));
                        }
                    }
                },
                2,
                tag
        );

        apiTask.execute(requestsArray);
    }

    /**
     * Walks backwards from the last item, hiding manual section breaks and user lists until the
     * first other item is met. For example, [text, manual sectionBreak, user] hides the last two
     * items, while [user, text] hides nothing.
     */
    private void hideTrailingUsers() {
        for(int i=fieldItems.size()-1; i >= 0 ; --i) {
            JSONObject field = fieldItems.get(i);
            if(field.optString("type").equals("sectionBreak") && field.optBoolean("manual")) {
                JsonUtils.put(field, "hidden", true);
            } else if(field.optString("type").equals("user")) {
                JsonUtils.put(field, "hidden", true);
            } else {
                return;
            }
        }
    }

    /**
     * Builds the request for the get-dropdown-options endpoint and stores the response's "options"
     * as a string under the field's appId and _id. optString gives "" when the response has no
     * options.
     */
    private void fetchDropdownOptionsAsync(Context context, JSONObject field, String tag){
        // Prepare request data
        JSONObject data = new JSONObject();

        JsonUtils.put(data, "appId", field.optString("source_id"));
        JsonUtils.put(data, "view", "dd");
        JsonUtils.put(data, "sourceType", field.optString("source"));
        JsonUtils.put(data, "dd_id", field.optString("_id"));
        JsonUtils.put(data, "appId", field.optString("appId"));
        JsonUtils.put(data, ApiConfig.SOURCE_ID_KEY, field.optString("source_id"));



        // Wrap the request data together with its endpoint
        JSONObject requestsArray = new JSONObject();
        JsonUtils.put(requestsArray, "url", ApiConfig.BASE_URL + "calrono/get-dropdown-options/");
        JsonUtils.put(requestsArray, "data", data);


        // Execute API task
        ApiRequestTask2 apiTask = new ApiRequestTask2(
                context,
                new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int statusCode) {
                        // Handle successful response
                        if (statusCode == 200) {
                            JSONObject res = JsonUtils.parseObject(response);
                            if (res.optBoolean("success")) {
                                // Parse and save values
                                AppDatabase.getInstance(context).saveDropdownOptions(res.optString("options"),
                                        field.optString("appId"),
                                        field.optString("_id"));

                            }
                        }
                    }

                },
                2,
                tag
        );

        apiTask.execute(requestsArray);
    }


    /**
     * For each parent id in pageData's "parents" that names a node in the report, copies every
     * stage action whose _id matches the page's sourceStageActionId into a "workflowComment" item.
     * Each item carries the parent's user, stage label and date, plus the page's own user as
     * "assigned_to". These items go into fieldItems before any field items, so they head the list.
     */
    private void addWorkflowComments(JSONObject pageData) {
        if(pageData != null && activity.getReport() != null && activity.getReport().optJSONObject("nodes") != null) {
            JSONArray parentArr = pageData.optJSONArray("parents");
            if(parentArr != null && parentArr.length() > 0) {
                for (int i=0; i < parentArr.length(); ++i) {
                    JSONObject parent = activity.getReport().optJSONObject("nodes").optJSONObject(parentArr.optString(i));
                    if(parent != null && parent.optJSONArray("stageActions") != null) {
                        for(int j=0; j< parent.optJSONArray("stageActions").length(); ++j) {
                            JSONObject action = parent.optJSONArray("stageActions").optJSONObject(j);
                            if(action != null && pageData.optString("sourceStageActionId").equals(action.optString("_id"))) {
                                JSONObject commentObj = JsonUtils.parseObject(action.toString());
                                JsonUtils.put(commentObj, "type", "workflowComment");
                                JsonUtils.put(commentObj, "by", parent.optJSONObject("user"));
                                JsonUtils.put(commentObj, "stageName", WorkflowUtils.getLabelById(activity.getAppConfig().optJSONArray("stages"), parent.optString("stageId")));
                                JsonUtils.put(commentObj, "createdAt", parent.optString("date"));
                                JsonUtils.put(commentObj, "assigned_to", pageData.optJSONObject("user"));
                                fieldItems.add(commentObj);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Registers field under the target's _id, creating the set on first use, and re-evaluates
     * field's visibility against the current items each time it is called.
     */
    private void addDependent(JSONObject field, JSONObject targetField) {
        Set<JSONObject> fieldDependents = dependents.get(targetField.optString("_id"));
        if(fieldDependents == null) {
            fieldDependents = new HashSet<>();
            dependents.put(targetField.optString("_id"), fieldDependents);
        }
        fieldDependents.add(field);
        activity.updateFieldVisibility(field, fieldItems);
    }

    /**
     * A condition's field is looked up by its unprefixed _id in fieldsById. If it is not there, a
     * copy of the condition's field flagged "refereshNotRequired" is used instead. When the
     * condition compares against another field ("valueType" is "field"), the field also depends on
     * that value object, so a change to either side triggers re-evaluation.
     */
    private void registerVisibilityDependencies(JSONObject field) {
        JSONArray visibilityConditions = field.optJSONArray("visibilityConditions");
        if(visibilityConditions != null) {
            for(int i=0; i < visibilityConditions.length(); ++i) {
                JSONObject condition = visibilityConditions.optJSONObject(i);
                if(condition != null && condition.optJSONObject("field") != null) {
                    JSONObject conditionField = fieldsById.get(condition.optJSONObject("field").optString("_id"));
                    if(conditionField == null) {
                        conditionField = JsonUtils.parseObject(condition.optJSONObject("field").toString());
                        JsonUtils.put(conditionField, "refereshNotRequired", true);
                    }
                    addDependent(field, conditionField);
                    if(condition.optString("valueType").equals("field")) {
                        addDependent(field, condition.optJSONObject("value"));
                    }
                }
            }
        }
    }

    /**
     * Renders "date" fields as day-month-year with two-digit day and month, and "dateTime" fields
     * also with 24-hour time. Any other type, "time" included, gives "".
     */
    private String formatDate(Calendar calendar, JSONObject field) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        switch (field.optString("type")) {

            case "date":
                return dateFormat.format(calendar.getTime());
            case "dateTime":
                return dateTimeFormat.format(calendar.getTime());
            default:
                return "";
        }
    }

    /**
     * Appended by buildFields at the end of top-level lists only, that is when subType is null or
     * empty.
     */
    private JSONObject emptyField() {
        JSONObject field = new JSONObject();
        JsonUtils.put(field, "type", "fieldEmpty");
        return field;
    }

    /**
     * Picks the holder class from the field's "type". For "dd", a system dropdown or the "app"
     * source wins over "api", and only then does displayType "vertical" choose radio buttons over
     * a plain dropdown. "multiSelect" also sends "api" to the dropdown view, and vertical gives
     * checkboxes. Unknown types get EmptyFieldHolder.
     */
    private FieldViewHolder createField(JSONObject field, JSONObject source) {
        switch (field.optString("type")) {
            case "composite":
                return new CompositeFieldHolder(placeholderView);
            case "rating":
                return new RatingFieldHolder(placeholderView);
            case "formula":
                return new NumericFormulaHolder(placeholderView);
            case "repeating":
                return new SummaryFieldHolder(placeholderView);
            case "dataFetch":
                JsonUtils.put(field, "reportView", true);
                return new DisplayFieldHolder(placeholderView);
            case "autoIncrement":
                return new DataFetchFieldHolder(placeholderView);
            case "location":
                if(field.optString("locationType").equals("manualEntry")) {
                    return new AddressFieldHolder(placeholderView);
                }
                return new LocationFieldViewHolder(placeholderView);
            case "booking":
                return new BookingFieldViewHolder(placeholderView);
            case "media":
                return new MediaFieldViewHolder(placeholderView);
            case "supplyChain":
                return new InventoryFieldViewHolder(placeholderView);
            case "dd":
                if(DropdownFieldMatcher.Companion.isDropdownSystem(field) || field.optString("source").equals("app")) {
                    return new DropdownFieldViewHolder(placeholderView);
                }
                if(field.optString("source").equals("api")) {
                    return new AppFieldViewHolder(placeholderView);
                }
                if(field.optString("displayType").equals("vertical")) {
                    return new RadioFieldHolder(placeholderView);
                } else {
                    return new DropdownFieldHolder(placeholderView);
                }
            case "time":
            case "date":
            case "dateTime":
                return new DateTimeFieldHolder(placeholderView, field.optString("type"));
            case "multiSelect":
                if(DropdownFieldMatcher.Companion.isMultiSelectSystem(field) || field.optString("source").equals("app") || field.optString("source").equals("api")) {
                    return new DropdownFieldViewHolder(placeholderView);
                }
                if(field.optString("displayType").equals("vertical")) {
                    return new CheckboxFieldHolder(placeholderView);
                } else {
                    return new AppFieldHolder(placeholderView);
                }
            case "travelReimbursement":
                return new ExpenseFieldHolder(placeholderView);
            case "sectionBreak":
                return new SectionBreakHolder(placeholderView);
            case "text":
                return new TextFieldHolder(placeholderView);
            case "formulaOnFly":
                return new TextFormulaHolder(placeholderView);
            case "codeScanner":
                return new QrScanFieldHolder(placeholderView);
            default:
                return new EmptyFieldHolder(placeholderView);
        }
    }


    /**
     * Fills a blank, enabled, not-cleared field from its "default" object according to
     * default.type. "hardCoded" copies the value as is; "field" resolves it from the report and
     * writes it only if the result is not blank. "floatingDate" shifts today by a whole number of
     * days: value "3" with operator "-" gives three days ago, rendered by formatDate, so a "time"
     * field receives "".
     */
    private void applyDefaultValue(JSONObject field) {
        Object fieldVal = activity.getCurrentPage().opt(field.optString("_id"));
        if((fieldVal == null || fieldVal.toString().trim().equals(""))
                && field.optBoolean("enableDefaultValue") && !field.optString("fieldValueStatus").equals(FieldViewHolder.DEFAULT_CLEARED_STATE) &&  field.optJSONObject("default") != null) {
            JsonUtils.put(field, "fieldValueStatus", FieldViewHolder.DEFAULT_STATE);
            if(field.optJSONObject("default").optString("type").equals("hardCoded")) {
                JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), field.optJSONObject("default").opt("value"));

                JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), field.optJSONObject("default").opt("value"));
            } else if(field.optJSONObject("default").optString("type").equals("field")) {
                FieldValueResolver resolver = new FieldValueResolver("field_copy");
                Object val = resolver.resolveValue(field.optJSONObject("default").optJSONObject("value"), activity.getReport());
                if(val != null && !val.toString().trim().equals("")) {
                    JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), val);
                }
            } else if(field.optJSONObject("default").optString("type").equals("floatingDate")) {
                Calendar cal = Calendar.getInstance();
                String op = field.optJSONObject("default").optString("valueOperator");
                // A value that is not an integer makes Integer.parseInt throw
                // NumberFormatException, and nothing in this method catches it.
                int valueOp = Integer.parseInt(field.optJSONObject("default").optString("value"));
                cal.add(Calendar.DATE, op.equals("-") ? -1 * valueOp : valueOp);
                String dateVal = formatDate(cal, field);

                JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), dateVal);

                JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), dateVal);

            }
        }

    }

    public boolean getHasFormulas() {
        return hasFormulas;
    }

    /**
     * Makes one summary item per data row. Pages with app_code customers or contacts get "dd_cc"
     * profile items and all others get "dd_wf" label items. isLastItem is true only for the final
     * row, and a null or empty data array gives an empty result.
     */
    public JSONArray buildSummaryFields(JSONObject pageObj, JSONArray pageDataArray, String subType) {
        JSONObject summaryFields = pageObj.optJSONObject("summary_fields");
        JSONArray items = new JSONArray();
        if (pageDataArray != null && pageDataArray.length() > 0) {
            FieldValueResolver fieldResolver = new FieldValueResolver("summary_fields");
            for (int i = 0; i < pageDataArray.length(); ++i) {
                if (pageObj.optString("app_code").equals("customers") || pageObj.optString("app_code").equals("contacts")) {
                    JSONObject item  = createDdCcItem(pageObj, i, subType, pageDataArray.optJSONObject(i));
                    item = putProfileLabels(item, pageDataArray.optJSONObject(i), summaryFields, fieldResolver);
                    JsonUtils.put(item, "isLastItem", i == pageDataArray.length() - 1);
                    items.put(item);
                } else {
                    JSONObject item = createDdWfItem(pageObj, i, subType, pageDataArray.optJSONObject(i));
                    item = putLabelValues(item, pageDataArray.optJSONObject(i), summaryFields, fieldResolver);
                    JsonUtils.put(item, "isLastItem", i == pageDataArray.length() - 1);
                    items.put(item);
                }
            }
        }
        return items;
    }

    /**
     * Single-row variant of buildSummaryFields: it passes index -1, so the item has no "index"
     * key, and it sets no isLastItem flag. Null pageData gives an empty array.
     */
    public JSONArray buildSummaryField(JSONObject pageObj, JSONObject pageData, String subType) {
        JSONObject summaryFields = pageObj.optJSONObject("summary_fields");
        JSONArray items = new JSONArray();
        FieldValueResolver fieldResolver = new FieldValueResolver("summary_fields");
        if (pageData != null) {
            if (pageObj.optString("app_code").equals("customers") || pageObj.optString("app_code").equals("contacts")) {
                JSONObject item  = createDdCcItem(pageObj, -1, subType, pageData);
                item = putProfileLabels(item, pageData, summaryFields, fieldResolver);
                items.put(item);
            } else {
                JSONObject item = createDdWfItem(pageObj, -1, subType, pageData);
                item = putLabelValues(item, pageData, summaryFields, fieldResolver);
                items.put(item);
            }
        }
        return items;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Sums the left and right monitor formulas of the linked page over the data-fetch rows and
     * stores the totals in the form page's computedValues under each monitor's _id. Rows come from
     * the field's "dataFetchData", or else from the page-stack entry that is one below the top
     * when linked and two below otherwise; with a stack of 3 that is element 2 or 1. No rows means
     * nothing is stored.
     */
    public void applyFormulaValues(JSONObject field, FormPageFragment formPage, boolean linked) {
        JSONArray dataFetchSubArray = null;
        int index = linked ? 1 : 2;
        if(field.optJSONArray("dataFetchData") != null) {
            dataFetchSubArray = field.optJSONArray("dataFetchData");
        } else {
            dataFetchSubArray = ((JSONObject) activity.pageStack.get(activity.pageStack.size()-index)).optJSONArray(field.optString("_id"));
        }
        if(dataFetchSubArray == null) {
            return;
        }
        JSONObject subLabels = activity.getMonitorsForPage(field.optString(ApiConfig.APP_ID_KEY), field.optString("linked_page"));
        if(subLabels != null) {
            if(subLabels.optJSONObject("left") != null &&
                    subLabels.optJSONObject("left").optJSONArray("formula") != null &&
                    subLabels.optJSONObject("left").optJSONArray("formula").length() > 0) {
                double leftVal = evaluateFormula(subLabels.optJSONObject("left").optJSONArray("formula"), dataFetchSubArray);
                formPage.formState.computedValues.remove(subLabels.optJSONObject("left").optString("_id"));
                // new BigDecimal(double) keeps the exact binary value, so a total of 0.1 is stored
                // as a long expansion, not as "0.1".
                formPage.formState.computedValues.put(subLabels.optJSONObject("left").optString("_id"), new BigDecimal(leftVal).toString());
            }
            if(subLabels.optJSONObject("right") != null &&
                    subLabels.optJSONObject("right").optJSONArray("formula") != null &&
                    subLabels.optJSONObject("right").optJSONArray("formula").length() > 0) {
                double leftVal = evaluateFormula(subLabels.optJSONObject("right").optJSONArray("formula"), dataFetchSubArray);
                formPage.formState.computedValues.remove(subLabels.optJSONObject("right").optString("_id"));
                formPage.formState.computedValues.put(subLabels.optJSONObject("right").optString("_id"), new BigDecimal(leftVal).toString());
            }
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void loadDropdownOptions(Context context, JSONObject field, String tag){
        fetchDropdownOptionsAsync(context, field, tag);
    }

    /**
     * Only dd or multiSelect fields from the "system" source without conditions are fetched; other
     * fields are ignored.
     */
    public void loadSystemDropdownOptions(Context context, JSONObject field, String tag) {
        if((field.optString("type").equals("dd") || field.optString("type").equals("multiSelect")) &&
                field.optString("source").equals("system") &&
                field.optJSONArray("conditions") == null) {
            fetchDropdownOptions(context, field, tag);
        }
    }

    /**
     * Turns a raw data object into a data-fetch sub item, changing the object that is passed in.
     * Its text comes from the activity's address formatter, and the label comes from the owning
     * field.
     */
    public void addDataFetchSub(ArrayList<JSONObject> items, JSONObject field, JSONObject data) {
        JsonUtils.put(data, "sub_type", "dataFetchSub");
        JsonUtils.put(data, "lbl", field.optString("lbl"));
        JsonUtils.put(data, "text", AppReportActivity.formatAddressWithLandmark(data));
        JsonUtils.put(data, "dataFetchSub", field.optBoolean("dataFetchSub"));
        items.add(data);
    }

    /**
     * Changes data in place so it becomes a row item under field: it gets a new random UUID as _id
     * on every call, so row ids differ between builds, along with the field's _id as parentId and
     * its position. displayType "grid" picks the grid item type, and anything else picks the list
     * type.
     */
    public JSONObject makeRepeatingItem(JSONObject field, JSONObject data, int index) {
        JsonUtils.put(data, "_id", UUID.randomUUID().toString());
        JsonUtils.put(data, "parentId", field.optString("_id"));
        JsonUtils.put(data, "position", index);
        JsonUtils.put(data, "type", field.optString("displayType").equals("grid") ? "repeatingFieldGridItem" : "repeatingFieldListItem");
        JsonUtils.put(data, "linked_page", field.optString("linked_page"));
        JsonUtils.put(data, "disabled", field.optBoolean("disabled", false));
        return data;
    }

    /**
     * Defaults go into the current page before addFields so that holders collect the filled
     * values. The pass over fieldItems afterwards registers dependencies and classifies items by
     * their final positions. hideTrailingUsers and the trailing empty item run even when pageData
     * is null.
     */
    public ArrayList<JSONObject> buildFields(JSONArray fieldsArray, JSONObject pageData, String subType, String prefix) {
        if(pageData != null) {
            if(!editMode) {
                for(int f=0; f < fieldsArray.length(); ++f) {
                    applyDefault(fieldsArray.optJSONObject(f));
                }
            }
            addFields(fieldsArray, pageData, subType, prefix);

            for (int j = 0; j < fieldItems.size(); j++) {
                if(!editMode) {
                    registerVisibilityDependencies(fieldItems.get(j));
                    if(disabled) {
                        JsonUtils.put(fieldItems.get(j), "disabled", disabled);
                    }
                }

                // A formulaOnFly item always counts; a formula item counts only when neither its
                // dataFetchSub flag nor its sub_type marks it as a data-fetch row.
                if(fieldItems.get(j).optString("type").equals("formulaOnFly") ||
                        fieldItems.get(j).optString("type").equals("formula") && !fieldItems.get(j).optBoolean("dataFetchSub") && !fieldItems.get(j).optString("sub_type").equals("dataFetchSub")) {
                    hasFormulas = true;
                    formulaOnFlyIndexes.add(j);
                } else if(fieldItems.get(j).optString("type").equals("autoIncrement") && !fieldItems.get(j).optString("sub_type").equals("dataFetchSub")) {
                    // Auto-increment fields get an empty object in the current page when missing,
                    // so a key is present before the value is produced.
                    if(!activity.getCurrentPage().has(fieldItems.get(j).optString("_id"))) {
                        JsonUtils.put(activity.getCurrentPage(), fieldItems.get(j).optString("_id"), new JSONObject());
                    }
                } else if(isCurrentLocation(fieldItems.get(j))) {
                    locationIndexes.add(j);
                } else if(isAppDropdown(fieldItems.get(j))) {
                    dropdownIds.add(fieldItems.get(j).optString("_id"));
                }
            }
        }

        hideTrailingUsers();

        if(subType == null || subType.equals("")) {
            fieldItems.add(emptyField());
        }
        return fieldItems;

    }

    public AppReportActivity getPage() {
        return this.activity;
    }

    /**
     * Entry point for a page: it resets fieldItems, so the items from any earlier build on this
     * builder are discarded.
     */
    public ArrayList<JSONObject> buildItems(JSONArray fieldsArray, JSONObject pageData, String subType) {
        fieldItems = new ArrayList<>();
        addWorkflowComments(pageData);

        return buildFields(fieldsArray, pageData, subType, "");

    }

    public String getKey() {
        return this.key;
    }

    /**
     * Returns the second page-stack entry when the stack holds more than one page, and otherwise
     * falls back to the given page data.
     */
    public JSONObject resolveParent(JSONObject pageData) {
        if(getPage().pageStack != null && getPage().pageStack.size() > 1){
            return (JSONObject) getPage().pageStack.get(1);
        }else{
            return pageData;
        }
    }

    /**
     * A repeating field with defaultSourceId takes its default only from the linked source; every
     * other field uses the "default" object when enableDefaultValue is set.
     */
    public void applyDefault(JSONObject field) {

        if(field.optString("type").equals("repeating") && field.optJSONObject("defaultSourceId") != null) {
            applyRepeatingDefault(field);
        } else if(field.optBoolean("enableDefaultValue") && field.optJSONObject("default") != null) {
            applyDefaultValue(field);
        }
    }


    /**
     * The index is omitted when i is -1, and dataFetchData is attached only for the "dataFetchSub"
     * subType. subType must not be null, since equals is called on it.
     */
    public JSONObject createDdCcItem(JSONObject field, int i, String subType, JSONObject dataFetchData) {
        JSONObject obj = new JSONObject();
        if (field.optString("type").equals("dd")) {
            JsonUtils.put(obj, "dd", true);
        }
        JsonUtils.put(obj, "type", "dd_cc");
        JsonUtils.put(obj, "parentId", field.optString("_id"));
        if (i != -1) {
            JsonUtils.put(obj, "index", i);
        }
        if(subType.equals("dataFetchSub")) {
            JsonUtils.put(obj, "dataFetchData", dataFetchData);
        }
        return obj;
    }

    /**
     * Same shape as createDdCcItem but typed "dd_wf", and it also copies offline_available
     * (default false). putLabelValues reads that flag to skip image lookup.
     */
    public JSONObject createDdWfItem(JSONObject field, int i, String subType, JSONObject dataFetchData) {
        JSONObject obj = new JSONObject();
        if (field.optString("type").equals("dd")) {
            JsonUtils.put(obj, "dd", true);
        }
        JsonUtils.put(obj, "type", "dd_wf");
        JsonUtils.put(obj, "parentId", field.optString("_id"));
        if (i != -1) {
            JsonUtils.put(obj, "index", i);
        }
        if(subType.equals("dataFetchSub")) {
            JsonUtils.put(obj, "dataFetchData", dataFetchData);
        }
        JsonUtils.put(obj, "offline_available", field.optBoolean("offline_available", false));
        return obj;
    }

    /**
     * Maps the first three api_display entries, by position, to the left top, middle and bottom
     * values of each row item. An entry whose key is missing from the row leaves its slot empty.
     * For example, keys [name, city, zip, phone] with row {name:"A", zip:"1"} give leftTopVal "A"
     * and leftBottomVal "1"; phone is never used.
     */
    public JSONArray buildApiDisplay(JSONObject field, JSONArray dataArray) {
        JSONArray items = new JSONArray();
        JSONArray displayArray = field.optJSONArray("api_display");
        if (displayArray != null && displayArray.length() > 0 && dataArray != null) {
            for (int i = 0; i < dataArray.length(); ++i) {
                JSONObject dataObj = dataArray.optJSONObject(i);
                JSONObject item = new JSONObject();

                for (int c = 0; c < displayArray.length(); ++c) {
                    if (dataObj.opt(displayArray.optJSONObject(c).optString("key")) != null) {
                        switch (c) {
                            case 0:
                                JsonUtils.put(item, "leftTopVal", dataObj.optString(displayArray.optJSONObject(c).optString("key")));
                                break;
                            case 1:
                                JsonUtils.put(item, "leftMiddleVal", dataObj.optString(displayArray.optJSONObject(c).optString("key")));
                                break;
                            case 2:
                                JsonUtils.put(item, "leftBottomVal", dataObj.optString(displayArray.optJSONObject(c).optString("key")));
                                break;
                        }
                        if (c == 2) {
                            break;
                        }
                    }
                }

                items.put(item);
            }

        }
        if (items.length() > 0) {
            JsonUtils.put(items.optJSONObject(items.length() - 1), "isLastItem", true);
        }
        return items;
    }

    /**
     * Despite the parameter names, subArray holds the formula tokens and formula holds the data
     * rows. For each row the tokens are joined into one expression string, and each row's
     * evaluated result is added to the total. A row whose evaluation throws adds nothing, and a
     * null row array gives 0.
     */
    public double evaluateFormula(JSONArray subArray, JSONArray formula) {
        if(formula == null) {
            return 0;
        }
        double result =0;
        FieldValueResolver fieldResolver = new FieldValueResolver("summary_fields");

        for(int i=0; i < formula.length(); ++i) {
            String expression = "";
            for(int j=0; j< subArray.length(); ++j) {
                switch (subArray.optJSONObject(j).optString("type")) {
                    case "field":
                        ArrayList<JSONObject> sources = new ArrayList<>();
                        sources.add(formula.optJSONObject(i));
                        fieldResolver.setSkipCurrentPage(true);
                        Object fieldValue = fieldResolver.resolveValue(subArray.optJSONObject(j).optJSONObject("field"), formula.optJSONObject(i));
                        // An empty value after a division becomes 1, otherwise 0
                        String defString = "0";
                        // A blank field value right after "/" becomes "1", so "10/" plus a blank
                        // value gives "10/1" and not a division by zero; anywhere else it becomes
                        // "0".
                        if(expression.length() > 0 && expression.substring(expression.length()-1).equals("/")) {
                            defString = "1";
                        }
                        expression +=  fieldValue.toString().trim().equals("") ? defString : fieldValue.toString();
                        break;
                    case "number":
                    case "operator multiply":
                    case "operator closebrakets":
                    case "operator plus":
                    case "operator minus":
                    case "operator openbraket":
                    case "operator divided":
                        expression +=  subArray.optJSONObject(j).optString("value");
                        break;
                    default:
                        break;
                }

            }
            try {
                result  += AppUtils.evaluate(expression);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fills only the slots whose summary field is configured: leftTop gets a formatted value, and
     * leftBottom1 and right each get a label and a formatted value under the "rep" names.
     */
    public JSONObject buildLabelValues(JSONObject source, JSONObject summaryFields, FieldValueResolver fieldValueResolver) {
        JSONObject label = new JSONObject();
        if(summaryFields != null) {
            if(summaryFields.optJSONObject("leftTopLbl") != null) {
                JsonUtils.put(label, "leftTopLbl", FormatUtils.formatValue(summaryFields.optJSONObject("leftTopLbl"), fieldValueResolver.resolveValue(summaryFields.optJSONObject("leftTopLbl"), source).toString(), activity.getAccountId()));
            }

            if(summaryFields.optJSONObject("leftBottom1Lbl") != null) {
                JsonUtils.put(label, "repLeftLbl", FieldViewHolder.resolveLabel(summaryFields.optJSONObject("leftBottom1Lbl")));
                JsonUtils.put(label, "repLeftVal", FormatUtils.formatValue(summaryFields.optJSONObject("leftBottom1Lbl"), fieldValueResolver.resolveValue(summaryFields.optJSONObject("leftBottom1Lbl"), source).toString(), activity.getAccountId()));
            }
            if(summaryFields.optJSONObject("rightLbl") != null) {
                JsonUtils.put(label, "repRightLbl", FieldViewHolder.resolveLabel(summaryFields.optJSONObject("rightLbl")));
                JsonUtils.put(label, "repRightVal", FormatUtils.formatValue(summaryFields.optJSONObject("rightLbl"), fieldValueResolver.resolveValue(summaryFields.optJSONObject("rightLbl"), source).toString(), activity.getAccountId()));
            }
        }
        return label;
    }

    /**
     * Sets skipCurrentPageValue on the summary field objects themselves, so the flag stays on the
     * page configuration for later rows. When an image is configured, profile_data is always
     * added; it gets the thumbnail path from the first media entry only when the resolved media
     * list is not empty.
     */
    public JSONObject putProfileLabels(JSONObject item, JSONObject source, JSONObject summaryFields, FieldValueResolver fieldValueResolver) {
        if(summaryFields != null) {
            if(summaryFields.optJSONObject("leftTopLbl") != null) {
                JSONObject summaryField = summaryFields.optJSONObject("leftTopLbl");
                JsonUtils.put(summaryField, "skipCurrentPageValue", true);
                JsonUtils.put(item, "leftTopLbl", fieldValueResolver.resolveValue(summaryField, source).toString());
            }

            if(summaryFields.optJSONObject("leftMiddleLbl") != null) {
                JSONObject summaryField = summaryFields.optJSONObject("leftMiddleLbl");
                JsonUtils.put(summaryField, "skipCurrentPageValue", true);
                JsonUtils.put(item, "leftMiddleLbl", fieldValueResolver.resolveValue(summaryField, source).toString());
            }

            if(summaryFields.optJSONObject("leftBottomLbl") != null) {
                JSONObject summaryField = summaryFields.optJSONObject("leftBottomLbl");
                JsonUtils.put(summaryField, "skipCurrentPageValue", true);
                JsonUtils.put(item, "leftBottomLbl", fieldValueResolver.resolveValue(summaryField, source).toString());
            }

            if(summaryFields.optJSONObject("image") != null) {
                JSONObject profileData = new JSONObject();

                FieldValueResolver mediaResolver = new FieldValueResolver("field_ata");
                String val = mediaResolver.resolveValue(summaryFields.optJSONObject("image"), source).toString();
                if(summaryFields.optJSONObject("name") != null) {
                    JSONObject nameField = summaryFields.optJSONObject("name");
                    JsonUtils.put(profileData, "name", dataFetcher.resolveValue(nameField, source).toString());
                }

                JSONArray array = null;
                if(val != null && !val.trim().equals("")) {
                    array = JsonUtils.parseArray(val);
                } else {
                    array = new JSONArray();
                }
                if(array != null && array.length() > 0) {
                    JsonUtils.put(profileData, "profile_pic_thumbnail", array.optJSONObject(0).optString("filepath"));
                }

                JsonUtils.put(item, "profile_data", profileData);

            }

        }
        return item;
    }

    /**
     * Values are read from the latest node of each summary field's stage in the source record. The
     * image is skipped for offline-available items. A text slot that names the same media field as
     * the image is left out, so it is not shown twice.
     */
    public JSONObject putLabelValues(JSONObject item, JSONObject source, JSONObject summaryFields, FieldValueResolver fieldValueResolver) {
        JSONObject imageField = null;
        if(summaryFields != null) {
            if(!item.optBoolean("offline_available") && summaryFields.optJSONArray("images") != null && summaryFields.optJSONArray("images").length() > 0) {
                imageField = summaryFields.optJSONArray("images").optJSONObject(0);
                JSONObject node = activity.findLatestNodeInStage(source, imageField.optString("stage_id"));
                JsonUtils.put(item, "image", new FieldValueResolver("field_ata").resolveValue(imageField, node));
            }
            if(summaryFields.optJSONObject("leftTopLbl") != null) {
                JSONObject field = summaryFields.optJSONObject("leftTopLbl");
                if(!isSameMedia(imageField, field)) {
                    JSONObject node = activity.findLatestNodeInStage(source, field.optString("stage_id"));
                    JsonUtils.put(item, "leftTopLbl", FieldViewHolder.resolveLabel(field));
                    JsonUtils.put(item, "leftTopVal", FormatUtils.formatValue(field, fieldValueResolver.resolveValue(field, node).toString(), activity.getAccountId()).toString());
                }
            }

            if(summaryFields.optJSONObject("leftMiddleLbl") != null) {
                JSONObject field = summaryFields.optJSONObject("leftMiddleLbl");
                if(!isSameMedia(imageField, field)) {
                    JSONObject node = activity.findLatestNodeInStage(source, field.optString("stage_id"));
                    JsonUtils.put(item, "leftMiddleLbl", FieldViewHolder.resolveLabel(field));
                    JsonUtils.put(item, "leftMiddleVal", FormatUtils.formatValue(field, fieldValueResolver.resolveValue(field, node).toString(), activity.getAccountId()).toString());
                }
            }

            if(summaryFields.optJSONObject("leftBottomLbl") != null) {
                JSONObject field = summaryFields.optJSONObject("leftBottomLbl");
                if(!isSameMedia(imageField, field)) {
                    JSONObject node = activity.findLatestNodeInStage(source, field.optString("stage_id"));
                    JsonUtils.put(item, "leftBottomLbl", FieldViewHolder.resolveLabel(field));
                    JsonUtils.put(item, "leftBottomVal", FormatUtils.formatValue(field, fieldValueResolver.resolveValue(field, node).toString(), activity.getAccountId()).toString());
                }
            }
            
        }
        return item;
    }

    /**
     * Uses the current app's own summary field lookup when the field's app id matches, and
     * otherwise asks for the linked page's summary fields by app id.
     */
    public JSONObject findLinkedPage(JSONObject field) {
        JSONObject linkedPage = null;
        if (getPage().getAppId().equals(field.optString(ApiConfig.APP_ID_KEY))) {
            linkedPage = getPage().getSummaryFieldObjects(field.optString("linked_page"));
        } else {
            linkedPage = getPage().getSummaryFieldsForPage(field.optString(ApiConfig.APP_ID_KEY), field.optString("linked_page"));
        }
        return linkedPage;
    }

    /**
     * The "manual" flag lets hideTrailingUsers hide this break when it ends up at the end of the
     * list.
     */
    public JSONObject createSectionBreak(String lbl) {
        JSONObject obj = new JSONObject();
        JsonUtils.put(obj, "type", "sectionBreak");
        JsonUtils.put(obj, "lbl", lbl);
        JsonUtils.put(obj, "style", "background");
        JsonUtils.put(obj, "manual", true);
        return obj;
    }

    /**
     * Copies each entry's "user" object into one "user" list item, skipping entries that have
     * none; an empty input still gives an item with an empty list.
     */
    public JSONObject createUserList(JSONArray users) {
        JSONObject listItem = new JSONObject();
        JSONArray usersList = new JSONArray();

        for(int i=0; i< users.length(); ++i) {
            JSONObject user = users.optJSONObject(i).optJSONObject("user");
            if(user != null) {
                usersList.put(JsonUtils.parseObject(user.toString()));
            }
        }
        JsonUtils.put(listItem, "type", "user");
        JsonUtils.put(listItem, "users", usersList);
        return listItem;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }
}
