/*
 * Hosts the screens that view and edit one record of a configured app, held as JSON, and keeps the
 * state those screens share. loadAppDefinition sets the app config, setReport sets the record's
 * working copy, and pageStack is a list of JSON page objects whose top entry is the page being
 * edited. pagesByKey keeps one such list per node key, and the top entry of each list is what
 * uploadNodes, collectUploadRows and ReportSaver send. Screens are fragments swapped into
 * R.id.layout under back-stack names, and popFragmentIfNeeded pops pageStack only when a page-type
 * entry is left, so the two stacks stay at the same depth. A save writes the record to
 * AppDatabase, enqueues a request to the manage-app-data endpoint through ApiRequestQueue,
 * refreshes the landing fragment and then chooses where to navigate. Back presses go through
 * handleBackPress, which can ask about unsaved changes first.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.ApiRequestQueue;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.db.AppLoader;
import mobi.calrono.app.stages.ProcessDefinition;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.feeds.FileUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.formdata.FormDataPopulator;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.reports.defaults.ReportDefaults;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.app.workflow.WorkflowUtils;
import mobi.calrono.appsv2.expenses.AddExpenseFragment;
import mobi.calrono.appsv2.expenses.ApprovalDetailsFragment;
import mobi.calrono.appsv2.approvals.ApprovalHelper;
import mobi.calrono.appsv2.expenses.ExpenseFragment;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;
import mobi.calrono.appsv2.fieldviews.ReportFragment;
import mobi.calrono.appsv2.theme.AppTheme;
import mobi.calrono.appsv2.theme.fonts.FontProvider;
import mobi.calrono.appsv2.workflow.EditAfterSaveChecker;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's fields are public and are read and written directly by the fragments it opens, so
 * the activity works as the shared store for one record session as well as the fragment host.
 */
public class AppReportActivity extends BaseActivity{
    /**
     * Static, so it is shared by every instance and outlives any one activity. It stays null until
     * the first addObserver call, and both getters check for that.
     */
    public static HashMap<String, ReportObserver> observers;
    /**
     * Taken from the record's "isEditable" flag in startEditing and openPageForNode.
     */
    public boolean isEditable;
    /**
     * "create" or "edit". openNodeEditor picks "create" when the record has no "_id" yet. pageMode
     * is set alongside it, and saveReport uses pageMode to choose between building a new report
     * and merging into the existing one.
     */
    public String mode;
    public String pageMode;
    private JSONObject appConfig;
    private JSONObject appSummary;
    private ProcessDefinition reportEntry;
    public JSONObject pageDefinition;
    public int currentIndex=0;
    private JSONObject report;
    public AppDatabase dataStore;
    String appId;
    public AppTheme theme;
    public JSONArray appFields;
    public Toolbar toolbar;
    public EditText searchInput;
    public boolean allowCommit;
    View rootView;
    /**
     * Taken from the config's "app_code" in loadAppDefinition. It starts as "" so that the equals
     * checks in handleBackPress and getReportForApp do not throw before an app is loaded.
     */
    public String appCode="";
    public SelectionBaseAdapter listAdapter;

    JSONObject cachedValues=new JSONObject();
    public boolean isLocked;
    JSONObject cachedFields=new JSONObject();

    /**
     * These three flags decide what happens after a save and on back. Standalone and update-only
     * screens finish with a result, and new reports pop past the landing page.
     */
    public boolean isNewReport=false;
    public boolean isUpdateOnly=false;
    public boolean isStandalone;
    /**
     * How the screen was started, read from the intent in onCreate: as the picker of a dropdown
     * field ("ccDDField"), from a notification, a widget, or as a preview of the app.
     */
    public boolean fromDropdown;
    public boolean fromNotification;
    public boolean fromWidget;
    public boolean isPreview;
    /**
     * Set by the form page when the app's type is "workflow".
     */
    public boolean isWorkflow;
    /**
     * Copies of expense items as they were before being opened for editing.
     */
    public List<JSONObject> editedItems=new ArrayList<>();
    /**
     * Formats the "at" stamp in buildActionPayload. It uses the same pattern that the comparators
     * below use to parse "modified_on".
     */
    public SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * Comment summary rows shown by listAdapter. updateCommentsCount rewrites one row's
     * "comments_count" in place.
     */
    public JSONArray comments;
    public String pendingAction;
    public JSONArray pendingRows;
    public JSONObject pendingReport;
    public JSONObject fieldDefinition;
    public String subType;
    /**
     * Keeps insertion order, so getNodeArray returns nodes in the order they were added.
     * startEditing replaces it with an empty map.
     */
    public LinkedHashMap<String, JSONObject> workflowNodes=new LinkedHashMap<>();
    /**
     * Never initialised here. collectLocalNodes writes into it without a null check, so a caller
     * has to assign a map first.
     */
    public LinkedHashMap<String,JSONObject> nodeMap;
    /**
     * Records built in create mode by saveReport, keyed by the temporary report tag.
     */
    public HashMap<String,JSONObject> pendingNodes=new HashMap<>();
    /**
     * Maps a node key to that node's page stack. The last element of each list is the node's
     * current state, and it is what local lists and uploads read.
     */
    public LinkedHashMap<String, List> pagesByKey=new LinkedHashMap<>();
    public LinkedHashMap<String, JSONObject> selectedNodes=new LinkedHashMap<>();
    public LinkedHashMap<String, JSONObject> linkedNodes=new LinkedHashMap<>();
    public String userId;
    public String accountId;
    String selectedStageId;
    String selectedNodeId;
    boolean isFirstLoad=true;

