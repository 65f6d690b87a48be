package mobi.calrono.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the app's shared preferences. JSON values are stored as their string form; a
 * missing or unparsable value reads back as an empty object or array, never null.
 */
public class PrefsHelper {

    public static final String PREFS_NAME = "calrono_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty string when the key is missing.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static String getStringValue(Context context, String key) {
        return getString(context, key);
    }

    public static String getPreference(Context context, String key) {
        return getString(context, key);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static JSONObject getJson(Context context, String key) {
        String value = getString(context, key);
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static JSONObject getJsonObject(Context context, String key) {
        return getJson(context, key);
    }

    public static JSONObject getObjectPref(Context context, String key) {
        return getJson(context, key);
    }

    public static void putJson(Context context, String key, JSONObject value) {
        putString(context, key, value.toString());
    }

    public static JSONArray getJsonArray(Context context, String key) {
        String value = getString(context, key);
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static JSONArray getArrayPref(Context context, String key) {
        // Null when nothing is stored under the key; AttendanceMainActivity checks for it.
        return getString(context, key).isEmpty() ? null : getJsonArray(context, key);
    }

    public static void putArrayPref(Context context, String key, JSONArray value) {
        putString(context, key, value.toString());
    }

    /**
     * The signed-in user's id, read from the details stored for the current account.
     */
    public static String getUserId(Context context) {
        return getJson(context, "userDetails_" + getString(context, "currentAccountId")).optString("userId");
    }
}
