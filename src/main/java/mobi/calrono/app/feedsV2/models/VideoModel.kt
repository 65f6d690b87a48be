package mobi.calrono.app.feedsV2.models

/**
 * A video as it is sent with a new post.
 */
data class VideoModel(
    var _id: String? = null,
    var filename: String? = null,
    var filepath: String? = null,
    var thumbnail: String? = null
)
