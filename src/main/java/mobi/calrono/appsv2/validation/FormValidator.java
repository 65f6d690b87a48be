package mobi.calrono.appsv2.validation;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the required fields of a form page. A required row that is shown, editable and has no
 * value on the page gets an "errorMessage" and its position is recorded; every other row loses
 * its message.
 */
public class FormValidator {
    private final Context context;
    private final List<Integer> errorPositions = new ArrayList<>();

    public FormValidator(Context context) {
        this.context = context;
    }

    public boolean validate(List<JSONObject> items, JSONObject page) {
        errorPositions.clear();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (isChecked(item) && isEmpty(page.opt(item.optString("_id")))) {
                JsonUtils.put(item, "errorMessage", context.getString(R.string.field_required));
                errorPositions.add(i);
            } else {
                item.remove("errorMessage");
            }
        }
        return errorPositions.isEmpty();
    }

    /**
     * Positions of the rows that failed the last validate, in row order.
     */
    public List<Integer> getErrorPositions() {
        return errorPositions;
    }

    private boolean isChecked(JSONObject item) {
        return item.optBoolean("required")
                && !item.optBoolean("hidden")
                && !item.optBoolean("disabled", false)
                && !item.optBoolean("dataFetchSub")
                && !item.optString("sub_type").equals("dataFetchSub");
    }

    private boolean isEmpty(Object value) {
        if (value == null || value == JSONObject.NULL) return true;
        if (value instanceof JSONArray) return ((JSONArray) value).length() == 0;
        if (value instanceof JSONObject) return ((JSONObject) value).length() == 0;
        return value.toString().trim().equals("");
    }
}
