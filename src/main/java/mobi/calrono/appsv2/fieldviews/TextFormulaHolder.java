/*
 * Displays a text formula field. bindData builds the formula's text from a snapshot of workflow
 * nodes and the activity's page stack, shows it and caches it on the field JSON under
 * formulaDisplayValue, so later binds reuse that text. setHost must run first, because it sets
 * host and activity, finds the views and builds monitorNodes through initData and loadNodes.
 * collectEditable and the dataFetchSub case of collectDisplay evaluate the same formula against
 * the page's workflow data instead. They add the field itself, with its text, only when that text
 * is not blank.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ViewHolder that shows the text result of a formula field.
 */
public class TextFormulaHolder extends FieldViewHolder {

    /**
     * Workflow-data snapshot whose nodes object also gets the latest page of each page history;
     * bindData evaluates formulas against it.
     */
    JSONObject monitorNodes;
    /**
     * Filled by loadNodes with each latest history page and each node that has monitorValues; it
     * is rebuilt on every setHost.
     */
    JSONArray pendingNodes;
    JSONArray defaultNodes = new JSONArray();
    String nodeData;

    public TextFormulaHolder(View itemView) {
        super(itemView);
    }

    /**
     * Evaluates the formula for a given field data object.
     *
     * @param data        the field data
     * @param formData    the current form data
     * @param monitorVals additional monitor values for formula evaluation
     * @param listener    the form state (unused)
     * @return the evaluated formula string, or null if not applicable
     */
    private String evaluateFormula(JSONObject data, JSONObject formData,
                                   List<Object> monitorVals, FormDataBuilder listener) {
        // An exception while building the expression is printed and treated like a null result, so
        // callers only need to test for null or blank.
        try {
            String ruleValue = JsonUtils.buildFormulaExpression(formData, data.optJSONArray("formula"), monitorVals, null);
            if (ruleValue != null) {
                return ruleValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes sure nodes exists. Then, if the activity has pages, it stores the last entry of each
     * page-history list under its _id, or under its temporary_node_id value when _id is empty.
     * Each history list must hold at least one entry.
     */
    private void loadNodes() {
        if (monitorNodes.optJSONObject("nodes") == null) {
            JsonUtils.put(monitorNodes, "nodes", new JSONObject());
        }
        if (monitorNodes != null &&
                monitorNodes.optJSONObject("nodes") != null && activity.pagesByKey != null && activity.pagesByKey.size() > 0) {
            for (Map.Entry<String, List> entrySet : activity.getPageHistory().entrySet()) {
                List<JSONObject> pageHistoryList = entrySet.getValue();
                JSONObject object = pageHistoryList.get(pageHistoryList.size() - 1);
                String key = object.optString("_id").equals("") ? "temporary_node_id" : "_id";
                JsonUtils.put(monitorNodes.optJSONObject("nodes"), object.optString(key), object);
                pendingNodes.put(object);
            }
        }

        // Queues every stored node, whether it was there already or was just added, that has a
        // monitorValues object.
        if (monitorNodes != null && monitorNodes.optJSONObject("nodes") != null) {
            Iterator<String> keys = monitorNodes.optJSONObject("nodes").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject workFlowObject = monitorNodes.optJSONObject("nodes").optJSONObject(key);
                String stageId = workFlowObject.optString("stageId");
                if (workFlowObject.optJSONObject("monitorValues") != null) {
                    pendingNodes.put(workFlowObject);
                }
            }
        }
    }

    /**
     * Re-parses the workflow data from its string form and empties pendingNodes, so every setHost
     * rebuilds the node set.
     */
    private void initData() {
        monitorNodes = JsonUtils.parseObject(activity.getWorkflowData().toString());
        pendingNodes = new JSONArray();
        loadNodes();
    }

    /**
     * Dependent fields found under this field's _id in formState.dependents are refreshed at once.
     * After 500 ms the adapter's list is searched for their ids, and each matching position is
     * notified. bindData calls this only when it computes the text, not when it shows a cached
     * value.
     */
    private void refreshLinked(JSONObject data) {
        final List<String> ids = new ArrayList<>();
        if (host.formState.dependents != null) {
            Set<JSONObject> list = host.formState.dependents.get(data.optString("_id"));
            if (list != null) {
                for (JSONObject object : list) {
                    activity.refreshField(object, host.recyclerView);
                    ids.add(object.optString("_id"));
                }
            }
        }
        itemView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ids.size() > 0) {
                    ArrayList<JSONObject> newList = host.adapter.getDataSource().getItems();
                    for (int i = 0; i < newList.size(); i++) {
                        JSONObject object = newList.get(i);
                        if (ids.contains(object.optString("_id"))) {
                            host.adapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * The cast ties this holder to an AppFieldDisplyActivity host, and initData needs activity
     * assigned before it runs.
     */
    @Override
    public void setHost(RecordFormFragment fragment) {
        this.host = fragment;
        this.activity = (AppFieldDisplyActivity) fragment.getActivity();
        labelView = rootView.findViewById(R.id.lbl);
        subLabelView = rootView.findViewById(R.id.value);
        dividerView = rootView.findViewById(R.id.line);
        nodeData = fragment.fieldService.getNodeData();

        initData();
        applyTheme();
    }

    @Override
    public void bindData(JSONObject data, int position) {
        bindFieldData(data);
        // opt returns null only for a missing key, so any stored formulaDisplayValue, even an
        // empty one, counts as cached and skips evaluation.
        String formulaDisplayValue = data.opt("formulaDisplayValue") == null ? null : data.optString("formulaDisplayValue");
        if (formulaDisplayValue == null) {
            // monitorNodes serves as the form data and the activity's page stack as the monitor
            // values.
            String ruleValue = evaluateFormula(data, monitorNodes, activity.pageStack, host.formState);
            if (ruleValue != null && !ruleValue.trim().equals("")) {
                // Only non-blank results are cached, so a blank result is computed again, and
                // dependents refreshed again, on every bind.
                JsonUtils.put(data, "formulaDisplayValue", ruleValue);
                subLabelView.setText(ruleValue);
                subLabelView.setVisibility(View.VISIBLE);
            } else {
                subLabelView.setText("");
                subLabelView.setVisibility(View.GONE);
            }
            refreshLinked(data);
        } else {
            subLabelView.setText(data.optString("formulaDisplayValue"));
            subLabelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Evaluates against the page's workflow data and page stack rather than formData. It writes
     * the text into data itself and adds that same object, not a copy, so the list entry and the
     * source share the cached value. A null or blank text adds nothing.
     */
    @Override
    public void collectEditable(FormDataBuilder p, ArrayList<JSONObject> result,
                               JSONObject data, String type, JSONObject formData) {
        JSONObject mData = p.getPage().getWorkflowData();
        String ruleValue = evaluateFormula(data, mData, p.getPage().pageStack, null);
        if (ruleValue != null && !ruleValue.trim().equals("")) {
            JsonUtils.put(data, "formulaDisplayValue", ruleValue);
            result.add(data);
        }
    }

    /**
     * dataFetchSub rows take the collectEditable path on the original object; other types add a
     * re-parsed copy without evaluating the formula.
     */
    @Override
    public void collectDisplay(FormDataBuilder p, ArrayList<JSONObject> result,
                                JSONObject data, String type, JSONObject subData) {
        if (type.equals("dataFetchSub")) {
            JSONObject mData = p.getPage().getWorkflowData();
            String ruleValue = evaluateFormula(data, mData, p.getPage().pageStack, null);
            if (ruleValue != null && !ruleValue.trim().equals("")) {
                JsonUtils.put(data, "formulaDisplayValue", ruleValue);
                result.add(data);
            }
        } else {
            result.add(JsonUtils.parseObject(data.toString()));
        }
    }

    /**
     * Repeating sections get no rows from this field type.
     */
    @Override
    public void collectRepeating(FormDataBuilder p, ArrayList<JSONObject> result,
                              JSONObject data, String type, JSONObject formData) {
        // no-op
    }

    @Override
    public void onDone() {
        // no-op
    }
}
