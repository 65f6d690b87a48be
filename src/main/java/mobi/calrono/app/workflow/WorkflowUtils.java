/*
 * Stateless lookups over a workflow form held as JSON: a "stages" array of objects with
 * "linked_page" and "_id", and a "stageActions" array whose last entry's "actions" list drives the
 * final-action checks. Action objects are read for "action", "_id", "lbl" and "to". Reads use opt*
 * accessors, so a missing string key reads as "" and a missing array or object as null.
 */
package mobi.calrono.app.workflow;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowUtils {

    // Returns the _id of the stage linked to the given page, or of the stage right after it.
    @Nullable
    private static String findStageId(String linkedPageId, JSONObject form, boolean returnItself) {
        // The first stage whose linked_page matches wins. E.g. stages [A→p1, B→p2]: page p1 gives
        // A's _id itself or B's as next; page p2 as next reads index 2, which is out of range, so
        // null. An unmatched page also gives null.
        try {
            JSONArray stages = form.optJSONArray("stages");
            for (int i = 0; i < stages.length(); i++) {
                JSONObject stageObj = stages.optJSONObject(i);
                if (stageObj.optString("linked_page").equals(linkedPageId)) {
                    if (returnItself) {
                        return stageObj.optString("_id");
                    }
                    stageObj = stages.optJSONObject(i + 1);
                    return stageObj == null ? null : stageObj.optString("_id");
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return null;
    }

    @Nullable
    public static String getLinkedStageId(String linkedPageId, JSONObject form) {
        return findStageId(linkedPageId, form, true);
    }

    public static JSONObject getLastObject(JSONArray array) {
        // An empty array gives index -1, for which optJSONObject returns null.
        return array.optJSONObject(array.length() - 1);
    }

    /**
     * The last action of a stage; null for a stage without actions.
     */
    public static JSONObject getLatestAction(JSONArray actions) {
        // An empty array also yields null, through getLastObject.
        return actions == null ? null : getLastObject(actions);
    }

    public static JSONObject findLastNonLinkAppAction(JSONArray array) {
        // Scans from the end, e.g. [save, linkApp, linkApp] returns save; an empty or all-linkApp
        // array gives null.
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject o = array.optJSONObject(i);
            if (!o.optString("action").equals("linkApp")) {
                return o;
            }
        }
        return null;
    }

    public static JSONObject findLastNonSaveSubmitAction(JSONArray array) {
        // A null array gives null; e.g. [approve, save, submit] returns approve.
        if (array != null) {
            for (int i = array.length() - 1; i >= 0; i--) {
                JSONObject o = array.optJSONObject(i);
                if (!o.optString("action").equals("save") && !o.optString("action").equals("submit")) {
                    return o;
                }
            }
        }
        return null;
    }

    @Nullable
    public static String getNextStageId(String linkedPageId, JSONObject form) {
        return findStageId(linkedPageId, form, false);
    }

    public static String getLabelById(JSONArray actions, String actionId) {
        if (actions != null) {
            // Returns the first matching action's "lbl"; no match or a null array gives "", as
            // does a match without "lbl".
            for (int i = 0; i < actions.length(); i++) {
                if (actions.optJSONObject(i).optString("_id").equals(actionId)) {
                    return actions.optJSONObject(i).optString("lbl");
                }
            }
        }
        return "";
    }

    public static boolean isLastStageLinkedTo(String linkedPageId, JSONObject form) {
        JSONArray stages = form.optJSONArray("stages");
        // Only the last stage is compared, so a page linked to an earlier stage gives false.
        JSONObject last = stages.optJSONObject(stages.length() - 1);
        return last.optString("linked_page").equals(linkedPageId);
    }

    public static boolean isFinalActionTargeting(JSONObject form, String stageId) {
        JSONArray stageActions = form.optJSONArray("stageActions");
        // Only the last action of the last stageActions entry is examined; missing or empty arrays
        // give false.
        if (stageActions != null && stageActions.length() != 0) {
            JSONArray actions = stageActions.optJSONObject(stageActions.length() - 1).optJSONArray("actions");
            if (actions == null) return false;
            JSONObject lastAction = getLastObject(actions);
            if (lastAction == null) return false;
            // A linkApp action counts as final for any stageId, whatever its target.
            if (lastAction.optString("action").equals("linkApp")) {
                return true;
            }
            if (!lastAction.has("to")) return false;
            // Otherwise true only when the action's "to" object carries this stage's _id.
            return stageId.equals(lastAction.optJSONObject("to").optString("_id"));
        } else {
            return false;
        }
    }

    public static boolean endsWithSaveOrSubmit(JSONObject form) {
        JSONArray stageActions = form.optJSONArray("stageActions");
        if (stageActions != null && stageActions.length() != 0) {
            JSONArray actions = stageActions.optJSONObject(stageActions.length() - 1).optJSONArray("actions");
            if (actions == null) return false;
            JSONObject lastAction = getLastObject(actions);
            if (lastAction == null) return false;
            // Same last action as isFinalActionTargeting; true only for "submit" or "save".
            return lastAction.optString("action").equals("submit") ||
                    lastAction.optString("action").equals("save");
        } else {
            return false;
        }
    }

    public static boolean isWorkflowClosed(JSONObject workflowForm) {
        // Exact match on "close"; a missing workflowStatus reads as "" and gives false.
        return "close".equals(workflowForm.optString("workflowStatus"));
    }
}
