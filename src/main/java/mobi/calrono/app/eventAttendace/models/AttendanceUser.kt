package mobi.calrono.app.eventAttendace.models

/**
 * One attendee or participant of an event as the attendee list returns it. status holds the ids
 * of the attendance statuses marked for the user; seq_id is the paging cursor of the list.
 */
data class AttendanceUser(
        var _id: String? = null,
        var name: String? = null,
        var designations: String? = null,
        var type: String? = null,
        var status: String = "",
        var pic_color: String? = null,
        var profile_pic_thumbnail: String? = null,
        var profile_pic_original: String? = null,
        var seq_id: String? = null
)
