/*
 * Displays a numeric formula field. bindData resolves the formula against a snapshot of workflow
 * nodes and the activity's monitor values, then evaluates it. It shows the number in the
 * activity's number format, writes the raw result into the activity's field values and refreshes
 * fields that depend on it. setHost must run before bindData, because it sets host and activity,
 * finds the views and builds monitorNodes through initData and loadNodes. The collect methods
 * instead take values from resolveDataFetch and format each one into the text key of a copied
 * object.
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
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.FormatUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumericFormulaHolder extends FieldViewHolder {

    /**
     * Workflow-data snapshot whose nodes object also gets the latest page of each page history; it
     * is passed to resolveFormula on every bind.
     */
    JSONObject monitorNodes;
    /**
     * Filled by loadNodes with each latest history page and each node that carries monitorValues;
     * it is rebuilt on every setHost.
     */
    JSONArray pendingNodes;
    JSONArray defaultNodes = new JSONArray();
    String nodeData;

    public NumericFormulaHolder(View itemView) {
        super(itemView);
    }

    /**
     * Hides a value only when the field has at least one visibility condition and the value is
     * exactly "0" or "0.0"; "0.00", or any value on a field with no conditions, stays visible.
     */
    private boolean isVisible(JSONObject data, String visibleExp) {
        JSONArray arr = data.optJSONArray("visibilityConditions");
        if (arr!= null && arr.length() > 0) {
            if (visibleExp.equals("0") || visibleExp.equals("0.0")) {
                return  false;
            }
        }
        return true;
    }

    /**
     * Makes sure monitorNodes has a nodes object. Then, if the activity has pages, it stores the
     * last entry of each page-history list there. Each history list must hold at least one entry,
     * since its last element is read by index.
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
                // An entry with an empty _id is filed under its temporary_node_id value, e.g.
                // {"_id":"","temporary_node_id":"t9"} is stored under key "t9".
                String key = object.optString("_id").equals("") ? "temporary_node_id" : "_id";
                JsonUtils.put(monitorNodes.optJSONObject("nodes"), object.optString(key), object);
                pendingNodes.put(object);
            }
        }

        // A second pass over every stored node, including those just added, queues each one that
        // has a monitorValues object.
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
     * Re-parses the activity's workflow data from its string form and starts pendingNodes empty,
     * so each setHost builds the node set from scratch.
     */
    private void initData() {
        monitorNodes = JsonUtils.parseObject(activity.getWorkflowData().toString());
        pendingNodes = new JSONArray();
        loadNodes();
    }

    /**
     * The cast means the host fragment must sit in an AppFieldDisplyActivity. activity must also
     * be assigned before initData reads the workflow data and page history.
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


    /**
     * Finds the fields registered in formState.dependents under this field's _id, refreshes each
     * one through the activity at once and records its _id. Half a second later it scans the
     * adapter's current items and notifies every position whose _id matches, so positions come
     * from the list as it stands at that moment. With no dependents, the posted task does nothing.
     */
    private void refreshLinked(JSONObject data){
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
                        if(ids.contains(object.optString("_id"))) {
                            host.adapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }, 500);
    }


    /**
     * Every bind resolves and evaluates the formula again from the current values; no result is
     * cached on the field.
     */
    @Override
    public void bindData(JSONObject data, int position) {
        bindFieldData(data);
        JSONArray formulaArr = data.optJSONArray("formula");
        String textValue = JsonUtils.resolveFormula(monitorNodes, formulaArr, activity.getMonitorValues(), host.formState);

        try {
            // Parse and evaluation errors, and a non-numeric result in parseDouble, all end in the
            // catch below.
            String ruleValue = AppUtils.evaluate(AppUtils.parse(textValue), data);
            subLabelView.setText(FormatUtils.formatNumber(Double.parseDouble(ruleValue), activity.getNumberFormat()));
            subLabelView.setVisibility(View.VISIBLE);
            // The unformatted result is stored, e.g. "1234.5" stays as is while the label shows it
            // in the activity's number format. Dependents are refreshed only on this success path.
            JsonUtils.put(activity.getFieldValues(), data.optString("_id"), ruleValue + "");
            refreshLinked(data);
        } catch (Exception e) {
            // On failure the label is hidden, and an empty string replaces any value stored
            // earlier for this field.
            subLabelView.setText("");
            JsonUtils.put(activity.getFieldValues(), data.optString("_id"), "");
            subLabelView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Tags data with sub_type in place, resolves its value against formData and adds a copy whose
     * text is the formatted number. Null, blank, hidden or non-numeric values add nothing. Only
     * the copy gets the text key, so the source object keeps just the sub_type change.
     */
    @Override
    public void collectEditable(FormDataBuilder p, ArrayList<JSONObject> result, JSONObject data, String type, JSONObject formData) {
        JsonUtils.put(data, "sub_type", type);
        Object ruleValue = p.getPage().resolveDataFetch(data, p, formData);
        if (ruleValue != null && !ruleValue.toString().trim().equals("")) {
            if (isVisible(data, ruleValue.toString().trim())) {
                JSONObject tempData = JsonUtils.parseObject(data.toString());
                try {
                    JsonUtils.put(tempData, "text", FormatUtils.formatNumber(Double.parseDouble(ruleValue.toString()), p.getPage().getNumberFormat()));
                    result.add(tempData);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only dataFetchSub rows resolve and format a value, and they skip the visibility check; any
     * other type adds an unchanged copy of data.
     */
    @Override
    public void collectDisplay(FormDataBuilder p, ArrayList<JSONObject> result, JSONObject data, String type, JSONObject subData) {
        if (type.equals("dataFetchSub")) {
            JsonUtils.put(data, "sub_type", type);
            Object ruleValue = p.getPage().resolveDataFetch(data, p, subData);
            if (ruleValue != null && !ruleValue.toString().trim().equals("")) {
                JSONObject tempData = JsonUtils.parseObject(data.toString());
                try {
                    JsonUtils.put(tempData, "text", FormatUtils.formatNumber(Double.parseDouble(ruleValue.toString()), p.getPage().getNumberFormat()));
                    result.add(tempData);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result.add(JsonUtils.parseObject(data.toString()));
        }
    }

    /**
     * Repeating sections get no rows from this field type.
     */
    @Override
    public void collectRepeating(FormDataBuilder p, ArrayList<JSONObject> result, JSONObject data, String type, JSONObject formData) {

    }

    @Override
    public void onDone() {

    }
}
