package mobi.calrono.app.db;

import java.util.List;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.DropdownFilterBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a dropdown's conditions into the filter query a report picker is opened with: the JSON
 * text of the current values of the fields the conditions read, keyed by field id. Returns "" when
 * no condition has a value.
 */
public class ConditionFilter {

    public String buildQuery(JSONArray conditions, JSONObject report, List<Object> pageStack) {
        if (conditions == null) return "";
        JSONObject field = new JSONObject();
        JsonUtils.put(field, "conditions", conditions);
        JSONObject values = new DropdownFilterBuilder().buildFilter(field, report, pageStack, false);
        return values.length() > 0 ? values.toString() : "";
    }
}
