package mobi.calrono.appsv2;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Contact settings for screens that implement ContactsConfig but keep no state of their own.
 * They are read from the launching intent: "pins" holds the enabled contact fields as a JSON
 * array, and a "source" of "profile" marks a screen opened from a profile.
 */
public class IntentContactsConfig {

    public static JSONArray getContactFields(Activity activity) {
        String pins = activity.getIntent().getStringExtra("pins");
        if (pins != null) {
            try {
                return new JSONArray(pins);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    public static boolean isFieldEnabled(Activity activity, String fieldKey) {
        JSONArray fields = getContactFields(activity);
        for (int i = 0; i < fields.length(); i++) {
            if (fields.optString(i).equals(fieldKey)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasContactsAccess(Activity activity) {
        return activity.getIntent().hasExtra("pins");
    }

    public static boolean isProfileHost(Activity activity) {
        return "profile".equals(activity.getIntent().getStringExtra("source"));
    }

    public static boolean canEditContacts(Activity activity) {
        return isProfileHost(activity);
    }
}
