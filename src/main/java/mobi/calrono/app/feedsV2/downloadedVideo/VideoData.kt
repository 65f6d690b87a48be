package mobi.calrono.app.feedsV2.downloadedVideo

sealed class VideoData {
    /**
     * A saved video file; thumbPath is null when no thumbnail file exists beside it.
     */
    data class VideoItem(
        val path: String,
        val id: String,
        val thumbPath: String?
    ) : VideoData()
}
