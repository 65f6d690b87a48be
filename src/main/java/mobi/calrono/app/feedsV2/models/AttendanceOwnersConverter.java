/*
 * Converts a list of AttendanceOwners to a JSON string with Gson and back, so the list can be kept
 * as one text value. A null input in either direction gives null instead of an exception.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class AttendanceOwnersConverter {

    public String fromArray(List<AttendanceOwners> attendanceOwners) {
        if (attendanceOwners == null) {
            return (null);
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // writes and reads each entry as AttendanceOwners rather than as a generic map.
        Type type = new TypeToken<List<AttendanceOwners>>() {
        }.getType();

        String json = gson.toJson(attendanceOwners, type);
        return json;
    }

    public List<AttendanceOwners> toAttendanceOwnersList(String attendanceOwnersString) {
        if (attendanceOwnersString == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<AttendanceOwners>>() {
        }.getType();
        List<AttendanceOwners> attendanceOwnersList = gson.fromJson(attendanceOwnersString, type);
        return attendanceOwnersList;
    }
}
