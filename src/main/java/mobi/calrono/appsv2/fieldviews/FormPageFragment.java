/*
 * Runs one page of a record form inside AppReportActivity. It reads its fragment arguments,
 * registers the record's nodes on the activity's page stack, builds the page's field items on a
 * background task and shows them in a RecyclerView through DetailsAdapter. Values that pickers,
 * scanners and dialogs return arrive in onActivityResult, which writes them into
 * activity.getCurrentPage() and redraws the affected rows. Done and stage buttons validate the
 * items first. Then they write the page into its parent page, append or replace a repeating entry,
 * or build a manage-app-data request: saveReport stores it offline before queueing, and
 * submitReport sends it behind a wait dialog. The page stack and current page belong to the
 * activity and are shared by the nested form pages.
 */
package mobi.calrono.appsv2.fieldviews;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.ApiRequestQueue;
import mobi.calrono.app.formdata.FormDataPopulator;
import mobi.calrono.app.common.ActivityHelper;
import mobi.calrono.app.db.ConditionFilter;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.inventory.InventoryHelper;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ReportService;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.reports.defaults.ReportDefaults;
import mobi.calrono.app.settings.SettingsPrompt;
import mobi.calrono.app.systemapps.attendance.GeoFenceLocator;
import mobi.calrono.app.systemapps.attendance.GeoFenceResult;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.app.workflow.WorkflowUtils;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.ContactImporter;
import mobi.calrono.appsv2.CustomerContactListFragment;
import mobi.calrono.appsv2.DetailsAdapter;
import mobi.calrono.appsv2.DropdownActivity;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.GeoFenceListener;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.StageFinder;
import mobi.calrono.appsv2.UploadCallbacks;
import mobi.calrono.appsv2.approvals.ApprovalHelper;
import mobi.calrono.appsv2.approvals.CommentDialog;
import mobi.calrono.appsv2.qrScanner.FieldValueUtils;
import mobi.calrono.appsv2.validation.FormValidator;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormPageFragment extends RecordFormFragment implements GeoFenceListener {

    // Request codes of the results handled in onActivityResult; the field holders start their
    // pickers with these.
    public static final int REPEATING_NODE_CREATED = 41;
    public static final int CREATE_REPORT = 42;
    public static final int FIELD_SEARCH_AUTOCOMPLETE = 43;
    public static final int SELECTED_ITEM_CHANGED = 44;
    public static final int RECLAIM = 45;
    public static final int SELECTION_MADE_DD = 46;
    public static final int SELECTED_UPDATED = 47;
    public static final int REPORT_UPDATED = 48;
    public static final int SELECTION_MADE_MULTISELECT = 49;
    public static final int LIST_VALUE_SELECTED = 50;
    public static final int LIST_VALUE_UPDATED = 51;
    public static final int REQUEST_CODE_PICKER = 52;
    public static final int DYNAMIC_LOCATON_CHANGED = 53;
    public static final int DYNAMIC_LOCATON_CHANGED_TABLE_FIELD = 54;
    public static final int REQUEST_SIGN = 55;
    public static final int QRCODE_SCANNED = 56;
    public static final int FILE_UPLOADED = 57;
    public static final int MULTISELECT_RESULT = 58;
    public static final int BOOKING_FRAGMENT_RESULT = 59;
    /**
     * The delete button of a repeating entry sends this code to its targetForm, whose
     * onActivityResult then removes the summary item at the entry's repeatingFieldPosition.
     */
    public static final int reportEntry = 60;

    /**
     * Read from the "comment" argument; when set, openCommentsIfNeeded opens the report's comments
     * while the view is first built.
     */
    boolean showComments;
    /**
     * Two-element list handed to activity.putPage. New nodes get a blank object at index 0 and the
     * node at index 1; loaded nodes and copied reports fill both slots.
     */
    public List<Object> nodeEntry;
    /**
     * Key under which this page's node list was registered with putPage and selectPageStack. It is
     * a random UUID for new nodes, otherwise the node's _id, or its temporary_node_id when _id is
     * empty. syncReport uses it to find the node inside the report.
     */
    public String nodeId;
    /**
     * Assigned only by saveReport for forms opened from a dropdown; the request callback dismisses
     * it when the answer comes.
     */
    AlertDialog progressDialog;
    /**
     * From the "save" argument; makes loadReportFromDb take the newest saved report of the first
     * leaf node instead of the node named by the nodeId argument.
     */
    boolean fromSave;
    /**
     * From the "importContact" argument; a create over a non-empty report then registers two
     * copies of the report as its node instead of loading the report's nodes.
     */
    boolean importContact;
    View tooltipView;
    CardView bottomCard;
    String mode;
    /**
     * The field-building task started by loadFieldsAsync. performAction refuses to run buttons
     * while it is null or still RUNNING.
     */
    AsyncTask<String, Void, Void> loadTask;

    /**
     * Passed to formState.setKey before a normal page's items are built; dropdown-detail pages
     * don't use it.
     */
    String defaultName;

    /**
     * Parsed from the travelReimbursement argument. Its _id names the parent page's array for
     * claim items, and its is_edit flag picks between replacing and appending in
     * addToRepeatingArray and decides how many screens handleDoneClick pops.
     */
    JSONObject travelReimbursement;

    public LinearLayout errorLayout;
    /**
     * Stage buttons read by showMoreMenu. A popup item's id is its index in this array, and the
     * loop there starts at 1, so button 0, the toolbar's top button, is not listed again.
     */
    private JSONArray moreButtons;
    /**
     * Import sources of the selected stage, read in loadStageInfo; the import menu item opens a
     * dropdown for the first of them.
     */
    private JSONArray importSources;
    Bundle args;
    ActivityHelper activityHelper;
    String fieldId;
    // The header field holding the page's image, and the key of its media array; set by
    // HeaderFieldHolder, read when a picked image comes back.
    public String imageFieldId;
    public String imageArrayKey;
    HashMap<String, String> valueCache;
    String recordId;
    String parentId;
    String appId;
    /**
     * Index in the parent field's data array at which saveToParent writes a sub-type page back.
     */
    int position;
    View rootView;
    /**
     * From the repeatingField argument. Such a page shows Done/Add or Delete/Update buttons and is
     * written back as a repeating entry of the parent page.
     */
    public boolean isRepeatingField = false;
    // Set for a page opened with a travelReimbursement argument (a reimbursement's claim item).
    public boolean isReimbursement = false;
    /**
     * The claims flags come from their arguments and steer the menu, the bottom buttons and the
     * title on reimbursement pages.
     */
    public boolean claimsManagerView = false;
    public boolean claimsTripsView;
    public boolean claimsFailedTripsView;
    /**
     * From the sub_type argument; makes saveToParent write into the parent field's data array at
     * position instead of under recordId.
     */
    boolean isSubType = false;
    /**
     * Index of the repeating entry being edited, defaulting to 0; used for update and delete of
     * that entry in the parent.
     */
    int repeatingFieldPosition;
    /**
     * Adapter positions of failing fields as reported by the validator after a failed check; the
     * list is scrolled to the first of them.
     */
    public List<Integer> errorPositions;
    UploadCallbacks actionHandler;
    String title;
    /**
     * Definition of the repeating field this page edits, taken from PendingObjectStore under
     * repMetaUUID. Its lbl becomes the title, and its _id, summary_fields and selectedItemId drive
     * writing the entry back.
     */
    JSONObject repeatingMeta;
    LinearLayout bottomMenu;
    FormPageFragment targetForm;
    LinearLayout saveSection;
    LinearLayout commentSection;
    LinearLayout forwardSection;
    LinearLayout assignSection;
    LinearLayout closeSection;
    RelativeLayout imagePicker;
    public boolean editContact;
    public boolean isComposite;
    public boolean workflowGoToPage = false;

    /**
     * Built by showMoreMenu and shown by showPopupMenu; the more menu item calls them in that
     * order, so the menu exists before it is shown.
     */
    PopupMenu popupMenu;
    public boolean editable = true;

    /**
     * From the disabled argument. It is passed to FormDataBuilder in initAdapters and also keeps
     * onCreateOptionsMenu on its short path without the full menu.
     */
    private boolean disabled = false;

    /**
     * Saves the current page as a report. The payload is stored locally first, offline, either
     * inserted (create) or updated (edit). It is then queued, and a 200 success answer overwrites
     * the local copy with the server's report marked online. FormDataPopulator fills the payload
     * and adds file parts to the multipart entity, and ReportDefaults fills defaults, both from
     * all fields of the app.
     */
    private void saveReport(JSONObject rule) {
        // Used only on creates, as the temporary_report_id shared by the payload and the offline
        // copy.
        final String reportId = UUID.randomUUID().toString();
        MultipartEntityBuilder requestEntity = MultipartEntityBuilder.create();
        JSONObject report = JsonUtils.toJsonObject(activity.getCurrentPage().toString());
        // record_version is read before populate and defaults run and written back after them, so
        // those steps cannot leave a different version in the payload.
        int version = report.optInt("record_version");

        FormDataPopulator.populate(report, JsonUtils.getAllFields(activity.getAppConfig(), activity),
                requestEntity, activity);
        ReportDefaults.apply(report, JsonUtils.getAllFields(activity.getAppConfig(), activity));

        // In edit mode the payload carries the stored report's _id so the request targets that
        // record.
        if (activity.mode.equals("edit")){
            JsonUtils.put(report, "_id", activity.getReport().optString("_id"));
        }

        JsonUtils.put(report,"record_version", version);
        JsonUtils.put(report,"groupByStages", 1);

        // With a rule, addStageAction puts the rule into the payload as a one-element stageActions
        // array.
        if (rule != null)
            report = addStageAction(report, rule);


        // An _id that resolves to an empty string is removed rather than sent as "".
        if (report.optString("_id").equals("")) {
            report.remove("_id");
        }

        JSONObject data = new JSONObject();
        JSONObject req = new JSONObject();
        JsonUtils.put(data, "payLoad", report);
        JsonUtils.put(data, "appId", activity.getAppId());
        JsonUtils.put(data, "type", ApiConfig.REPORT_TYPE);
        JsonUtils.put(data, "accountId", activity.getAccountId());
        JsonUtils.put(data, "userId", activity.getUserId());
        JsonUtils.put(req, "url", ApiConfig.BASE_URL + "calrono/manage-app-data/");
        JsonUtils.put(req, "data", data);

        // Read once so the asynchronous callback below can still tell whether this save was a
        // create.
        final boolean created = activity.mode.equals("create");
        if (created) {
            // The same random id goes into the request payload and into the page stored offline,
            // so both copies carry one temporary_report_id.
            JsonUtils.put(req.optJSONObject("data").optJSONObject("payLoad"), "temporary_report_id", reportId);
            JsonUtils.put(activity.getCurrentPage(), "temporary_report_id", reportId);
            JSONObject reportToUpsert = activity.getCurrentPage();
            activity.stampModification(reportToUpsert, false);
            JsonUtils.put(reportToUpsert, "appId", activity.getAppId());
            activity.getDataStore().insertReport(activity.getAppConfig().optString("_id"), reportToUpsert, "offline",
                    activity.getAccountId());
            // A contact list target hears of the new record straight away from the offline copy,
            // before any answer, and the landing list is refreshed with it.
            returnReportToTarget(reportToUpsert);
            activity.refreshLandingReport(reportToUpsert, activity.getDataStore().shouldDeletePages(reportToUpsert));
        } else {
            activity.getDataStore().updateReport(activity.getAppConfig().optString("_id"), activity.getAccountId(), activity.getCurrentPage(), "offline");
        }

        ApiRequestTask2 getAppConfig = new ApiRequestTask2(activity.getApplicationContext(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(String result, int status) {
                        JSONObject jsonObject = null;
                        // Only a 200 answer with success updates the store; otherwise jsonObject
                        // stays null, which sends dropdown callers to the finishing branch below.
                        if (status == 200) {
                            JSONObject obj = JsonUtils.toJsonObject(result);
                            if (obj.optBoolean("success")) {
                                jsonObject = obj.optJSONObject("result").optJSONObject("reports");
                                activity.getDataStore().updateReport(activity.getAppConfig().optString("_id"), activity.getAccountId(), jsonObject, "online");
                                returnUpdatedReport(jsonObject);
                                if (created) {
                                    activity.refreshLandingReport(jsonObject, activity.getDataStore().shouldDeletePages(jsonObject));
                                }
                            }
                        }

                        // For a form opened from a dropdown: a dd field gets the saved report
                        // handed back, a multiSelect field closes its dialog and pops, and
                        // anything else, a failed save included, finishes the activity with result
                        // 1.
                        if (activity.fromDropdown){
                            if (progressDialog != null){
                                progressDialog.dismiss();
                            }

                            if (activity.fieldDefinition != null && activity.fieldDefinition.optString("type").equals("dd") && jsonObject != null){
                                activity.returnSelectedReport(jsonObject);
                            } else if (activity.fieldDefinition != null && activity.fieldDefinition.optString("type").equals("multiSelect") && jsonObject != null){
                                if (DialogUtils.dialog != null){
                                    DialogUtils.dialog.dismiss();
                                }
                                activity.getSupportFragmentManager().popBackStack();
                            } else {
                                activity.setResult(1, new Intent());
                                activity.finish();
                            }
                        }

                    }
                }, 2, requestEntity);

        // A "save" rule keeps the report offline only
        if (rule == null || !rule.optString("action").equals("save")){
            ApiRequestQueue.enqueue(getAppConfig, req, true);
        }

        // Runs right after queueing, without waiting for the answer. A dropdown caller gets a
        // progress dialog that the callback dismisses, and forms launched from a notification,
        // widget or shortcut finish at once with result 1.
        activity.hideKeypad(activity.getCurrentFocus());
        if (activity.fromDropdown) {
            progressDialog = DialogUtils.showProgress(activity, getString(R.string.please_wait));
        } else if (activity.fromNotification || activity.fromWidget || activity.getIntent().getBooleanExtra("shortcut", false)) {
            activity.setResult(1, new Intent());
            activity.finish();
        }
    }

    /**
     * Asks fetch-node-details for one dataFetch field's data; on a 200 success answer
     * applyFetchedData rebuilds the items flagged api_fetch from it.
     */
    private void fetchNodeDetails(JSONObject field) {
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "appId", activity.getAppId());
        JsonUtils.put(data, "fieldId", field.optString("_id"));
        JsonUtils.put(data, "reportId", activity.getReport().optString("_id"));
        // The node id comes from index 1 of the page stack, so the stack must hold at least two
        // pages when this runs.
        JsonUtils.put(data, "nodeId", ((JSONObject) activity.pageStack.get(1)).optString("_id"));

        JSONObject req = new JSONObject();
        JsonUtils.put(req, "url", ApiConfig.BASE_URL + "calrono/fetch-node-details/");
        JsonUtils.put(req, "data", data);

        ApiRequestTask2 getAppConfig = new ApiRequestTask2(activity.getApplicationContext(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(String result, int status) {
                        JSONObject resultJson = JsonUtils.toJsonObject(result);
                        if (status == 200 && resultJson.optBoolean("success")){
                            applyFetchedData(resultJson);
                        }
                    }
                }, 2, activity.getAccountId());
        // Started directly on the thread pool rather than through ApiRequestQueue.
        getAppConfig.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }

    /**
     * Only a CustomerContactListFragment target is told, with request code 11 and the report as
     * text; other targets hear nothing.
     */
    private void returnReportToTarget(JSONObject report) {
        if (getTargetFragment() != null && getTargetFragment() instanceof CustomerContactListFragment){
            Intent intent = new Intent();
            intent.putExtra("report", report.toString());
            getTargetFragment().onActivityResult(11, Activity.RESULT_OK, intent);
        }
    }

    /**
     * Online counterpart of saveReport. The payload is built the same way, but nothing is stored
     * until the server answers: a 200 success inserts the returned report on create or updates it
     * on edit, both marked online. The wait dialog is dismissed as soon as any answer arrives,
     * failed ones included.
     */
    private void submitReport(JSONObject rule) {
        final AlertDialog b = createWaitDialog();
        b.show();
        UUID.randomUUID().toString();
        MultipartEntityBuilder requestEntity = MultipartEntityBuilder.create();
        JSONObject report = JsonUtils.toJsonObject(activity.getCurrentPage().toString());
        int version = report.optInt("record_version");

        FormDataPopulator.populate(report, JsonUtils.getAllFields(activity.getAppConfig(), activity),
                requestEntity, activity);
        ReportDefaults.apply(report, JsonUtils.getAllFields(activity.getAppConfig(), activity));

        if (activity.mode.equals("edit")){
            JsonUtils.put(report, "_id", activity.getReport().optString("_id"));
        }

        JsonUtils.put(report,"record_version", version);
        JsonUtils.put(report,"groupByStages", 1);

        if (rule != null)
            report = addStageAction(report, rule);


        if (report.optString("_id").equals("")) {
            report.remove("_id");
        }

        JSONObject data = new JSONObject();
        JSONObject req = new JSONObject();
        JsonUtils.put(data, "payLoad", report);
        JsonUtils.put(data, "appId", activity.getAppId());
        JsonUtils.put(data, "type", ApiConfig.REPORT_TYPE);
        JsonUtils.put(data, "accountId", activity.getAccountId());
        JsonUtils.put(data, "userId", activity.getUserId());
        JsonUtils.put(req, "url", ApiConfig.BASE_URL + "calrono/manage-app-data/");
        JsonUtils.put(req, "data", data);

        ApiRequestTask2 getAppConfig = new ApiRequestTask2(activity.getApplicationContext(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(String result, int status) {
                        b.dismiss();
                        if (status == 200) {
                            JSONObject resultJson = JsonUtils.toJsonObject(result);
                            if (resultJson.optBoolean("success")) {
                                JSONObject reportRes = resultJson.optJSONObject("result").optJSONObject("reports");

                                if (activity.mode.equals("create")){
                                    activity.getDataStore().insertReport(activity.getAppConfig().optString("_id"), reportRes, "online",
                                            activity.getAccountId());
                                    returnReportToTarget(reportRes);
                                } else {
                                    activity.getDataStore().updateReport(activity.getAppConfig().optString("_id"), activity.getAccountId(), reportRes, "online");
                                    returnUpdatedReport(reportRes);
                                }

                                // Dropdown callers get the same dd, multiSelect or finish handling
                                // as in saveReport, here after the answer.
                                if (activity.fromDropdown){

                                    if (activity.fieldDefinition != null && activity.fieldDefinition.optString("type").equals("dd") && reportRes != null){
                                        activity.returnSelectedReport(reportRes);
                                    } else if (activity.fieldDefinition != null && activity.fieldDefinition.optString("type").equals("multiSelect") && reportRes != null){
                                        activity.getSupportFragmentManager().popBackStack();
                                    } else {
                                        activity.setResult(1, new Intent());
                                        activity.finish();
                                    }

                                } else {
                                    // Outside the dropdown flow the page pops one back-stack
                                    // entry, and edit mode pops a second one.
                                    activity.hideKeypad(activity.getCurrentFocus());
                                    activity.getSupportFragmentManager().popBackStack();
                                    if (activity.mode.equals("edit")) {
                                        activity.getSupportFragmentManager().popBackStack();
                                    }
                                }
                            }
                        }
                    }
                }, 2, requestEntity);

        ApiRequestQueue.enqueue(getAppConfig, req, true);
    }

    /**
     * Repeating-entry pages show the card with their action buttons and the field's label as
     * toolbar title. A claims-manager page in read mode shows approve and reject. Every other page
     * hides the card.
     */
    private void updateBottomMenu(Toolbar toolbar){
        if (isRepeatingField){
            bottomCard.setVisibility(View.VISIBLE);
            addBottomButtons();
            if (repeatingMeta != null){
                toolbar.setTitle(repeatingMeta.optString("lbl"));
            }
        } else if (claimsManagerView && isLoading){
            showClaimsManagerButtons();
        } else {
            bottomCard.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the banner only when the report has a card_errors object. Its key count picks the
     * plural message; for example card_errors with three keys passes 3 as both quantity and format
     * argument. The view link opens the expense read-only through openTravelExpense.
     */
    private void updateErrorBanner() {
        if (activity.getReport() == null || activity.getReport().length() <= 0 ||
                activity.getReport().optJSONObject("card_errors") == null){

            errorLayout.setVisibility(View.GONE);
            return;
        }

        errorLayout.setVisibility(View.VISIBLE);
        TextView errorMsg = rootView.findViewById(R.id.tv_error_msg);
        TextView viewErrors = rootView.findViewById(R.id.tv_view);
        int errorCount = activity.getReport().optJSONObject("card_errors").length();

        errorMsg.setText(activity.getResources().getQuantityString(R.plurals.card_has_errors,
                errorCount, errorCount));

        viewErrors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTravelExpense();
            }
        });
    }

    /**
     * The activity's title opens the record's details list only on ordinary pages. Previews, the
     * contacts, customers and reimbursements apps, repeating, composite and dropdown-detail pages
     * clear the listener so one left by another page doesn't fire.
     */
    private void setupDetailsClick() {
        if (activity.isPreview || activity.appCode.equals("contacts") || activity.appCode.equals("customers") || activity.appCode.equals("reimbursements") ||
                repeatingMeta != null || isComposite || isRefreshing){
            activity.getTitleView().setOnClickListener(null);
        } else {
            activity.getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked at click time, so a record that gets an _id after the page opened
                    // becomes tappable.
                    if (!activity.getReport().optString("_id").equals("")) {
                        activity.openAppListPage(new Bundle());
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Writes each returned value into activity.getCurrentPage() under the key the result names,
     * and then a shared tail re-runs field-change handling and redraws. The field definition
     * arrives as the "field" extra and is parsed before any branch; branches that read it expect
     * the caller to supply that extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        JSONObject field = null;
        if (data != null && data.getStringExtra("field") != null) {
            field = JsonUtils.toJsonObject(data.getStringExtra("field"));
        }

        // A new repeating node: the value is parsed for the field and set through FieldValueUtils,
        // then the summary is rebuilt as multi or single according to the field's type.
        if (requestCode == REPEATING_NODE_CREATED && resultCode == Activity.RESULT_OK) {

            FieldValueUtils.Companion companion = FieldValueUtils.Companion;
            Object valueObj = companion.parseFieldValue(data.getStringExtra("data"), field);
            refreshDependantsSafe(field);
            companion.setFieldValue(activity.getCurrentPage(), field, valueObj);

            if (field.optString("type").equals("multiSelect")){
                addSummaryFromMulti(field);
            } else if (field.optString("type").equals("dd")) {
                addSummaryFromSingle(field);
            }

        } else if (requestCode == CREATE_REPORT && resultCode == 1) {
            // The created report is stored under the key in the _id extra rather than the field's
            // own _id, and items is reset to an empty list.
            refreshDependantsSafe(field);
            JsonUtils.put(activity.getCurrentPage(), data.getStringExtra("_id"),
                    JsonUtils.toJsonObject(data.getStringExtra("data")));
            addSummaryFromSingle(field);
            items = new ArrayList<>();
        } else if (requestCode == FIELD_SEARCH_AUTOCOMPLETE && resultCode == 1) {
            // The chosen values are stored as an array, and the summary shows the API display form
            // built from the same array.
            refreshDependantsSafe(field);
            JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), JsonUtils.toJsonArray(data.getStringExtra("data")));
            setSummaryValues(field.optString("_id"), formState.buildApiDisplay(field, JsonUtils.toJsonArray(data.getStringExtra("data"))));
            items = new ArrayList<>();
        } else if ((requestCode == SELECTED_ITEM_CHANGED || requestCode == RECLAIM) && resultCode == 1) {
            // The selection arrives either inline as data or parked in PendingObjectStore under
            // dataUUID; with neither extra, null is handed to JsonUtils.put under fieldId.
            refreshDependantsSafe(field);
            String selectedFieldId = data.getStringExtra("fieldId");
            JSONArray jsonArray;

            if (data.hasExtra("data")) {
                jsonArray = JsonUtils.toJsonArray(data.getStringExtra("data"));
            } else if (data.hasExtra("dataUUID")) {
                jsonArray = (JSONArray) PendingObjectStore.take(data.getStringExtra("dataUUID"));
            } else {
                jsonArray = null;
            }

            JsonUtils.put(activity.getCurrentPage(), selectedFieldId, jsonArray);
            addSummaryFromMulti(field);
            items = new ArrayList<>();
        } else if ((requestCode == SELECTION_MADE_DD || requestCode == SELECTED_UPDATED) && resultCode == 1) {
            // Acts only when a report_id extra is present. A copyStageData field fetches the
            // chosen report's stage values instead of storing the report. Otherwise the report
            // goes under fieldId and syncReport pushes the page into the working copy.
            if (data.getStringExtra("report_id") != null) {
                String selectedFieldId = data.getStringExtra("fieldId");
                JSONObject report = JsonUtils.toJsonObject(data.getStringExtra("report"));
                if ("copyStageData".equals(field.optString("type"))) {
                    copyStageData(field, report);
                } else {
                    refreshDependantsSafe(field);
                    JsonUtils.put(activity.getCurrentPage(), selectedFieldId, report);
                    addSummaryFromSingle(field);
                    syncReport();
                }
            }
        } else if (requestCode == REPORT_UPDATED && resultCode == 1) {
            // An edited linked report replaces the field's value under the field's own _id.
            JSONObject report = JsonUtils.toJsonObject(data.getStringExtra("report"));
            refreshDependantsSafe(field);
            JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), report);
            addSummaryFromSingle(field);
        } else if (requestCode == SELECTION_MADE_MULTISELECT &&
                resultCode == 1) {
            // Same inline-or-stored lookup as for a changed selection, but the array is stored
            // under the field's own _id.
            refreshDependantsSafe(field);
            data.getStringExtra("fieldId");
            JSONArray jsonArray;

            if (data.hasExtra("data")) {
                jsonArray = JsonUtils.toJsonArray(data.getStringExtra("data"));
            } else if (data.hasExtra("dataUUID")) {
                jsonArray = (JSONArray) PendingObjectStore.take(data.getStringExtra("dataUUID"));
            } else {
                jsonArray = null;
            }

            JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), jsonArray);
            addSummaryFromMulti(field);
        } else if (requestCode == LIST_VALUE_SELECTED && resultCode == 1) {
            // List values are stored as an array under the key in the _id extra.
            refreshDependantsSafe(field);
            JsonUtils.put(activity.getCurrentPage(), data.getStringExtra("_id"),
                    JsonUtils.toJsonArray(data.getStringExtra("data")));
        } else if (requestCode == LIST_VALUE_UPDATED && resultCode == 1) {
            refreshDependantsSafe(field);
            JsonUtils.put(activity.getCurrentPage(), data.getStringExtra("_id"),
                    JsonUtils.toJsonArray(data.getStringExtra("data")));
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Workflow stage choice: a nextStageId is derived from linked_page only when the
            // result carries none, the stageAction is recorded, and the done flow runs as if the
            // user tapped Done.
            if (data.getStringExtra("nextStageId") == null)
                JsonUtils.put(activity.getCurrentPage(), "nextStageId",
                        WorkflowUtils.getNextStageId(data.getStringExtra("linked_page"), activity.getAppConfig()));

            JsonUtils.put(activity.getCurrentPage(), "stageAction",
                    JsonUtils.toJsonObject(data.getStringExtra("stageAction")));
            handleDoneClick();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // When linked_page leads to the last stage the page is flagged inLastStage; otherwise
            // the linked stage becomes nextStageId. Then the done flow runs.
            if (WorkflowUtils.isLastStageLinkedTo(data.getStringExtra("linked_page"), activity.getAppConfig())) {
                JsonUtils.put(activity.getCurrentPage(), "inLastStage", Boolean.TRUE);
            } else {
                JsonUtils.put(activity.getCurrentPage(), "nextStageId",
                        WorkflowUtils.getLinkedStageId(data.getStringExtra("linked_page"), activity.getAppConfig()));
            }
            JsonUtils.put(activity.getCurrentPage(), "stageAction",
                    JsonUtils.toJsonObject(data.getStringExtra("stageAction")));
            handleDoneClick();
        } else if (requestCode == REQUEST_CODE_PICKER && resultCode == Activity.RESULT_OK) {

            // Several picked images arrive as ClipData with getData null. Each is written to index
            // 0 of the array named by imageFieldId and imageArrayKey. A missing header object or
            // array throws inside the try and is printed.
            if (data.getData() == null) {
                ClipData clipData = data.getClipData();

                for (int i = 0; i < clipData.getItemCount(); i++) {

                    Uri imageUri = clipData.getItemAt(i).getUri();
                    try {
                        activity.getCurrentPage().optJSONObject(imageFieldId).
                                optJSONArray(imageArrayKey).put(0, createImageObject(imageUri.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the header row is redrawn; the shared tail skips its full refresh for this
                // request code.
                adapter.notifyItemChanged(adapter.getDataSource().positionOf(imageFieldId));
            } else {
                Uri imageUri = data.getData();
                try {
                    activity.getCurrentPage().optJSONObject(imageFieldId).
                            optJSONArray(imageArrayKey).put(0, createImageObject(imageUri.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyItemChanged(adapter.getDataSource().positionOf(imageFieldId));
            }
        } else if (requestCode == DYNAMIC_LOCATON_CHANGED && resultCode == 1) {
            // The picker's latitude, longitude, altitude and mock_location become lat, lon,
            // altitude and mock_location, stored as strings here, unlike the numbers
            // buildLocationJson stores. The address is added only when a location string came
            // back.
            refreshDependantsSafe(field);
            String locationFieldId = data.getStringExtra("fieldId");
            JSONObject locationData = JsonUtils.toJsonObject(data.getStringExtra("data"));

            JSONObject currentReport = new JSONObject();
            if (locationData.has("latitude")) {
                JsonUtils.put(currentReport, "lat", locationData.optString("latitude"));
                JsonUtils.put(currentReport, "lon", locationData.optString("longitude"));
                JsonUtils.put(currentReport, "altitude", locationData.optString("altitude"));
                JsonUtils.put(currentReport, "mock_location", locationData.optBoolean("mock_location"));
            }

            if (locationData.has("location")) {
                JsonUtils.put(currentReport, "address", locationData.optString("location"));
            }

            JsonUtils.put(activity.getCurrentPage(), locationFieldId, currentReport);
        } else if (requestCode == DYNAMIC_LOCATON_CHANGED_TABLE_FIELD && resultCode == 1) {
            // The table variant leaves out altitude and writes into row pos of the parent table's
            // data array; a missing parent or array throws inside the try and is printed.
            JSONObject locationData = JsonUtils.toJsonObject(data.getStringExtra("data"));
            JSONObject keyValue = new JSONObject();
            if (locationData.has("latitude")) {
                JsonUtils.put(keyValue, "lat", locationData.optString("latitude"));
                JsonUtils.put(keyValue, "lon", locationData.optString("longitude"));
                JsonUtils.put(keyValue, "mock_location", locationData.optBoolean("mock_location"));
            }

            if (locationData.has("location")) {
                JsonUtils.put(keyValue, "address", locationData.optString("location"));
            }

            try {
                activity.getCurrentPage().optJSONObject(field.optString("parentId"))
                        .optJSONArray("data")
                        .put(field.optInt("pos"), keyValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 8 && resultCode == 1) {
            // A rule dialog's input goes to applyRuleResult, which stamps, applies and saves it.
            JSONObject rule = JsonUtils.toJsonObject(data.getStringExtra("data"));
            applyRuleResult(rule);
        } else if (requestCode == 9 && resultCode == 1) {
            // The invoice and the button, action and rule ids are appended as one action to the
            // activity's node array. Element 0's stage_id becomes the page's stageId; if the array
            // was empty, element 0 is this new action, which has no stage_id, so stageId becomes
            // empty. Then the page is saved and submitted.
            JsonUtils.toJsonObject(data.getStringExtra("data"));
            JSONObject invoice = JsonUtils.toJsonObject(data.getStringExtra("invoice"));
            String buttonId = data.getStringExtra("buttonId");
            String actionId = data.getStringExtra("actionId");
            String ruleId = data.getStringExtra("ruleId");
            JSONArray stageActions = activity.getNodeArray();
            JSONObject action = new JSONObject();
            JsonUtils.put(action, "buttonId", buttonId);
            JsonUtils.put(action, "actionId", actionId);
            JsonUtils.put(action, "ruleId", ruleId);
            JsonUtils.put(action, "invoice", invoice);
            stageActions.put(action);

            JsonUtils.put(activity.getCurrentPage(), "stageActions", stageActions);
            JsonUtils.put(activity.getCurrentPage(), "stageId", stageActions.optJSONObject(0)
                    .optString("stage_id"));
            activity.saveAndSubmit(null, fieldService.getStageId(), stageActions, false);

        } else if (requestCode == REQUEST_SIGN && resultCode == Activity.RESULT_OK) {
            // A signature inside a table row, with a non-empty parentId and a position other than
            // -1, goes into that row of the parent's data array; otherwise it is stored under the
            // _id extra.
            if (data != null) {
                refreshDependantsSafe(field);
                JSONObject signData = JsonUtils.toJsonObject(data.getStringExtra("data"));
                String signFieldId = data.getStringExtra("_id");
                String signParentId = data.getStringExtra("parentId");
                int pos = data.getIntExtra("position", -1);

                if (signParentId != null && !signParentId.equals("") && pos != -1) {
                    try {
                        activity.getCurrentPage().optJSONObject(signParentId).optJSONArray("data").put(pos,
                                signData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    JsonUtils.put(activity.getCurrentPage(), signFieldId, signData);
                }
            }
        } else if (requestCode == QRCODE_SCANNED && resultCode == Activity.RESULT_OK) {

            // Stored as an object holding the scanned text and its format; a result without qrCode
            // leaves the page untouched.
            if (data != null && data.getStringExtra("qrCode") != null) {
                refreshDependantsSafe(field);
                String qrFieldId = data.getStringExtra("fieldId");
                JSONObject currentReport = new JSONObject();
                JsonUtils.put(currentReport, "data", data.getStringExtra("qrCode"));
                JsonUtils.put(currentReport, "format", data.getStringExtra("format"));
                JsonUtils.put(activity.getCurrentPage(), qrFieldId, currentReport);
            }
        } else if (requestCode == 25 && resultCode == Activity.RESULT_OK) {
            // No handling for this result
        } else if (requestCode == reportEntry && resultCode == Activity.RESULT_OK) {
            // Sent by a repeating entry's delete button; the summary item at
            // repeatingFieldPosition, 0 when absent, is removed.
            if (data != null && data.getStringExtra("field") != null) {
                JSONObject updatedField = JsonUtils.toJsonObject(data.getStringExtra("field"));
                int pos = data.getIntExtra("repeatingFieldPosition", 0);
                if (updatedField != null) {
                    removeSummaryItem(pos, updatedField, this);
                }
            }
        } else if (requestCode == 26 && resultCode == Activity.RESULT_OK) {
            // The returned object replaces the field's value.
            if (field != null) {
                JSONObject report = JsonUtils.toJsonObject(data.getStringExtra("data"));
                JsonUtils.put(activity.getCurrentPage(), field.optString("_id"),
                        report);
            }
        } else if (requestCode == 27 && resultCode == Activity.RESULT_OK) {
            if (field != null) {
                // The item replaces the field's value outright when an order was selected, in cart
                // mode, or when an order field still has no value; that path redraws everything
                // and returns before the shared tail.
                String orderMode = data.getStringExtra("mode");
                JSONObject item = JsonUtils.toJsonObject(data.getStringExtra("data"));
                JSONObject order = JsonUtils.toJsonObject(data.getStringExtra("order"));
                if (data.getBooleanExtra("orderSelected", false) || orderMode.equals("cart") ||
                        isOrderMissing(field, activity.getCurrentPage().optJSONObject(field.optString("_id")))) {

                    JsonUtils.put(activity.getCurrentPage(), field.optString("_id"),
                            item);
                    updateFormulas(field.optString("_id"));
                    adapter.notifyDataSetChanged();
                    return;
                }

                // Otherwise the item joins the order's transactions as a new one after earlier
                // new-mode ones are dropped; for example [saved A, new B] plus item C becomes
                // [saved A, new C].
                JSONArray transactions = order.optJSONArray("transactions");
                if (transactions == null) {
                    transactions = new JSONArray();
                } else {
                    transactions = filterNewTransactions(transactions);
                }

                JsonUtils.put(item, "mode", "new");
                transactions.put(item);
                JsonUtils.put(order, "transactions", transactions);
                JsonUtils.put(activity.getCurrentPage(), field.optString("_id"),
                        order);
            }
        } else if (requestCode == 179 && resultCode == Activity.RESULT_OK) {
            // Permission code 179 starts a contact pick with the same code, and its result, like
            // an uploaded file, is read against pendingObject rather than the field extra.
            handleAttachment(data, pendingObject);
        } else if (requestCode == FILE_UPLOADED && resultCode == Activity.RESULT_OK) {
            handleAttachment(data, pendingObject);
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // The returned selectedIds, or an empty array when none come back, are stored on the
            // matching item definition, not on the page.
            JSONArray rules = new JSONArray();
            setSelectedIds(field, data != null && data.getStringExtra("selectedIds") != null
                    ? JsonUtils.toJsonArray(data.getStringExtra("selectedIds") ): rules);
        } else if (requestCode == 104 && resultCode == Activity.RESULT_OK) {

            // The comment dialog of a reject lands here. From a notification, the status is sent
            // as Rejected and the screen closes; otherwise the target fragment gets code 5 and
            // this page pops.
            if (activity.fromNotification){
                updateReportStatus("Rejected");
                activity.handleBackPress();
            } else {
                getTargetFragment().onActivityResult(5, Activity.RESULT_OK, null);
                activity.getSupportFragmentManager().popBackStack();
            }
        } else if (requestCode == 105 && resultCode == Activity.RESULT_OK){
            // Back from the expense form, the claim may be offered for deletion.
            checkTravelReimbursement();
        } else if (requestCode == MULTISELECT_RESULT && resultCode == Activity.RESULT_OK){
            // The whole action list is saved and submitted under the temporary location id; the
            // return skips the shared tail.
            JsonUtils.toJsonObject(data.getStringExtra("action"));
            JSONArray stageActions = JsonUtils.toJsonArray(data.getStringExtra("all_actions"));
            activity.saveAndSubmit(data.getStringExtra("temp_location_id"), "", stageActions, false);
            return;
        } else if (requestCode == BOOKING_FRAGMENT_RESULT && resultCode == Activity.RESULT_OK) {
            // The booking result replaces the field's value.
            refreshDependantsSafe(field);
            JsonUtils.put(activity.getCurrentPage(), field.optString("_id"),
                    JsonUtils.toJsonObject(data.getStringExtra("booking_field_data")));
        }


        // Shared tail for every result that didn't return early, cancelled results and unmatched
        // codes included. With a field, only its row is redrawn and its formulas recomputed.
        // Without one, any result other than a cancel, the contact pick and the image pick redraws
        // the whole list.
        onFieldChanged(field);

        if (field != null){
            adapter.notifyItemChanged(adapter.getDataSource().positionOf(field.optString("_id")));
            updateFormulas(field.optString("_id"));
        } else if (resultCode != 0 &&
                requestCode != 179 && requestCode != REQUEST_CODE_PICKER) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Standalone, read-mode and disabled pages take a short path. A pending claim in the manager
     * view gets its bottom buttons and then falls through to the full menu, as does the
     * failed-trips view. The others get a back handler and possibly the tap-for-details subtitle,
     * then return without inflating the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        activity.getToolbar().setTitleTextColor(activity.theme.titleColor);
        updateTitle(activity.getToolbar().getToolbar());
        if (activity.isStandalone || isLoading || disabled){
            if (claimsManagerView &&
                    activity.getCurrentPage().optString("status").equalsIgnoreCase("pending")) {
                updateBottomMenu(activity.getToolbar().getToolbar());
            } else if (!claimsFailedTripsView){
                activity.getToolbar().setNavigationOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.handleBackPress();
                            }
                        });

                // Same exclusions as setupDetailsClick, so the subtitle appears only where a tap
                // on the title does something.
                if (!activity.isPreview && !activity.appCode.equals("contacts") && !activity.appCode.equals("customers") && !activity.appCode.equals("reimbursements") &&
                        repeatingMeta == null && !isComposite && !isRefreshing) {
                    if (!activity.getReport().optString("_id").equals("")) {
                        activity.getActionBarHelper().setSubtitle(activity.getString(R.string.tap_for_details));
                    }
                }
                return;
            }
        }

        // Full menu: inflated, titled, its bottom card and item visibility set per app kind,
        // tinted, and back wired to the activity's back handling.
        inflater.inflate(R.menu.app_input_menu, menu);
        activity.getToolbar().setTitleTextColor(activity.theme.titleColor);
        updateTitle(activity.getToolbar().getToolbar());
        updateBottomMenu(activity.getToolbar().getToolbar());
        updateMenuVisibility(menu, activity.getToolbar().getToolbar());
        activity.getActionBarHelper().setHomeIcon(
                ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back));
        activity.getActionBarHelper().tintMenu(menu);
        activity.getActionBarHelper().setHomeIcon(
                ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back));
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleBackPress();
            }
        });

        // This path leaves out standalone pages but, unlike the short path, does not exclude
        // reimbursements, composite or dropdown-detail pages.
        if (!activity.isPreview && !activity.appCode.equals("contacts") && !activity.appCode.equals("customers") && !activity.isStandalone &&
                repeatingMeta == null && !activity.getReport().optString("_id").equals("")) {

            activity.getActionBarHelper().setSubtitle(activity.getString(R.string.tap_for_details));
        }
    }

    /**
     * The view is inflated and set up once. When the fragment returns from the back stack the
     * cached rootView is reused, and only the page's fields, page-stack selection, linked values
     * and shared views are refreshed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Kept in rootView, so later calls return the same view with its recycler and adapter.
            rootView = inflater.inflate(R.layout.app_field_fragment, null, false);
            setHasOptionsMenu(true);
            // activity is a parent-class field that almost every method reads; it has to be set
            // before the steps below.
            activity = (AppReportActivity) getActivity();

            // Order matters here. findViews must run before readArguments, whose updateErrorBanner
            // uses errorLayout and rootView. readArguments must run before initAdapters, which
            // passes disabled to FormDataBuilder. initAdapters must run before loadMonitorValues,
            // which writes into formState.
            findViews();
            readArguments();
            initAdapters();
            loadMonitorValues();
            openCommentsIfNeeded();
            applyBackgroundColor();
            initListeners();
            setupDetailsClick();
            setupRecyclerView();

            // With get_report_from_db the report is loaded from the database first, and
            // loadReportFromDb runs stage and field loading itself once the report is back.
            if (args != null && args.containsKey("get_report_from_db") && args.getBoolean("get_report_from_db")){
                loadReportFromDb();
            } else {
                loadStageInfo();
                loadFieldsAsync();
            }
        } else {
            // Plain top-level pages select their own node list on the page stack again, because
            // child pages select theirs while they are open.
            activity.appFields = activity.getFieldsForPage(appId, fieldId);
            if (!isComposite && !isRepeatingField && !activity.isStandalone) {
                activity.selectPageStack(nodeId);
            }
            // Errors while updating linked values are printed so the page still shows.
            try {
                updateAllLinked(adapter.getDataSource().getItems());
            } catch (Exception e){
                e.printStackTrace();
            }
            refreshViews();
        }

        // On a first build the adapter is created later by the load task, so this mainly redraws a
        // returning page.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return rootView;
    }

    /**
     * Submit validates first and reports code 1 to the target before popping. Save reports code 0
     * without validating. Unmatched items, home included, go through the activity's back handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_submit:
                FormValidator validator = new FormValidator(activity);
                if (validator.validate(adapter.getDataSource().getItems(),
                        activity.getCurrentPage())) {
                    getTargetFragment().onActivityResult(1, Activity.RESULT_OK, null);
                    activity.getSupportFragmentManager().popBackStack();
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.menu_save:
                getTargetFragment().onActivityResult(0, Activity.RESULT_OK, null);
                activity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.menu_discard:
                confirmDeleteReport();
                break;
            case R.id.menu_import_report:
                openDropdown(importSources.optJSONObject(0));
                break;
            case R.id.menu_item_done:
                handleDoneClick();
                break;
            case R.id.menu_item_comment:
                activity.openComments(activity.getAppId(), activity.getReport().optString("_id"),
                        WorkflowUtils.isWorkflowClosed(activity.getReport()));
                break;
            case R.id.menu_item_more:
                // The popup is anchored on the more item's view and filled from the stage buttons
                // before it is shown.
                View view = activity.findViewById(item.getItemId());
                showMoreMenu(view);
                showPopupMenu();
                break;
            default:
                activity.handleBackPress();
                break;
        }
        return true;
    }

    /**
     * The activity's title view is shared between pages, so this page's click listener is removed
     * on pause; onResume sets it up again.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            activity.getTitleView().setOnClickListener(null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Code 179 starts the contact pick once granted. Code 177 fetches the location, or marks the
     * location fields with a denied message. When granted, 102 redraws the list and 180 opens the
     * image picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 179 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact(179);
        } else if (requestCode == 177) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchLocation();
            } else {
                setInfoOnSelected(getString(R.string.permission_denied));
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 102) {
                adapter.notifyDataSetChanged();
            } else if (requestCode == 180) {
                DialogUtils.openImagePicker(this, REQUEST_CODE_PICKER);
            }
        }

    }

    /**
     * Hides the soft keyboard left open by a previous screen and restores this page's back icon
     * and title click.
     */
    @Override
    public void onResume() {
        super.onResume();
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        try {
            activity.getActionBarHelper().setHomeIcon(
                    ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back));
            setupDetailsClick();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes the fix on a background call. A geocoding error still applies the bare
     * coordinates, so the location fields get filled in both cases.
     */
    @Override
    public void onLocationReceived(final Location location) {
        final AsyncCallback<JSONObject, Void> callback = new AsyncCallback<JSONObject, Void>() {
            @Override
            public void onError(Throwable e) {
                applyLocation(null, location);
            }

            @Override
            public JSONObject runInBackground(Void... params) {

                JSONObject address = JsonUtils.getAddress(new Geocoder(getContext(),
                                Locale.getDefault()),
                        location.getLatitude(), location.getLongitude());

                return address;
            }

            @Override
            public void onResult(JSONObject address) {
                applyLocation(address, location);
            }
        };

        new CalronoAsyncCall().executeInBackground(callback, new Void[0]);
    }

    @Override
    public void onGeoFenceResult(GeoFenceResult result) {
    }

    /**
     * Reuses a dialog layout with its cancel button hidden; submitReport shows it and dismisses it
     * when the answer arrives.
     */
    public AlertDialog createWaitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        View view = getLayoutInflater().inflate(R.layout.level_met_dialog, null);
        view.findViewById(R.id.btn_cancel).setVisibility(View.GONE);

        dialog.setView(view);
        return dialog.create();

    }

    /**
     * Returns the savedReports entry whose stageId matches the stage's stage_id and whose
     * modified_on is latest. With no match, savedReports itself is returned; null input, or a date
     * that fails to parse (the comparator throws and the catch prints it), gives null.
     */
    public JSONObject findLatestReport(JSONObject stage, JSONObject savedReports){
        try {
            if (savedReports != null){
                List<JSONObject> reports;

                // Find all entries matching the stage
                reports = new ArrayList<JSONObject>();

                Iterator<String> keys = savedReports.keys();
                while (keys.hasNext()){
                    JSONObject obj = savedReports.optJSONObject(keys.next());
                    if (obj != null && obj.optString("stageId").equals(stage.optString("stage_id"))){
                        reports.add(obj);
                    }
                }

                // Sort all entries according to modified date
                Collections.sort(reports, new Comparator<JSONObject>() {
                    // Dates are compared as parsed instants because the day leads in this format,
                    // so comparing the strings would order them by day of month.
                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        try {
                            return f.parse(lhs.optString("modified_on")).compareTo(f.parse(rhs.optString("modified_on")));
                        } catch (Exception e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                });


                // The ascending sort leaves the latest entry last.
                if (reports.size() > 0){
                    return reports.get(reports.size() - 1);
                } else {
                    // Return default
                    return savedReports;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs a stage button. It is refused with a please-wait toast until the field load has
     * finished. A button that captures location first needs a location permission; without one the
     * permission is requested and the tap is dropped. Then values are applied and UploadCallbacks
     * performs the button.
     */
    public void performAction(JSONObject button) {
        if (loadTask != null && !loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {

            if (button.optBoolean("captureLocation")) {

                if (!checkLocationPermission()) {
                    return;
                }
            }

            boolean containsSave;
            try {
                // A missing rules or actions entry makes the chain throw; that is caught and
                // counts as not a save.
                containsSave = button.optJSONArray("rules")
                        .optJSONObject(0)
                        .optJSONArray("actions")
                        .optJSONObject(0)
                        .optString("type").equals("save");
            } catch (Exception e){
                e.printStackTrace();
                containsSave = false;
            }

            // Buttons whose first rule's first action is a save skip validation; others stop at a
            // failure and scroll to the first invalid field.
            if (!containsSave && !helper.validate(adapter.getDataSource().getItems(), activity.getCurrentPage())) {
                errorPositions = helper.getErrorPositions();
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(errorPositions.get(0));
                return;
            }

            applyFormValues();
            actionHandler.perform(button);
        } else {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.please_wait), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * currentObject is set from the page's text at the end of each field build in loadFieldsAsync.
     */
    public JSONObject getReportJson() {
        return currentObject;
    }

    public UploadCallbacks getActionHandler(){
        return actionHandler;
    }

    /**
     * Only the GPS provider counts; with it off, fetchLocation shows the enable-location dialog
     * instead of locating.
     */
    public boolean isGpsEnabled(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    private void initListeners() {
    }

    /**
     * Fine or coarse permission is enough. With neither, fine location is requested under code
     * 102, whose grant only redraws the list, so the button has to be tapped again.
     */
    private boolean checkLocationPermission() {
        int fineLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED &&
                coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            requestPermissions(permissions, 102);
            return false;
        }
        return true;
    }

    /**
     * Item animations are off for this list: the recycler gets a null animator.
     */
    public void setupRecyclerView(){
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(300L);
        animator.setRemoveDuration(300L);

        LinearLayoutManager llm = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(null);
    }

    /**
     * Copies the fragment arguments into fields; getArguments must not be null here.
     */
    private void readArguments() {
        args = getArguments();
        fieldId = args.getString("fieldId");
        recordId = args.getString("_id");

        if (args.containsKey("repMetaUUID")) {
            repeatingMeta = (JSONObject) PendingObjectStore.take(args.getString("repMetaUUID"));
        }

        activity.pageMode = args.getString("mode");
        mode = args.getString("mode");
        title = args.getString("title");
        isRepeatingField = args.getBoolean("repeatingField", false);
        isSubType = args.getBoolean("sub_type", false);
        repeatingFieldPosition = args.getInt("repeatingFieldPosition", 0);
        parentId = args.getString("parentId");
        position = args.getInt("pos");
        editContact = args.getBoolean("editContact", false);
        workflowGoToPage = args.getBoolean("workflowGoToPage", false);
        isComposite = args.getBoolean("composite", false);
        showComments = args.getBoolean("comment", false);
        fromSave = args.getBoolean("save", false);
        importContact = args.getBoolean("importContact", false);
        // Parent-class flags: pageReadMode marks a read-only page, and ddDetails a dropdown-detail
        // page built from display_fields.
        isLoading = args.getBoolean("pageReadMode", false);
        isRefreshing = args.getBoolean("ddDetails", false);
        appId = args.getString("appId");
        defaultName = args.getString("defaultName", null);
        claimsManagerView = args.getBoolean("claimsManagerView", false);
        claimsTripsView = args.getBoolean("claimsTripsView", false);
        claimsFailedTripsView = args.getBoolean("claimsFailedTripsView", false);
        // disabled keeps its false default unless the argument is present.
        if (args.containsKey("disabled")){
            disabled = args.getBoolean("disabled");
        }
        if (args.containsKey("travelReimbursement")){
            travelReimbursement = JsonUtils.toJsonObject(args.getString("travelReimbursement"));
            isReimbursement = true;
        }

        if (activity.appType != null && activity.appType.equals("workflow")){
            activity.isWorkflow = true;
        }

        // targetForm is set only when the target is another FormPageFragment. The
        // repeating-entry buttons write through it.
        if (getTargetFragment() != null && getTargetFragment() instanceof FormPageFragment) {
            targetForm = (FormPageFragment) getTargetFragment();
        }

        updateErrorBanner();
    }

    private void applyBackgroundColor() {
        activity.container.setBackgroundColor(activity.theme.backgroundColor);
    }


    /**
     * Coordinates and altitude go in as numbers from the fix. A non-empty geocoded address is
     * stored under name, location and address alike.
     */
    private JSONObject buildLocationJson(JSONObject match, Location location) {
        JSONObject currentObject = new JSONObject();
        JsonUtils.put(currentObject, "lat", location.getLatitude());
        JsonUtils.put(currentObject, "lon", location.getLongitude());
        JsonUtils.put(currentObject, "mock_location", location.isFromMockProvider());
        JsonUtils.put(currentObject, "altitude", location.getAltitude());
        if (match != null && !match.optString("address").equals("")) {
            JsonUtils.put(currentObject, "name", match.optString("address"));
            JsonUtils.put(currentObject, "location", match.optString("address"));
            JsonUtils.put(currentObject, "address", match.optString("address"));
        }
        return currentObject;
    }

    /**
     * On confirm, the target gets code 2 with discard set to true, the dialog closes and the page
     * pops.
     */
    private void confirmDeleteClaim() {
        DialogUtils.showConfirmation(activity, getString(R.string.delete_claim),
                R.drawable.icon_discard_header,
                ContextCompat.getColor(activity.getApplicationContext(), R.color.logout_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("discard", true);
                        getTargetFragment().onActivityResult(2, Activity.RESULT_OK, intent);
                        DialogUtils.dialog.dismiss();
                        activity.getSupportFragmentManager().popBackStack();
                    }
                });
    }

    /**
     * add saves the entry and stays for another, done saves and closes, update replaces the entry,
     * delete removes it. APPROVE and REJECT get a label but no click handler, and an unknown type
     * gives a blank button.
     */
    private View createActionButton(String type){
        View actionBtn = getLayoutInflater().inflate(R.layout.action_btn, null, false);
        ImageView icon = actionBtn.findViewById(R.id.icon);
        TextView label = actionBtn.findViewById(R.id.lbl);
        switch (type){
            case "delete":
                label.setText(getString(R.string.delete));
                icon.setImageResource(R.drawable.repeating_field_delete);
                actionBtn.setOnClickListener(createDeleteClickListener());
                break;
            case "add":
                label.setText(getString(R.string.add_another));
                icon.setImageResource(R.drawable.repeating_field_add_new);
                actionBtn.setOnClickListener(createSaveClickListener(false));
                break;
            case "update":
                label.setText(getString(R.string.update));
                icon.setImageResource(R.drawable.repeating_field_update);
                actionBtn.setOnClickListener(createUpdateClickListener());
                break;
            case "done":
                label.setText(getString(R.string.done));
                icon.setImageResource(R.drawable.repeating_field_update);
                actionBtn.setOnClickListener(createSaveClickListener(true));
                break;
            case "APPROVE":
                label.setText(getString(R.string.approve));
                break;
            case "REJECT":
                label.setText(getString(R.string.reject));
                break;
        }

        return actionBtn;
    }

    /**
     * This fragment is the dialog's target with code 104, so the dialog's result reaches
     * onActivityResult.
     */
    private void showCommentDialog(){
        CommentDialog dialog = new CommentDialog();
        dialog.setTargetFragment(this, 104);
        dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Every top-level key of monitorValues is copied into formState.monitorValues as a string.
     */
    private void loadMonitorValues() {
        // The values land in formState.computedValues, keyed by name; a missing argument or one
        // that parses to null adds nothing.
        if (args.get("monitorValues") != null) {
            JSONObject monitorObject = JsonUtils.toJsonObject(args.getString("monitorValues"));
            if (monitorObject != null) {
                JSONArray monitorFields = monitorObject.names();
                if (monitorFields != null) {
                    for (int i = 0; i < monitorFields.length(); i++) {
                        formState.computedValues.put(monitorFields.optString(i), monitorObject.optString(monitorFields.optString(i)));
                    }
                }
            }
        }
    }

    /**
     * On confirm, the target gets code 2 with discard set to true, the dialog closes and the page
     * pops.
     */
    private void confirmDeleteReport() {
        DialogUtils.showConfirmation(activity, getString(R.string.sure_to_delete_report),
                R.drawable.icon_discard_header,
                ContextCompat.getColor(activity.getApplicationContext(), R.color.logout_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("discard", true);
                        getTargetFragment().onActivityResult(2, Activity.RESULT_OK, intent);
                        DialogUtils.dialog.dismiss();
                        activity.getSupportFragmentManager().popBackStack();
                    }
                });
    }


    /**
     * Hands the delete to the parent form as a reportEntry result carrying the repeating
     * definition and position, then pops; targetForm must be set.
     */
    private View.OnClickListener createDeleteClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideKeypad(activity.getCurrentFocus());

                Intent intent = new Intent();
                intent.putExtra("field", repeatingMeta.toString());
                intent.putExtra("repeatingFieldPosition", repeatingFieldPosition);
                targetForm.onActivityResult(reportEntry, Activity.RESULT_OK, intent);
                activity.getSupportFragmentManager().popBackStack();
            }
        };
    }

    /**
     * Counts the entries already in the parent page's array for this repeating field; the parent
     * is the second-to-last page on the stack. For example, a parent holding [a, b] gives 2, and a
     * missing or empty array gives 0.
     */
    private int getRepeatingCount(){
        List<Object> list = activity.pageStack;
        JSONArray array = ((JSONObject) list.get(list.size() - 2))
                .optJSONArray(repeatingMeta.optString("_id"));
        if (array != null && array.length() > 0){
            return array.length();
        }
        return 0;
    }

    /**
     * Done opens the location settings prompt with code 103; cancel only closes the dialog.
     */
    private void showLocationDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        View view = getLayoutInflater().inflate(R.layout.alert_dialog, null);
        dialog.setView(view);
        TextView message = view.findViewById(R.id.message);

        RelativeLayout btcancel = view.findViewById(R.id.btn_cancel);
        RelativeLayout btdone = view.findViewById(R.id.btDone);

        message.setText(R.string.enable_location_alert);

        final AlertDialog b = dialog.create();
        b.show();
        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b.dismiss();
            }
        });

        btdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b.dismiss();
                SettingsPrompt settingsPrompt = new SettingsPrompt(activity);
                settingsPrompt.show(103);
            }
        });
    }

    /**
     * Brings the working copy in step with the page being edited: the report's node for nodeId is
     * replaced by the current page, so values resolved from the working copy see the page's
     * latest state. A report that does not hold that node is left alone.
     */
    private void syncReport() {
        JSONObject nodes = activity.getReport() != null ? activity.getReport().optJSONObject("nodes") : null;
        if (nodes != null && nodeId != null && nodes.has(nodeId)) {
            JsonUtils.put(nodes, nodeId, activity.getCurrentPage());
        }
    }

    /**
     * On return from the back stack the shared container, header click and error banner are set
     * up for this page again.
     */
    private void refreshViews() {
        applyBackgroundColor();
        setupDetailsClick();
        updateErrorBanner();
    }

    private void openCommentsIfNeeded() {
        if (showComments && activity.getReport() != null){
            activity.openComments(activity.getAppId(), activity.getReport().optString("_id"), false);
        }
    }

    /**
     * Rebuilds the items from the page's field definitions on the thread pool and installs a fresh
     * DetailsAdapter when done, then starts API fetches and location filling. It runs again after
     * copyStageData and after add-another resets the page.
     */
    private void loadFieldsAsync() {
        activity.appFields = activity.getFieldsForPage(appId, fieldId);
        items = new ArrayList<>();
        // Composite pages and workflow jumps don't push the page into the working copy.
        if (!isComposite && !workflowGoToPage)
            syncReport();

        loadTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoader();
            }

            @Override
            protected Void doInBackground(String... params) {

                // A dropdown-detail page is built read-only from the display_fields argument
                // against currentReport(); other pages use the activity's field list and the
                // current page.
                if (isRefreshing) {
                    formState.setReadOnly(true);
                    items = formState.buildItems(JsonUtils.toJsonArray(args
                                    .getString("display_fields")), currentReport(),
                            "dataFetchSub");
                } else {
                    formState.setKey(defaultName);
                    items = formState.buildItems(JsonUtils.toJsonArray(activity.appFields.toString()),
                            activity.getCurrentPage(), "");
                }

                // Taken after the build, so getReportJson returns the page as it stood when these
                // items were made.
                currentObject = JsonUtils.toJsonObject(activity.getCurrentPage().toString());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                hideLoader();
                // A new adapter replaces the old one on every load, so item lists held elsewhere
                // go stale after a reload.
                adapter = new DetailsAdapter(FormPageFragment.this, items);
                recyclerView.setAdapter(adapter);
                if (activity.appFields != null && activity.appFields.length() > 0) {
                    recyclerView.scrollToPosition(0);
                }
                // API fetches and the location request wait for the adapter, since both write into
                // its items.
                fetchApiFields();
                requestLocationIfNeeded();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Reads the report from the database on a background call, by _id or temporary_report_id,
     * offline or online.
     */
    private void loadReportFromDb(){
        final String _id = args.getString("_id");
        final String temp = args.getString("temporary_report_id");
        final boolean isOffline = args.getBoolean("is_offline_app");

        new CalronoAsyncCall().executeInBackground(new AsyncCallback<JSONObject, Void>() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public JSONObject runInBackground(Void... params) {
                return AppDatabase.getInstance(activity.getApplicationContext())
                        .loadReport(isOffline, activity.getAppId(),
                        activity.getAccountId(), _id, temp
                );
            }

            @Override
            public void onResult(JSONObject report) {
                // The page stack is rebuilt from scratch: the report is entry 0 and the chosen
                // node entry 1.
                activity.pageStack.clear();
                activity.setReport(report);
                activity.pageStack.add(report);
                activity.invalidateOptionsMenu();

                JSONObject node;
                // After a save the newest saved report of the first leaf node is used; for
                // example, an array of three entries yields index 2.
                if (fromSave){
                    JSONArray nodes =
                            report.optJSONObject("savedReports").optJSONArray(report.optJSONArray("leafNodes").optString(0));
                    node = nodes.optJSONObject(nodes.length() - 1);
                } else {
                    node = report.optJSONObject("nodes")
                            .optJSONObject(args.getString("nodeId"));
                }

                // The node's stageId selects the stage page whose fields load next.
                fieldId = activity.getStageLinkedPage(node.optString("stageId"));
                activity.pageStack.add(node);
                loadStageInfo();
                loadFieldsAsync();
            }
        }, new Void[0]);

    }

    /**
     * Each item's id and order equal its index in moreButtons, so showPopupMenu maps a click
     * straight back to its button.
     */
    public void showMoreMenu(View view){
        popupMenu = new PopupMenu(activity, view);
        moreButtons = fieldService.getButtons();
        if (moreButtons != null){
            for (int i = 1; i < moreButtons.length(); i++){
                JSONObject button = moreButtons.optJSONObject(i);
                if (button != null) {
                    popupMenu.getMenu().add(0, i, i, DialogUtils.formatLabel(button.optString("lbl")));
                }
            }
        }
    }

    /**
     * Hides the tooltip so it doesn't sit over the popup.
     */
    private void showPopupMenu(){


        if (tooltipView != null){
            tooltipView.setVisibility(View.GONE);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                JSONObject button = moreButtons.optJSONObject(item.getItemId());
                performAction(button);
                return true;
            }
        });

        // showing the popup menu
        popupMenu.show();
    }

    /**
     * Writes a claim item into the parent page's array named by travelReimbursement's _id; the
     * parent is the second-to-last page on the stack.
     */
    private void addToRepeatingArray(){
        List<Object> list = activity.pageStack;
        JSONObject parent = (JSONObject) list.get(list.size() - 2);
        String id = travelReimbursement.optString("_id");

        JSONArray array = parent.optJSONArray(id);

        // In edit mode the entry with the same temp_id is replaced in place; with no match, or no
        // array, nothing changes.
        if (travelReimbursement.optBoolean("is_edit", false)){
            String temp_id = activity.getCurrentPage().optString("temp_id");
            if (array != null && array.length() > 0){
                for (int i = 0; i < array.length(); i++){
                    if (array.optJSONObject(i).optString("temp_id").equals(temp_id)){
                        try {
                            array.put(i, activity.getCurrentPage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        } else {

            if (array == null) {
                array = new JSONArray();
                JsonUtils.put(parent, id, array);
            }

            JsonUtils.put(parent, id, JsonUtils.append(array, activity.getCurrentPage()));
        }

    }

    /**
     * Builds the summary item from summary_fields and the current entry count. Create mode appends
     * the page to the parent's array and summary; edit mode replaces entry repeatingFieldPosition,
     * keyed by selectedItemId.
     */
    private void saveRepeatingField(){
        JSONObject data = activity.getCurrentPage();
        FieldValueResolver summaryValuesGenerator = new FieldValueResolver("summary_fields", formState.getPage().pageStack);
        JSONObject summarySource = repeatingMeta.optJSONObject("summary_fields");
        JSONObject summaryValues = formState.buildLabelValues(data, summarySource,
                summaryValuesGenerator);

        // The count is read before appending, so a first entry is built with 0.
        JSONObject o = formState.makeRepeatingItem(repeatingMeta,
                summaryValues, getRepeatingCount());

        if (mode.equals("create")) {

            activity.appendToParentArray(repeatingMeta.optString("_id"));
            appendSummaryValue(targetForm, o, repeatingMeta.optString("_id"));
        } else {

            activity.updateChildArray(repeatingMeta.optString("_id"), repeatingFieldPosition);
            insertSummaryValue(targetForm, repeatingMeta.optString("selectedItemId"), o, repeatingFieldPosition);
        }
    }

    /**
     * Used after a failed validation, so at least one error position exists.
     */
    private void scrollToFirstError() {
        errorPositions = helper.getErrorPositions();
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(errorPositions.get(0));
    }

    /**
     * The builder gets the standalone and disabled flags read from the arguments, and
     * UploadCallbacks gets this fragment, the activity and the stage finder.
     */
    private void initAdapters() {
        formState = new FormDataBuilder(activity, activity.isStandalone, disabled);
        valueCache = new HashMap<>();
        activityHelper = new ActivityHelper(activity);
        fieldService = new StageFinder(activity.getAppConfig());
        helper = new FormValidator(activity);
        actionHandler = new UploadCallbacks(this, activity, fieldService);
    }

    private void findViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        saveSection = rootView.findViewById(R.id.saveSection);
        commentSection = rootView.findViewById(R.id.commentSection);
        forwardSection = rootView.findViewById(R.id.forwardSection);
        assignSection = rootView.findViewById(R.id.assignSection);
        closeSection = rootView.findViewById(R.id.closeSection);
        imagePicker = rootView.findViewById(R.id.imagePicker);
        loaderView = rootView.findViewById(R.id.loader);
        bottomCard = rootView.findViewById(R.id.card);
        bottomMenu = rootView.findViewById(R.id.bottomMenu);
        errorLayout = rootView.findViewById(R.id.ll_error);
        tooltipView = rootView.findViewById(R.id.tooltip);
    }

    /**
     * True only when the app config has validations with unique set; handleDoneClick then submits
     * online instead of writing into the parent.
     */
    private boolean isUnique() {
        return activity.getAppConfig().optJSONObject("validations") != null &&
                activity.getAppConfig().optJSONObject("validations").optBoolean("unique");
    }

    private boolean isOrderMissing(JSONObject field, JSONObject value) {
        return InventoryHelper.isOrderField(field) && value == null;
    }

    /**
     * Opens a dropdown for the source; its conditions become a filter query built against the
     * report and page stack, sent only when not blank. The pick returns as SELECTION_MADE_DD.
     */
    private void openDropdown(JSONObject disp) {
        Intent intent = new Intent(activity, DropdownActivity.class);
        intent.putExtra("appData", disp.toString());
        intent.putExtra("appId", activity.getAppId());
        intent.putExtra("app_name", activity.getAppName());
        intent.putExtra("accountId", activity.getAccountId());
        intent.putExtra("userId", activity.getUserId());

        if (disp.optJSONArray("conditions") != null) {
            String string = new ConditionFilter()
                    .buildQuery(disp.optJSONArray("conditions"), activity.getReport(), activity.pageStack);
            if (string != null && !string.trim().equals(""))
                intent.putExtra("filter_query_values", string);
        }

        startActivityForResult(intent, SELECTION_MADE_DD);
    }

    /**
     * Opens the expense form read-only in failed-trips view.
     */
    private void openTravelExpense() {
        JSONObject itemData = JsonUtils.buildExpenseData(activity.getAppConfig(), activity.getCurrentPage(),
                items, false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("failed_trips_view", true);
        bundle.putSerializable("expense_status", TravelHelper.Expense.READ_EXPENSE);
        bundle.putString("travelReimbursement", itemData.optJSONObject("travelReimbursement").toString());

        // The travelReimbursement part travels in its own argument and is removed from the item
        // data passed alongside.
        itemData.remove("travelReimbursement");
        bundle.putString("expense_item_data", itemData.toString());

        activity.openExpenseForm(bundle, this);
    }


    /**
     * Registers this page's node list with the activity and selects it. Create, or a workflow
     * jump, gets a blank new node holding the user, a random temporary_node_id and the stage; a
     * create over an existing report loads its nodes instead. Edit copies the report for contacts,
     * customers and reimbursements, and otherwise loads the node chain for the nodeId argument.
     */
    private void loadReportData() {

        if (workflowGoToPage || activity.mode.equals("create")) {
            if (activity.getReport().length() != 0 && !workflowGoToPage) {

                if (importContact){
                    nodeEntry = new ArrayList<>();
                    nodeId = UUID.randomUUID().toString();
                    nodeEntry.add(JsonUtils.toJsonObject(activity.getReport().toString()));
                    nodeEntry.add(JsonUtils.toJsonObject(activity.getReport().toString()));
                    activity.putPage(nodeId, nodeEntry);
                    activity.selectPageStack(nodeId);
                } else {
                    loadNodes(null);
                }
            } else {
                nodeEntry = new ArrayList<>();
                nodeId = UUID.randomUUID().toString();
                nodeEntry.add(new JSONObject());
                JSONObject node = new JSONObject();
                JsonUtils.put(node, "user", DialogUtils.buildUserJson(activity, activity.userInfo));
                JsonUtils.put(node, "temporary_node_id", nodeId);
                JsonUtils.put(node, "stageId", fieldService.getStageId());
                nodeEntry.add(node);
                activity.putPage(nodeId, nodeEntry);
                activity.selectPageStack(nodeId);
            }
        } else if (activity.mode.equals("edit")) {

            if (activity.appCode.equals("customers") || activity.appCode.equals("contacts") || activity.appCode.equals("reimbursements")) {
                nodeEntry = new ArrayList<>();
                nodeId = UUID.randomUUID().toString();
                nodeEntry.add(JsonUtils.toJsonObject(activity.getReport().toString()));
                nodeEntry.add(JsonUtils.toJsonObject(activity.getReport().toString()));
                activity.putPage(nodeId, nodeEntry);

                activity.selectPageStack(nodeId);
            } else {
                JSONArray nodes = activity.getDataStore().getNodes(activity.getReport(), args.getString("nodeId"));
                if (nodes == null) {

                    // No stored nodes: a dropdown-detail page first swaps in the working copy
                    // parked under workingCopyUUID, and the node comes from the current page for
                    // database loads or from PendingObjectStore under nodeUUID.
                    if (isRefreshing){
                        activity.setReport((JSONObject) PendingObjectStore
                                .take(activity.
                                        getIntent().
                                        getStringExtra("workingCopyUUID")));
                    }

                    nodeEntry = new ArrayList<>();
                    nodeId = args.getString("nodeId");
                    nodeEntry.add(new JSONObject());
                    if (args.containsKey("get_report_from_db") && args.getBoolean("get_report_from_db")){
                        nodeEntry.add(activity.getCurrentPage());
                    } else {
                        nodeEntry.add((JSONObject) PendingObjectStore.take(args.getString("nodeUUID")));
                    }

                    activity.putPage(nodeId, nodeEntry);
                    activity.selectPageStack(nodeId);
                } else {
                    loadNodes(nodes);
                }
            }
        }
    }

    /**
     * Without nodes, the report's last leaf node is used when nodeId is unset.
     */
    private void loadNodes(JSONArray nodes) {
        if (nodes == null) {
            if (nodeId == null){
                nodeId = activity.
                        getReport().
                        optJSONArray("leafNodes").
                        optString(activity.getReport().
                                optJSONArray("leafNodes").
                                length() - 1);
            }
            nodes = activity.getDataStore().getNodes(activity.getReport(), nodeId);
        }

        if (nodes != null) {
            // Each node gets its own page-stack entry and is selected in turn, so the last node
            // ends up selected and its id stays in nodeId.
            for (int i = 0; i < nodes.length(); i++) {
                nodeEntry = new ArrayList<>();
                nodeEntry.add(nodes.optJSONObject(i));
                nodeEntry.add(nodes.optJSONObject(i));

                nodeId = nodes.optJSONObject(i).optString("_id").equals("") ? nodes.optJSONObject(i)
                        .optString("temporary_node_id") : nodes.optJSONObject(i)
                        .optString("_id");
                activity.putPage(nodeId, nodeEntry);
                activity.selectPageStack(nodeId);
            }
        }
    }

    /**
     * contacts and customers skip stage selection, so their importSources stay null.
     */
    private void loadStageInfo() {
        if (!activity.appCode.equals("contacts") && !activity.appCode.equals("customers")) {
            fieldService.selectStage(fieldId);
            importSources = fieldService.getImportSources();
        }

        // Read-mode, composite and repeating pages don't register nodes and work on the page
        // already selected.
        if (!isLoading && !isComposite && !isRepeatingField) {
            loadReportData();
        }
    }

    /**
     * The current page is used when it has any key; an empty or null page falls back to the whole
     * report.
     */
    private JSONObject currentReport(){
        if (activity.getCurrentPage() != null &&
                activity.getCurrentPage().length() > 0){
            return activity.getCurrentPage();
        }
        return activity.getReport();
    }

    /**
     * When the page has no value, or an empty one, for the travel reimbursement field, the claim
     * is offered for deletion.
     */
    private void checkTravelReimbursement() {
        JSONObject expense = JsonUtils.buildExpenseData(activity.getAppConfig(), activity.
                getCurrentPage(), items, true).optJSONObject("travelReimbursement");
        errorLayout.setVisibility(View.GONE);

        if (activity.getCurrentPage().optString(expense.optString("_id")).equals("")){
            confirmDeleteClaim();
        }
    }

    /**
     * Keeps the transactions whose mode isn't new; for example [saved, new, saved] becomes the two
     * saved ones.
     */
    private JSONArray filterNewTransactions(JSONArray array) {
        List<JSONObject> transactions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (!array.optJSONObject(i).optString("mode").equals("new")) {
                transactions.add(array.optJSONObject(i));
            }
        }
        return new JSONArray(transactions);
    }

    /**
     * saveReport and submitReport pass the report payload as rule and the stage rule as action. A
     * rule with a user gets a to field holding that user's _id. The rule becomes the payload's
     * one-element stageActions array and is also put on the current page, as a single object,
     * under the same key.
     */
    private JSONObject addStageAction(JSONObject rule, JSONObject action){
        if (action.has("user")){
            JsonUtils.put(action, "to", action.optJSONObject("user").optString("_id"));
        }

        JSONArray actions = new JSONArray();
        actions.put(action);
        JsonUtils.put(rule, "stageActions", actions);
        JsonUtils.put(activity.getCurrentPage(), "stageActions", action);
        return rule;
    }

    /**
     * Marks the location fields as fetching and starts the locator, which reports back through
     * onLocationReceived.
     */
    private void fetchLocation() {
        if (isGpsEnabled(activity)) {
            setInfoOnSelected(getString(R.string.fetching_location));

            GeoFenceLocator locator = new GeoFenceLocator(activity, this, "Location Field", true, activity.getAccountId());
            locator.start();
        } else {
            showLocationDialog();
        }
    }

    /**
     * The same built object is put under every location field; each row's info text is removed and
     * the row redrawn.
     */
    private void applyLocation(JSONObject match, Location location){
        JSONObject currentObject = buildLocationJson(match, location);
        for (Integer positions : formState.locationIndexes) {
            int pos = positions;
            JsonUtils.put(activity.getCurrentPage(), adapter.getDataSource().getItems().get(pos).optString("_id"), currentObject);

            adapter.getDataSource().getItems().get(pos).remove("info");
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Only the first item whose _id matches the parent field is updated.
     */
    private void setSelectedIds(JSONObject parent, JSONArray selectedIds) {

        ArrayList<JSONObject> fields = adapter.getDataSource().getItems();
        if (fields != null && fields.size() > 0) {

            for (int z = 0; z < fields.size(); z++) {
                JSONObject field = fields.get(z);
                if (field.optString("_id").equals(parent.optString("_id"))) {

                    JsonUtils.put(field, "selectedIds", selectedIds);
                    return;
                }
            }
        }
    }

    /**
     * Puts a status text, such as the fetching or denied message, on every location row and
     * redraws it.
     */
    private void setInfoOnSelected(String info){
        for (Integer positions : formState.locationIndexes) {
            int pos = positions;
            JSONObject field = adapter.getDataSource().getItems().get(pos);
            JsonUtils.put(field, "info", info);

            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * For each item flagged api_fetch, the flag is cleared, the response's latest node for the
     * item's stage_id is found, and the item is rebuilt from that node. An item that builds
     * nothing is hidden.
     */
    private void applyFetchedData(final JSONObject resultJson) {
        JSONObject result = resultJson.optJSONObject("result");
        // A separate builder created as standalone and not disabled, not the page's own formState.
        FormDataBuilder helper = new FormDataBuilder(activity, true, false);
        for (int i = 0; i < adapter.getDataSource().getItems().size(); i++){
            if (adapter.getDataSource().getItems().get(i).optBoolean("api_fetch")){
                adapter.getDataSource().getItems().get(i).remove("api_fetch");
                JSONObject latestNode = activity.findLatestNodeForStage(result, adapter.getDataSource().getItems().get(i).optString("stage_id"));
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(adapter.getDataSource().getItems().get(i));
                ArrayList<JSONObject> updated = helper.buildItems(jsonArray, latestNode, "dataFetchSub");

                String type = adapter.getDataSource().getItems().get(i).optString("type");
                // && binds first: repeating items, and dd or multiSelect items whose source is
                // app, lose sub_type.
                if (type.equals("repeating") || (type.equals("dd") || type.equals("multiSelect")) &&
                        adapter.getDataSource().getItems().get(i).optString("source").equals("app")){

                    adapter.getDataSource().getItems().get(i).remove("sub_type");
                }

                // The first rebuilt item replaces the original and further ones are inserted after
                // it, with i moved past them. For example, one item expanding to three fills i to
                // i+2, and the loop resumes at i+3.
                if (updated != null && updated.size() > 0){
                    for (int f = 0; f < updated.size(); f++){
                        if (f == 0) {
                            adapter.getDataSource().getItems().set(i, updated.get(f));
                            adapter.notifyItemChanged(i);
                        } else {
                            adapter.getDataSource().getItems().add(i + 1, updated.get(f));
                            adapter.notifyItemInserted(i + 1);
                            i++;
                        }
                    }
                } else {
                    JsonUtils.put(adapter.getDataSource().getItems().get(i), "hidden", Boolean.TRUE);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * One request per dataFetch field marked api_fetch; each answer is applied on its own.
     */
    private void fetchApiFields() {
        JSONArray fields = activity.getFieldsForPage(appId, fieldId);
        for (int i = 0; i < fields.length(); i++) {
            if (fields.optJSONObject(i).optString("type")
                    .equals("dataFetch") &&
                    fields.optJSONObject(i).optBoolean("api_fetch")) {

               fetchNodeDetails(fields.optJSONObject(i));
            }
        }
    }

    private JSONObject buildDropdownRequest(JSONObject disp, JSONObject item) {
        JSONObject getData = new JSONObject();
        JsonUtils.put(getData, "appId", disp.optString("source_id"));
        JsonUtils.put(getData, "accountId", activity.getAccountId());
        JsonUtils.put(getData, "view", "dd");
        JsonUtils.put(getData, "sourceType", disp.optString("source"));
        JsonUtils.put(getData, "dd_id", disp.optString("_id"));

        // appId is written again here with this page's app, replacing the source id; the source
        // app goes under ApiConfig.SOURCE_ID_KEY.
        JsonUtils.put(getData, "appId", appId);
        JsonUtils.put(getData, ApiConfig.SOURCE_ID_KEY, disp.optString("source_id"));
        JsonUtils.put(getData, "fetchReportId", item.optString("_id"));
        JsonUtils.put(getData, "type", "copyStageData");

        JSONObject req = new JSONObject();
        JsonUtils.put(req, "url", ApiConfig.BASE_URL + "calrono/get-dropdown-options/");
        JsonUtils.put(req, "data", getData);
        return req;
    }

    /**
     * Fetches the chosen report's nodes, takes the latest node for the field's stage, copies its
     * value for every field of this page into the page, stores the chosen report under the field's
     * _id and rebuilds the form. The progress dialog can't be cancelled and is dismissed whatever
     * the answer.
     */
    private void copyStageData(final JSONObject disp, final JSONObject item) {
        JSONObject req = buildDropdownRequest(disp, item);
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(getString(R.string.fetch_report));
        dialog.setCancelable(false);
        dialog.show();

        new ApiRequestTask2(getContext(), new ResponseCallback() {
            @Override
            public void onResponse(String result, int status) {
                JSONObject response = JsonUtils.toJsonObject(result);
                if (status == 200 &&
                        response.optBoolean("success")) {
                    // When no node matches the stage, findLatestReport returns the whole nodes
                    // object, so values are looked up among its keys.
                    if (response.optJSONObject("options") != null) {
                        JSONObject json = findLatestReport(disp,
                                response.optJSONObject("options").optJSONObject("nodes"));
                        JSONArray fields = activity.getFieldsForPage(appId, fieldId);
                        if (json != null && fields != null) {
                            for (int i = 0; i < fields.length(); i++) {
                                JsonUtils.put(activity.getCurrentPage(), fields.optJSONObject(i)
                                        .optString("_id"), json.opt(fields.optJSONObject(i).optString("_id")));
                            }

                            JsonUtils.put(activity.getCurrentPage(), disp.optString("_id"), item);
                            loadFieldsAsync();
                        }
                    }
                }
                dialog.dismiss();
            }
        }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);

    }

    /**
     * Page-stack entry 0 is replaced by the current page and the report is saved. A contact list
     * target gets code 12 with the page, and the back stack is popped down to its first entry.
     */
    private void saveAndExit() {

        activity.pageStack.set(0, activity.getCurrentPage());
        saveReport(null);

        int c = activity.getSupportFragmentManager().getBackStackEntryCount();

        if (getTargetFragment() != null && getTargetFragment() instanceof CustomerContactListFragment){
            Intent intent = new Intent();
            intent.putExtra("report", activity.getCurrentPage().toString());
            getTargetFragment().onActivityResult(12, Activity.RESULT_OK, intent);
        }


        // One pop per entry above the first; for example, four entries mean three pops.
        for (int i = 1; i < c; i++) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Posts the new approval status as bulkData built by the activity.
     */
    private void updateReportStatus(String status){
        final JSONObject currentObject = JsonUtils.toJsonObject(activity.getCurrentPage().toString());
        JsonUtils.put(currentObject, "status", status);
        JSONObject bulkData = activity.buildApprovalPayload(status, activity.getApplicationContext());

        okhttp3.MultipartBody requestBody = new okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("bulkData", bulkData.toString())
                .build();

        // Every outcome clears the pending mark for the record; only a success body updates the
        // local store.
        ApiClient.getInstance(getContext()).create(ReportService.class).updateStatus(requestBody).enqueue(new ApiCallback<okhttp3.ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                ApprovalHelper.removePending(currentObject.optString("_id"));
            }

            @Override
            public void onFailure(Throwable e) {
                ApprovalHelper.removePending(currentObject.optString("_id"));
            }

            @Override
            public void onError(String message) {
                ApprovalHelper.removePending(currentObject.optString("_id"));
            }

            @Override
            public void onSuccess(okhttp3.ResponseBody response) {
                ApprovalHelper.removePending(currentObject.optString("_id"));
                JSONObject body;
                // An unreadable body is treated as an empty object, so success reads as false.
                try {
                    body = JsonUtils.toJsonObject(response.string());
                } catch (Exception e) {
                    body = new JSONObject();
                }

                if (body.optBoolean("success")) {
                    JSONObject data = body.optJSONObject("result");
                    activity.getDataStore().updateReport(activity.getAppConfig().optString("_id"), activity.getAccountId(), data, "online");
                }
            }
        });

        // The result carrying the id and status is set right away, before the answer arrives.
        Intent intent = new Intent();
        intent.putExtra("reportId", currentObject.optString("_id"));
        intent.putExtra("status", status);
        activity.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Only pages with location fields ask. From Android M on, a missing permission is requested
     * with code 177, whose result continues in onRequestPermissionsResult.
     */
    private void requestLocationIfNeeded() {
        if (formState.locationIndexes.size() != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                    requestPermissions(permissions, 177);
                    return;
                }
                fetchLocation();
            } else {
                fetchLocation();
            }
        }
    }

    /**
     * Validation gates every path. A contact being edited submits online when the app requires
     * uniqueness, else saves and exits. Claim items return to the trips list or are written into
     * the parent array. Repeating, composite and non-unique pages write into their parent and
     * finish, and unique top-level pages submit online.
     */
    public void handleDoneClick(){
        FormValidator validator = new FormValidator(activity);
        if (validator.validate(adapter.getDataSource().getItems(),
                activity.getCurrentPage())) {
            if (editContact) {
                if (isUnique()) {
                    submitReport(null);
                } else {
                    saveAndExit();
                }
            } else {
                if (travelReimbursement != null){
                    if (claimsTripsView){
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("claims_trip_item", activity.getCurrentPage().toString());
                        activity.hideKeypad(activity.getCurrentFocus());
                        getTargetFragment().onActivityResult(101, Activity.RESULT_OK, returnIntent);
                        activity.getSupportFragmentManager().popBackStack();
                    } else {
                        addToRepeatingArray();
                        activity.hideKeypad(activity.getCurrentFocus());
                        activity.getSupportFragmentManager().popBackStack();
                        // A new claim item pops a second screen; an edited one pops only its own.
                        if (!travelReimbursement.optBoolean("is_edit", false)) {
                            activity.getSupportFragmentManager().popBackStack();
                        }
                    }
                } else if (isRepeatingField || isComposite || !isUnique()) {
                    // A repeating entry is written as an entry of the parent's array; other pages
                    // go into the page below them.
                    if (!isRepeatingField)
                        saveToParent();
                    else
                        saveRepeatingField();
                    finishPage();
                } else {
                    submitReport(null);
                }
            }
        } else {
            errorPositions = validator.getErrorPositions();
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(errorPositions.get(0));
        }
    }

    /**
     * Reads the contacts behind the returned uri on a worker thread and writes them into the
     * current page there; the list is redrawn on the main thread afterwards.
     */
    private void handleAttachment(Intent data, final JSONObject field){
        final Uri uploadUri = data.getData();
        final ContactImporter importer = new ContactImporter(activity);
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void... params) {
                if (field != null) {
                    Cursor c = activity.getContentResolver().query(uploadUri,
                            null, null, null, null);
                    if (c != null) {
                        JSONArray contacts = importer.readContacts(c, uploadUri);

                        // A repeating field appends the contacts to its data array, creating the
                        // array or the value as needed, and adds a focused summary value to the
                        // field definition.
                        if (field.optBoolean("repeating")){
                            if (activity.getCurrentPage().optJSONObject(field.optString("_id")) != null){
                                JSONArray array = activity.getCurrentPage().optJSONObject(field.optString("_id"))
                                        .optJSONArray("data");
                                if (array == null){
                                    array = new JSONArray();
                                    JsonUtils.put(activity.getCurrentPage().optJSONObject(field.optString("_id")), "data", array);
                                }

                                if (contacts != null) {
                                    for (int i = 0; i < contacts.length(); i++) {
                                        array.put(contacts.opt(i));
                                    }
                                }
                            } else {
                                JSONObject data = new JSONObject();
                                JsonUtils.put(data, "data", contacts);
                                JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), data);
                            }

                            JSONObject summaryValue = activity.buildContactField(field, -1);
                            JsonUtils.put(summaryValue, "focus", Boolean.TRUE);

                            JSONArray summaryValues = field.optJSONArray("summary_values");
                            if (summaryValues == null) {
                                summaryValues = new JSONArray();
                            }

                            summaryValues.put(summaryValue);
                            JsonUtils.put(field,"summary_values", summaryValues);
                        } else {
                            // A single field takes the first contact as a string.
                            if (contacts != null && contacts.length() > 0){
                                JsonUtils.put(activity.getCurrentPage(), field.optString("_id"), contacts.optString(0));
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // A repeating field redraws its own row; otherwise the whole list is redrawn.
                if (field != null && field.optBoolean("repeating")){
                    adapter.notifyItemChanged(adapter.getDataSource().positionOf(field.optString("_id")));
                } else {
                    adapter.notifyDataSetChanged();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * With exactly two pages, the current page becomes entry 0, the report. Deeper, the page is
     * written into the page below it: under recordId normally, or at position in the parent
     * field's data array for a sub-type page.
     */
    private void saveToParent(){
        if (activity.pageStack.size() != 2) {
            if (!isSubType) {
                applyFormValues();
                List<Object> list = activity.pageStack;
                JsonUtils.put((JSONObject) list.get(list.size() - 2), recordId, activity.getCurrentPage());
            } else {
                try {
                    List<Object> list = activity.pageStack;
                    JSONObject jsonObject = ((JSONObject) list.get(list.size() - 2)).optJSONObject(parentId);
                    jsonObject.optJSONArray("data").put(position, activity.getCurrentPage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            activity.pageStack.set(0, activity.getCurrentPage());
        }
    }

    /**
     * Inflates the approve and reject row into the bottom menu; reject asks for a comment first.
     */
    private void showClaimsManagerButtons() {
        bottomCard.setVisibility(View.VISIBLE);
        bottomMenu.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.action_claims_manager, bottomMenu, true);
        Button rejectButton = view.findViewById(R.id.reject_btn);
        Button approveButton = view.findViewById(R.id.approve_btn);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From a notification, the status is sent as Approved and the screen closes;
                // otherwise the target gets code 4 and this page pops.
                if (activity.fromNotification) {
                    updateReportStatus("Approved");
                    activity.handleBackPress();
                } else {
                    getTargetFragment().onActivityResult(4, Activity.RESULT_OK, null);
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * With one page left, or a top-level page (a stack of two, whose page saveToParent made the
     * report), the report is saved and the back stack is popped down to its first entry. When the
     * source field's app is customers or contacts, the popping is skipped. Deeper pages just pop
     * once.
     */
    private void finishPage() {
        activity.hideKeypad(activity.getCurrentFocus());
        int size = activity.pageStack.size();
        // && binds first: a single page always saves, and two pages save only when this isn't a
        // repeating entry.
        if (size == 1 || size == 2 && !isRepeatingField) {
            saveReport(null);
            JSONObject sourceField = activity.fieldDefinition;
            if (sourceField != null && (sourceField.optString("app_code").equals("customers")
                    || activity.fieldDefinition.optString("app_code").equals("contacts"))) {
                return;
            }
            int count = activity.getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 1; i < count; i++) {
                activity.getSupportFragmentManager().popBackStack();
            }
        } else {
            // The page leaves the page stack with its screen.
            activity.popFragmentIfNeeded();
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Create mode shows Done and Add another, edit mode Delete and Update, each with weight 1 so
     * both share the row equally.
     */
    private void addBottomButtons() {
        bottomMenu.removeAllViews();
        if (mode.equals("create")) {
            View doneButton = createActionButton("done");
            bottomMenu.addView(doneButton);
            LinearLayout.LayoutParams doneParams = (LinearLayout.LayoutParams) doneButton.getLayoutParams();
            doneParams.weight = 1.0F;
            doneButton.setLayoutParams(doneParams);
            View addButton = createActionButton("add");
            bottomMenu.addView(addButton);
            LinearLayout.LayoutParams addParams = (LinearLayout.LayoutParams) addButton.getLayoutParams();
            addParams.weight = 1.0F;
            addButton.setLayoutParams(addParams);
        } else {
            View deleteButton = createActionButton("delete");
            bottomMenu.addView(deleteButton);
            LinearLayout.LayoutParams deleteParams = (LinearLayout.LayoutParams) deleteButton.getLayoutParams();
            deleteParams.weight = 1.0F;
            deleteButton.setLayoutParams(deleteParams);
            View updateButton = createActionButton("update");
            bottomMenu.addView(updateButton);
            LinearLayout.LayoutParams updateParams = (LinearLayout.LayoutParams) updateButton.getLayoutParams();
            updateParams.weight = 1.0F;
            updateButton.setLayoutParams(updateParams);
        }
    }

    /**
     * A manager viewing a claim sees the claimant's first name and the claim date turned from
     * dd-MM-yyyy HH:mm:ss into dd MMM yyyy; other standalone views read report details, and
     * non-standalone ones new expense.
     */
    private void setupReimbursementTitle() {
        boolean standalone = activity.isStandalone;
        String subtitle = null;
        String heading;
        if (standalone) {
            if (claimsManagerView) {
                if (activity.getCurrentPage() != null) {
                    JSONObject user = activity.getCurrentPage().optJSONObject("user");
                    heading = user != null ? user.optString("firstname") : null;
                    subtitle = JsonUtils.formatDate(activity.getCurrentPage().optString("date", null), "dd-MM-yyyy HH:mm:ss",
                            "dd MMM yyyy");
                } else {
                    heading = getString(R.string.report_details);
                }
            } else {
                heading = getString(R.string.report_details);
            }
        } else {
            heading = getString(R.string.new_expense);
        }
        activity.getActionBarHelper().setTitle(heading);
        if (subtitle != null) {
            activity.getActionBarHelper().setSubtitle(subtitle);
        }
    }

    /**
     * A dropdown-detail page takes the title from the launching intent. Otherwise contacts and
     * customers get fixed titles, workflow stage pages the stage title, composite and repeating
     * pages their own label, and the rest the app name.
     */
    private void updateTitle(Toolbar toolbar) {
        if (isRefreshing) {
            activity.getActionBarHelper().setTitle(activity.getIntent().getStringExtra("toolBarTitle"));
            return;
        }
        if (activity.appCode.equals("contacts")) {
            activity.getActionBarHelper().setTitle(activity.getString(R.string.contact_app));
        } else if (activity.appCode.equals("customers")) {
            activity.getActionBarHelper().setTitle(activity.getString(R.string.customer_app));
        } else if (activity.appType.equals("workflow") && !isComposite && !isRepeatingField) {
            if (activity.appCode.equals("reimbursements")) {
                setupReimbursementTitle();
            } else {
                activity.getActionBarHelper().setTitle(fieldService.getStageTitle());
            }
        } else if (isComposite && title != null) {
            activity.getActionBarHelper().setTitle(title);
        } else if (isRepeatingField && repeatingMeta != null) {
            activity.getActionBarHelper().setTitle(repeatingMeta.optString("lbl"));
        } else {
            activity.getActionBarHelper().setTitle(activity.getAppConfig().optString("appname"));
        }
    }

    /**
     * Adjusts the inflated menu per app kind. Contacts and customers show only Done.
     * Reimbursements choose among done, submit, save and discard by claims view. Workflow pages
     * show the first stage button in the toolbar. Other apps show Done only when the activity is a
     * workflow.
     */
    private void updateMenuVisibility(Menu menu, Toolbar toolbar) {
        boolean isContacts = activity.appCode.equals("contacts");
        if (!isContacts && !activity.appCode.equals("customers")) {
            if (activity.appCode.equals("reimbursements")) {
                menu.findItem(R.id.menu_item_more).setVisible(false);
                menu.findItem(R.id.menu_import_report).setVisible(false);
                if (claimsManagerView) {
                    menu.findItem(R.id.menu_item_done).setVisible(false);
                } else if (claimsFailedTripsView) {
                    menu.findItem(R.id.menu_item_done).setVisible(false);
                    menu.findItem(R.id.menu_submit).setVisible(true);
                    menu.findItem(R.id.menu_discard).setVisible(true);
                    activity.getActionBarHelper().setOverflowIcon(toolbar.getOverflowIcon());
                } else if (isComposite) {
                    menu.findItem(R.id.menu_item_done).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_submit).setVisible(true);
                    menu.findItem(R.id.menu_save).setVisible(true);
                    menu.findItem(R.id.menu_discard).setVisible(true);
                    menu.findItem(R.id.menu_item_done).setVisible(false);
                    activity.getActionBarHelper().setOverflowIcon(toolbar.getOverflowIcon());
                }
            } else if (activity.appType.equals("workflow")) {
                // The stage title is set first and may be replaced by a composite or repeating
                // page's own title.
                toolbar.setTitle(fieldService.getStageTitle());
                if (isComposite) {
                    menu.findItem(R.id.menu_item_done).setVisible(true);
                    menu.findItem(R.id.menu_item_more).setVisible(false);
                    menu.findItem(R.id.menu_import_report).setVisible(false);
                    menu.findItem(R.id.menu_item_top).setVisible(false);
                    if (title != null) {
                        toolbar.setTitle(title);
                    }
                } else if (isRepeatingField) {
                    menu.findItem(R.id.menu_item_more).setVisible(false);
                    menu.findItem(R.id.menu_item_done).setVisible(false);
                    menu.findItem(R.id.menu_import_report).setVisible(false);
                    menu.findItem(R.id.menu_item_top).setVisible(false);
                    if (repeatingMeta != null) {
                        toolbar.setTitle(repeatingMeta.optString("lbl"));
                    }
                } else {
                    menu.findItem(R.id.menu_item_done).setVisible(false);
                    menu.findItem(R.id.menu_item_top).setVisible(true);
                    TextView topLabel = (TextView) menu.findItem(R.id.menu_item_top)
                            .getActionView().findViewById(R.id.menuItemText);
                    // The toolbar button shows and runs stage button 0. More appears only with two
                    // or more buttons, and import only when the stage has import sources.
                    final JSONArray buttons = fieldService.getButtons();
                    if (buttons != null && buttons.length() > 0) {
                        topLabel.setText(buttons.optJSONObject(0).optString("lbl"));
                    }
                    topLabel.setTextSize(14.0F);
                    if (buttons != null && buttons.length() > 1) {
                        menu.findItem(R.id.menu_item_more).setVisible(true);
                    } else {
                        menu.findItem(R.id.menu_item_more).setVisible(false);
                    }
                    topLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performAction(buttons.optJSONObject(0));
                        }
                    });
                    MenuItem importItem = menu.findItem(R.id.menu_import_report);
                    importItem.setVisible(importSources != null && importSources.length() > 0);
                }
            } else {
                menu.findItem(R.id.menu_item_comment).setVisible(false);
                if (activity.isWorkflow) {
                    menu.findItem(R.id.menu_item_done).setVisible(true);
                    menu.findItem(R.id.menu_item_more).setVisible(false);
                    menu.findItem(R.id.menu_import_report).setVisible(false);
                } else {
                    menu.findItem(R.id.menu_item_done).setVisible(false);
                }
                toolbar.setTitle(activity.getAppConfig().optString("appname"));
            }
        } else {
            menu.findItem(R.id.menu_item_done).setVisible(true);
            menu.findItem(R.id.menu_item_more).setVisible(false);
            menu.findItem(R.id.menu_import_report).setVisible(false);
        }
    }

    /**
     * A valid entry is appended to the parent's array and summary, and the parent's formulas are
     * re-run. Done then closes this page; add-another stays and starts a fresh entry.
     */
    private View.OnClickListener createSaveClickListener(final boolean closeAfterSave) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (helper.validate(adapter.getDataSource().getItems(), activity.getCurrentPage())) {
                    JSONObject data = activity.getCurrentPage();
                    FieldValueResolver summaryValuesGenerator = new FieldValueResolver("summary_fields", formState.getPage().pageStack);
                    JSONObject summarySource = repeatingMeta.optJSONObject("summary_fields");
                    JSONObject summaryValues = formState.buildLabelValues(data, summarySource, summaryValuesGenerator);
                    JSONObject o = formState.makeRepeatingItem(repeatingMeta, summaryValues, getRepeatingCount());
                    activity.appendToParentArray(repeatingMeta.optString("_id"));
                    targetForm.adapter.notifyItemChanged(targetForm.adapter.getDataSource().positionOf(repeatingMeta.optString("_id")));
                    appendSummaryValue(targetForm, o, repeatingMeta.optString("_id"));
                    // Formulas in the parent form are recomputed after its summary changed.
                    formState.applyFormulaValues(repeatingMeta, targetForm, false);
                    if (closeAfterSave) {
                        activity.hideKeypad(activity.getCurrentFocus());
                        // The entry's page leaves the page stack with its screen.
                        activity.popFragmentIfNeeded();
                        activity.getSupportFragmentManager().popBackStack();
                    } else {
                        // The page object is reset before the rebuild, so the next entry starts
                        // empty.
                        activity.resetPageObject();
                        loadFieldsAsync();
                    }
                } else {
                    scrollToFirstError();
                }
            }
        };
    }

    /**
     * Only a CustomerContactListFragment target is told, with request code 12 and the report as
     * text.
     */
    private void returnUpdatedReport(JSONObject report) {
        if (getTargetFragment() != null && getTargetFragment() instanceof CustomerContactListFragment) {
            Intent intent = new Intent();
            intent.putExtra("report", report.toString());
            getTargetFragment().onActivityResult(12, Activity.RESULT_OK, intent);
        }
    }

    /**
     * A valid entry replaces entry repeatingFieldPosition in the parent's array and summary, keyed
     * by the repeating field's _id, the parent's formulas are re-run, and the page closes; an
     * invalid one scrolls to its first error.
     */
    private View.OnClickListener createUpdateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (helper.validate(adapter.getDataSource().getItems(), activity.getCurrentPage())) {
                    JSONObject data = activity.getCurrentPage();
                    FieldValueResolver summaryValuesGenerator = new FieldValueResolver("summary_fields", formState.getPage().pageStack);
                    JSONObject summarySource = repeatingMeta.optJSONObject("summary_fields");
                    JSONObject summaryValues = formState.buildLabelValues(data, summarySource, summaryValuesGenerator);
                    JSONObject o = formState.makeRepeatingItem(repeatingMeta, summaryValues, getRepeatingCount());
                    activity.updateChildArray(repeatingMeta.optString("_id"), repeatingFieldPosition);
                    insertSummaryValue(targetForm, repeatingMeta.optString("_id"), o, repeatingFieldPosition);
                    formState.applyFormulaValues(repeatingMeta, targetForm, false);
                    activity.hideKeypad(activity.getCurrentFocus());
                    activity.popFragmentIfNeeded();
                    activity.getSupportFragmentManager().popBackStack();
                } else {
                    scrollToFirstError();
                }
            }
        };
    }

    /**
     * Stamps the rule result with the current rule's id, the user, the time in the activity's date
     * format and the current stage, lets the handler apply it, and then saves the report with the
     * rule attached. A null rule does nothing.
     */
    public void applyRuleResult(JSONObject rule) {
        if (rule != null) {
            JsonUtils.put(rule, "ruleId", actionHandler.getCurrentRule().optString("_id"));
            JsonUtils.put(rule, "by", activity.getUserId());
            JsonUtils.put(rule, "at", activity.dateFormat.format(Calendar.getInstance().getTime()));
            JsonUtils.put(rule, "currentStageId", fieldService.getStageId());
            actionHandler.applyRule(rule);
            // The mode is read before saving; only a create outside the dropdown flow, with the
            // activity still running, returns to the landing list.
            boolean created = activity.mode.equals("create");
            saveReport(rule);
            // A new record's form then goes back to the landing list, as after a save.
            if (created && !activity.fromDropdown && !activity.isFinishing()) {
                activity.popToLanding();
            }
        }
    }
}
