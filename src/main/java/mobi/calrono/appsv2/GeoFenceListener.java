package mobi.calrono.appsv2;

import android.location.Location;

import mobi.calrono.app.systemapps.attendance.GeoFenceResult;
import mobi.calrono.app.systemapps.attendance.LocationStatus;

/**
 * Receives location fixes and geo-fence results. Finders report a fix through onLocationChanged
 * and a result through onGeoFenceResult; these pass it on to the other names a listener may
 * override instead.
 */
public interface GeoFenceListener {

    default void onLocationChanged(Location location) {
        onLocationFetched(location);
        onLocationReceived(location);
        onLocation(location);
        onLocationFound(location);
    }

    default void onLocationFetched(Location location) {
    }

    default void onLocationReceived(Location location) {
    }

    default void onLocation(Location location) {
    }

    default void onLocationFound(Location location) {
    }

    default void onGeoFenceResult(GeoFenceResult result) {
        onResult(result);
    }

    default void onResult(GeoFenceResult result) {
    }

    default void onStatusChanged(LocationStatus status) {
    }
}
