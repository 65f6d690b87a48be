/*
 * Holds a successful flag, a total count, a list of AttendanceUser entries and the string fields
 * that come with them.
 */
package mobi.calrono.app.eventAttendace.models

data class AttendanceUserListResponse(
        val success: Boolean,
        val total_count: Int,
        val result: ArrayList<AttendanceUser>,
        val pagination: String,
        val accountId: String,
        val userId: String,
        val register_fcm_token: String
)
