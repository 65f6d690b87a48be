/*
 * Callback interface that delivers an AttendanceUser together with an action string.
 */
package mobi.calrono.app.eventAttendace;

import mobi.calrono.app.eventAttendace.models.AttendanceUser;

public interface AttendanceUserCallback {
    void onUserAttendance(AttendanceUser attendanceUser, String action);
}
