/*
 * Registers for location updates from one provider, hands the first acceptable fix to a
 * GeoFenceListener, then stops listening. start schedules a timeout on a Timer and registers this
 * object with the LocationManager. Either an accepted fix or the timeout ends in stop, which
 * removes updates and cancels the timer. The scheduled flag is set on the first start and never
 * cleared, so later calls to start do nothing.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.LocationPermissions;

import org.joda.time.DateTime;

public class SingleLocationFinder implements LocationListener {
    private LocationManager locationManager;
    private Context context;
    private GeoFenceListener callback;
    private int retryCount = 0;
    private String provider = LocationManager.NETWORK_PROVIDER;
    private final Timer timer = new Timer();
    private boolean scheduled = false;
    /**
     * When the timeout fires, stop runs without calling the callback, so a timed-out search
     * delivers no location.
     */
    private TimerTask timeoutTask = new TimerTask() {
        public void run() {
            stop();
        }
    };

    SingleLocationFinder(Context context, GeoFenceListener callback, String provider) {
        this.context = context;
        this.callback = callback;
        this.provider = provider;
    }

    private void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        // A cancelled Timer cannot be scheduled again, so each instance can time out only once.
        this.timer.cancel();
        if (timeoutTask != null) this.timeoutTask.cancel();
    }

    private void scheduleTimeout(long delayInMillis) {
        try {
            this.scheduled = true;
            this.timer.schedule(this.timeoutTask, new DateTime().plus(delayInMillis).toDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void start(long delayInMillis) {
        if (!this.scheduled) {
            this.scheduleTimeout(delayInMillis);

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (!LocationPermissions.check(this.context)) {
                // Asks for updates at most every 100 ms, with no minimum distance.
                locationManager.requestLocationUpdates(provider, 100, 0,this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates delivered before start has set locationManager are ignored.
        if (locationManager == null) return;

        // Accept an accurate fix, or any fix once five inaccurate ones have been skipped.
        if (location == null) {
            stop();
        } else if (location.getAccuracy() < 100.0f || this.retryCount >= 5) {
            stop();

            this.callback.onLocationChanged(location);
        } else {
            this.retryCount++;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(context, R.string.location_enabled, Toast.LENGTH_SHORT).show();

        // Registers again with the stored provider, not the one just enabled, and only if start
        // has already run.
        if (locationManager != null && !LocationPermissions.check(this.context))
            locationManager.requestLocationUpdates(this.provider, 100, 0,this);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
