package mobi.calrono.app.systemapps.attendance;

import org.json.JSONArray;

import mobi.calrono.app.feeds.ResponseListener;

/**
 * Writes the looked-up address of the last check-in, or its coordinates when none came back, into
 * the screen's last check-in text.
 */
class ReverseGeocodeCallback implements ResponseListener {

    private final AttendanceMainActivity activity;
    private final String time;
    private final Double latitude;
    private final Double longitude;

    ReverseGeocodeCallback(AttendanceMainActivity activity, String time, Double latitude, Double longitude) {
        this.activity = activity;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public JSONArray onResponse(Object val) {
        return activity.applyLastCheckinAddress(time, latitude, longitude, val);
    }
}
