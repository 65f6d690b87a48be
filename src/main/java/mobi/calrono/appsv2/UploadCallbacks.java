package mobi.calrono.appsv2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.calrono.appsv2.fieldviews.EditContactFragment;

/**
 * Runs a stage button of the record form. A button holds "rules"; the first rule whose
 * "conditions" all hold (or that has none) is the current rule. Its first action, stamped with the
 * button and action ids, goes back to the form as the rule result, which the form stamps and
 * saves. Applying a result moves the page on to the stage the action targets.
 */
public class UploadCallbacks {
    private final EditContactFragment fragment;
    private final AppReportActivity activity;
    private final StageFinder stageFinder;
    private JSONObject currentRule;

    public UploadCallbacks(EditContactFragment fragment, AppReportActivity activity, StageFinder stageFinder) {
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
