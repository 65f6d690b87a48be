package mobi.calrono.app.feedsV2.models

/**
 * A user who checked in to an event; _id also pages the check-in list.
 */
data class CheckinEventUserModel(
    var _id: String? = null,
    var name: String? = null,
    var designations: String? = null,
    var profile_pic_thumbnail: String? = null,
    var pic_color: String? = null
)
