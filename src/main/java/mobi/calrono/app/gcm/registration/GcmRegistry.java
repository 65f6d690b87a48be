package mobi.calrono.app.gcm.registration;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import mobi.calrono.app.helpers.PrefsHelper;

/**
 * Builds the body of the app sync request: for every account signed in on the device (each has
 * its "userDetails_" entry), the resource versions it holds, keyed by account id. An account with
 * no versions yet sends an empty object, so the server returns everything for it.
 */
public class GcmRegistry {

    private static final String DETAILS_PREFIX = "userDetails_";

    public static JSONObject buildSyncRequest(Context context) {
        JSONObject request = new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences(PrefsHelper.PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(DETAILS_PREFIX)) {
                continue;
            }
            String accountId = entry.getKey().substring(DETAILS_PREFIX.length());
            JSONObject details = PrefsHelper.getJsonObject(context, entry.getKey());
            JSONObject versions = details == null ? null : details.optJSONObject("versions");
            try {
                request.put(accountId, versions == null ? new JSONObject() : versions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return request;
    }

    public static JSONObject retrieveCachedResourcesOfAllAccounts(Context context) {
        return buildSyncRequest(context);
    }
}
