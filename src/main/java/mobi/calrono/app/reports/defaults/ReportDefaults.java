package mobi.calrono.app.reports.defaults;

import java.util.Iterator;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

/**
 * Fills a record's empty fields with their fixed ("hardCoded") default values before it is sent,
 * unless the user cleared the default. fieldMap holds the app's field definitions by key.
 */
public class ReportDefaults {

    public static void apply(JSONObject record, JSONObject fieldMap) {
        if (record == null || fieldMap == null) return;
        Iterator<String> keys = record.keys();
        java.util.List<String> names = new java.util.ArrayList<>();
        while (keys.hasNext()) names.add(keys.next());
        for (String key : names) {
            JSONObject field = fieldMap.optJSONObject(key);
            if (field == null || !field.optBoolean("enableDefaultValue")) continue;
            JSONObject def = field.optJSONObject("default");
            if (def == null || !def.optString("type").equals("hardCoded")) continue;
            if (field.optString("fieldValueStatus").equals("defaultCleared")) continue;
            Object value = record.opt(key);
            if (value == null || value == JSONObject.NULL || value.toString().trim().equals("")) {
                JsonUtils.put(record, key, def.opt("value"));
            }
        }
    }
}
