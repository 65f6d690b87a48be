/*
 * Fences collect in a list until register, which checks fine-location permission and sends them
 * all in one request; removeGeofences drops fences by id. Each account and module pair gets its
 * own PendingIntent, so registering again for that pair updates the extras of the same intent.
 * Each call reports its outcome once to the callback when one was given, including the early
 * refusal in register.
 */
package mobi.calrono.app.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.systemapps.attendance.notifier.NotifierReceiver;

/**
 * Registers and removes circular geofences with Play services. Fences are collected with
 * addGeofence and registered together; their transitions reach NotifierReceiver with the account,
 * module and action given to register. The callback hears whether the request went through.
 */
public class GeofenceManager {

    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final Context context;
    private final ResultCallback callback;
    private final GeofencingClient client;
    private final List<Geofence> fences = new ArrayList<>();

    public GeofenceManager(Context context, ResultCallback callback) {
        // The application context is kept so the manager does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.client = LocationServices.getGeofencingClient(this.context);
    }

    /**
     * transitionTypes is a mask of Geofence.GEOFENCE_TRANSITION_* values.
     */
    public void addGeofence(String id, double latitude, double longitude, float radius, long durationMillis, int transitionTypes) {
        // The list is not cleared by register, so a later register sends earlier fences again
        // along with new ones. Radius is in metres; a durationMillis of Geofence.NEVER_EXPIRE
        // keeps the fence until it is removed.
        fences.add(new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(durationMillis)
                .setTransitionTypes(transitionTypes)
                .build());
    }

    /**
     * The lint warning is silenced because hasLocationPermission is checked just before the call.
     */
    @SuppressLint("MissingPermission")
    public void register(String accountId, String module, String action) {
        // Nothing is sent when there are no fences or no permission; the callback hears false at
        // once.
        if (fences.isEmpty() || !hasLocationPermission()) {
            report(false);
            return;
        }
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(fences)
                .build();
        client.addGeofences(request, pendingIntent(accountId, module, action))
                .addOnSuccessListener(v -> report(true))
                .addOnFailureListener(e -> report(false));
    }

    public void removeGeofences(List<String> ids, String module, String accountId) {
        client.removeGeofences(ids)
                .addOnSuccessListener(v -> report(true))
                .addOnFailureListener(e -> report(false));
    }

    private PendingIntent pendingIntent(String accountId, String module, String action) {
        Intent intent = new Intent(context, NotifierReceiver.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("module", module);
        intent.putExtra("attendance_notification_action_key", action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 mutability must be stated, and a mutable intent lets Play services add
        // the transition details to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The request code is the hash of "account:module", so each pair keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras when the pair registers
        // again.
        return PendingIntent.getBroadcast(context, (accountId + ":" + module).hashCode(), intent, flags);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void report(boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
