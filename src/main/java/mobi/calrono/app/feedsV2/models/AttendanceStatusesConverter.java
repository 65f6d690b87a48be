/*
 * Turns a list of AttendanceStatuses into Gson JSON text and back, passing null straight through
 * in both directions so an absent list stays absent.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class AttendanceStatusesConverter {

    public String fromArray(List<AttendanceStatuses> attendanceStatuses) {
        if (attendanceStatuses == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<AttendanceStatuses>>() {
        }.getType();

        String json = gson.toJson(attendanceStatuses, type);
        return json;
    }

    public List<AttendanceStatuses> toStatusList(String attendanceStatusesString) {
        if (attendanceStatusesString == null) {
            return (null);
        }
        Gson gson = new Gson();
        // Parsing needs the full List<AttendanceStatuses> type; with a raw List, Gson would build
        // its own map objects as elements, and later casts to AttendanceStatuses would fail.
        Type type = new TypeToken<List<AttendanceStatuses>>() {
        }.getType();
        List<AttendanceStatuses> attendanceStatuses = gson.fromJson(attendanceStatusesString, type);
        return attendanceStatuses;
    }
}
