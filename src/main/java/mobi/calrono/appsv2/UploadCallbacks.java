package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;

/**
 * Runs a stage button of the record form. A button holds "rules"; the first rule whose
 * "conditions" all hold (or that has none) is the current rule. Its first action, stamped with the
 * button and action ids, goes back to the form as the rule result, which the form stamps and
 * saves. Applying a result moves the page on to the stage the action targets. When an action of
 * the rule asks the user for more (a manual assign, a reason, a comment or tags), the workflow
 * actions screen opens instead and hands the actions taken back to the form; a quote or invoice
 * action opens the invoice screen, whose invoice the form adds to the stage actions it submits.
 */
public class UploadCallbacks {
    private final FormPageFragment fragment;
    private final AppReportActivity activity;
    private final StageFinder stageFinder;
    private JSONObject currentRule;

    public UploadCallbacks(FormPageFragment fragment, AppReportActivity activity, StageFinder stageFinder) {
        this.fragment = fragment;
        this.activity = activity;
        this.stageFinder = stageFinder;
    }

    public JSONObject getCurrentRule() {
        return currentRule != null ? currentRule : new JSONObject();
    }

    public void perform(JSONObject button) {
        if (button == null) return;
        currentRule = selectRule(button.optJSONArray("rules"));
        if (currentRule == null) return;
        JSONArray actions = currentRule.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null && (action.optString("type").equals("generateQuote") || action.optString("type").equals("generateInvoice"))) {
                openInvoice(button, action);
                return;
            }
        }
        if (asksForInput(actions)) {
            openActions(button, actions);
            return;
        }
        JSONObject result = new JSONObject();
        try {
            if (actions != null && actions.optJSONObject(0) != null) {
                result = new JSONObject(actions.optJSONObject(0).toString());
                result.put("actionId", actions.optJSONObject(0).optString("_id"));
            }
            result.put("buttonId", button.optString("_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.applyRuleResult(result);
    }

    /**
     * Writes the targeted stage into the current page as nextStageId; a result without a target
     * stage leaves the page's stage as it is.
     */
    public void applyRule(JSONObject rule) {
        if (rule == null) return;
        String target = rule.optString("stage_id");
        if (target.equals("") && rule.optJSONObject("to") != null) {
            target = rule.optJSONObject("to").optString("_id");
        }
        if (!target.equals("") && stageFinder.findStage(target) != null) {
            try {
                activity.getCurrentPage().put("nextStageId", target);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The invoice screen works on the form's values; its answer comes back to the form under
     * request code 9.
     */
    private void openInvoice(JSONObject button, JSONObject action) {
        Intent intent = new Intent(activity, InvoiceActivity.class);
        intent.putExtra("appId", activity.getAppId());
        intent.putExtra("accountId", activity.getAccountId());
        intent.putExtra("userId", activity.getUserId());
        intent.putExtra("action", action.toString());
        intent.putExtra("ruleId", currentRule.optString("_id"));
        intent.putExtra("actionId", action.optString("_id"));
        intent.putExtra("button_id", button.optString("_id"));
        intent.putExtra("nodes", activity.getCurrentPage().toString());
        UUID uuid = UUID.randomUUID();
        PendingObjectStore.put(uuid, activity.getCurrentPage());
        intent.putExtra("workingCopyUUID", uuid.toString());
        fragment.startActivityForResult(intent, 9);
    }

    private boolean asksForInput(JSONArray actions) {
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) continue;
            if (action.optString("type").equals("assign") && action.optString("mode").equals("manual")) return true;
            if (action.optJSONObject("comment") != null && action.optJSONObject("comment").optBoolean("enabled")) return true;
            if (action.optJSONObject("reason") != null && action.optJSONObject("reason").optBoolean("enabled")) return true;
            if (action.optJSONArray("tags") != null && action.optJSONArray("tags").length() > 0) return true;
        }
        return false;
    }

    /**
     * The rule's actions, each stamped with the rule's id, go to the actions screen, whose result
     * comes back to the form under RecordFormFragment.ACTION_REQUEST_CODE.
     */
    private void openActions(JSONObject button, JSONArray actions) {
        JSONArray stamped = new JSONArray();
        try {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = new JSONObject(actions.optJSONObject(i).toString());
                action.put("rule_id", currentRule.optString("_id"));
                stamped.put(action);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle data = new Bundle();
        data.putString("actions", stamped.toString());
        data.putString("all_actions", stamped.toString());
        data.putString("buttonId", button.optString("_id"));
        activity.openWorkflowActions(fragment, data);
    }

    private JSONObject selectRule(JSONArray rules) {
        if (rules == null) return null;
        VisibilityEvaluator evaluator = new VisibilityEvaluator(activity.getReport(), activity.pageStack, activity.getAccountId());
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null) continue;
            JSONArray conditions = rule.optJSONArray("conditions");
            boolean met = true;
            if (conditions != null) {
                for (int j = 0; j < conditions.length() && met; j++) {
                    met = evaluator.matches(conditions.optJSONObject(j));
                }
            }
            if (met) return rule;
        }
        return null;
    }
}
