/*
 * Wraps a single id string that can be reassigned.
 */
package mobi.calrono.app.eventAttendace.models

data class AttendanceUserParams(
        var id: String
)
