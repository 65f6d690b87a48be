package mobi.calrono.app.systemapps.attendance;

import android.location.Location;

import org.json.JSONObject;

/**
 * Outcome of one GeoFenceLocator run: the fix, or an error object naming what was missing
 * ("play_services" or "permission" set to false).
 */
public class GeoFenceResult {
    private Location location;
    private JSONObject error;

    public GeoFenceResult(Location location, JSONObject error) {
        this.location = location;
        this.error = error;
    }

    public Location getLocation() {
        return location;
    }

    public JSONObject getError() {
        return error;
    }
}
