package mobi.calrono.appsv2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the condition field values a dependent dropdown sends with its options request: one
 * entry per condition, keyed by the id of the field the condition reads, holding that field's
 * current value. A condition names its field under "field", or is the field reference itself.
 * Blank values are left out. With requireAll set, the result is empty unless every condition has
 * a value, so no request goes out for a half-filled form.
 */
public class DropdownFilterBuilder {

    public JSONObject buildFilter(JSONObject field, JSONObject report, List<?> pageStack, boolean requireAll) {
        JSONObject filter = new JSONObject();
        JSONArray conditions = field != null ? field.optJSONArray("conditions") : null;
        if (conditions == null) return filter;
        FieldValueResolver resolver = new FieldValueResolver("field_copy", pageStack);
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.optJSONObject(i);
            if (condition == null) continue;
            JSONObject ref = condition.optJSONObject("field") != null ? condition.optJSONObject("field") : condition;
            Object value = resolver.resolve(ref, report);
            if (FieldValueResolver.isBlank(value)) {
                if (requireAll) return new JSONObject();
                continue;
            }
            try {
                filter.put(ref.optString("_id"), value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return filter;
    }
}
