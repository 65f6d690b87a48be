/*
 * Callback interface that receives one name string when a user is added.
 */
package mobi.calrono.app.eventAttendace;

public interface AttendanceCallback {
    void onUserAdded(String name);
}
