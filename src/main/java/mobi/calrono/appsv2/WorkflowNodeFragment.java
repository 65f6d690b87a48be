/*
 * Shows a workflow report's trail: it reshapes the report's nodes into display rows and hands them
 * to a NodeListAdapter in a RecyclerView, with a comment-count badge in the toolbar. onCreateView
 * takes a deep copy of the report, either from the hosting activity or from AppDatabase when the
 * arguments ask for it. It then runs an AsyncTask whose background step fills summaryList,
 * toNodeIds, displayNodes and nodeIds, and whose post step appends a start row and binds the
 * adapter. A stage action carrying a combo object yields a grouped row, and the nodes it points to
 * are folded into that row instead of shown alone.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import mobi.calrono.app.ApiRequestQueue;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.workflow.WorkflowUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowNodeFragment extends RecordFormFragment {

    ImageView closeIcon;
    AlertDialog loadingDialog;

    RecyclerView nodeListView;
    NodeListAdapter nodeAdapter;

    View rootView;
    /**
     * Ids of every node named in the "to" list of a combo stage action, filled by buildNodeList; a
     * node found here is not given a row of its own.
     */
    ArrayList toNodeIds = new ArrayList();

    /**
     * Looks up stage buttons, rules and actions in the app config by id, for reassign details and
     * default-value checks.
     */
    StageFinder rules;
    /**
     * Deep copy of the report whose "nodes" object is turned into rows, so edits made while
     * building rows stay local.
     */
    JSONObject report; 
    /**
     * Rows in the order the adapter shows them: nodes by descending sNo, then a start row appended
     * last in onPostExecute.
     */
    ArrayList<JSONObject> displayNodes = new ArrayList<>();

    RelativeLayout commentCountHolder;
    TextView commentCountText;

    /**
     * Ids of nodes that got a row or were folded into a grouped row; a node with no "_id" is
     * recorded by its "temporary_node_id".
     */
    ArrayList<String> nodeIds = new ArrayList<>();

    private void findViews(){
        nodeListView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        closeIcon = (ImageView)rootView.findViewById(R.id.closeIcon);
    }

    private void onViewsReady(){

    }

    private void setupRecyclerView(){
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(activity.getApplicationContext());
        nodeListView.setLayoutManager(mLayoutManager);
        nodeListView.setItemAnimator(new DefaultItemAnimator());
    }


    /**
     * Returns every node of report "nodes" sorted by descending sNo, and as a side effect collects
     * combo targets into toNodeIds; returns an empty list when "nodes" is missing.
     */
    public ArrayList<JSONObject> buildNodeList(){
        ArrayList<JSONObject> nodes = new ArrayList<>();
        if (report.optJSONObject("nodes")==null)return nodes;
        Iterator<String> keys = report.optJSONObject("nodes").keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject node = report.optJSONObject("nodes").optJSONObject(key);

            nodes.add(node);

            JSONArray actions = node.optJSONArray("stageActions");

            if (actions != null){
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.optJSONObject(i);
                    // Only combo actions contribute targets; an action without a combo object
                    // leaves toNodeIds unchanged.
                    if (action.optJSONObject(ApiConfig.COMBO_KEY) != null) {
                        for (int j = 0; j < action.optJSONArray("to").length(); j++) {
                            toNodeIds.add(action.optJSONArray("to").optString(j));
                        }
                    }
                }
            }

        }
        // Descending by sNo: sNo values 2, 5, 3 come out as 5, 3, 2, and a node without sNo counts
        // as 0 and sorts after positive numbers.
        Collections.sort(nodes, new Comparator<JSONObject>() {
            public int compare(JSONObject  m1, JSONObject m2) {
                Integer invoiceVal1= Integer.valueOf(m1.optInt("sNo"));
                return Integer.valueOf(m2.optInt("sNo")).compareTo(invoiceVal1);
            }
        });
        return nodes;
    }

    /**
     * Turns a copy of a node into one grouped row for a single combo action: the combo's target
     * nodes give the assigned users and status fields, and the row keeps only that action. The
     * caller passes an action whose combo object is present, which the comboActions line relies
     * on.
     */
    private JSONObject mergeGroupedNode(JSONObject node, JSONObject sourceStageAction){

        // Local list of target ids from this action, separate from the field of the same name.
        JSONArray toNodeIds = sourceStageAction.optJSONArray("to");

        JSONArray actions = new JSONArray();
        JSONArray users = new JSONArray();

        if (toNodeIds != null){

            // Each target adds its user, but stageId, displyTag, parents and nodeStatus are
            // overwritten per target, so with targets A then B the row ends with B's values.
            for (int i = 0; i < toNodeIds.length(); i++) {
                users.put(report.optJSONObject("nodes").optJSONObject(toNodeIds.optString(i)).optJSONObject("user"));
                JsonUtils.put(node, "stageId", report.optJSONObject("nodes").optJSONObject(toNodeIds.optString(i)).optString("stageId"));
                JSONArray displayTags = findLastStageTags(report.optJSONObject("nodes").optJSONObject(toNodeIds.optString(i)));
                if (displayTags != null){
                    JsonUtils.put(node, "displyTag", displayTags);
                }
                JsonUtils.put(node, "parents", report.optJSONObject("nodes").optJSONObject(toNodeIds.optString(i)).optJSONArray("parents"));
                JsonUtils.put(node, "nodeStatus", report.optJSONObject("nodes").optJSONObject(toNodeIds.optString(i)).optString("status"));
                // Targets are listed in nodeIds although they get no row, since buildNodeList
                // already put them in toNodeIds.
                nodeIds.add(toNodeIds.optString(i));
            }
            JsonUtils.put(node, "assignedUsers", users);
            JsonUtils.put(node, "status", "grouped");
        }

        // The action object is the one held in the caller's node, so it gains "userBy" there too;
        // it records the user of the node that took the action.
        JsonUtils.put(sourceStageAction, "userBy", node.optJSONObject("user"));
        JsonUtils.put(node, "comboActions", sourceStageAction.optJSONObject(ApiConfig.COMBO_KEY).optJSONArray("actions"));

        // The entity value is copied only when present, stored raw and also formatted with the
        // given pattern and lowercased for display.
        if (!sourceStageAction.optString(ApiConfig.ENTITY_KEY).equals("")){
            JsonUtils.put(node, ApiConfig.ENTITY_KEY, sourceStageAction.optString(ApiConfig.ENTITY_KEY));
            JsonUtils.put(node, ApiConfig.ENTITY_DISPLAY_KEY, DateFormatter.format(sourceStageAction.optString(ApiConfig.ENTITY_KEY), "dd-MM-yyyy HH:mm:ss").toLowerCase());
        }

        JSONArray stageActions = new JSONArray();

        stageActions.put(sourceStageAction);

        // Replacing stageActions with a one-element array makes the grouped row show only the
        // combo action that produced it.
        node.remove("stageActions");
        JsonUtils.put(node, "stageActions", stageActions);
        JsonUtils.put(node, "groupedNode", true);
        return node;
    }

    /**
     * Returns the first "assign" action unless a "submit" action comes earlier, in which case
     * null: [assign, submit] gives the assign action, [submit, assign] gives null.
     */
    private JSONObject findAssignAction(JSONArray actions){
        if (actions != null){
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action.optString("actionType").equals("assign")){
                    return action;
                } else if (action.optString("actionType").equals("submit")){
                    return null;
                }
            }
        }
        return null;
    }

    private JSONArray findLastStageTags(JSONObject node){

        //find tags in last stage action.
        //these tags will be used in parent for display
        JSONArray stageActions = node.optJSONArray("stageActions");
        if (stageActions != null){

            // An empty array asks for index -1, which optJSONObject answers with null, so the
            // method returns null.
            JSONObject action = stageActions.optJSONObject(stageActions.length()-1);
            if (action != null && action.optJSONArray("tags") != null){
                return action.optJSONArray("tags");
            }

        }
        return null;
    }

    /**
     * Rewrites stageActions without any "assign" action; it always stores an array, empty when the
     * node had no stageActions, which lets attachParentActions prepend to it later.
     */
    private void removeAssignActions(JSONObject node){
        JSONArray newActions = new JSONArray();
        if (node != null && node.optJSONArray("stageActions") != null){
            for (int i = 0; i < node.optJSONArray("stageActions").length(); i++) {
                JSONObject action = node.optJSONArray("stageActions").optJSONObject(i);
                if (!action.optString("actionType").equals("assign")){
                    newActions.put(action);
                }
            }
        }
        JsonUtils.put(node, "stageActions", newActions);
    }


    /**
     * True only when the signed-in user owns the node, the report lists leaf nodes, and one of the
     * node's children is a leaf that still exists in report "nodes".
     */
    private boolean canReassign(JSONObject node){
        if (activity.getUserId().equals(node.optJSONObject("user").optString("_id"))){
            if (report != null){
                // Leaf ids are copied into a list so each child can be tested with contains.
                ArrayList<String> leafNodeArr = new ArrayList();
                JSONArray leafNodes = report.optJSONArray("leafNodes");
                JSONArray children = node.optJSONArray("children");
                if (leafNodes !=null && leafNodes.length()>0
                        && children != null && children.length()>0){

                    for (int i = 0; i < leafNodes.length(); i++) {
                        leafNodeArr.add(leafNodes.optString(i));
                    }

                    for (int j = 0; j < children.length(); j++) {
                        if (leafNodeArr.contains(children.optString(j))){
                            //this condition is checked for old data. if anybody has cancelled the parent then...
                            if (report.optJSONObject("nodes") != null
                                    && report.optJSONObject("nodes").optJSONObject(children.optString(j)) != null){
                                return true;
                            }
                        }
                    }

                }
            }
        }

        return false;
    }

    /**
     * Sets "reassignButtonDetail" with the stage button's label only when an assign action exists,
     * canReassign passes, and the node's stage button for that action allows reassign; otherwise
     * the node is left unchanged.
     */
    private void addReassignDetail(JSONObject assignAction, JSONObject node){
        if (assignAction != null) {
            if (!canReassign(node)) return;
            JSONObject stageButton = rules.findStageButton(node.optString("stageId"), assignAction.optString("buttonId"));
            if (stageButton != null && stageButton.optBoolean("allowReassign")){
                JSONObject reassignDetail = new JSONObject();
                JsonUtils.put(reassignDetail, "lbl", stageButton.optString("lbl"));
                JsonUtils.put(node, "reassignButtonDetail", reassignDetail);
            }
        }
    }


    //if this default value is disabled then it will not display in curve
    private boolean isDefaultValueDisabled(JSONObject node){
        // Follows parent id to parent node in summaryList, then the parent action whose _id
        // matches this node's sourceStageActionId, then its stage button, rule and action; true
        // only if that action's entity is enabled and has defaultValueDisabled set.
        JSONArray parents = node.optJSONArray("parents");
        // With no parents or before summaryList is built the answer is false.
        if (parents != null && parents.length()>0 && summaryList != null) {
            for (int i = 0; i < parents.length(); i++) {
                for (int j = 0; j < summaryList.size(); j++) {
                    if (summaryList.get(j).optString("_id").equals(parents.optString(i))){
                        JSONArray parentStageActions = summaryList.get(j).optJSONArray("stageActions");
                        if (parentStageActions != null && parentStageActions.length()>0){
                            for (int k = 0; k < parentStageActions.length(); k++) {
                                if (parentStageActions.optJSONObject(k).optString("_id").equals(node.optString("sourceStageActionId"))) {

                                    JSONObject parentStageAction =parentStageActions.optJSONObject(k);

                                    JSONObject parentStageButton = rules.findStageButton(summaryList.get(j).optString("stageId"), parentStageAction.optString("buttonId"));

                                    if (parentStageButton != null && parentStageButton.optJSONArray("rules") != null) {

                                        JSONObject ruleObj = rules.findRule(parentStageButton.optJSONArray("rules"), parentStageAction.optString("ruleId"));
                                        if (ruleObj != null && ruleObj.optJSONArray("actions") != null) {
                                            JSONObject actionObj = rules.findAction(ruleObj.optJSONArray("actions"), parentStageAction.optString("actionId"));
                                            if (actionObj != null) {

                                                JSONObject entityObj = actionObj.optJSONObject(ApiConfig.ENTITY_KEY);
                                                if (entityObj != null) {
                                                    if (entityObj.optBoolean("enabled")) {
                                                        if (entityObj.optBoolean("defaultValueDisabled", false)) {
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        return false;
    }


    //add any action entity of parent in current node so that it will be displayed on the node
    private void attachParentActions(JSONObject currentNode, ArrayList<JSONObject> nodes){
        // Looks in the given node list for each parent, and for a parent action whose _id equals
        // this node's sourceStageActionId; only a node that already has a stageActions array
        // receives the copy.
        JSONArray parents = currentNode.optJSONArray("parents");
        if (parents != null){
            for (int i = 0; i < parents.length(); i++) {
                for (int j = 0; j < nodes.size(); j++) {
                    if (nodes.get(j).optString("_id").equals(parents.optString(i))){
                        JSONArray parentStageActions = nodes.get(j).optJSONArray("stageActions");
                        if (parentStageActions != null){
                            for (int k = 0; k < parentStageActions.length(); k++) {
                                if (parentStageActions.optJSONObject(k).optString("_id").equals(currentNode.optString("sourceStageActionId"))) {
                                    if (currentNode.optJSONArray("stageActions") != null){
                                        // The parent action and its user are deep copied through
                                        // toString, so flags added here do not alter the parent's
                                        // own row.
                                        JSONObject action = JsonUtils.toJsonObject(parentStageActions.optJSONObject(k).toString());
                                        JsonUtils.put(action, "userBy", JsonUtils.toJsonObject(nodes.get(j).optJSONObject("user").toString()));
                                        JsonUtils.put(action, "enableAction", true);
                                        JsonUtils.put(action, "parentAction", true);

                                        // The copy goes first, ahead of the node's own actions, so
                                        // findLastStageTags and setDisplayAction, which read the
                                        // last entry, still see the node's own latest action when
                                        // it has one.
                                        JSONArray newArr = new JSONArray();

                                        newArr.put(action);

                                        JSONArray curStageActions = currentNode.optJSONArray("stageActions");
                                        for (int l = 0; l < curStageActions.length(); l++) {
                                            newArr.put(curStageActions.optJSONObject(l));
                                        }
                                        JsonUtils.put(currentNode, "stageActions", newArr);
                                        // Set after the copy is placed, but the array holds the
                                        // same object, so the stored copy has a blank actionType
                                        // and matches neither the "assign" nor the "submit" check.
                                        JsonUtils.put(action, "actionType", "");
                                        // Leaves only the action loop; other parents are still
                                        // searched and can prepend further actions.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the dialog in loadingDialog so onPostExecute or the load error handler can dismiss it.
     */
    public void showLoadingDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.trail_dialog, null);
        dialogBuilder.setView(dialogView);
        loadingDialog = dialogBuilder.create();
        loadingDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 11 is the comments screen started by openComments.
        if (requestCode == 11) {
            if (resultCode == 1) {
                int commentCount = data.getIntExtra("comment_count", -1);
                // A missing count reads as -1, so a missing or zero count hides the badge just as
                // it would for no comments.
                if (commentCount > 0){

                    String appId = data.getStringExtra("appId");
                    String reportId = data.getStringExtra("reportId");

                    if (commentCountText != null){
                        commentCountText.setText(String.valueOf(commentCount));
                    }
                    if (commentCountHolder != null){
                        commentCountHolder.setVisibility(View.VISIBLE);
                    }

                    // The activity is told the new count for this report id so its own state
                    // matches the badge.
                    activity.updateCommentsCount(commentCount, reportId);
                } else {
                    if (commentCountHolder != null){
                        commentCountHolder.setVisibility(View.GONE);
                    }
                }

            }
        } else if (requestCode == ACTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                JSONArray actions = JsonUtils.toJsonArray(data.getStringExtra("all_actions"));
                activity.saveAndSubmit(data.getStringExtra("temp_location_id"), "", actions, true);
            }
        }

    }

    /**
     * Runs both after the report loads and after the menu is built, since the badge views and the
     * report can become ready in either order; it does nothing until both exist.
     */
    private void updateCommentBadge(){

        if (report != null && commentCountHolder != null && commentCountText != null){
            int count = report.optInt("comments_count", 0);
            if (count > 0) {
                commentCountHolder.setVisibility(View.VISIBLE);
                commentCountText.setText(String.valueOf(count));
            } else {
                commentCountHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the button label of the last stage action as "displayAction"; a node without stage
     * actions keeps no such value.
     */
    private void setDisplayAction(JSONObject node){
        if (node != null){
            JSONArray stageActions = node.optJSONArray("stageActions");
            if (stageActions != null && stageActions.length() >0){
                JSONObject stageAction = stageActions.optJSONObject(stageActions.length() - 1);
                if (stageAction != null){
                    JsonUtils.put(node, "displayAction", stageAction.optString("buttonLbl"));
                }
            }
        }
    }

    /**
     * True when any action carries a combo object; the caller only passes a non-null array.
     */
    private boolean hasComboActions(JSONArray actions){

        for (int i = actions.length() -1; i >=0 ; i--) {
            JSONObject action = actions.optJSONObject(i);
            if (action.optJSONObject(ApiConfig.COMBO_KEY) != null){
                return true;
            }
        }
        return false;
    }

    /**
     * Started with request code 11, so the new count returns through onActivityResult.
     */
    public void openComments(String appId, String reportId, boolean reportClosed){
        Intent intent = new Intent(activity, FeedCommentsActivity.class);
        intent.putExtra("appComment", true);
        intent.putExtra("appId", appId);
        intent.putExtra("reportId", reportId);
        intent.putExtra("closed", reportClosed);
        startActivityForResult(intent, 11);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.workflow_trail, menu);

        // Ensures the comment item is visible in the workflow_trail menu.
        menu.findItem(R.id.menu_item_comment).setVisible(true);
        activity.getToolbarHelper().setMenu(menu);
        activity.getToolbarHelper().setTitle(activity.getAppConfig().optString("appname") + " trail");

        // back arrow icon
        Drawable upArrow = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back);
        activity.getToolbarHelper().setNavigationIcon(upArrow);

        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleBackPress();
            }
        });

        MenuItem menuCommentItem = menu.findItem(R.id.menu_item_comment);
        View view = menuCommentItem.getActionView();
        if (view != null){
            commentCountText = view.findViewById(R.id.lbl);
            commentCountHolder = view.findViewById(R.id.countHolder);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (icon != null){
                icon.setColorFilter(activity.theme.getIconColor());
            }
            view.setOnClickListener(new View.OnClickListener() {
                // Comments open only once a report with a non-empty _id is loaded; earlier taps do
                // nothing.
                public void onClick(View v) {
                    if (report != null && !report.optString("_id").equals(""))
                    openComments(activity.getAppId(), report.optString("_id"), WorkflowUtils.isWorkflowClosed(report));
                }
            });
            // Fills the badge now in case the report finished loading before the menu was built.
            updateCommentBadge();
        }

        onViewsReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its rows are built once; a later call returns the cached rootView, so
        // displayNodes and nodeIds are not filled a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.workflow_node, null, false);
            activity = (AppReportActivity) getActivity();
            findViews();
            setHasOptionsMenu(true);

            // Rules must exist before the task runs, since addReassignDetail and
            // isDefaultValueDisabled query them.
            rules = new StageFinder(activity.getAppConfig());
            setupRecyclerView();
            onViewsReady();

            showLoadingDialog();

            AsyncTask task = new AsyncTask<JSONObject, Void, String>() {

                @Override
                protected String doInBackground(JSONObject... jsonObject) {

                    // summaryList is assigned first because isDefaultValueDisabled and
                    // attachParentActions read it while the rows are built.
                    summaryList = buildNodeList();

                    for (int i = 0; i < summaryList.size(); i++) {
                        JSONObject currentNode = summaryList.get(i);
                        JSONArray stageActions = currentNode.optJSONArray("stageActions");
                        if (stageActions != null && stageActions.length() > 0){
                            boolean hasComboActions = hasComboActions(stageActions);
                            // Scans from the newest action backwards, so in the combo case the
                            // last combo action decides the grouped row and the break stops at it.
                            for (int j = stageActions.length() -1; j >= 0; j--) {
                                JSONObject stageAction = stageActions.optJSONObject(j);
                                ArrayList actionIds = new ArrayList<>();
                                if (hasComboActions){
                                    // Example: a node with actions [a, combo c] gives a grouped
                                    // row for c, then the node's own row holding only a (unless
                                    // the node is itself a combo target).
                                    if (stageAction.optJSONObject(ApiConfig.COMBO_KEY) != null) {

                                        //this method will set "displayAction" in current node
                                        setDisplayAction(currentNode);

                                        String id = stageAction.optString("_id");
                                        actionIds.add(id);

                                        // Merges into a copy so the node's own row is built
                                        // separately from currentNode.
                                        JSONObject groupedNode = mergeGroupedNode(JsonUtils.toJsonObject(currentNode.toString()), stageAction);

                                        displayNodes.add(groupedNode);
                                        nodeIds.add(groupedNode.optString("_id").equals("")?groupedNode.optString("temporary_node_id"):groupedNode.optString("_id"));
                                        if (!toNodeIds.contains(currentNode.optString("_id"))) {
                                            JSONArray nodeStageActions = currentNode.optJSONArray("stageActions");
                                            if (nodeStageActions != null) {
                                                JSONArray newStageActions = new JSONArray();
                                                for (int k = 0; k < nodeStageActions.length(); k++) {
                                                    // actionIds holds only the combo action's id, so
                                                    // just that action is dropped from the node's own
                                                    // row.
                                                    if (!actionIds.contains(nodeStageActions.optJSONObject(k).optString("_id"))) {
                                                        newStageActions.put(nodeStageActions.optJSONObject(k));
                                                    }
                                                }
                                                JsonUtils.put(currentNode, "stageActions", newStageActions);
                                            }

                                            JSONArray lastStageTags = findLastStageTags(currentNode);
                                            if (lastStageTags != null){
                                                JsonUtils.put(currentNode, "displyTag", lastStageTags);
                                            }

                                            // Passes the node's original actions, not the filtered
                                            // ones, so an assign action can still be found before
                                            // removeAssignActions strips it.
                                            addReassignDetail(findAssignAction(stageActions), currentNode);
                                            removeAssignActions(currentNode);

                                            attachParentActions(currentNode, summaryList);
                                            displayNodes.add(currentNode);
                                        }
                                        break;
                                    }
                                } else {

                                    //only nodes that no combo action points to are added
                                    if (!toNodeIds.contains(currentNode.optString("_id"))) {

                                        // Works on a copy so the summaryList entry keeps its
                                        // original actions for parent lookups by later nodes.
                                        JSONObject node = JsonUtils.toJsonObject(currentNode.toString());

                                        setDisplayAction(node);
                                        removeAssignActions(node);

                                        attachParentActions(node, summaryList);

                                        //show tags of the last stage action
                                        JSONArray lastStageTags = findLastStageTags(node);
                                        if (lastStageTags != null){
                                            JsonUtils.put(node, "displyTag", lastStageTags);
                                        }

                                        // Reads the original stageActions, since the copy has
                                        // already lost its assign actions.
                                        addReassignDetail(findAssignAction(stageActions), node);

                                        displayNodes.add(node);
                                        nodeIds.add(node.optString("_id").equals("")?node.optString("temporary_node_id"):node.optString("_id"));
                                        break;
                                    }
                                }
                            }
                        } else {

                            //only nodes that no combo action points to are added
                            if (!toNodeIds.contains(currentNode.optString("_id"))) {

                                //this method will set "displayAction" in current node
                                setDisplayAction(currentNode);
                                // Called before attachParentActions so the node has a stageActions
                                // array, even an empty one, which the parent copy needs.
                                removeAssignActions(currentNode);
                                // With no or empty stage actions, findAssignAction returns null
                                // and no reassign detail is set.
                                addReassignDetail(findAssignAction(stageActions), currentNode);
                                attachParentActions(currentNode, summaryList);

                                //show tags of the last stage action
                                JSONArray lastStageTags = findLastStageTags(currentNode);
                                if (lastStageTags != null){
                                    JsonUtils.put(currentNode, "displyTag", lastStageTags);
                                }

                                // Only nodes that hold an entity value get a
                                // "defaultValueDisabled" flag.
                                if (!currentNode.optString(ApiConfig.ENTITY_KEY).equals("")){
                                    JsonUtils.put(currentNode, "defaultValueDisabled", isDefaultValueDisabled(currentNode));
                                }

                                displayNodes.add(currentNode);
                                nodeIds.add(currentNode.optString("_id").equals("")?currentNode.optString("temporary_node_id"):currentNode.optString("_id"));
                            }
                        }

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    JSONObject startNode = new JSONObject();

                    // The start row has no node data, only its display type, and sits last because
                    // rows run from highest sNo down.
                    JsonUtils.put(startNode, "displyType", "start");
                    displayNodes.add(startNode);

                    if (report.optString("status").equals("closed")){
                        closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        closeIcon.setVisibility(View.GONE);
                    }

                    // The adapter is built only after all rows exist, on the UI thread.
                    nodeAdapter = new NodeListAdapter(activity, displayNodes, rules, false, WorkflowNodeFragment.this);
                    nodeListView.setAdapter(nodeAdapter);
                    if (loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                }
            };

            // When the arguments ask for it, the report is read from AppDatabase by its id or
            // temporary id rather than taken from the activity.
            if (getArguments() != null && getArguments().getBoolean("get_report_from_db", false)){
                if (getArguments().getBoolean("get_report_from_db")){
                    Bundle extras = getArguments();
                    String id = extras.getString("_id");
                    String tempId = extras.getString("temporary_report_id");
                    boolean isOfflineApp =  extras.getBoolean("is_offline_app");

                    new CalronoAsyncCall().executeInBackground(new AsyncCallback<JSONObject, Void>() {
                        @Override
                        public void onComplete(JSONObject jsonObject) {

                            // The report is copied, shared with the activity and pushed on its
                            // page stack before the row-building task runs, since that task reads
                            // report.
                            report = JsonUtils.toJsonObject(jsonObject.toString());
                            activity.setReport(report);
                            activity.pageStack.add(report);

                            updateCommentBadge();
                            ApiRequestQueue.execute(task, new JSONObject(), true);
                        }

                        @Override
                        public JSONObject doInBackground(Void... voids) {
                            return AppDatabase.getInstance(activity.getApplicationContext()).getReport(isOfflineApp, activity.getAppId(), activity.getAccountId(), id, tempId);
                        }

                        // On a load failure only the loading dialog is dismissed; no rows are
                        // built.
                        @Override
                        public void onError(Throwable t) {
                            if (loadingDialog != null){
                                loadingDialog.dismiss();
                            }
                        }
                    }, new Void[0]);

                }
            }else {
                // The copy keeps row-building edits off the activity's own report object.
                report = JsonUtils.toJsonObject(activity.getReport().toString()); // deep copy
                ApiRequestQueue.execute(task, new JSONObject(), true);
            }

        }
        return rootView;
    }

}
