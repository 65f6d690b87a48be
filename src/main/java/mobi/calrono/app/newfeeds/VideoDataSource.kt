/*
 * Builds ExoPlayer progressive media sources for a URI through one lazily created shared instance.
 * A null cache file name gives a plain `DefaultDataSourceFactory` source. Otherwise a
 * `MediaCacheFactory` is created for that name on every call.
 */
package mobi.calrono.app.newfeeds

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.MediaCacheFactory

class VideoDataSource private constructor() {
    /**
     * Overwritten on each cached call, so it only holds the factory from the most recent one.
     */
    private var cacheDataSource: MediaCacheFactory? = null

    
    
    fun createMediaSource(uri: Uri, cacheFileName: String?): MediaSource {
        if (cacheFileName == null) {
            val dataSourceFactory = DefaultDataSourceFactory(
                CalronoApplication.getInstance().applicationContext, "ua"
            )

            return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        } else {
            // The size arguments work out to 104,857,600 and 5,242,880. They are multiplied as
            // Int, which fits, and then widened to Long.
            cacheDataSource = MediaCacheFactory(CalronoApplication.getInstance().applicationContext, cacheFileName, (100 * 1024 * 1024).toLong(), (5 * 1024 * 1024).toLong())
            return ProgressiveMediaSource.Factory(cacheDataSource!!).createMediaSource(MediaItem.fromUri(uri))
        }

    }

    companion object {
        @JvmStatic
        val instance: VideoDataSource by lazy {
            VideoDataSource()
        }
    }
}
