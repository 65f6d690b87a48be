/*
 * Holds one row of the tracking log as plain fields filled through setters, and derives its time
 * and its JSON form from them. getDate tries the timestamp first, falls back to created_at, and
 * then falls back to the epoch, so it never returns null. getFormattedTime and toJson build on
 * getDate. toJson writes coordinates only for rows of type "point".
 */
package mobi.calrono.app.tracking.trackingpointslog;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.helpers.JsonUtils;

/**
 * One stored tracking point, or an "extras" row without coordinates. Its time is the
 * "timestamp" in milliseconds, or "created_at" (yyyy-MM-dd HH:mm:ss) when the timestamp is not a
 * number.
 */
public class TrackingPoint {

    private String address;
    /**
     * Text that getDate reads as epoch milliseconds.
     */
    private String timestamp;
    /**
     * Used only when the timestamp is not a number. It is parsed as yyyy-MM-dd HH:mm:ss in the US
     * locale.
     */
    private String createdAt;
    private int interval;
    private String activity;
    /**
     * Picks the marker colour on the map tab.
     */
    private boolean relevant;
    private String accuracy;
    private double distance;
    private double speed;
    /**
     * "point" rows carry coordinates. Rows of any other type are handled as having none.
     */
    private String type;
    private double longitude;
    private double latitude;
    /**
     * Shown first in list rows and marker titles.
     */
    private int serial;
    private String event;

    public Date getDate() {
        try {
            // Long.parseLong also throws NumberFormatException for null, so a missing timestamp
            // takes the same fallback as a non-numeric one.
            return new Date(Long.parseLong(timestamp));
        } catch (NumberFormatException e) {
            try {
                // A null createdAt makes parse throw NullPointerException. That case is caught
                // below together with text in the wrong format.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(createdAt);
            } catch (ParseException | NullPointerException ex) {
                // The epoch is returned when neither field yields a time.
                return new Date(0);
            }
        }
    }

    /**
     * The time as the from/to views show it: "dd-MM-yyyy hh:mm a".
     */
    public String getFormattedTime() {
        // A new formatter is built on each call, so no instance is shared between threads. The
        // am/pm marker follows the device locale.
        return new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault()).format(getDate());
    }

    /**
     * The keys Maps2Activity reads for one point.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "serial", serial);
        // type is dereferenced here, so it must be set before toJson is called.
        if (type.equals("point")) {
            JsonUtils.putValue(json, "latitude", latitude);
            JsonUtils.putValue(json, "longitude", longitude);
        }
        // The date goes out as pre-formatted text, not as the raw timestamp.
        JsonUtils.putValue(json, "date", getFormattedTime());
        JsonUtils.putValue(json, "activity", activity);
        JsonUtils.putValue(json, "event", event);
        JsonUtils.putValue(json, "accuracy", accuracy);
        JsonUtils.putValue(json, "distance", distance);
        JsonUtils.putValue(json, "address", address);
        return json;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public boolean isRelevant() {
        return relevant;
    }

    public void setRelevant(boolean relevant) {
        this.relevant = relevant;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getSerial() {
        return serial;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
