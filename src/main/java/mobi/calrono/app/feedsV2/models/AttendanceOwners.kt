package mobi.calrono.app.feedsV2.models

/**
 * A user who may mark attendance for an event.
 */
data class AttendanceOwners(
    var _id: String? = null,
    var name: String? = null
)
