package mobi.calrono.appsv2;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * How a field's holder adds the field's items to the list a FormDataBuilder builds. The builder
 * calls collectEditable when it is in edit mode (a stored record is shown, so mostly fields with a
 * value), collectRepeating for a field flagged "repeating", and collectDisplay otherwise.
 */
public interface FieldViewContract {
    void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String subType, JSONObject source);

    void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String subType, JSONObject source);

    void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String subType, JSONObject source);
}
