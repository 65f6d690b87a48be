/*
 * Reads and writes form field values held in a page JSONObject under each field's "_id", using the
 * field's "type" to decide the shape. "dd" values are JSON objects, and "multiSelect" values are
 * JSON arrays that grow by appending.
 */
package mobi.calrono.appsv2.qrScanner

import mobi.calrono.app.helpers.JsonUtils
import org.json.JSONArray
import org.json.JSONObject

class FieldValueUtils {
    companion object {
        fun setFieldValue(currentPage: JSONObject, field: JSONObject, newVal: Any) {
            // For multiSelect, a first value is stored as given. After that, only the JSONObject
            // elements of a JSONArray newVal are appended to the existing array, and a non-array
            // newVal is dropped.
            if (field.optString("type") == "multiSelect") {
                val data = currentPage.optJSONArray(field.optString("_id"));

                if (data == null) {
                    JsonUtils.putValue(
                        currentPage,
                        field.optString("_id"),
                        newVal
                    );
                } else {
                    if (newVal is JSONArray) {
                        for (i in 0..<newVal.length()) {
                            data?.put(newVal.optJSONObject(i))
                        }
                    }
                }
            } else {
                JsonUtils.putValue(currentPage, field.optString("_id"), newVal);
            }
        }

        /**
         * Turns the scanned text into the field's storage shape. Any type other than "dd" or
         * "multiSelect" keeps the raw string.
         */
        fun parseFieldValue(value: String, field: JSONObject): Any {
            if (field.optString("type") == "dd") {
                return JsonUtils.prepareJsonObject(value);
            } else if (field.optString("type") == "multiSelect") {
                return JsonUtils.prepareJsonArray(value);
            }

            return value;
        }
    }
}