    /**
     * Set after a successful server save. handleBackPress uses it to tell an update-only caller
     * that the record changed.
     */
    boolean hasSavedReport =false;
    public LinearLayout container;
    /**
     * The top entry is the current page, and index 1 holds the node whose "monitorValues" the
     * monitor methods read. After selectPageStack this is the same list object that is stored in
     * pagesByKey, so pushes and pops change the stored stack too.
     */
    public List<Object> pageStack;
    /**
     * Kept so that the cancel button in showLevelMetDialog can cancel the running upload.
     */
    ApiRequestTask2 uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fields holding the record and page stacks start empty again. The
        // session is therefore dropped: StartActivity opens in a fresh task and this instance
        // finishes.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        dataStore =AppDatabase.getInstance(getApplicationContext());
        // A "ccDDField" extra is enough to mark dropdown mode, whatever its value.
        fromDropdown = getIntent().getStringExtra("ccDDField") != null;
        fromNotification = getIntent().getBooleanExtra("notification", false);
        fromWidget = getIntent().getBooleanExtra("widget", false);
        isPreview = getIntent().getBooleanExtra("preview", false);
    }

    @Override
    public void onBackPressed() {
        // Unsaved-change prompts and page-stack pops all happen in handleBackPress, so the system
        // back button goes through it too.
        handleBackPress();
    }

    /*----------------- Registered observers -----------------------*/
    public static ReportObserver getObserver(String key){
        HashMap<String, ReportObserver> map = observers;
        if(map != null){
            return map.get(key);
        }
        return null;
    }
    public static void removeObserver(String key){
        HashMap<String, ReportObserver> map = observers;
        if(map != null){
            map.remove(key);
        }
    }
    /**
     * Creates the map on first use. A second observer under the same key replaces the first.
     */
    public static void addObserver(String key, ReportObserver observer){
        if(observers == null){
            observers = new HashMap<>();
        }
        observers.put(key, observer);
    }

    public void setReport(JSONObject object){
        report=object;
    }
    public JSONObject getReport(){
        return report;
    }
    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getAppTitle() {
        return ApiConfig.AppInfo.title;
    }

    @Override
    public String getAccountId(){
        return accountId;
    }

    public AppDatabase getDataStore() {
        if (dataStore == null) {
            dataStore = AppDatabase.getInstance(getApplicationContext());
        }
        return dataStore;
    }
    /**
     * Opens the app's linked page as the first form page. appConfig must already be set, because
     * its "linked_page" is read without a null check.
     */
    public void openFirstPage() {
        Bundle data = new Bundle();
        data.putBoolean("firstPage", true);
        data.putString("mode",mode);
        data.putString("fieldId",appConfig.optString("linked_page"));
        data.putString("appId", getAppId());
        openAppPage(data);
    }
    /**
     * Derives appKey and appType from the config. With null, appKey becomes null and appType
     * becomes "", so later string comparisons on appType do not throw.
     */
    public void setAppConfig(JSONObject object) {
        appConfig=object;
        appKey=object!=null?object.optString("key",null):null;
        appType=object!=null?object.optString("type"):"";
    }
    /**
     * The page below the top (size - 2) is the parent. The current page is appended to the
     * parent's array under pageId, and the array is created when missing. Putting it back is
     * needed for a new array. For example, with the stack [record, row], calling
     * appendToParentArray("items") adds row to record.items. At least two entries are required.
     */
    public void appendToParentArray(String pageId){
        JSONArray data = ((JSONObject) pageStack.get(pageStack.size() - 2)).optJSONArray(pageId);
        if (data == null) {
            data = new JSONArray();
        }
        data.put(getCurrentPage());
        JsonUtils.put((JSONObject) pageStack.get(pageStack.size() - 2), pageId, data);
    }
    /**
     * Overwrites element position of the parent's pageId array with the current page. If the
     * parent has no such array, nothing happens. With org.json, a position past the end pads the
     * gap with nulls.
     */
    public void updateChildArray(String pageId,int position){
        JSONArray data = ((JSONObject) pageStack.get(pageStack.size() - 2)).optJSONArray(pageId);
        if(data == null) return;
        try {
            data.put(position,getCurrentPage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String getAppId(){
        return appId;
    }
    public void setAppId(String appId){
        this.appId=appId;
    }
    public JSONObject getAppConfig() {
        return appConfig;
    }
    public JSONObject getAppSummary() {
        return appSummary;
    }
    public void setAppSummary(JSONObject object){
        appSummary=object;
    }
    public void setReportEntry(ProcessDefinition entry){
        reportEntry=entry;
    }
    public ProcessDefinition getReportEntry(){
        return reportEntry;
    }
    public String getAppName(){
        if(getAppConfig()!=null){
            return getAppConfig().optString("appname");
        }
        return "";
    }
    /*----------------- Page stacking functionality  -----------------------*/
    public void pushPage(Bundle data){
        pageStack.add(new JSONObject());
        openAppPage(data);
    }

    /**
     * The list is stored by reference, so later pushes and pops on it show up in pagesByKey.
     */
    public void putPage(String key,List object){
        pagesByKey.put(key,object);
    }
    public List getPageStack(String pageKey){
        return pagesByKey.get(pageKey);
    }
    /**
     * Makes pageStack the stored list itself, not a copy. An unknown key leaves pageStack null.
     */
    public void selectPageStack(String pageKey){
        pageStack=getPageStack(pageKey);
    }
    /**
     * Ignored when the stack is empty, so an entry is never placed at index 0 this way.
     */
    public void pushPageObject(JSONObject object){
        if(pageStack.size()!=0){
            pageStack.add(object);
        }
    }

    /**
     * The child object is copied through toString and parse, so edits on the child page do not
     * touch the parent until they are written back. On an empty stack two empty objects are
     * pushed, leaving index 1, where monitor values live, present and the top fresh.
     */
    public void pushChildCopy(String pageId){
        if(pageStack.size()!=0) {
            JSONObject parent=(JSONObject) pageStack.get(pageStack.size() - 1);
            if (parent != null && parent.has(pageId)) {
                pageStack.add(JsonUtils.toJsonObject(((JSONObject) pageStack.get(pageStack.size() - 1)).optJSONObject(pageId).toString()));
            } else {
                pageStack.add(new JSONObject());
            }
        }else{
            pageStack.add(new JSONObject());
            pageStack.add(new JSONObject());
        }
    }
    /**
     * Same as pushChildCopy, but it copies row index of the parent's pageId "data" array instead
     * of the whole child object.
     */
    public void pushChildObject(String pageId,int index){
        if(pageStack.size()!=0) {
            JSONObject parent=(JSONObject) pageStack.get(pageStack.size() - 1);
            if (parent != null && parent.has(pageId)) {
                pageStack.add(JsonUtils.toJsonObject(((JSONObject) pageStack.get(pageStack.size() - 1)).optJSONObject(pageId).optJSONArray("data").optJSONObject(index).toString()));
            } else {
                pageStack.add(new JSONObject());
            }
        }else{
            pageStack.add(new JSONObject());
            pageStack.add(new JSONObject());
        }
    }
    /**
     * Removes the top entry. Does nothing on an empty stack.
     */
    public void popPage(){
        if(pageStack.size()>0){
            int lastIndex=pageStack.size()-1;
            if(lastIndex>=0) {
                pageStack.remove(lastIndex);
            }
        }
    }
    /**
     * Keeps the stack depth but clears what the top page holds.
     */
    public void resetPageObject(){
        if(pageStack.size()>0){
            int lastIndex=pageStack.size()-1;
            if(lastIndex>=0) {
                pageStack.set(lastIndex,new JSONObject());
            }
        }
    }
    public void removePage(String key){
        pagesByKey.remove(key);
    }
    public LinkedHashMap<String, List> getPagesByKey() {
        return pagesByKey;
    }
    /**
     * Pops the page stack only when the top back-stack entry belongs to a page fragment, "appPage"
     * or SUB_PAGE_TAG. Leaving other screens, such as the landing page or action lists, therefore
     * leaves pageStack unchanged.
     */
    public void popFragmentIfNeeded(){
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("appPage") ||
                    getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals(ApiConfig.SUB_PAGE_TAG)) {
                popPage();
            }
        }
    }
    public void clearPagesByKey(){
        pagesByKey=new LinkedHashMap<>();
    }
    /**
     * Values come out in the map's insertion order.
     */
    public JSONArray getNodeArray(){
        JSONArray nodes=new JSONArray();
        LinkedHashMap<String, JSONObject> map = workflowNodes;
        if(map!=null){
            for(String key:map.keySet()){
                nodes.put(workflowNodes.get(key));
            }
        }
        return nodes;
    }
    /**
     * Returns the ids of leaf nodes that belong to the current user and have status "open". For
     * example, leafNodes ["a","b"] where only "a" is the user's and open gives ["a"]. When none
     * qualify and the user is app_admin, every leaf id is returned, and that is the record's own
     * array rather than a copy. userId must be set.
     */
    public JSONArray getAvailableLeafNodes(JSONObject report){
        JSONArray nodes=new JSONArray();
        if(report.optJSONArray("leafNodes")!=null && report.optJSONObject("nodes")!=null) {
            JSONArray wfNodes = report.optJSONArray("leafNodes");
            for (int i = 0; i < wfNodes.length(); i++) {
                JSONObject node = report.optJSONObject("nodes").optJSONObject(wfNodes.optString(i));
                if (node != null && node.optJSONObject("user") != null) {
                    if (userId.equals(node.optJSONObject("user").optString("_id"))) {
                        if (node.optString("status").equals("open")) {
                            nodes.put(node.optString("_id"));
                        }
                    }
                }
            }
        }
        if((nodes.length()==0) && (getAppConfig().optBoolean("app_admin"))) {
            if(report.optJSONArray("leafNodes")==null){
                nodes=new JSONArray();
            }else {
                nodes = report.optJSONArray("leafNodes");
            }
        }
        return nodes;
    }
    /**
     * Returns the record's leaf nodes owned by the user, whatever their status. It then adds
     * copies of the unsaved top pages from pagesByKey owned by the user, each flagged "local":
     * true, so callers can tell them apart.
     */
    public JSONArray getLocalUserNodes(){
        JSONArray nodes=new JSONArray();
        if(report.optJSONArray("leafNodes")!=null && report.optJSONObject("nodes")!=null && report.optJSONObject("nodes").length()>0) {
            JSONArray wfNodes = report.optJSONArray("leafNodes");
            for (int i = 0; i < wfNodes.length(); i++) {
                JSONObject node = report.optJSONObject("nodes").optJSONObject(wfNodes.optString(i));
                if(node!=null && node.optJSONObject("user")!=null) {
                    if (userId.equals(node.optJSONObject("user").optString("_id"))) {
                        nodes.put(node);
                    }
                }
            }
        }
        JSONArray db=getLocalRecords();

        if(db != null) {
            for (int i = 0; i < db.length(); i++) {
                JSONObject node = JsonUtils.toJsonObject(db.optJSONObject(i).toString());
                if(node!=null && node.optJSONObject("user")!=null) {
                    if (userId.equals(node.optJSONObject("user").optString("_id"))) {
                        JsonUtils.put(node,"local",Boolean.TRUE);
                        nodes.put(node);
                    }
                }
            }
        }
        return nodes;
    }
    /**
     * Returns the top entry of each stored page stack, in key order. Each list must be non-empty.
     */
    public JSONArray getLocalRecords(){
        JSONArray nodes=new JSONArray();
        for (String key : pagesByKey.keySet()) {
            List list = pagesByKey.get(key);
            JSONObject obj = (JSONObject) list.get(list.size() - 1);
            nodes.put(obj);
        }
        return nodes;
    }
    /**
     * The same progress layout as showLevelMetDialog, with the cancel button hidden. It is
     * returned to the caller and not stored in DialogUtils.dialog.
     */
    public AlertDialog createLevelMetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.level_met_dialog, null);
        view.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        builder.setView(view);
        return builder.create();
    }

    /**
     * A value resolved from the page stack and record wins. The data fetcher is asked only when
     * that value is null or blank.
     */
    public Object resolveDataFetch(JSONObject f,FormDataBuilder fb, JSONObject doc) {
        Object data=new FieldValueResolver("data_fetch",pageStack).resolve(f,getReport());
        if(data == null || data.toString().trim().equals("")){
            data=fb.dataFetcher.fetch(f,doc);
        }
        return data;
    }
    public Object resolveSummaryField(JSONObject f,FormDataBuilder fb, JSONObject doc) {
        // Same fallback as resolveDataFetch, but the resolver looks up "summary_fields".
        Object summaryValues= new FieldValueResolver("summary_fields",pageStack).resolve(f,getReport());
        if(summaryValues == null ||summaryValues.toString().trim().equals("")){
            summaryValues=fb.dataFetcher.fetch(f,doc);
        }
        return summaryValues;
    }
    /**
     * Reads from the node at index 1. A missing map or key gives "". So does a stack shorter than
     * two, because the resulting exception is swallowed.
     */
    public String getMonitorValue(String key){
        try{
            if(pageStack!=null && pageStack.get(1)!=null){
                JSONObject mm = ((JSONObject) pageStack.get(1)).optJSONObject("monitorValues");
                if(mm!=null){
                    return mm.optString(key);
                }
            }
        }catch(Exception e){}
        return "";
    }

    /**
     * Writes to index 1, or to index 0 when the stack holds only one entry, so a one-page session
     * still keeps its monitor values. For example, a stack [node] gets node.monitorValues[key] =
     * value. Nothing is written on a null or empty stack.
     */
    public void setMonitorValue(String key,String value){
        JSONObject newParent=null;
        if(pageStack!=null && pageStack.size()>0){
            if(pageStack.size()==1){
                newParent=(JSONObject) pageStack.get(0);
            }else{
                newParent=(JSONObject) pageStack.get(1);
            }
        }
        if(newParent!=null) {
            JSONObject mm = newParent.optJSONObject("monitorValues");
            if(mm == null) mm=new JSONObject();
            JsonUtils.put(mm,key,value);
            JsonUtils.put(newParent,"monitorValues",mm);
        }
    }
    /**
     * Requires at least two entries on the page stack, since get(1) is called directly.
     */
    public void removeMonitorValue(String key){
        if(pageStack.get(1)!=null){
            JSONObject mm = ((JSONObject) pageStack.get(1)).optJSONObject("monitorValues");
            if(mm!=null){
                mm.remove(key);
            }
        }
    }
    /**
     * If stageId names an app other than the current one, that app's definition is loaded through
     * AppLoader and its pages are searched. A null stageId or the current app's id searches
     * appConfig. Returns null when no page has pageId.
     */
    public JSONObject getMonitorsForPage(String stageId, String pageId){
        if(stageId != null && !getAppId().equals(stageId)) {
            AppLoader loader=new AppLoader(AppReportActivity.this);
            ProcessDefinition app =loader.loadApp(stageId,accountId);
            if(app!=null && app.getJson()!=null){
                JSONArray childPages=app.getJson().optJSONArray("pages");
                for (int i = 0; i < childPages.length(); i++) {
                    if (childPages.optJSONObject(i).optString("_id").equals(pageId)) {
                        return  childPages.optJSONObject(i).optJSONObject("monitors");
                    }
                }
            }
        }else{
            JSONArray pages = getAppConfig().optJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                if (pages.optJSONObject(i).optString("_id").equals(pageId)) {
                    return pages.optJSONObject(i).optJSONObject("monitors");
                }
            }
        }
        return null;
    }
    /**
     * Same lookup as getMonitorsForPage, but it returns the page's "fields" and gives an empty
     * array rather than null when nothing matches.
     */
    public JSONArray getFieldsForPage(String stageId, String pageId){
        if(stageId != null && !getAppId().equals(stageId)) {
            AppLoader loader=new AppLoader(AppReportActivity.this);
            ProcessDefinition app =loader.loadApp(stageId,accountId);
            if(app!=null && app.getJson()!=null){
                JSONArray childPages=app.getJson().optJSONArray("pages");
                for (int i = 0; i < childPages.length(); i++) {
                    if (childPages.optJSONObject(i).optString("_id").equals(pageId)) {
                        return childPages.optJSONObject(i).optJSONArray("fields");
                    }
                }
            }
        }else{
            JSONArray pages=getAppConfig().optJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                if (pages.optJSONObject(i).optString("_id").equals(pageId)) {
                    return pages.optJSONObject(i).optJSONArray("fields");
                }
            }
        }
        return new JSONArray();
    }
    /**
     * Returns the fields of the linked page of the summary entry for stageId. A missing entry
     * makes findLinkedPage throw, and the catch turns that into null.
     */
    public JSONArray getPageFields(String stageId){
        try {
            if(getAppSummary()!=null) {
                JSONObject obj = getAppSummary().optJSONObject(stageId);
                JSONObject devObj = findLinkedPage(obj);
                return devObj.optJSONArray("fields");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns null when the summary is missing or has no entry for stageId, the latter through the
     * caught exception.
     */
    public JSONObject getSummaryFields(String stageId){
        try {
            if(getAppSummary()!=null) {
                JSONObject obj = getAppSummary().optJSONObject(stageId);

                return obj.optJSONObject("summary_fields");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Unlike getMonitorsForPage, this loads the app through AppLoader even when stageId is the
     * current app. Returns an empty object when the page is not found.
     */
    public JSONObject getSummaryFieldsForPage(String stageId, String pageId){
        AppLoader loader=new AppLoader(AppReportActivity.this);
        ProcessDefinition app =loader.loadApp(stageId,accountId);
        if(app!=null && app.getJson()!=null){
            JSONArray childPages=app.getJson().optJSONArray("pages");
            for (int i = 0; i < childPages.length(); i++) {
                if (childPages.optJSONObject(i).optString("_id").equals(pageId)) {
                    return childPages.optJSONObject(i).optJSONObject("summary_fields_objs");
                }
            }
        }
        return new JSONObject();
    }
    /**
     * Searches only the current app's pages. Returns null when nothing matches.
     */
    public JSONObject getPageMonitors(String pageId){
        JSONArray pages=getAppConfig().optJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if (pages.optJSONObject(i).optString("_id").equals(pageId)) {
                return pages.optJSONObject(i).optJSONObject("monitors");
            }
        }
        return null;
    }
    /**
     * Each condition is checked in order and the last one that applies wins. A condition whose
     * fieldType is "default" applies without evaluation. For example, with [default{show:false},
     * c{show:true, disabled:true}], the field is shown and disabled with c's hint when c matches,
     * and hidden when it does not. The return value is true whenever the field has any conditions,
     * even if nothing changed.
     */
    public boolean updateFieldVisibility(JSONObject field, ArrayList<JSONObject> fieldValues){
        if(field==null) return false;
        // A field flagged this way is left untouched and reports that no refresh is needed.
        if(field.optBoolean("refereshNotRequired")){
            return false;
        }
        boolean refereshRequired=false;
        JSONArray vConditions=field.optJSONArray("visibilityConditions");
        JSONObject condition=null;
        if(vConditions !=null) {
            refereshRequired=true;
            VisibilityEvaluator eval=new VisibilityEvaluator(getReport(),pageStack,accountId);
            for (int i = 0; i < vConditions.length(); i++) {
                JSONObject vCondition = vConditions.optJSONObject(i);
                if(vCondition.optString("fieldType").equals("default")){
                    condition=vCondition;
                }else if (eval.matches(vCondition)) {
                    condition = vCondition;
                }
            }
        }
        boolean hidden;
        // An old hint is cleared first, so it remains only while a disabling condition still
        // applies.
        if(field.has("hintText")){
            field.remove("hintText");
        }
        // No applicable condition means the field is shown and enabled.
        if(condition==null){
            JsonUtils.put(field,"disabled",Boolean.FALSE);
            hidden = false;
        }else if(condition.optBoolean("show")) {
            JsonUtils.put(field,"disabled",condition.optBoolean("disabled"));
            if(condition.optBoolean("disabled")){
                JsonUtils.put(field,"hintText",condition.optJSONObject("hintText"));
            }
            hidden = false;
        } else {
            hidden = true;
        }
        JsonUtils.put(field,"hidden",hidden);
        // Hiding also drops the field's value from the current page, so a hidden field is not
        // saved with stale data.
        if(hidden) {
            field.remove("fieldValueStatus");
            getCurrentPage().remove(field.optString("_id"));
        }else{
            // A field that becomes visible with no value gets its default and a freshly built
            // summary.
            if(getCurrentPage().opt(field.optString("_id")) == null) {
                FormDataBuilder fb = new FormDataBuilder(this,false,false);
                fb.applyDefault(field);
                updateSummaryValues(field, fb);
            }
        }
        // For summary-style fields, hiding discards the cached summary. Showing them rewrites
        // "disabled" as a plain boolean that defaults to false.
        if(isSummaryDisplayType(field)){

            if(hidden){
                field.remove("summary_values");
            }else {
                JsonUtils.put(field, "hidden", hidden);
                JsonUtils.put(field, "disabled", field.optBoolean("disabled",false));
            }
        }
        return refereshRequired;
    }
    /**
     * True for repeating fields and for dropdown or multi-select fields whose options come from
     * another app ("source" "app").
     */
    public boolean isSummaryDisplayType(JSONObject field){
        if(field.optString("type").equals("repeating") ||
                (field.optString("type").equals("dd") && field.optString("source").equals("app")) ||
                (field.optString("type").equals("multiSelect") && field.optString("source").equals("app"))){
            return true;
        }
        return false;
    }

    /**
     * A dropdown value is one object and gets a single summary. A multi-select value is an array
     * and gets one summary per element. Other types are left as they are.
     */
    private void updateSummaryValues(JSONObject field, FormDataBuilder fb) {
            if(field.optString("type").equals("dd") && field.optString("source").equals("app")){
                JsonUtils.put(field,"summary_values",fb.buildSummaryField(field,getCurrentPage().optJSONObject(field.optString("_id")),""));
            }else if (field.optString("type").equals("multiSelect") && field.optString("source").equals("app")) {
                JSONArray col=getCurrentPage().optJSONArray(field.optString("_id"));
                JsonUtils.put(field,"summary_values",fb.buildSummaryFields(field,col,""));
            }
    }

    /**
     * Ten colours; the second five repeat the first five in reverse order.
     */
    public int[] colors = {Color.parseColor("#ffffff"), Color.parseColor("#ffec18"),
            Color.parseColor("#8ac541"), Color.parseColor("#00bbd5"),
            Color.parseColor("#1194f6"), Color.parseColor("#1194f6"),
            Color.parseColor("#00bbd5"), Color.parseColor("#8ac541"),
            Color.parseColor("#ffec18"), Color.parseColor("#ffffff")};

    /**
     * When the stack is null or empty, the failure is logged with a snapshot and a new empty
     * object is returned. That object is not on the stack, so anything written to it is lost.
     */
    public JSONObject getCurrentPage(){
        JSONObject page=null;
        try {
            page=(JSONObject) pageStack.get(pageStack.size() - 1);
        }catch (Exception e){
            e.printStackTrace();
            reportError(e);
            page=new JSONObject();
        }
        return page;
    }

    /**
     * Builds a diagnostic snapshot of the page stacks, the record and the top fragment's composite
     * and repeating flags, and passes it to AppUtils.logError. If building the snapshot fails, the
     * secondary exception is logged with whatever was collected.
     */
    private void reportError(Exception e) {
        JSONObject errorInfo=new JSONObject();
        try {
            JsonUtils.put(errorInfo,"currentPageSize",pageStack==null?0:pageStack.size());
            JsonUtils.put(errorInfo,"currentPage",new JSONArray(pageStack));
            JsonUtils.put(errorInfo,"allPageSize",pagesByKey==null?0:pagesByKey.size());
            JsonUtils.put(errorInfo,"workingCopy",getReport());

            if(pagesByKey!=null) {
                JSONArray allPages = new JSONArray();
                for (String key : pagesByKey.keySet()) {
                    List list = pagesByKey.get(key);
                    allPages.put(new JSONArray(list));
                }
                JsonUtils.put(errorInfo,"allPage",allPages);
            }
            List<Fragment> fragmentList=getFragments();
            if(fragmentList!=null &&fragmentList.size()>0){
                JsonUtils.put(errorInfo,"fragmentCount",fragmentList.size());
                Fragment fragment=fragmentList.get(fragmentList.size()-1);
                if(fragment instanceof FormPageFragment){
                    JsonUtils.put(errorInfo,"isComposite",((FormPageFragment) fragment).isComposite);
                    JsonUtils.put(errorInfo,"isRep",((FormPageFragment) fragment).isRepeatingField);
                }
            }
            AppUtils.logError(getApplicationContext(),e,errorInfo);
        }catch (Exception e1){
            e.printStackTrace();
            AppUtils.logError(getApplicationContext(),e1,errorInfo);
        }
    }


    /**
     * Returns an empty array when the page is not found. appConfig must have a "pages" array.
     */
    public JSONArray getPageFieldsById(String pageId){
        JSONArray pages=appConfig.optJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if(pages.optJSONObject(i).optString("_id").equals(pageId)){
                return pages.optJSONObject(i).optJSONArray("fields");
            }
        }
        return new JSONArray();
    }
    public JSONObject getSummaryFieldObjects(String pageId){
        JSONArray pages=appConfig.optJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if(pages.optJSONObject(i).optString("_id").equals(pageId)){
                return pages.optJSONObject(i).optJSONObject("summary_fields_objs");
            }
        }
        return new JSONObject();
    }

    /**
     * Returns an empty list when the record has no "leafNodes".
     */
    public ArrayList<String> getLeafNodeIds(){
        ArrayList<String> leafNodeIds=new ArrayList<>();
        if(report.optJSONArray("leafNodes")!=null){
            JSONArray leafNodes =report.optJSONArray("leafNodes");
            for (int i = 0; i < leafNodes.length(); i++) {
               leafNodeIds.add(leafNodes.optString(i));
            }
        }
        return leafNodeIds;
    }
    /**
     * Each element shows its "name", or its "data" when the name is empty, joined with ", ". For
     * example, [{name:"A"},{data:"B"}] gives "A, B". Every element must be a JSON object.
     */
    public String joinDisplayNames(JSONArray values){
        int length=values.length();
        String joined="";
        for (int i = 0; i < length; i++) {
            String name;
            if(!values.optJSONObject(i).optString("name").equals("")){
                name=values.optJSONObject(i).optString("name");
            }else{
                name=values.optJSONObject(i).optString("data");
            }
            if(i!=length-1){
                joined=joined+name+", ";
            }else{
                joined=joined+name;
            }
        }
        return joined;
    }
    /**
     * Only the first comment row whose "_id" equals currentNodeId is updated, off the main thread.
     * The adapter is then notified in onPostExecute, which runs on the main thread.
     */
    public void updateCommentsCount(int size, String currentNodeId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                if(comments!=null){
                    for (int i = 0; i < comments.length(); i++) {
                        if(comments.optJSONObject(i).optString("_id").equals(currentNodeId)) {
                            JsonUtils.put(comments.optJSONObject(i), "comments_count", size);
                            break;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(listAdapter!=null){
                    listAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Returns node itself when its stageId already matches. Otherwise it picks, among node's child
     * "nodes" with that stageId, the one with the latest "modified_on", and falls back to node
     * when none match. A date that cannot be parsed makes the sort throw IllegalArgumentException.
     */
    public JSONObject findLatestNodeInStage(JSONObject node, String linkedPage) {
        if(node.optString("stageId").equals(linkedPage)) return node;
        List<JSONObject> relevantNodes=new ArrayList<>();
        if(node.optJSONObject("nodes")!=null) {
            Iterator<String> iter = node.optJSONObject("nodes").keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject obj = node.optJSONObject("nodes").optJSONObject(key);
                if (obj != null) {
                    if (obj.optString("stageId").equals(linkedPage)) {
                        relevantNodes.add(obj);
                    }
                }
            }
        }
        // Sorts ascending by modification time, so the last element is the latest.
        Collections.sort(relevantNodes, new Comparator<JSONObject>() {
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US);

            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return f.parse(o1.optString("modified_on")).compareTo(f.parse(o2.optString("modified_on")));
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }
        });
        return relevantNodes.size() > 0 ? relevantNodes.get(relevantNodes.size()-1) : node;
    }

    /**
     * Returns null when node or its "nodes" is missing or nothing matches. A single match is
     * returned without parsing its date, so only two or more matches can hit the parse exception.
     */
    public JSONObject findLatestNodeForStage(JSONObject node, String stageId) {
        if(node==null || node.optJSONObject("nodes")==null) return null;
        Iterator<String> iter=node.optJSONObject("nodes").keys();
        List<JSONObject> relevantNodes=new ArrayList<>();
        while(iter.hasNext()){
            String key=iter.next();
            if(node.optJSONObject("nodes").optJSONObject(key)!=null && node.optJSONObject("nodes").optJSONObject(key).optString("stageId").equals(stageId)){
                relevantNodes.add(node.optJSONObject("nodes").optJSONObject(key));
            }
        }
        if(relevantNodes.size()==0) return null;
        if(relevantNodes.size()==1) return relevantNodes.get(0);
        Collections.sort(relevantNodes, new Comparator<JSONObject>() {
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US);

            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return f.parse(o1.optString("modified_on")).compareTo(f.parse(o2.optString("modified_on")));
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }
        });
        return relevantNodes.get(relevantNodes.size()-1);
    }
    /**
     * Searches the activity's own record, not the node argument. Returns null when the record has
     * no nodes or none are in stageId.
     */
    public JSONObject findLatestStageNode(JSONObject node, String stageId) {
        List<JSONObject> relevantNodes=new ArrayList<>();
        if(report!=null && report.optJSONObject("nodes")!=null) {
            Iterator<String> iter = report.optJSONObject("nodes").keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (report.optJSONObject("nodes").optJSONObject(key) != null && report.optJSONObject("nodes").optJSONObject(key).optString("stageId").equals(stageId)) {
                    relevantNodes.add(report.optJSONObject("nodes").optJSONObject(key));
                }
            }
            if (relevantNodes.size() == 0) return null;
            if (relevantNodes.size() == 1) return relevantNodes.get(0);
            Collections.sort(relevantNodes, new Comparator<JSONObject>() {
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        return f.parse(o1.optString("modified_on")).compareTo(f.parse(o2.optString("modified_on")));
                    } catch (Exception e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            });
        }
        return relevantNodes.isEmpty() ? null : relevantNodes.get(relevantNodes.size()-1);
    }
    /**
     * Walks upward from obj. A local node is stored under its temporary_node_id, and the walk
     * stops there. For a saved node, each parent found in the record is recursed into, and parents
     * in stageId are also added to nodeMap. A node without parents adds the top pages from
     * pagesByKey that are in stageId. Keys repeat harmlessly, because later puts overwrite earlier
     * ones.
     */
    public void collectLocalNodes(JSONObject obj, String stageId) {
        if(obj==null) return;
        if(obj.optBoolean("local")){
            nodeMap.put(obj.optString("temporary_node_id"),obj);
        }else{
            JSONArray parentNodeIds=obj.optJSONArray("parents");
            if(parentNodeIds!=null && parentNodeIds.length()>0) {
                for (int i = 0; i < parentNodeIds.length(); i++) {

                    JSONObject parentNode = report.optJSONObject("nodes").optJSONObject(parentNodeIds.optString(i));
                    if (parentNode != null) {
                        if (!parentNode.optString("stageId").equals(stageId)) {
                            collectLocalNodes(report.optJSONObject("nodes").optJSONObject(parentNode.optString("_id")), stageId);
                        }else{
                            nodeMap.put(parentNode.optString("_id"),parentNode);
                            collectLocalNodes(report.optJSONObject("nodes").optJSONObject(parentNode.optString("_id")),stageId);
                        }
                    }
                }
            }else{
                try{
                    for (String key :pagesByKey.keySet()) {
                    List list = pagesByKey.get(key);
                    JSONObject obj1 = (JSONObject) list.get(list.size() - 1);
                    if(obj1.optString("stageId").equals(stageId)) {
                        nodeMap.put(obj1.optString("_id"), obj1);
                    }
                }}catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The "appReportPage" tag and back-stack name are what refreshLandingReport and popToLanding
     * look for. commitAllowingStateLoss lets the commit run after the state is saved, at the cost
     * of the transaction being lost if the activity is recreated.
     */
    public void openLandingPage(Bundle data){
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        Fragment landing=new NewLandingFragment();
        landing.setArguments(data);
        transaction.replace(R.id.layout, landing, "appReportPage");
        transaction.addToBackStack("appReportPage");
        isFirstLoad=false;
        transaction.commitAllowingStateLoss();
    }
    public void openCustomerContact(Bundle data){
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        Fragment landing=new CustomerContactFragment();
        landing.setArguments(data);
        transaction.replace(R.id.layout, landing, "customerContactPage");
        transaction.addToBackStack("customerContactPage");
        isFirstLoad=false;
        transaction.commitAllowingStateLoss();
    }
    /**
     * The actions fragment reports back to targetFragment with ACTION_REQUEST_CODE. Plain commit()
     * throws if it runs after the activity's state is saved.
     */
    public void openWorkflowActions(Fragment targetFragment,Bundle data){
        Fragment actionFormFragment=new ActionsFragment();
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        actionFormFragment.setArguments(data);
        actionFormFragment.setTargetFragment(targetFragment,RecordFormFragment.ACTION_REQUEST_CODE);
        transaction.replace(R.id.layout, actionFormFragment, "wfActions");
        transaction.addToBackStack("wfActions");
        transaction.commit();
    }
    /**
     * Its back-stack name is "appPage", so popFragmentIfNeeded pops a page-stack entry when this
     * list is left, just as for a form page.
     */
    public void openAppListPage(Bundle data){
        Fragment appFragment=new WorkflowNodeFragment();
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        appFragment.setArguments(data);
        transaction.replace(R.id.layout, appFragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    public void openReportSelect(Bundle data){
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        Fragment selectFrg=new ReportSelectFragment();
        selectFrg.setArguments(data);
        transaction.replace(R.id.layout, selectFrg, "reportSelectPage");
        transaction.addToBackStack("reportSelectPage");
        transaction.commitAllowingStateLoss();
    }

    public void openReportView(Bundle data){
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        Fragment reportFragment=new ReportFragment();
        reportFragment.setArguments(data);
        transaction.replace(R.id.layout, reportFragment, "reportViewPage");
        transaction.addToBackStack("reportViewPage");
        transaction.commit();
    }

    /**
     * The same fragment class as the list page, under its own name, so popFragmentIfNeeded does
     * not pop the page stack for it.
     */
    public void openTrailDetail(Bundle data){
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        Fragment trailFragment=new WorkflowNodeFragment();
        trailFragment.setArguments(data);
        transaction.replace(R.id.layout, trailFragment, "trailDetailPage");
        transaction.addToBackStack("trailDetailPage");
        transaction.commit();
    }

    /**
     * A trail step that groups several actions ("node", with its "comboActions"), a tab per action.
     */
    public void openConflictDetails(Bundle data){
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        Fragment conflictFragment=new ConflictDetailsFragment();
        conflictFragment.setArguments(data);
        transaction.replace(R.id.layout, conflictFragment, "conflictDetailsPage");
        transaction.addToBackStack("conflictDetailsPage");
        transaction.commit();
    }

    /**
     * Uses the same tag and back-stack name as openReportView, but with the comments fragment.
     */
    public void openCommentsPage(Bundle data){
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        Fragment reportFragment=new WorkflowReportFragment();
        reportFragment.setArguments(data);
        transaction.replace(R.id.layout, reportFragment, "reportViewPage");
        transaction.addToBackStack("reportViewPage");
        transaction.commit();
    }
    /**
     * The fieldId lookup result is discarded. The bundle goes to the fragment unchanged.
     */
    public void openFieldPage(Bundle data){
        data.getString("fieldId");
        Fragment topicFragment=new CustomerDetailFragment();
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        topicFragment.setArguments(data);
        transaction.replace(R.id.layout,topicFragment,"appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    /**
     * The target fragment receives request code 12.
     */
    public void openFieldPageWithTarget(Bundle data, Fragment target){
        data.getString("fieldId");
        Fragment topicFragment=new CustomerDetailFragment();
        FragmentManager manager=getSupportFragmentManager();
        FragmentTransaction transaction=manager.beginTransaction();
        topicFragment.setArguments(data);
        topicFragment.setTargetFragment(target,12);
        transaction.replace(R.id.layout,topicFragment,"appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the given draft ids from "savedReports" in place and drops the key when no drafts
     * remain. The same object is returned.
     */
    private JSONObject removeSavedReports(JSONObject json,JSONArray sr){
        JSONObject savedReports=json.optJSONObject("savedReports");
        if(savedReports!=null){
            for(int i=0;i<sr.length();i++) {
                savedReports.remove(sr.optString(i));
            }

            if(savedReports.length()>0){
                JsonUtils.put(json,"savedReports",savedReports);
            }else{
                json.remove("savedReports");
            }
        }
        return json;
    }

    /**
     * Resolves the stage's linked page, then makes the node the only page-stack entry. A record
     * without "_id" opens in create mode. A copy of the node is put in PendingObjectStore under a
     * random UUID, and that UUID goes in the bundle as "nodeUUID". A stage without a linked page
     * only shows a toast.
     */
    public void openNodeEditor(JSONObject record, JSONObject node, String nodeId,boolean save){
        String linkedPage = getStageLinkedPage(node.optString("stageId"));
        if(linkedPage!=null) {
            pageStack.clear();

            Bundle data = new Bundle();
            if (record.optString("_id").equals("")) {
                mode = "create";
                pageMode = "create";
                pageStack.add(node);
                data.putString("mode", "create");
            } else {
                mode = "edit";
                pageMode = "edit";
                pageStack.add(node);
                data.putString("mode", "edit");
            }
            data.putBoolean("save", save);
            data.putString("nodeId", nodeId);
            UUID uuid = UUID.randomUUID();
            data.putString("nodeUUID", uuid.toString());

            PendingObjectStore.put(uuid, JsonUtils.toJsonObject(node.toString()));

            data.putString("fieldId", linkedPage);
            data.putBoolean("comment",false);
            data.putBoolean("pageReadMode", false);
            openAppPage(data);

        } else{
            Toast.makeText(getApplicationContext(),R.string.app_page_not_found,Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Returns null when the stage is not found, and "" when the stage has no "linked_page".
     */
    public String getStageLinkedPage(String stageId){
        String fieldId=null;
        StageFinder sf = new StageFinder(appConfig);
        JSONObject config = sf.findStage(stageId);
        if (config != null) {
            fieldId = config.optString("linked_page");
        }
        return fieldId;
    }
    /**
     * Opens a node read-only. The stack becomes [empty, node], so the node sits at index 1, where
     * monitor values are read. The activity's mode is "edit" while the bundle says "create".
     * Display-field and view flags from the starting intent are passed on.
     */
    void openPageForNode(JSONObject record, JSONObject node,String stageId){
        pageStack.clear();
        pageStack.add(new JSONObject());
        mode = "edit";
        pageMode = "edit";
        isEditable = record.optBoolean("isEditable");
        setReport(record);
        pageStack.add(node);
        Bundle data = new Bundle();
        data.putString("mode", "create");
        data.putBoolean("pageReadMode", true);
        data.putString("nodeId", node.optString("_id"));
        UUID uuid = UUID.randomUUID();
        data.putString("nodeUUID", uuid.toString());
        PendingObjectStore.put(uuid, JsonUtils.toJsonObject(node.toString()));
        if(getIntent().getStringExtra("display_fields")!=null){
            data.putString("display_fields",JsonUtils.toJsonArray(getIntent().getStringExtra("display_fields")).toString());
        }
        data.putBoolean("ddDetails", getIntent().getBooleanExtra("ddDetails",false));
        data.putBoolean("claimsManagerView", getIntent().getBooleanExtra("claimsManagerView",false));
        data.putString("fieldId", stageId);
        openAppPage(data);
    }

    /**
     * Used after a save that should keep editing. It returns to the landing page, resets the page
     * stack to the refreshed record alone, clears workflow nodes and reopens the record as if it
     * had just been loaded.
     */
    final void startEditing(JSONObject obj){
        popToLanding();
        pageStack.clear();
        workflowNodes =new LinkedHashMap<>();
        mode = "edit";
        pageMode = "edit";
        isEditable = obj.optBoolean("isEditable");
        setReport(obj);
        pageStack.add(obj);
        openReportOnLoad(obj);
    }
    /**
     * Chooses the first screen for a loaded record by counting leaf nodes that belong to the user
     * and are open. Several give a selection screen, and exactly one gives its editor unless that
     * node is closed. None falls back to a saved draft, then to the latest node when
     * "open_last_stage" is set, otherwise to the list. A record without leafNodes goes straight to
     * the list.
     */
    public void openReportOnLoad(JSONObject report) {
        JSONArray editableNodeIds = new JSONArray();
        clearPagesByKey();
        JSONArray nodes = report.optJSONArray("leafNodes");
        if (nodes != null) {
        if(report.optJSONObject("nodes")!=null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject obj = report.optJSONObject("nodes").optJSONObject(nodes.optString(i));
                if (obj != null && obj.optJSONObject("user") != null) {
                    if (userId.equals(obj.optJSONObject("user").optString("_id"))) {
                        if (obj.optString("status").equals("open")) {
                            editableNodeIds.put(obj.optString("_id"));
                        }
                    }
                }
            }
        }
        if (editableNodeIds.length() == 0) {
            if(report.optJSONObject("savedReports")!=null){
                // Drafts are looked up under the first leaf node id, and the newest one (the last
                // in the array) is opened with save set to true. The nodeId passed is empty, since
                // no editable id exists on this path.
                JSONArray pendingSavedReports = report.optJSONObject("savedReports").optJSONArray(nodes.optString(0));
                if(pendingSavedReports !=null && pendingSavedReports.length()>0){
                    openNodeEditor(report, pendingSavedReports.optJSONObject(pendingSavedReports.length()-1),editableNodeIds.optString(0),true);
                }else{
                    if(getAppConfig().optBoolean("open_last_stage")){
                        JSONObject linkedNode=findLatestNode(report.optJSONObject("nodes"),report.optString("status").equals("closed"));
                        openPageForNode(report,linkedNode,getStageLinkedPage(linkedNode.optString("stageId")));
                    }else {
                        openAppListPage(new Bundle());
                    }
                }
            }else{
                if(getAppConfig().optBoolean("open_last_stage")){
                    JSONObject linkedNode=findLatestNode(report.optJSONObject("nodes"),report.optString("status").equals("closed"));
                    String pageId=getStageLinkedPage(linkedNode.optString("stageId"));
                    // Closed records and non-admin users see the latest node read-only. Admins on
                    // an open record get it in the editor.
                    if(report.optString("status").equals("closed") || !getAppConfig().optBoolean("app_admin")){
                        openPageForNode(report,linkedNode,pageId);
                    }else{
                        openNodeEditor(report,linkedNode,linkedNode.optString("_id"),false);
                    }
                }else {
                    openAppListPage(new Bundle());
                }
            }
        } else if (editableNodeIds.length() == 1) {
            JSONObject obj = report.optJSONObject("nodes").optJSONObject(editableNodeIds.optString(0));
            if(obj.optString("status").equals("closed")){
                openAppListPage(new Bundle());
            }else{
                openNodeEditor(report,obj,editableNodeIds.optString(0),false);
            }

        } else {
            Bundle data = new Bundle();
            data.putString("nodes", editableNodeIds.toString());
            openReportSelect(data);
        }
        }else{
            openAppListPage(new Bundle());
        }
    }
    /**
     * Keeps two candidates: the latest open node, and the latest closed or "done" node. When
     * isClosed is set every node counts as closed. The open one is preferred. An unparsable date
     * gives null, and a null-dated candidate is replaced by the next node on its side. An empty
     * map returns null.
     */
    public JSONObject findLatestNode(JSONObject nodes, boolean isClosed){
        Iterator<String> iter=nodes.keys();
        JSONObject latestNode=null;
        Date newDate=null;
        JSONObject closedNode=null;
        Date closedDate=null;
        while(iter.hasNext()){
            JSONObject obj=nodes.optJSONObject(iter.next());
            String d=obj.optString("modified_on");
            Date date=null;
            try {
                date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US).parse(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(isClosed || obj.optString("status").equals("closed") || obj.optString("status").equals("done")){
                if(closedDate==null || (date!=null && date.after(closedDate))){
                    closedNode=obj;
                    closedDate=date;
                }
            }else {
                if (newDate == null || (date != null && date.after(newDate))) {
                    latestNode = obj;
                    newDate = date;
                }
            }
        }
        if(latestNode==null){
            latestNode=closedNode;
        }
        return latestNode;
    }
    /**
     * Drops every draft from the working copy. Nothing happens when no record is set.
     */
    public void clearSavedReports(){
        if(report!=null) {
            report.remove("savedReports");
        }
    }
    /**
     * toolbar must already be assigned, because the controller and the title colour are applied to
     * it here.
     */
    public void initToolbarTheme() {
        theme = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
        toolbarController = new ToolbarController(toolbar, theme);
        getToolbar().setTitleTextColor(theme.titleColor);
        toolbarController.setup();
    }

    public Typeface getAppFont() {
        return FontProvider.getInstance(getApplicationContext()).getTypeface();
    }

    /**
     * The id and config are stored before anything is read from the config. appFields comes from
     * the linked page. If no page matches, findLinkedPage returns an empty object and appFields is
     * null.
     */
    public void loadAppDefinition(JSONObject app) {
        setAppId(app.optString("_id"));
        setAppConfig(app);
        subType=getAppConfig().optString("sub_type");
        appFields=findLinkedPage(getAppConfig()).optJSONArray("fields");
        appCode=getAppConfig().optString("app_code");
    }
    /**
     * Returns an empty object rather than null when no page matches. The config must have a
     * "pages" array.
     */
    private JSONObject findLinkedPage(JSONObject app) {
        String pageId = app.optString("linked_page");
        JSONArray pages = app.optJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if (pages.optJSONObject(i).optString("_id").equals(pageId)) {
                return pages.optJSONObject(i);
            }
        }
        return new JSONObject();
    }
    /**
     * editAfterSave is decided from the page before any stack changes. The temporary report id is
     * reused when present, so repeated saves of an unsynced record share one tag. Allocate actions
     * and unique stages skip the local save and wait for the server. The request is sent in every
     * case, and the progress flag is syncRequired, so a dialog appears only when the screen waits
     * for the reply.
     */
    public void saveAndSubmit(String buttonId, String actionId,JSONArray actions,boolean closeOnSuccess) {
        boolean editAfterSave=new EditAfterSaveChecker().shouldEditAfterSave(getUserId(),actions,getCurrentPage(),getReport());
        MultipartEntityBuilder builder= MultipartEntityBuilder.create();

        ReportSaver saver=new ReportSaver(getApplicationContext(),appConfig,report,getPagesByKey(),actionId,accountId,getUserId(),builder,buttonId);
        String currentFragmentTag;
        if(report.optString("temporary_report_id").equals("")){
            currentFragmentTag= UUID.randomUUID().toString();
        }else{
            currentFragmentTag= report.optString("temporary_report_id");
        }
        JSONObject d=saver.buildPayload(currentFragmentTag);
        if(!hasAllocateAction(actions) && !isUniqueStage(actionId)) {
            saveReport(currentFragmentTag,d,saver,actions);
            popPage();
        }
        boolean syncRequired=needsServerSync(actions, editAfterSave,actionId);
        submitToServer(actions,d,builder,editAfterSave,appId,accountId,syncRequired,closeOnSuccess,actionId);

        // When nothing waits on the server, navigation happens at once. An ordinary edit returns
        // to the landing page, while a new report or shortcut launch finishes with result 1.
        // Offline edit-after-save also returns to the landing page.
        if(!syncRequired && !closeOnSuccess) {
            if (!isNewReport && !getIntent().getBooleanExtra("shortcut",false)) {
                popToLanding();
            } else {
                setResult(1, new Intent());
                finish();
            }
        }else if(editAfterSave && !NetworkUtils.isConnected(getApplicationContext())){
            popToLanding();
        }
    }

    /**
     * Sends every stored node at once. Each node's current state is copied, its form data and file
     * parts are added to the multipart builder, and defaults are applied. An empty "_id" is
     * removed, and such unsaved nodes carry their pagesByKey key as "temp_id". The record is
     * addressed by "_id" once saved, otherwise by a temporary id. ReportUploadCallback handles the
     * reply.
     */
    public void uploadNodes(JSONArray actions, String buttonId,StageFinder sf, UploadCallbacks callbacks) {
        JSONObject pagesMap=new JSONObject();
        MultipartEntityBuilder builder= MultipartEntityBuilder.create();
        JSONArray nodes=new JSONArray();
        boolean editAfterSave=new EditAfterSaveChecker().shouldEditAfterSave(getUserId(),actions,getCurrentPage(),getReport());
        for (Map.Entry<String, List> entry : getPagesByKey().entrySet()) {
            String key = entry.getKey();
            List list = entry.getValue();
            JSONObject obj =(JSONObject)list.get(list.size()-1);

            if(!obj.has("_id")){
                JsonUtils.put(pagesMap,key,obj);
            }else{
                JsonUtils.put(pagesMap,obj.optString("_id"),obj);
            }
            JSONObject rr=JsonUtils.toJsonObject(obj.toString());
            FormDataPopulator.populate(rr, JsonUtils.getFieldMap(appConfig,this),builder,this);
            ReportDefaults.apply(rr,JsonUtils.getFieldMap(appConfig,this));
            if(rr.optString("_id").equals("")){
                rr.remove("_id");
            }
            if(!rr.has("_id")){
                JsonUtils.put(rr,"temp_id",key);
            }

            JsonUtils.put(rr,"buttonId",buttonId);
            nodes.put(rr);
        }
        String cc;
        if (report.optString("temporary_report_id").equals("")) {
            cc=UUID.randomUUID().toString();
        } else {
            cc=report.optString("temporary_report_id");
        }

        JSONObject payload= new JSONObject();
        JSONObject data=new JSONObject();
        if(report.optString("_id").equals("")){
            JsonUtils.put(payload,"temporary_report_id",cc);
        }else{
            JsonUtils.put(payload,"_id",report.optString("_id"));
        }

        JsonUtils.put(payload,"nodes",nodes);
        JsonUtils.put(payload,"matchRule",1);
        JsonUtils.put(payload,"appId",appId);
        JsonUtils.put(payload,"type", ApiConfig.REPORT_TYPE);
        JsonUtils.put(payload,"accountId",getAccountId());
        JsonUtils.put(payload,"userId",getUserId());
        JsonUtils.put(data,"url", ApiConfig.BASE_URL+"calrono/manage-app-data/");
        JsonUtils.put(data,"data",payload);
        uploadTask=new ApiRequestTask2(getApplicationContext(),new ReportUploadCallback(this,sf,callbacks,editAfterSave), 2,builder);
        ApiRequestQueue.enqueue(uploadTask,data,true);

    }
    /**
     * Same per-node copy, population and defaults as uploadNodes, without the id handling or
     * button stamp. The multipart parts built here are discarded.
     */
    public JSONArray collectUploadRows() {
        JSONArray nodes=new JSONArray();
        MultipartEntityBuilder builder= MultipartEntityBuilder.create();
        for (Map.Entry<String, List> entry : getPagesByKey().entrySet()) {
            List list =entry.getValue();
            JSONObject obj = JsonUtils.toJsonObject(((JSONObject) list.get(list.size() - 1)).toString());
            FormDataPopulator.populate(obj, JsonUtils.getFieldMap(appConfig,this),builder,this);
            ReportDefaults.apply(obj,JsonUtils.getFieldMap(appConfig,this));
            nodes.put(obj);
        }
        return nodes;

    }
    /**
     * The dialog is dismissed only while the activity is alive. A reply other than 200 or success
     * leaves the screen as it is. On success the returned record is stored, and the local database
     * decides whether its pages are deleted.
     */
    private void submitToServer(final JSONArray actions, final JSONObject currentPageContent, final MultipartEntityBuilder requestBuilder, final boolean editAfterSave, final String appId, final String accountId, final boolean showProgress, final boolean closeOnSuccess, final String actionId) {
        AlertDialog progressDialog = showProgress ? createLevelMetDialog() : null;
        if(progressDialog!=null){ progressDialog.show();}
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload,"url", ApiConfig.BASE_URL+"calrono/manage-app-data/");
        JsonUtils.put(payload,"data",currentPageContent);
        ApiRequestQueue.enqueue(new ApiRequestTask2(getApplicationContext(),new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {

                if(!isFinishing()){
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
                if(statusCode==200){
                    JSONObject res= JsonUtils.toJsonObject(response);
                    if(res.optBoolean("success")){
                        JSONObject report = res.optJSONObject("result").optJSONObject("reports");
                        boolean deletePages = AppDatabase.getInstance(CalronoApplication.getInstance().getApplicationContext()).shouldDeletePages(report);
                        AppDatabase.getInstance(CalronoApplication.getInstance().getApplicationContext()).storeReport(report, appId, accountId, deletePages);
                        hasSavedReport =true;
                        if(!isStandalone && !isUpdateOnly){
                            refreshLandingReport(report,deletePages);
                        }

                        // Finishing here does not stop the checks below, which are guarded by
                        // isFinishing where a screen change follows.
                        if(isStandalone || closeOnSuccess){
                            setResult(1, new Intent());
                            finish();
                        }

                        // A quote action shows the invoice images. Otherwise edit-after-save
                        // reopens the returned record. Otherwise update-only callers get RESULT_OK
                        // with "reportUpdated", and allocate actions or unique stages return to
                        // the landing page.
                        if(!AppReportActivity.this.isFinishing() && hasActionOfType(actions, "generateQuote")){
                            openInvoiceImages(res.optJSONObject("result"));
                        }
                        else if(editAfterSave && !isFinishing()){
                            startEditing(report);
                        }else{
                            if(isUpdateOnly){
                                Intent data = new Intent();
                                data.putExtra("reportUpdated", true);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                            else if(hasAllocateAction(actions) || isUniqueStage(actionId)){
                                popToLanding();
                            }
                        }
                    }
                }
            }
        },2,requestBuilder),payload,true);
    }

    /**
     * True when the outcome must come from the server before the screen can move on. saveAndSubmit
     * also passes it as the progress-dialog flag.
     */
    private boolean needsServerSync(JSONArray actions, boolean editAfterSave,String actionId) {
        return isStandalone ||
                isUpdateOnly ||
                hasQuoteOrAllocate(actions) ||
                editAfterSave ||
                isUniqueStage(actionId);
    }
    /**
     * Unlike hasAllocateAction, a null actions array throws here.
     */
    private boolean hasQuoteOrAllocate(JSONArray actions) {
        for (int i = 0; i < actions.length(); i++) {
            JSONObject obj=actions.optJSONObject(i);
            if(obj.optString("type").equals("generateQuote") || obj.optString("type").equals("allocate") || obj.optString("type").equals("deallocate")){
                return true;
            }
        }
        return false;
    }
    /**
     * The only action check here that accepts a null array, which it treats as having no
     * allocation.
     */
    private boolean hasAllocateAction(JSONArray actions) {
        if(actions!=null) {
            for (int i = 0; i < actions.length(); i++) {
                if (actions.optJSONObject(i).optString("type").equals("allocate") || actions.optJSONObject(i).optString("type").equals("deallocate")) {
                    return true;
                }
            }
        }
        return false;
    }
    private boolean hasSubmitAction(JSONArray actions){
        for (int i = 0; i < actions.length(); i++) {
            if(actions.optJSONObject(i).optString("type").equals("submit")){
                return true;
            }
        }
        return false;
    }
    private boolean hasActionOfType(JSONArray actions,String type){
        for (int i = 0; i < actions.length(); i++) {
            if(actions.optJSONObject(i).optString("type").equals(type)){
                return true;
            }
        }
        return false;
    }
    /**
     * Only the first inventory transaction is read. When it carries invoice images, they are shown
     * full screen, and the record and current page are refreshed from the reply.
     */
    private void openInvoiceImages(JSONObject obj) {
        JSONArray inventories=obj.optJSONArray("inventory_transactions");
        if(inventories!=null && inventories.length()>0) {
            if(inventories.optJSONObject(0).optJSONObject("invoice")!=null) {
                if (inventories.optJSONObject(0).optJSONObject("invoice").optJSONArray("images") != null) {
                    Intent imageViewIntent = new Intent(this, FullScreenImageDisply.class);
                    imageViewIntent.putExtra("images",
                            inventories.optJSONObject(0).optJSONObject("invoice").optJSONArray("images").toString());
                    imageViewIntent.putExtra("invoice", true);
                    startActivity(imageViewIntent);
                    updateNodeInFragment(obj.optJSONObject("reports"),inventories.optJSONObject(0).optString("nodeId"));
                }
            }
        }
    }

    /**
     * Replaces the working copy with the returned record. When a form page is on top, its
     * page-stack entry becomes that record's node n and the list redraws. Failures, such as an
     * empty fragment list, are printed and ignored.
     */
    private void updateNodeInFragment(JSONObject report, String n) {
        //set the report reference to current report
        try {
            this.report = report;

            List<Fragment> frgList = getFragments();
            Fragment fragment = frgList.get(frgList.size() - 1);
            if (fragment instanceof FormPageFragment) {
                pageStack.set(pageStack.size() - 1,getNodeById(report,n));
                ((FormPageFragment) fragment).adapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Merges the nodes into the record's "nodes" map by "_id", overwriting nodes that already
     * exist, and creates the map when it is missing.
     */
    private JSONObject addNodes(JSONObject report, JSONArray nodes) {
        if(report.optJSONObject("nodes")!=null){
            for (int i = 0; i < nodes.length(); i++) {
                JsonUtils.put(report.optJSONObject("nodes"),nodes.optJSONObject(i).optString("_id"),nodes.optJSONObject(i));

            }
        }else{
            JSONObject nodeMap=new JSONObject();
            for (int i = 0; i < nodes.length(); i++) {
                JsonUtils.put(nodeMap,nodes.optJSONObject(i).optString("_id"),nodes.optJSONObject(i));
            }
            JsonUtils.put(report,"nodes",nodeMap);
        }
        return report;
    }

    /**
     * A submit leaves leafNodes unchanged. Otherwise the current page's node id is removed,
     * reading from the activity's record and writing into the given copy. For example, ["a","b"]
     * with the current page "a" becomes ["b"].
     */
    private void fillLeafNodes(JSONObject report,JSONArray actions) {
        //check if there is submit action among the actions
        try{
            if(hasSubmitAction(actions))return;
            //remove current page's node from the leaf nodes
            JSONArray a=this.report.optJSONArray("leafNodes");
            JSONArray b=new JSONArray();
            if(a!=null) {
                for (int i = 0; i < a.length(); i++) {
                    if (!a.optString(i).equals(getCurrentPage().optString("_id"))) {
                        b.put(a.optString(i));
                    }
                }
            }
            JsonUtils.put(report,"leafNodes",b);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Writes off the main thread with the "offline" status. The caller does not wait for the
     * write.
     */
    private void saveOffline(JSONObject k, String tag) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                AppDatabase.getInstance(CalronoApplication.getInstance().getApplicationContext()).saveOfflineReport(k, "offline");
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * In create mode a new record is built from the payload, kept in pendingNodes, and a copy
     * carrying "dataToSend" is stored as a draft. The in-memory record then drops that key and is
     * marked editable. In edit mode a copy of the working record loses the consumed drafts, gains
     * the new nodes and updated leafNodes, and is stored with "dataToSend". deletePages is decided
     * before "dataToSend" is added.
     */
    private void saveReport(String tag, JSONObject currentPageForAction, ReportSaver saver, JSONArray actions){
        JSONObject report=null;
        boolean deletePages=false;
        if (this.pageMode.equals("create")) {
            report = saver.buildReport(tag, true, currentPageForAction);
            pendingNodes.put(tag, report);
            deletePages = dataStore.shouldDeletePages(report);
            JsonUtils.put(report, "dataToSend", currentPageForAction);
            dataStore.saveReportDraft(JsonUtils.toJsonObject(report.toString()), "offline",appId,getAccountId(), this.report.optString("temporary_report_id"), this.report.optString("_id"));
            JsonUtils.put(report,"isEditable",Boolean.TRUE);
            report.remove("dataToSend");
        } else {
            report = JsonUtils.toJsonObject(this.report.toString());
            removeSavedReports(report,saver.getSavedReportIds());
            addNodes(report, saver.getNodes());
            fillLeafNodes(report,actions);
            deletePages = dataStore.shouldDeletePages(report);
            JsonUtils.put(report, "dataToSend", currentPageForAction);
            saveOffline(report, "offline");
        }
        refreshLandingReport(report,deletePages);
        // An attendance check-in action also creates a record from the saved values. A copy is
        // passed, so that step cannot change the report shown on the landing page.
        JSONObject newNodeWithCheckIn= findCheckinObject(actions);
        if(newNodeWithCheckIn!=null){
            copyFieldValues(newNodeWithCheckIn,JsonUtils.toJsonObject(report.toString()));
        }
    }
    /**
     * Returns the first attendance check-in action, or null.
     */
    public JSONObject findCheckinObject(JSONArray actions){
        for (int i = 0; i < actions.length(); i++) {
            if(actions.optJSONObject(i).optString("type").equals("attendanceCheckin")) {
                return actions.optJSONObject(i);
            }
        }
        return null;
    }
    /**
     * The action's conf "value" is resolved against the saved record. A non-blank result is parsed
     * as a record, tagged with where it came from (app, action, stage) and saved for the account.
     * Without conf or value, nothing happens.
     */
    private void copyFieldValues(JSONObject action, JSONObject report) {
        JSONObject conf=action.optJSONObject("conf");
        if(conf!=null){
            if(conf.optJSONObject("value")!=null) {
                FieldValueResolver resolver = new FieldValueResolver("field_copy");
                Object data=resolver.resolve(conf.optJSONObject("value"),report);
                if(data!=null&&!data.toString().trim().equals("")) {
                    JSONObject creationSource = new JSONObject();

                    JsonUtils.put(creationSource, "app_id", action.optString("appid"));
                    JsonUtils.put(creationSource, "actionId", action.optString("_id"));
                    JsonUtils.put(creationSource, "stage_id", action.optString("stage_id"));
                    JSONObject r = JsonUtils.toJsonObject(data.toString());
                    JsonUtils.put(r, "creation_source", creationSource);
                    CreationSaver.save(
                        getApplicationContext(),
                            r,
                            getAccountId());
                }
            }
        }
    }

    /**
     * Parents are tried in their listed order, and the first one found among leafNodes is
     * returned. Returns null when none is found or either input is null.
     */
    public JSONObject findParentNode(JSONObject child, ArrayList<JSONObject> leafNodes){
        JSONObject parentNode=null;
        JSONArray parentNodes=child.optJSONArray("parents");
        if(parentNodes!=null && leafNodes!=null) {
            for (int i = 0; i < parentNodes.length(); i++) {
                for (int j = 0; j < leafNodes.size(); j++) {
                    if(leafNodes.get(j).optString("_id").equals(parentNodes.optString(i))) {
                        return leafNodes.get(j);
                    }
                }
            }
        }
        return  parentNode;
    }
    /**
     * Compares the argument with each stage's "_id", and the first match decides. Callers pass an
     * action id. Returns false when no stage matches or the stage has no "validations".
     */
    private boolean isUniqueStage(String stageId){
        JSONArray stages=appConfig.optJSONArray("stages");
        if(stages!=null){
            for (int i = 0; i < stages.length(); i++) {
                if (stages.optJSONObject(i).optString("_id").equals(stageId) ){
                    JSONObject validations=stages.optJSONObject(i).optJSONObject("validations");
                    return validations!=null && validations.optBoolean("unique");
                }
            }
        }

        return false;
    }

    /**
     * Updates the landing fragment in place when it exists. Errors are printed and ignored, such
     * as a different fragment type holding the tag.
     */
    public void refreshLandingReport(JSONObject report,boolean del) {
        try {
            FragmentManager fm=getSupportFragmentManager();
            NewLandingFragment fr=(NewLandingFragment) fm.findFragmentByTag("appReportPage");
            if(fr!=null) {
                fr.setReportString(report.toString(), del);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The target receives request code 25.
     */
    public void openPageWithTarget(Bundle data, Fragment aThis) {
        Fragment appFragment = new FormPageFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        appFragment.setArguments(data);
        if(aThis!=null){
            appFragment.setTargetFragment(aThis,25);
        }
        transaction.replace(R.id.layout, appFragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    public void openPageWithCode(Bundle data, Fragment aThis, int requestCode) {
        Fragment appFragment = new FormPageFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        appFragment.setArguments(data);
        if(aThis!=null){
            appFragment.setTargetFragment(aThis,requestCode);
        }
        transaction.replace(R.id.layout, appFragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    public void openAppPage(Bundle data) {
        Fragment appFragment = new FormPageFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        appFragment.setArguments(data);
        transaction.replace(R.id.layout, appFragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    public void openPageWithRequest(Bundle data,int requestCode) {
        openAppPage(data);
    }
    public void openReportPage(Bundle data,Fragment target) {
        Fragment reportFragment = new FormPageFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        reportFragment.setArguments(data);
        if(target!=null){
            reportFragment.setTargetFragment(target,25);
        }
        transaction.replace(R.id.layout, reportFragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    /**
     * The target receives request code 8. Plain commit() throws if the state is already saved.
     */
    public void openDfDetail(Fragment topic, Bundle data) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment frg = new DataFetchDetailsFragment();
        frg.setTargetFragment(topic, 8);
        frg.setArguments(data);
        transaction.replace(R.id.layout, frg, "dfDetail");
        transaction.addToBackStack("dfDetail");
        transaction.commit();
    }
    /**
     * Shares the "addExpense" name with openAddExpense, so both are found and popped under one
     * name.
     */
    public void openExpenseForm(Bundle data, Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment frg = new ExpenseFragment();
        frg.setArguments(data);
        if(fragment!=null) {
            frg.setTargetFragment(fragment, 25);
        }
        transaction.replace(R.id.layout, frg, "addExpense");
        transaction.addToBackStack("addExpense");
        transaction.commit();
    }

    public void openAddExpense(Bundle data, Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment frg = new AddExpenseFragment();
        frg.setArguments(data);
        if(fragment!=null) {
            frg.setTargetFragment(fragment, 25);
        }
        transaction.replace(R.id.layout, frg, "addExpense");
        transaction.addToBackStack("addExpense");
        transaction.commit();
    }

    /**
     * The target receives request code 28.
     */
    public void openApprovalDetails(Bundle data, Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment frg = new ApprovalDetailsFragment();
        frg.setArguments(data);
        if(fragment!=null) {
            frg.setTargetFragment(fragment, 28);
        }
        transaction.replace(R.id.layout, frg, "approvalDetails");
        transaction.addToBackStack("approvalDetails");
        transaction.commit();
    }

    /**
     * Uses the caller's fragment manager, which may be a child manager, rather than the
     * activity's.
     */
    public void openAssignPage(FragmentManager manager,Fragment topic, Bundle data) {
        FragmentTransaction transaction=manager.beginTransaction();
        Fragment frg=new AssignListFragment();
        frg.setTargetFragment(topic, 8);
        frg.setArguments(data);
        transaction.replace(R.id.layout,frg,"assignPage");
        transaction.addToBackStack("assignPage");
        transaction.commit();
    }
    /**
     * The landing fragment opens with no arguments under "appPage", not "appReportPage".
     * refreshLandingReport and popToLanding therefore do not recognise this instance, and
     * popFragmentIfNeeded treats it as a page.
     */
    public void openHomePage() {
        Fragment topic = new NewLandingFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.layout, topic, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commit();

    }
    /**
     * "appGoToPage" is not one of the names popFragmentIfNeeded checks, so leaving this page does
     * not pop pageStack.
     */
    public void showGoToPage(Bundle data) {
        Fragment appFragment = new FormPageFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        appFragment.setArguments(data);
        transaction.replace(R.id.layout, appFragment, "appGoToPage");
        transaction.addToBackStack("appGoToPage");
        transaction.commit();
    }
    /**
     * Turns field definitions into display rows. Fields with blank values are skipped.
     * Non-repeating fields get "displayVal" set on the passed field object itself, which changes
     * the input.
     */
    public JSONArray buildSummaryFields(JSONArray fields,JSONObject doc){
        JSONArray summaryFields=new JSONArray();
        FieldValueResolver rsv=new FieldValueResolver("summary_fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject obj = fields.optJSONObject(i);

            Object returnedOobj=rsv.resolve(obj,doc);
            String fValue=returnedOobj.toString();

            if(!fValue.trim().equals("")) {
                // Repeating locations give one row per entry with a non-blank address. The first
                // row carries the label and later rows are marked "sub_type".
                if (obj.optString("type").equals("location") && obj.optBoolean("repeating")) {
                    JSONArray locationValues = JsonUtils.toJsonArray(new SummaryFieldResolver("data_fetch").resolve(obj, doc).toString());
                    if (locationValues.length() > 0) {
                        for (int j=0;j<locationValues.length();j++) {
                            if(locationValues.optJSONObject(j)!=null && !locationValues.optJSONObject(j).optString("address").trim().equals("")) {
                                JSONObject obj1 = locationValues.optJSONObject(j);
                                if (j == 0) {
                                    JsonUtils.put(obj1, "lbl", obj.optString("lbl"));
                                }else{
                                    JsonUtils.put(obj1,"displayType","sub_type");
                                }

                                JsonUtils.put(obj1, "displayVal", obj1.optString("address").trim());
                                JsonUtils.put(obj1,"type",obj.opt("type"));
                                summaryFields.put(obj1);
                            }
                        }
                    }
                }else if (obj.optBoolean("repeating")) {
                    // Other repeating values are split on commas. For example, "A, B,," gives a
                    // labelled row "A" and an unlabelled sub_type row "B", since split drops
                    // trailing empty parts.
                    String[] fValueSplit=fValue.trim().split(",");
                    if (fValueSplit.length > 0) {
                        for (int s=0;s<fValueSplit.length;s++) {
                            if(!fValueSplit[s].trim().equals("")) {
                                JSONObject obj1 = JsonUtils.toJsonObject(obj.toString());
                                if (s == 0) {
                                    JsonUtils.put(obj1, "lbl", obj.optString("lbl"));
                                }else{
                                    JsonUtils.put(obj1,"displayType","sub_type");
                                    JsonUtils.put(obj1, "lbl", "");
                                }

                                JsonUtils.put(obj1, "displayVal", fValueSplit[s].trim());
                                summaryFields.put(obj1);
                            }
                        }
                    }
                } else {
                    JsonUtils.put(obj,"displayVal",fValue);
                    summaryFields.put(obj);
                }
            }
        }
        // A trailing section break with nothing after it is removed.
        if(summaryFields.length()>0) {
                if(summaryFields.optJSONObject(summaryFields.length() - 1).optString("type").equals("sectionBreak")){
                    List<Integer> indexes=new ArrayList<Integer>();
                    indexes.add(summaryFields.length() - 1);
                    summaryFields= JsonUtils.removeIndexes(indexes,summaryFields);
                }

        }
        return summaryFields;
    }
    /**
     * The last non-link-app action of the last stage-action entry decides. A "save" returns its
     * stage's linked page. An unknown stage shows an error toast, and then, like other actions,
     * falls back to the stage named by "nextStageId". Returns "" when no stage is found.
     */
    public String getNextLinkedPage(){
        StageFinder sf=new StageFinder(appConfig);
        JSONArray stageActions=report.optJSONArray("stageActions");
        if(stageActions!=null) {
            JSONObject action = WorkflowUtils.findLastNonLinkAppAction(stageActions.optJSONObject(stageActions.length() - 1).optJSONArray("actions"));
            if(action.optString("action").equals("save")){
                if(sf.findStage(action.optString("stage_id"))!=null) {
                    return sf.findStage(action.optString("stage_id")).optString("linked_page");
                }
                Toast.makeText(getApplicationContext(),getString(R.string.error_in_report),Toast.LENGTH_LONG).show();
            }
        }
        JSONObject stage=sf.findStage(report.optString("nextStageId"));
        if(stage!=null){
            return stage.optString("linked_page");
        }
        return "";
    }
    /**
     * popBackStack is asynchronous, so getBackStackEntryAt(i) still sees the original entries
     * during the loop. Each non-landing entry queues one pop from the top. For example,
     * [appReportPage, appPage, wfActions] queues two pops and leaves the landing page. Shortcut
     * launches and new reports queue one more, which removes the landing page too.
     */
    public void popToLanding() {
        int count= getSupportFragmentManager().getBackStackEntryCount();
        for(int i=0;i<count;i++) {
            if (!getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("appReportPage")) {
                getSupportFragmentManager().popBackStack();
            }
        }
        if(getIntent().getBooleanExtra("shortcut", false) || isNewReport){
            getSupportFragmentManager().popBackStack();
        }
    }

    public void closeScreen() {
        finish();
    }

    /**
     * The record's "_id" is sent as the customer id. "remove" is added only for removals. On
     * success, the returned record replaces the local one with status "online".
     */
    public void syncContacts(JSONArray contacts,boolean isRemove) {
        JSONObject payload= new JSONObject();
        JSONObject data=new JSONObject();

        JsonUtils.put(data,"customerId",report.optString("_id"));
        JsonUtils.put(data,"appId",appId);
        JsonUtils.put(data,"userId",JsonUtils.getUserId(this,accountId));
        JsonUtils.put(data,"accountId",accountId);
        JsonUtils.put(data,"contacts",contacts);
        if(isRemove)JsonUtils.put(data,"action","remove");
        JsonUtils.put(payload,"url", ApiConfig.BASE_URL+"calrono/manage-contacts/");
        JsonUtils.put(payload,"data",data);
        new ApiRequestTask(getApplicationContext(),new ResponseCallback() {

            @Override
            public void onResponse(String response, int statusCode) {

                    if(statusCode==200){
                        JSONObject res= JsonUtils.toJsonObject(response);
                        if(res.optBoolean("success")){
                            AppDatabase.getInstance(getApplicationContext()).updateRecord(appId, accountId, res.optJSONObject("result"),"online");
                        }
                    }
            }
        },2,getAccountId()).execute(new JSONObject[]{payload});

    }

    /**
     * The record and the node are each copied into PendingObjectStore under their own random UUID,
     * and the UUIDs travel in the intent.
     */
    public void openFieldDisplay(String linkedPage, JSONObject node, boolean disableTrail) {
        Intent intent = new Intent(this, AppFieldDisplyActivity.class);
        intent.putExtra("appId", appId);
        intent.putExtra("linked_page", linkedPage);
        intent.putExtra("disableTrail", disableTrail);
        UUID uuid = UUID.randomUUID();
        intent.putExtra("workingCopyUUID", uuid.toString());
        PendingObjectStore.put(uuid, JsonUtils.toJsonObject(report.toString()));
        UUID nodeUuid = UUID.randomUUID();
        intent.putExtra("nodeUUID", nodeUuid.toString());
        PendingObjectStore.put(nodeUuid, JsonUtils.toJsonObject(node.toString()));
        intent.putExtra("pageReadMode", true);
        startActivity(intent);
    }

    /**
     * fieldDefinition must be set. The caller receives result code 1 with the field and the chosen
     * report.
     */
    public void returnSelectedReport(JSONObject content) {
        Intent intent = new Intent();
        intent.putExtra("fieldId",fieldDefinition.optString("_id"));
        intent.putExtra("field",fieldDefinition.toString());
        intent.putExtra("report",content.toString());
        intent.putExtra("report_id",content.optString("_id"));
        setResult(1,intent);
        finish();
    }

    /**
     * "tags" is copied only when the action has exactly one tag. "temp_id" is new on every call,
     * so two calls never share an id.
     */
    public JSONObject buildActionPayload(JSONObject action, String actionId,JSONObject selectedTags) {
        JSONArray tags=action.optJSONArray("tags");
        JSONObject d = new JSONObject();
        if(selectedTags!=null){
            JsonUtils.put(d,"invoice",selectedTags);
        }

        JsonUtils.put(d,"action",action.optString("type"));
        JsonUtils.put(d,"buttonId",actionId);
        JsonUtils.put(d,"ruleId",action.optString("rule_id"));
        JsonUtils.put(d,"actionId",action.optString("_id"));
        JsonUtils.put(d,"by",getUserId());
        JsonUtils.put(d,"at",dateFormat.format(Calendar.getInstance().getTime()));
        JsonUtils.put(d,"currentStageId",action.optString("stage_id"));

        JsonUtils.put(d,"temp_id", UUID.randomUUID().toString());
        if(tags!=null) {
            if(tags.length()==1) {
                JsonUtils.put(d, "tags", tags);
            }
        }
        return d;
    }
    /**
     * "Approved", in any letter case, marks the record as being approved. Any other status marks
     * it as being rejected and sends the page's "comment" when present. The local status is
     * updated before the payload is returned. The manager id comes from the account stored under
     * "currentAccountId".
     */
    public JSONObject buildApprovalPayload(String status,Context ctx) {
        JSONObject jsonObject = JsonUtils.toJsonObject(getCurrentPage().toString());
        JsonUtils.put(jsonObject,"status",status);
        String comment=null;
        String pn;
        if(status.equalsIgnoreCase("Approved")){
            pn="Approving";
        }else{
            comment=jsonObject.optString("comment",null);
            pn="Rejecting";
        }
        ApprovalHelper.markInProgress(jsonObject.optString("_id"),pn);
        this.dataStore.updateReportStatus(jsonObject, 0);
        JSONObject payload=new JSONObject();
        JsonUtils.put(payload,"reportId",jsonObject.optString("_id"));
        JsonUtils.put(payload,"managerId",JsonUtils.getUserId(ctx,PrefsHelper.getString(ctx,"currentAccountId")));
        JsonUtils.put(payload,"status",status);
        if(comment!=null) {
            JsonUtils.put(payload, "comment", comment);
        }
        return payload;
    }
    /**
     * A pos of -1 uses the index of the field's last existing data row. For example, 3 rows give
     * pos 2 and none give -1. Boolean flags are copied only when true and limits only when
     * present. "minLength" is kept as a string, the other limits as ints.
     */
    public JSONObject buildContactField(JSONObject f,int pos) {
        JSONObject cfo = new JSONObject();

        JsonUtils.put(cfo,"type", ApiConfig.CONTACT_FIELD_TYPE);
        JsonUtils.put(cfo,"parentId",f.optString("_id"));
        JsonUtils.put(cfo,"lbl", f.optString("lbl"));
        JsonUtils.put(cfo,"_id", UUID.randomUUID().toString());
        if(pos==-1) {
            JsonUtils.put(cfo, "pos", getLastDataIndex(f));
        }else{
            JsonUtils.put(cfo,"pos",pos);
        }
        if(f.optBoolean("phone")){JsonUtils.put(cfo,"phone",f.optBoolean("phone"));}
        if(f.optBoolean("email")){JsonUtils.put(cfo,"email",f.optBoolean("email"));}
        if(f.optBoolean("required")){JsonUtils.put(cfo,"required",f.optBoolean("required"));}
        if(f.has("minLength")){JsonUtils.put(cfo,"minLength",f.optString("minLength"));}
        if(f.has("maxLength")){JsonUtils.put(cfo,"maxLength",f.optInt("maxLength"));}
        if(f.has("min")){JsonUtils.put(cfo,"min",f.optInt("min"));}
        if(f.has("max")){JsonUtils.put(cfo,"max",f.optInt("max"));}
        if(f.has("minPrecision")){JsonUtils.put(cfo,"minPrecision",f.optInt("minPrecision"));}
        if(f.has("maxPrecision")){JsonUtils.put(cfo,"maxPrecision",f.optInt("maxPrecision"));}
        if(f.has("fixedLength")){JsonUtils.put(cfo,"fixedLength",f.optInt("fixedLength"));}

        return cfo;
    }
    /**
     * Builds a composite row for field f, with the same pos rule as buildContactField. Each row
     * gets a new random "_id".
     */
    public JSONObject buildCompositeRow(JSONObject f,int pos) {
        JSONObject oo = new JSONObject();
        JsonUtils.put(oo,"type","composite");
        JsonUtils.put(oo,"parentId",f.optString("_id"));
        JsonUtils.put(oo,"lbl", f.optString("lbl"));
        JsonUtils.put(oo,"linked_page",f.optString("linked_page"));
        JsonUtils.put(oo,"sub_type", Boolean.TRUE);
        if(pos==-1) {
            JsonUtils.put(oo, "pos", getLastDataIndex(f));
        }else{
            JsonUtils.put(oo,"pos",pos);
        }
        JsonUtils.put(oo,"_id", UUID.randomUUID().toString());
        return oo;
    }
    /**
     * Builds a location row that carries the field's location type and check-in and GSTN flags,
     * with the same pos rule.
     */
    public JSONObject buildLocationRow(JSONObject f,int pos) {
        JSONObject oo = new JSONObject();
        JsonUtils.put(oo,"type","location");
        JsonUtils.put(oo,"parentId",f.optString("_id"));
        JsonUtils.put(oo,"lbl", f.optString("lbl"));
        JsonUtils.put(oo,"locationType", f.optString("locationType"));
        JsonUtils.put(oo,"sub_type", Boolean.TRUE);
        JsonUtils.put(oo,"checkIn", f.optBoolean("checkIn"));
        JsonUtils.put(oo,"gstnEnabled", f.optBoolean("gstnEnabled"));
        if(pos==-1) {
            JsonUtils.put(oo, "pos", getLastDataIndex(f));
        }else{
            JsonUtils.put(oo,"pos",pos);
        }
        JsonUtils.put(oo,"_id", UUID.randomUUID().toString());
        return oo;
    }
    /**
     * The current page must hold f's value object with a "data" array.
     */
    private int getLastDataIndex(JSONObject f) {
        return getCurrentPage().optJSONObject(f.optString("_id")).optJSONArray("data").length() - 1;
    }
    /**
     * Each discard handler pops the page-stack entry (when a page is on top), drops the node's
     * stored stack, closes the dialog, and then lets the default back pop the fragment.
     */
    private void onDiscardConfirmed(FormPageFragment frg, View view) {
        popFragmentIfNeeded();
        removePage(frg.nodeId);
        DialogUtils.dialog.dismiss();
        super.onBackPressed();
    }
    private void onDiscardChanges(FormPageFragment frg, View view) {
        popFragmentIfNeeded();
        removePage(frg.nodeId);
        DialogUtils.dialog.dismiss();
        super.onBackPressed();
    }
    private void onDiscardSave(FormPageFragment frg, View view) {
        // A shortcut launch finishes the whole activity instead of going back one page.
        if(getIntent().getBooleanExtra("shortcut",false)){
            finish();
        }else {
            popFragmentIfNeeded();
            removePage(frg.nodeId);
            DialogUtils.dialog.dismiss();
            super.onBackPressed();
        }
    }
    /**
     * Checks run in order. Standalone, new and update-only screens with one page or fewer close,
     * and an update-only screen that saved returns RESULT_OK with "reportUpdated". Then one page
     * or fewer closes unless launched by shortcut. Then the top fragment decides. A form with
     * unsaved changes gets a dialog, and any other page pops its page-stack entry where it needs
     * one.
     */
    public void handleBackPress() {

        if((isStandalone || isNewReport || isUpdateOnly) && getSupportFragmentManager().getBackStackEntryCount() <=1){
            if(!isUpdateOnly || !hasSavedReport){
                closeScreen();
                return;
            }
            Intent data = new Intent();
            data.putExtra("reportUpdated", true);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        if(getSupportFragmentManager().getBackStackEntryCount() <=1 && !getIntent().getBooleanExtra("shortcut",false)){
            closeScreen();
            return;
        }
        List<Fragment> frgList=getFragments();
        if(frgList!=null) {

                final Fragment fragment = frgList.get(frgList.size() - 1);
                if (fragment instanceof FormPageFragment) {
                    final FormPageFragment frg = (FormPageFragment) fragment;
                    boolean hasChanges = AppUtils.hasUnsavedChanges(frg.getReportJson(), getCurrentPage(), getReportForApp());
                    if (hasChanges) {
                        // With unsaved changes, customer, contact, composite and repeating pages
                        // get a single discard confirmation. Reimbursement pages get discard or
                        // cancel. All other pages get save or discard, and save runs the page's
                        // own done handler.
                        if (appCode == null || !appCode.equals("customers")) {
                            if ((appCode == null || !appCode.equals("contacts")) && !frg.isComposite && !frg.isRepeatingField) {
                                if (appCode != null && appCode.equals("reimbursements") && frg.isReimbursement) {
                                    DialogUtils.showConfirmDialog(this, getResources().getString(R.string.discard_changes), R.drawable.icon_discard_header,
                                            getResources().getColor(R.color.logout_header),
                                            view -> onDiscardChanges(frg, view),
                                            view -> DialogUtils.dialog.dismiss(),
                                            getResources().getString(R.string.cancel), getResources().getString(R.string.discard));
                                    return;
                                }
                                DialogUtils.showConfirmDialog(this,
                                        getResources().getString(R.string.save_confirm_message), R.drawable.icon_discard_header,
                                        getResources().getColor(R.color.logout_header),
                                        view -> {
                                            DialogUtils.dialog.dismiss();
                                            frg.handleDoneClick();
                                        },
                                        view -> onDiscardSave(frg, view),
                                        getResources().getString(R.string.discard), getResources().getString(R.string.save));
                                return;
                            }
                        }
                        DialogUtils.showInfoDialog(this, getResources().getString(R.string.discard_confirmation_text), R.drawable.icon_discard_header,
                                getResources().getColor(R.color.logout_header),
                                view -> onDiscardConfirmed(frg, view), null,
                                getResources().getString(R.string.yes));
                    } else if(getSupportFragmentManager().getBackStackEntryCount() <=1 && getIntent().getBooleanExtra("shortcut",false)){
                        closeScreen();
                    } else {
                        popFragmentIfNeeded();
                        removePage(frg.nodeId);
                        super.onBackPressed();
                    }
                }else if(fragment instanceof CustomerDetailFragment){
                    // A customer page opened for new contacts pushed its own page-stack entry, so
                    // that entry is popped here.
                    String source = ((CustomerDetailFragment)fragment).source;
                    if(source!=null && source.equals("newContacts")){
                        popPage();
                    }
                    super.onBackPressed();
                }else if(fragment instanceof ReportFragment){
                    popFragmentIfNeeded();
                    super.onBackPressed();
                } else if(fragment instanceof RepeatingFieldFragment){
                    popPage();
                    super.onBackPressed();
                }else {
                    super.onBackPressed();
                }
        }else{
            super.onBackPressed();
        }
    }
    /**
     * Returns a copy of the manager's non-null fragments, in the manager's order. Callers take the
     * last one as the top. Returns null when the manager returns null.
     */
    public List<Fragment> getFragments(){
        List<Fragment> fragmentList=new ArrayList<>();
        if(getSupportFragmentManager().getFragments()==null){return null;}
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                try {
                    fragmentList.add(fragment);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
        return fragmentList;
    }
    /**
     * Stored in DialogUtils.dialog so that other code, such as the upload callback, can dismiss
     * it. The cancel button is hidden but would cancel uploadTask if shown.
     */
    public void showLevelMetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.level_met_dialog, null);
        RelativeLayout btnCancel=(RelativeLayout) view.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uploadTask!=null){
                    uploadTask.cancel(true);
                }
                DialogUtils.dialog.dismiss();
            }
        });

        builder.setView(view);
        DialogUtils.dialog=builder.create();
        DialogUtils.dialog.show();
    }

    /**
     * Contacts and customers take their definition from the app summary. Other apps use the report
     * entry's resolved JSON. appCode must not be null.
     */
    public JSONObject getReportForApp() {
        if(!appCode.equals("contacts") && !appCode.equals("customers")){
            return getReportEntry().getResolved();
        }
        return ProcessDefinition.resolveJson(getApplicationContext(),appSummary.optJSONObject(appCode));
    }

    /**
     * A workflow that ends in save or submit opens its next page in edit mode. An open workflow
     * whose final action targets the user opens it in create mode. Anything else shows the
     * comments page. r goes on the page stack only when a page is found.
     */
    public void openCommentsForm(JSONObject r, boolean comment) {

        if(WorkflowUtils.endsWithSaveOrSubmit(report)) {

            String pageId = getNextLinkedPage();
            if(pageId!=null && !pageId.trim().equals("")) {
                pageStack.add(r);
                Bundle data = new Bundle();
                data.putString("mode", "edit");
                data.putString("fieldId", pageId);
                data.putBoolean("comment", comment);
                openAppPage(data);
            }else{
                Toast.makeText(getApplicationContext(),getString(R.string.stage_not_avail),Toast.LENGTH_SHORT).show();
            }
        }else if(!WorkflowUtils.isWorkflowClosed(report)&&WorkflowUtils.isFinalActionTargeting(report,userId)) {
            String pageId = getNextLinkedPage();
            if(pageId!=null && !pageId.trim().equals("")) {
                pageStack.add(r);
                Bundle data = new Bundle();
                data.putString("mode", "create");
                data.putString("fieldId", pageId);
                data.putBoolean("comment", comment);
                openAppPage(data);
            }else{
                Toast.makeText(getApplicationContext(), R.string.stage_not_avail,Toast.LENGTH_SHORT).show();
            }
        }else {
            Bundle data=new Bundle();
            data.putBoolean("comment",comment);
            openCommentsPage(data);
        }
    }

    /**
     * The contact first loses its company link. It is then removed from the current page's
     * "contacts", and the page is stored as an offline update.
     */
    public void removeContact(int adapterPosition) {
        JSONArray contacts=getCurrentPage().optJSONArray("contacts");
        removeCompanyNode(contacts.optJSONObject(adapterPosition));
        List<Integer> ind=new ArrayList<>();
        ind.add(adapterPosition);
        contacts= JsonUtils.removeIndexes(ind,contacts);

        JsonUtils.put(getCurrentPage(),"contacts",contacts);
        AppDatabase.getInstance(getApplicationContext()).updateRecord(appConfig.optString("_id"),getAccountId(),getCurrentPage(),"offline");
    }
    /**
     * Loads an app by a fixed id, finds its field with "field_code" "company", removes that key
     * from the contact, and stores the contact under that app as an offline update.
     */
    private void removeCompanyNode(JSONObject o) {
        if(o!=null) {
            AppLoader loader = new AppLoader(this);
            ProcessDefinition pd=loader.loadApp("582c3594d517f006dd6ff482", accountId);
            o.remove(findCompanyNodeId(pd.getResolved()));
            AppDatabase.getInstance(getApplicationContext()).updateRecord(pd.getJson().optString("_id"),accountId,o,"offline");
        }
    }

    /**
     * Returns "" when no field has "field_code" "company".
     */
    private String findCompanyNodeId(JSONObject json) {
        String id="";
        Iterator<String> key=json.keys();
        while (key.hasNext()) {
            String k=key.next();
            JSONObject v=new JSONObject();
            try {
                v = (JSONObject) json.get(k);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(v.optString("field_code").equals("company")){
                return v.optString("_id");
            }
        }
        return id;
    }

    /**
     * A stored "address" wins unless it is empty or the literal "null". Otherwise the parts are
     * joined with bare commas in a fixed order, skipping empty parts and dropping the final comma.
     * For example, house_no "7" and city "X" give "7,X".
     */
    public static  String formatAddress(JSONObject f, JSONObject li){
        String address="";
        if(li.optString("address").equals("") || li.optString("address").equals("null")){
            if(!li.optString("house_no").equals("")){address+=li.optString("house_no")+",";}
            if(!li.optString("name").equals("")){address+=li.optString("name")+",";}
            if(!li.optString("city").equals("")){address+=li.optString("city")+",";}
            if(!li.optString("street").equals("")){address+=li.optString("street")+",";}
            if(!li.optString("state").equals("")){address+=li.optString("state")+",";}
            if(!li.optString("country").equals("")){address+=li.optString("country")+",";}
            if(!li.optString("postal_code").equals("")){address+=li.optString("postal_code")+",";}
            if(address.length() > 0 && address.charAt(address.length() - 1) == ','){
                address = address.substring(0, address.length() - 1);
            }
        }else{
            address=li.optString("address");
        }
        return address;
    }
    /**
     * Always builds the address from its parts, ignoring any stored "address", and adds the
     * landmark last.
     */
    public static  String formatAddressWithLandmark( JSONObject li){
        String address="";
        if(!li.optString("house_no").equals("")){address+=li.optString("house_no")+",";}
        if(!li.optString("name").equals("")){address+=li.optString("name")+",";}
        if(!li.optString("city").equals("")){address+=li.optString("city")+",";}
        if(!li.optString("street").equals("")){address+=li.optString("street")+",";}
        if(!li.optString("state").equals("")){address+=li.optString("state")+",";}
        if(!li.optString("country").equals("")){address+=li.optString("country")+",";}
        if(!li.optString("postal_code").equals("")){address+=li.optString("postal_code")+",";}
        if(!li.optString("landmark").equals("")){address+=li.optString("landmark")+",";}
        if(address.length() > 0 && address.charAt(address.length() - 1) == ','){
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    /**
     * The extension is the text after the last dot, or the whole name when there is none. From
     * Android N on, a FileProvider content URI with a read grant is used, because file URIs cannot
     * be shared there. That intent carries no MIME type. When no app can open the file, a toast is
     * shown.
     */
    public static void openDownloadedFile(Activity activity, String fileName) {
        File file = new File(FileUtils.getFilePath(activity.getApplicationContext(), fileName));
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent providerIntent = new Intent(Intent.ACTION_VIEW,
                    FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file));
            providerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(providerIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void openFileAtPath(Activity activity, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf(".") + 1)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent providerIntent = new Intent(Intent.ACTION_VIEW,
                    FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file));
            providerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(providerIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * An existing "stageId" is never overwritten.
     */
    public void setStageIdIfEmpty(JSONObject obj, String stageId) {
        if(obj.optString("stageId").equals("")){
            JsonUtils.put(obj,"stageId",stageId);
        }
    }
    /**
     * Returns null when the record has no "nodes" or no node with that id.
     */
    private JSONObject getNodeById(JSONObject sortedNodes, String id) {
        if(sortedNodes.optJSONObject("nodes")!=null){
            return sortedNodes.optJSONObject("nodes").optJSONObject(id);
        }
        return null;
    }

    /**
     * "yyy" formats the full year, as "yyyy" would. "modified_on" uses DateFormatter when the
     * server format is asked for, and this local pattern otherwise.
     */
    public void stampModification(JSONObject node, boolean useServerFormat) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyy HH:mm:ss", Locale.US);
        JsonUtils.put(node, "user", DialogUtils.getUserJson(getApplicationContext(), accountId));
        if (useServerFormat) {
            JsonUtils.put(node, "modified_on", DateFormatter.format(Calendar.getInstance().getTime()));
        } else {
            JsonUtils.put(node, "modified_on", format.format(Calendar.getInstance().getTime()));
        }
        JsonUtils.put(node, "date", format.format(Calendar.getInstance().getTime()));
        JsonUtils.put(node, "userId", userId);
    }

    /**
     * Returns the first config when positions is null or has no key. Otherwise it returns the
     * config at the stored index, or at the next index when current is false. For example, {k:1}
     * with current false reads index 2. An index out of range throws inside the try and gives
     * null.
     */
    public String getAssignConfig(JSONArray configs, JSONObject positions, String key, boolean current) {
        try {
            if (positions == null) {
                return configs.optJSONObject(0).optString("assignConfig");
            }
            int index = positions.optInt(key, -1);
            if (index == -1) {
                return configs.optJSONObject(0).optString("assignConfig");
            }
            if (current) {
                return configs.optJSONObject(index).optString("assignConfig");
            }
            index++;
            return configs.optJSONObject(index).optString("assignConfig");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Results come back to onActivityResult with request code 11.
     */
    public void openComments(String appId, String reportId,boolean closed) {
        Intent i=new Intent(this,FeedCommentsActivity.class);
        i.putExtra("appComment",true);
        i.putExtra("appId",appId);
        i.putExtra("reportId",reportId);
        i.putExtra("closed", closed);
        startActivityForResult(i, 11);
    }

    /*----------------- Field holder access -----------------------*/
    /**
     * Linked expense pages by page id, and the sum field of each page that has one; filled by
     * ExpenseFieldHolder.
     */
    public LinkedHashMap<String, JSONObject> linkedPages = new LinkedHashMap<>();
    public LinkedHashMap<String, JSONObject> sumFields = new LinkedHashMap<>();
    /**
     * Number pattern for amounts and formula results.
     */
    public String amountFormat = "#,##0.00";

    /**
     * The field values of the page being edited, under the names the field holders use. All of
     * them are the current page.
     */
    public JSONObject getFieldValues() {
        return getCurrentPage();
    }
    public JSONObject getFormValues() {
        return getCurrentPage();
    }
    public JSONObject getSelectedValues() {
        return getCurrentPage();
    }
    public JSONObject getPageData() {
        return getCurrentPage();
    }
    public JSONObject getRepeatingValues() {
        return getCurrentPage();
    }
    public JSONObject getConvertedNode() {
        return getCurrentPage();
    }
    /**
     * The working copy of the record, under the names the field holders use.
     */
    public JSONObject getWorkingCopy() {
        return getReport();
    }
    public JSONObject getRecordData() {
        return getReport();
    }
    public JSONObject getWorkflowData() {
        return getReport() != null ? getReport() : new JSONObject();
    }
    public LinkedHashMap<String, List> getPageHistory() {
        return getPagesByKey();
    }
    public JSONArray getNodes() {
        return getNodeArray();
    }
    public String getMultiSelectText(JSONArray values) {
        return joinDisplayNames(values);
    }
    public String getNumberFormat() {
        return amountFormat;
    }
    /**
     * Monitor values of the record (pageStack index 1), or an empty object when there are none.
     */
    public JSONObject getMonitorValues() {
        // Returns the stored map itself, so edits write through to the node. The empty fallback is
        // not attached to any node.
        try {
            if (pageStack != null && pageStack.size() > 1) {
                JSONObject mm = ((JSONObject) pageStack.get(1)).optJSONObject("monitorValues");
                if (mm != null) return mm;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
    /**
     * The monitors (left/right computed values) of a page of this app.
     */
    public JSONObject getLinkedPage(String pageId) {
        return getPageMonitors(pageId);
    }
    public JSONObject getMonitorConfig(String appId, String pageId) {
        return getMonitorsForPage(appId, pageId);
    }
    /**
     * The summary labels (leftTopLbl, leftBottom1Lbl, rightLbl) of a page of this app.
     */
    public JSONObject getPageConfig(String pageId) {
        return getSummaryFieldObjects(pageId);
    }
    public JSONArray getLinkedPageFields(String appId, String pageId) {
        return getFieldsForPage(appId, pageId);
    }
    public void clearPageData(String monitorId) {
        removeMonitorValue(monitorId);
    }
    public void removeComputedValue(String monitorId) {
        removeMonitorValue(monitorId);
    }
    /**
     * Drops the field's value and summary, then the values of the listed fields that depend on
     * it (its dependantFields), which are no longer valid.
     */
    public void clearFieldValue(JSONObject field, ArrayList<JSONObject> fields) {
        getCurrentPage().remove(field.optString("_id"));
        field.remove("summary_values");
        JSONArray dependants = field.optJSONArray("dependantFields");
        if (dependants == null || fields == null) return;
        for (int i = 0; i < dependants.length(); i++) {
            String id = dependants.optString(i);
            // A field listed among its own dependants is skipped. Every listed field with a
            // dependant's id loses its cached summary.
            if (id.equals(field.optString("_id"))) continue;
            for (JSONObject f : fields) {
                if (f.optString("_id").equals(id)) {
                    getCurrentPage().remove(id);
                    f.remove("summary_values");
                }
            }
        }
    }
    /**
     * Re-evaluates the visibility of every listed field whose visibility conditions read field.
     */
    public void updateDependentFields(JSONObject field, ArrayList<JSONObject> fields) {
        // A field is refreshed once even when several of its conditions read the changed field,
        // because of the break.
        if (field == null || fields == null) return;
        for (JSONObject f : fields) {
            JSONArray conditions = f.optJSONArray("visibilityConditions");
            if (conditions == null) continue;
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject condition = conditions.optJSONObject(i);
                if (condition != null && condition.optJSONObject("field") != null
                        && condition.optJSONObject("field").optString("_id").equals(field.optString("_id"))) {
                    updateFieldVisibility(f, fields);
                    break;
                }
            }
        }
    }
    public void refreshField(JSONObject field, View formView) {
        // Only the visibility of the field itself is refreshed. The view is not used.
        updateFieldVisibility(field, null);
    }
    /**
     * Starts a new entry of a repeating field: the entry goes on the page stack and its page
     * opens for the target, which receives request code 25.
     */
    public void setCurrentEntry(JSONObject entry) {
        // Ignored when the page stack is empty, as pushPageObject is.
        pushPageObject(entry);
    }
    public void openRepeatingPage(Bundle data, Fragment target) {
        openPageWithTarget(data, target);
    }
    /**
     * A composite row opens its page on its own entry: a field's object (selectField) or row pos
     * of the parent's "data" (selectChildItem) is copied onto the page stack first.
     */
    public void selectField(String fieldId) {
        pushChildCopy(fieldId);
    }
    public void selectChildItem(String parentId, int pos) {
        pushChildObject(parentId, pos);
    }
    public void openCompositePage(Bundle data) {
        openAppPage(data);
    }

    /*----------------- Landing and report list state -----------------------*/
    /**
     * The app's key as stored with the app (its "key"), set with the app config.
     */
    public String appKey;
    /**
     * The filter the report list is loaded with (pendingObject) and the filter screen's own
     * state (tempObject), both as returned by the filter screen.
     */
    public JSONObject pendingObject;
    public JSONObject tempObject;
    /**
     * The pending-row key and tag a customer/contact picker sends with its search, when it was
     * opened for a pending field.
     */
    public String pendingKey;
    public String pendingTag;
    /**
     * The app's type ("workflow", "app", ...), set with the app config.
     */
    public String appType="";

    /**
     * The record being shown and its field values (the current page), under the names the
     * customer screens use.
     */
    public JSONObject getRecord() {
        return getReport();
    }
    public JSONObject getRecordValues() {
        return getCurrentPage();
    }
    /**
     * The fields of this app's linked page (appCode names this app).
     */
    public JSONArray getAppFields(String code) {
        // The code argument is not used. The current app's linked-page fields are returned.
        return appFields;
    }
    public void showReportDetails(Bundle data) {
        openCommentsPage(data);
    }
    public void navigateBack() {
        handleBackPress();
    }
}
