package mobi.calrono.appsv2;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.tracking.TrackingActions;

/**
 * Saves what the attendance screen creates: check-ins, activity records for the tracking log, and
 * the state of the tracking record of the last action. Also the small location helpers the screen
 * needs (location on, location to and from JSON, marker icons, the pulse animation).
 */
public class CreationSaver {

    public static boolean isLocationOn(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Stores a check-in at the fix, with "NA" as its address until one is looked up.
     */
    public static long saveCheckin(Context context, Location location, String accountId, String source) {
        JSONObject checkin = TrackingActions.createCheckinAction(location, context, accountId);
        JsonUtils.putJson(checkin, "address", "NA");
        JsonUtils.putJson(checkin, "source", source);
        return AppDatabase.getInstance(context).insertTrackingAction(checkin, checkin.optString("temp_id"), accountId);
    }

    /**
     * Adds a row to the day's tracking log, the list RawTrackingPointsActivity shows.
     */
    public static void recordActivity(Context context, String activity, String event, Location location, Date time,
                                      String address, String accountId, String extras, boolean relevant) {
        JSONObject point = new JSONObject();
        JsonUtils.putJson(point, "activity", activity);
        JsonUtils.putJson(point, "event", event);
        JsonUtils.putJson(point, "address", address);
        JsonUtils.putJson(point, "timestamp", String.valueOf(time.getTime()));
        JsonUtils.putJson(point, "created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time));
        JsonUtils.putJson(point, "relevant", relevant ? 1 : 0);
        JsonUtils.putJson(point, "extras", extras);
        if (location != null) {
            JsonUtils.putJson(point, "latitude", location.getLatitude());
            JsonUtils.putJson(point, "longitude", location.getLongitude());
            JsonUtils.putJson(point, "accuracy", location.getAccuracy());
            JsonUtils.putJson(point, "speed", location.getSpeed());
            JsonUtils.putJson(point, "distance", distanceFromLast(context, time, accountId, location));
        }
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time));
        values.put("mode", 0);
        values.put("time", String.valueOf(time.getTime()));
        values.put("data", point.toString());
        AppDatabase.getInstance(context).getWritableDatabase().insert("tracking_points", null, values);
    }

    /**
     * Metres from the day's last earlier point with coordinates, 0 for the day's first.
     */
    private static float distanceFromLast(Context context, Date time, String accountId, Location location) {
        JSONArray points = AppDatabase.getInstance(context).getTrackingPoints(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time), accountId);
        float[] distance = new float[1];
        for (int i = 0; i < points.length(); i++) {
            JSONObject earlier = points.optJSONObject(i);
            if (earlier.has("longitude") && earlier.optLong("timestamp") <= time.getTime()) {
                Location.distanceBetween(earlier.optDouble("latitude"), earlier.optDouble("longitude"),
                        location.getLatitude(), location.getLongitude(), distance);
            }
        }
        return distance[0];
    }

    /**
     * New actions wait for upload, so the pending-actions notifier may show for the account.
     */
    public static void markSynced(Context context, String accountId) {
        Attnd.putLongPref(context, "attendace_sync_flag", 1, accountId);
    }

    /**
     * Keeps the tracking record of the last login or logout, and its error if it has one.
     */
    public static void saveResponse(Context context, JSONObject response, String accountId) {
        Attnd.putStringPref(context, "tracking_response", response.toString(), accountId);
        if (response.has("error")) {
            Attnd.putStringPref(context, "tracking_error", response.optString("error"), accountId);
        }
    }

    /**
     * The error of the last tracking record, or null.
     */
    public static String getTrackingError(Context context, String accountId) {
        return Attnd.getStringPref(context, "tracking_error", accountId);
    }

    public static void resetTracking(Context context, String accountId) {
        Attnd.removePref(context, "tracking_error", accountId);
    }

    public static JSONObject locationToJson(Location location) {
        JSONObject json = new JSONObject();
        if (location == null) {
            return json;
        }
        JsonUtils.putJson(json, "provider", location.getProvider());
        JsonUtils.putJson(json, "latitude", location.getLatitude());
        JsonUtils.putJson(json, "longitude", location.getLongitude());
        JsonUtils.putJson(json, "accuracy", location.getAccuracy());
        JsonUtils.putJson(json, "time", location.getTime());
        return json;
    }

    public static Location jsonToLocation(JSONObject json) {
        if (json == null || !json.has("latitude")) {
            return null;
        }
        Location location = new Location(json.optString("provider", "fused"));
        location.setLatitude(json.optDouble("latitude"));
        location.setLongitude(json.optDouble("longitude"));
        location.setAccuracy((float) json.optDouble("accuracy", 0));
        location.setTime(json.optLong("time"));
        return location;
    }

    /**
     * A map marker icon drawn from a drawable, vector ones included.
     */
    public static BitmapDescriptor getMarkerIcon(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return BitmapDescriptorFactory.defaultMarker();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Scales the view around its centre from (fromX, fromY) to (toX, toY), over and over.
     */
    public static void animateScale(View view, float fromX, float fromY, float toX, float toY, int duration) {
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    /**
     * Keeps a record created from another app's action (its creation_source names the app,
     * action and stage) on the device as an offline record of the target app, to be sent with
     * the next sync.
     */
    public static void save(Context context, JSONObject record, String accountId) {
        JSONObject source = record.optJSONObject("creation_source");
        String appId = source != null ? source.optString("app_id") : "";
        mobi.calrono.app.db.AppDatabase.getInstance(context).saveReport(appId, accountId, record, "offline");
    }
}
