package mobi.calrono.appsv2.workflow;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells whether the user keeps working on a report after its actions are taken: true when one of
 * the actions assigns the report to the user, either as a self assign or with the user among the
 * assignees ("to") picked for it on the current page.
 */
public class EditAfterSaveChecker {

    public boolean shouldEditAfterSave(String userId, JSONArray actions, JSONObject currentPage, JSONObject report) {
        if (userId == null || actions == null) return false;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null || !action.optString("type").equals("assign")) continue;
            if (action.optString("mode").equals("self")) return true;
            if (contains(action.optJSONArray("to"), userId)) return true;
            if (contains(assigneesOnPage(action.optString("_id"), currentPage), userId)) return true;
        }
        return false;
    }

    private JSONArray assigneesOnPage(String actionId, JSONObject currentPage) {
        JSONArray stageActions = currentPage == null ? null : currentPage.optJSONArray("stageActions");
        for (int i = 0; stageActions != null && i < stageActions.length(); i++) {
            JSONObject node = stageActions.optJSONObject(i);
            if (node != null && node.optString("actionId").equals(actionId)) {
                return node.optJSONArray("to");
            }
        }
        return null;
    }

    private boolean contains(JSONArray ids, String userId) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Object id = ids.opt(i);
            String value = id instanceof JSONObject ? ((JSONObject) id).optString("_id") : String.valueOf(id);
            if (userId.equals(value)) return true;
        }
        return false;
    }
}
