/*
 * Obtains one usable location fix and hands it to a GeoFenceListener. startLocationUpdates first
 * reuses a cached fix shared by all instances if that fix is recent enough. Otherwise it starts
 * high-accuracy fused updates, and each result passes through handleNewLocation. That method
 * accepts a fix under 500 m accuracy, or any fix after five rejections; it then notifies the
 * listener, caches the fix and stops the updates. The Activity constructor also prompts for GPS
 * and permission, while the Context constructor does not.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mobi.calrono.app.helpers.JsonUtils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class LocationHelper {
  private static int REQUEST_LOCATION_PERMISSION = 201;
  /**
   * Shared by all instances: the last accepted fix, which getLastKnownLocation reuses while it is
   * recent.
   */
  private static Location lastLocation;
  private FusedLocationProviderClient fusedLocationClient;
  private LocationRequest locationRequest;
  private LocationCallback locationCallback;
  private Context context;
  private Activity activity;
  private Fragment fragment;
  /**
   * Counts fixes rejected for accuracy on this instance. Nothing resets it, so once it reaches 5
   * every later fix is accepted.
   */
  private int retryCount = 0;
  private GeoFenceListener listener;
  private String source;

  /**
   * Example: a fix taken 45 seconds ago is still valid at 10 m/s with its 60 s window, but stale
   * at 20 m/s with a 30 s window. With no cached fix, the answer is false.
   */
  private static boolean isLastLocationRecent()
  {
    if (lastLocation != null) {
      DateTime persisted = new DateTime(lastLocation.getTime());
      DateTime now = new DateTime();
      // speed is in m/s; a fast-moving fix stays valid for a shorter time
      int validisy = lastLocation.getSpeed() > 15 ? 30 : 60;
      int secs = Seconds.secondsBetween(persisted, now).getSeconds();
      return secs <= validisy;
    }
    return false;
  }

  /**
   * Asks for GPS to be turned on unless the activity is finishing. It then requests fine location
   * only when neither fine nor coarse access is granted. Without an activity, as with the Context
   * constructor, nothing happens.
   */
  private void requestLocationPermission() {
    if (activity != null) {
      // ask the user to turn on GPS

      if (!activity.isFinishing()) {
        JsonUtils.ensureGpsEnabled(activity);
      }
      int finePermissionCheck = ContextCompat.checkSelfPermission(activity,
          Manifest.permission.ACCESS_FINE_LOCATION);
      int coarsePermissionCheck = ContextCompat.checkSelfPermission(activity,
          Manifest.permission.ACCESS_COARSE_LOCATION);
      if (finePermissionCheck != PackageManager.PERMISSION_GRANTED
          && coarsePermissionCheck != PackageManager.PERMISSION_GRANTED) {
        // Requesting through the fragment makes the result arrive at that fragment rather than at
        // the activity.
        if (fragment != null) {
          fragment.requestPermissions(
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              REQUEST_LOCATION_PERMISSION);
        } else {
          ActivityCompat.requestPermissions(
              activity,
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              REQUEST_LOCATION_PERMISSION);
        }
      }
    }
  }


  /**
   * Built once per instance: high accuracy, with updates normally every 1000 ms and at most every
   * 500 ms.
   */
  private void createLocationRequest() {
    if (locationRequest == null) {
      locationRequest = LocationRequest.create();
      Log.d("fieldapp", "Created new LocationRequest #"+locationRequest);
      locationRequest.setFastestInterval(500);
      locationRequest.setInterval(1000);
      locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

  }

  /**
   * Example: three fixes at 800 m accuracy raise retryCount to 3; a fix at 40 m is then accepted,
   * the listener is called, the fix is cached and updates are stopped.
   */
  private void handleNewLocation(Location location) {


    Log.v("fieldapp", "LocationHelper.handleNewLocation");

    // Re-request location if less accurate
    // Last Known may not be accurate all the time (on android)
    // Too large accuracies are kept at bay for stopping too many location participating in wrecking entries
    if ((location.getAccuracy() < 500F ||
        retryCount >= 5)) {

      // drop the activity reference so it can be garbage collected
      this.activity = null;

      // The listener runs before the fix is cached, so getLastKnownLocation called inside the
      // listener still returns the previous cached fix.
      listener.onLocationChanged(location);

      // Save it
      lastLocation = location;

      //Kill location request
      stopLocationUpdates();

      // Logs to Crashlytics when the fix was accepted only because the retry limit had been
      // reached.
      if (retryCount >= 5) {
        FirebaseCrashlytics.getInstance().log("Retry Counter Exceeded");
      }
    } else {
      retryCount++;
    }

  }

  /**
   * Returns the cached fix only while isLastLocationRecent holds, otherwise null.
   */
  public static Location getLastKnownLocation() {
    return (LocationHelper.isLastLocationRecent()) ? lastLocation : null;
  }

  private boolean hasLocationPermission() {
    // check for permissions before initialising location provider
    // and kicking off location updates.
    return ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        ||
        ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  public void startLocationUpdates() {
    // Return last known location if it is valid or have a callback for location activity to kick off
    // as an async thing.

    Log.d("fieldapp", "LocationHelper.initLocationRetrieval() called on LocationHelper Instance #"+this);
    Location location = getLastKnownLocation();
    if (location != null) {
      Log.d("fieldapp","last known location, VALID");
      this.handleNewLocation(location);
    } else {

      //We need stop pending locations listens
      this.stopLocationUpdates();

      // instantiate once
      if (fusedLocationClient == null) {
        // The client and its callback are created once per instance. Repeated calls reuse the same
        // callback, which the stop call above removes before it is registered again.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        Log.d("fieldapp", "Created new FusedLocationClient #"+fusedLocationClient);
        locationCallback = new LocationCallback() {
          @Override
          public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Log.d("fieldapp", "LocationHelper.mLocationCallback: source" + source);
            // Each result is handed on using only its most recent location.
            if (locationResult != null) {
              LocationHelper.this.handleNewLocation(locationResult.getLastLocation());
            }
          }
        };
      }

      // Without fine or coarse permission, the method ends here after creating the client; no
      // update is requested and the listener is not called.
      if (!this.hasLocationPermission()) {
        return;
      }
      createLocationRequest();
      // Results are delivered on the looper of the thread that called this method.
      fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }
  }

  /**
   * Does nothing until startLocationUpdates has created the client and callback.
   */
  public void stopLocationUpdates() {
    if (fusedLocationClient != null && locationCallback != null) {
      fusedLocationClient.removeLocationUpdates(locationCallback);
    }
  }
  /**
   * Keeps the application context for the location client, and keeps the activity only for the GPS
   * prompt and permission request made here at once; handleNewLocation later clears the activity
   * reference.
   */
  public LocationHelper(Activity activity, GeoFenceListener listener, String source) {
    this.activity = activity;
    this.context = activity.getApplicationContext();
    this.listener = listener;
    this.source = source;
    this.requestLocationPermission();
  }

  /**
   * Makes no GPS prompt or permission request, so startLocationUpdates delivers a fix only if
   * permission was already granted or a recent cached fix exists.
   */
  public LocationHelper(Context context, GeoFenceListener listener, String source) {
    this.context = context;
    this.listener = listener;
    this.source = source;
  }


}
