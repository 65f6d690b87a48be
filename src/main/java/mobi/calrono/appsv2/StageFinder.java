package mobi.calrono.appsv2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up stages, their buttons, rules and actions in an app config's "stages" array. A stage is
 * found by its _id or by the page it links to (linked_page). selectStage picks the stage the
 * per-stage getters read.
 */
public class StageFinder {
    private final JSONObject appConfig;
    private JSONObject stage;

    public StageFinder(JSONObject appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * The first stage whose _id or linked_page equals id, or null.
     */
    public JSONObject findStage(String id) {
        JSONArray stages = appConfig != null ? appConfig.optJSONArray("stages") : null;
        if (stages == null || id == null) return null;
        for (int i = 0; i < stages.length(); i++) {
            JSONObject s = stages.optJSONObject(i);
            if (s != null && (s.optString("_id").equals(id) || s.optString("linked_page").equals(id))) {
                return s;
            }
        }
        return null;
    }

    public void selectStage(String id) {
        stage = findStage(id);
    }

    public String getStageId() {
        return stage != null ? stage.optString("_id") : "";
    }

    public String getStageTitle() {
        return stage != null ? stage.optString("lbl") : "";
    }

    public JSONArray getButtons() {
        return stage != null ? stage.optJSONArray("buttons") : null;
    }

    public JSONArray getImportSources() {
        return stage != null ? stage.optJSONArray("import_sources") : null;
    }

    public String getStageName(String stageId) {
        JSONObject s = findStage(stageId);
        return s != null ? s.optString("lbl") : "";
    }

    public JSONObject findStageButton(String stageId, String buttonId) {
        JSONObject s = findStage(stageId);
        if (s == null) return null;
        return findById(s.optJSONArray("buttons"), buttonId);
    }

    public JSONObject findRule(JSONArray rules, String ruleId) {
        return findById(rules, ruleId);
    }

    public JSONObject findAction(JSONArray actions, String actionId) {
        return findById(actions, actionId);
    }

    /**
     * The webhook path set on a field of the selected stage's page, or null when there is none.
     */
    public String getWebhookPath(String fieldId) {
        JSONObject field = findPageField(fieldId);
        if (field != null && !field.optString("webhook").equals("")) {
            return field.optString("webhook");
        }
        return null;
    }

    /**
     * The selected stage's node data as a JSON string: its _id and linked page.
     */
    public String getNodeData() {
        JSONObject data = new JSONObject();
        try {
            data.put("stageId", getStageId());
            data.put("linked_page", stage != null ? stage.optString("linked_page") : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    private JSONObject findPageField(String fieldId) {
        if (stage == null || appConfig == null) return null;
        JSONArray pages = appConfig.optJSONArray("pages");
        if (pages == null) return null;
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page != null && page.optString("_id").equals(stage.optString("linked_page"))) {
                return findById(page.optJSONArray("fields"), fieldId);
            }
        }
        return null;
    }

    private static JSONObject findById(JSONArray array, String id) {
        if (array == null || id == null) return null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.optString("_id").equals(id)) {
                return o;
            }
        }
        return null;
    }
}
