/*
 * start first checks that Play services are available and then that fine or coarse location is
 * granted. If either check fails it reports an error GeoFenceResult and stops there; otherwise
 * startUpdates registers a fused-provider callback on the main looper. The client and callback are
 * created once and reused, and the updating flag records whether the callback is registered, so
 * stopUpdates unregisters only a live one. getMissingPermissions is separate from these checks: it
 * lists each permission not granted, while start needs only one of fine or coarse.
 */
package mobi.calrono.app.systemapps.attendance;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.GeoFenceListener;

import org.json.JSONObject;

/**
 * Location fixes for a GeoFenceListener. Each fix goes to onLocationChanged. In single-fix mode
 * the first fix also ends the updates and is reported once more as a GeoFenceResult; a missing
 * Play services or location permission is reported the same way, as an error.
 */
public class GeoFenceLocator {
    private Context context;
    private GeoFenceListener listener;
    private String source;
    private boolean singleFix;
    private String accountId;
    private boolean foregroundOnly;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * True only from a request that did not throw until the next stopUpdates; it decides whether
     * removeLocationUpdates is called.
     */
    private boolean updating;

    public GeoFenceLocator(Context context, GeoFenceListener listener, String source, boolean singleFix, String accountId) {
        // With foregroundOnly true, background location is never listed as missing.
        this(context, listener, source, singleFix, accountId, true);
    }

    /**
     * With foregroundOnly false, background location counts as a missing permission too (from
     * Android 10 on).
     */
    public GeoFenceLocator(Context context, GeoFenceListener listener, String source, boolean singleFix, String accountId, boolean foregroundOnly) {
        // Only the application context is kept, so the locator does not hold on to an activity
        // that was passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.source = source;
        this.singleFix = singleFix;
        this.accountId = accountId;
        this.foregroundOnly = foregroundOnly;
    }

    public ArrayList<String> getMissingPermissions() {
        // Each permission is checked on its own. For example, with coarse granted, fine denied and
        // foregroundOnly false on Android 10 or later without background location, the list is
        // fine and background.
        ArrayList<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!foregroundOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return missing;
    }

    private boolean hasLocationPermission() {
        // One of fine or coarse is enough here, unlike getMissingPermissions, which lists each one
        // that is missing.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks Play services and permission first; either one missing ends the run with an error
     * result and no updates.
     */
    public void start() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            JSONObject error = new JSONObject();
            JsonUtils.put(error, "play_services", false);
            listener.onGeoFenceResult(new GeoFenceResult(null, error));
            return;
        }
        if (!hasLocationPermission()) {
            JSONObject error = new JSONObject();
            JsonUtils.put(error, "permission", false);
            listener.onGeoFenceResult(new GeoFenceResult(null, error));
            return;
        }
        startUpdates();
    }

    public void stop() {
        stopUpdates();
    }

    public void fetchLocation() {
        start();
    }

    public void startUpdates() {
        // Without permission this returns with no result at all, unlike start, which reports an
        // error.
        if (!hasLocationPermission()) {
            return;
        }
        // Built on first use and kept, so a later stopUpdates removes the same callback object
        // that was registered.
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (locationResult != null) {
                        // Only the newest fix of a batch is handled; earlier ones in the same
                        // result are dropped.
                        handleLocation(locationResult.getLastLocation());
                    }
                }
            };
        }
        // A second start while running would register the callback twice.
        stopUpdates();
        // Asks for a fix about every second, accepting them as often as every half second, at high
        // accuracy; without singleFix they keep coming until stop.
        LocationRequest request = LocationRequest.create()
                .setInterval(1000)
                .setFastestInterval(500)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Log.d("fieldapp", "GeoFenceLocator.startUpdates: source " + source);
        try {
            // Passing the main looper makes every callback, and so every listener call, run on the
            // main thread.
            locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            // Reached only when the request did not throw, so a SecurityException leaves updating
            // false and a later stopUpdates does nothing.
            updating = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopUpdates() {
        if (locationClient != null && locationCallback != null && updating) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        // Cleared even when nothing was registered, so repeated stops have no effect.
        updating = false;
    }

    private void handleLocation(Location location) {
        if (location == null) return;
        listener.onLocationChanged(location);
        if (singleFix) {
            // Updates stop before the result is reported, so a listener that starts the locator
            // again from onGeoFenceResult keeps its new registration.
            stopUpdates();
            listener.onGeoFenceResult(new GeoFenceResult(location, null));
        }
    }
}
