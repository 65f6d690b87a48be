package mobi.calrono.app.feedsV2.models

/**
 * A user tagged in a post's text.
 */
data class UserTagModel(
    var _id: String? = null,
    var name: String? = null
)
