package mobi.calrono.app.newfeeds

import android.net.Uri
import com.google.android.exoplayer2.source.b0
import com.google.android.exoplayer2.source.r
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.y1.h_2
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.MediaCacheFactory

/**
 * Single shared instance through the lazy companion property.
 */
class VideoDataSource private constructor() {
    private var cacheDataSource: MediaCacheFactory? = null

    
    
    fun createMediaSource(uri: Uri, cacheFileName: String?): b0 {
        // Without a cache name, data comes straight from a DefaultDataSourceFactory with user
        // agent "ua", and nothing is cached.
        if (cacheFileName == null) {
            val dataSourceFactory = DefaultDataSourceFactory(
                CalronoApplication.getInstance().applicationContext, "ua"
            )

            return r(
                uri,
                dataSourceFactory,
                h_2(),
                null,
                null
            )
        } else {
            // 100 * 1024 * 1024 = 104,857,600 and 5 * 1024 * 1024 = 5,242,880, as Long. Each
            // cached call replaces the stored factory.
            cacheDataSource = MediaCacheFactory(CalronoApplication.getInstance().applicationContext, cacheFileName, (100 * 1024 * 1024).toLong(), (5 * 1024 * 1024).toLong())
            return r(
                uri,
                cacheDataSource!!,
                h_2(),
                null,
                null
            )
        }

    }

    companion object {
        @JvmStatic
        val instance: VideoDataSource by lazy {
            VideoDataSource()
        }
    }
}
