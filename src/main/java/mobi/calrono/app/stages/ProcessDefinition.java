/*
 * Wraps one process definition JSON object, keeping its _id and version and exposing the raw
 * object, a cached copy passed through JsonUtils.resolve, and a list of per-stage summaries.
 */
package mobi.calrono.app.stages;

import android.content.Context;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessDefinition {
    private final Context context;
    private JSONObject json;
    private String id;
    private String version;
    private JSONObject resolved;

    /**
     * A null object returns null without calling JsonUtils.resolve.
     */
    public static JSONObject resolveJson(Context c, JSONObject json) {
        if (json != null)
            return JsonUtils.resolve(json, c);
        else
            return null;
    }

    // resolved lazily and cached
    public JSONObject getResolved() {
        // Resolved on the first call and cached; later changes to json do not reach the cached
        // copy.
        if (resolved != null)
            return resolved;

        resolved = JsonUtils.resolve(json, context);
        return resolved;
    }


    public ProcessDefinition(String json, Context context) {
        this(JsonUtils.parseJson(json), context);
    }

    /**
     * json must not be null, since its fields are read straight away.
     */
    public ProcessDefinition(JSONObject json, Context context) {
        this.context = context;
        this.json = json;
        this.id = json.optString("_id");
        this.version = json.optString("version");
    }

    public JSONObject getJson() {
        return json;
    }

    // id and access list of every stage
    public JSONArray getStageSummaries() {

        JSONArray result=new JSONArray();

        // Without a stages array the result is an empty array.
        JSONArray stages = json.optJSONArray("stages");

        if (stages == null) return result;

        for (int i = 0, l = stages.length(); i < l; i++) {
            // Each entry in stages must be an object; each summary holds the stage's _id and its
            // access array.
            JSONObject stage =stages.optJSONObject(i);
            result.put(JsonUtils.createJson("_id",stage.optString("_id"),"access",stage.optJSONArray("access")));
        }


        return result;
    }



}
