package mobi.calrono.app.systemapps.tracking;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;

/**
 * Builds the tracking records stored beside attendance actions: where and when a session started,
 * stopped or checked in. Each record gets a temp_id that ties it to the action it belongs to.
 */
public class TrackingActions {

    public static JSONObject createLoginAction(Context context, Location location, String accountId) {
        return build("login", context, location, accountId);
    }

    /**
     * auto marks a logout made by the app (for example after the workday ended), not by the user.
     */
    public static JSONObject createLogoutAction(Location location, Context context, String accountId, boolean auto) {
        JSONObject action = build("logout", context, location, accountId);
        JsonUtils.putJson(action, "auto_logout", auto);
        return action;
    }

    public static JSONObject createCheckinAction(Location location, Context context, String accountId) {
        return build("checkin", context, location, accountId);
    }

    private static JSONObject build(String action, Context context, Location location, String accountId) {
        Date now = new Date();
        JSONObject json = new JSONObject();
        JsonUtils.putJson(json, "temp_id", UUID.randomUUID().toString());
        JsonUtils.putJson(json, "action", action);
        JsonUtils.putJson(json, "type", "tracking");
        JsonUtils.putJson(json, "action_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
        JsonUtils.putJson(json, "at", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).format(now));
        JsonUtils.putJson(json, "accountId", accountId);
        JsonUtils.putJson(json, "user", PrefsHelper.getUserId(context));
        if (location != null) {
            JSONObject point = new JSONObject();
            JSONArray coordinates = new JSONArray();
            try {
                coordinates.put(location.getLongitude());
                coordinates.put(location.getLatitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
            JsonUtils.putJson(point, "type", "Point");
            JsonUtils.putJson(point, "coordinates", coordinates);
            JsonUtils.putJson(json, "location", point);
            JsonUtils.putJson(json, "accuracy", location.getAccuracy());
        }
        return json;
    }
}
