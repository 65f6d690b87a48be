package mobi.calrono.appsv2;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the rows of a repeating field from the rows of its default source. Each source row gives
 * one row of the field's linked page: a page field whose default copies a field takes that value
 * from the source row, and any other page field takes the source row's value under its own _id.
 */
public class RepeatingHelper {
    FieldValueResolver resolver = new FieldValueResolver("field_copy");

    public JSONArray buildRepeatingRows(JSONObject field, AppReportActivity activity, JSONArray pageFields, JSONArray sourceRows) {
        JSONArray rows = new JSONArray();
        if (sourceRows == null) return rows;
        for (int i = 0; i < sourceRows.length(); i++) {
            JSONObject source = sourceRows.optJSONObject(i);
            if (source == null) continue;
            JSONObject row = new JSONObject();
            for (int j = 0; pageFields != null && j < pageFields.length(); j++) {
                JSONObject pageField = pageFields.optJSONObject(j);
                if (pageField == null) continue;
                String id = pageField.optString("_id");
                JSONObject def = pageField.optJSONObject("default");
                Object value = null;
                if (def != null && def.optString("type").equals("field") && def.optJSONObject("value") != null) {
                    value = resolver.resolveValue(def.optJSONObject("value"), source);
                } else if (source.has(id)) {
                    value = source.opt(id);
                }
                if (value != null && !value.toString().trim().equals("")) {
                    JsonUtils.put(row, id, value);
                }
            }
            if (row.length() > 0) rows.put(row);
        }
        return rows;
    }
}
