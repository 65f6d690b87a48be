/*
 * Builds ExoPlayer data sources that read media through one on-disk cache shared by the whole
 * process. Data the cache lacks is fetched over HTTP with the app-name user agent. The cache is
 * made on the first createDataSource call, under the app cache dir's media folder, with
 * least-recently-used eviction above maxCacheBytes.
 */
package mobi.calrono.app.feedsV2;

import android.content.Context;

import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

import mobi.calrono.app.fair_exports.R;

public class MediaCacheFactory implements DataSource.Factory {
    private final long maxCacheBytes;
    private final long fragmentSize;
    private Context context;
    public String cacheFileName;
    private DefaultDataSourceFactory upstreamFactory;

    /**
     * Because this is static, the directory and size limit of the first factory to create it apply
     * to every later factory, whatever cacheFileName or maxCacheBytes those were given.
     */
    private static SimpleCache sharedCache;

    public MediaCacheFactory(Context context, String cacheFileName, long maxCacheBytes, long fragmentSize) {
        this.context = context;
        this.maxCacheBytes = maxCacheBytes;
        this.fragmentSize = fragmentSize;
        this.cacheFileName = cacheFileName;
        String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        this.upstreamFactory = new DefaultDataSourceFactory(this.context, bandwidthMeter,
                new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
    }

    @Override
    public DataSource createDataSource() {
        // A new evictor is made on each call, but it is used only when the shared cache is first
        // created.
        com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor evictor = new com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor(this.maxCacheBytes);
        File cacheDir = new File(context.getCacheDir() + "/media", cacheFileName);
        // Locking on the class makes concurrent first calls create a single cache instance.
        synchronized (MediaCacheFactory.class) {
            if (sharedCache == null) {
                sharedCache = new SimpleCache(new File(context.getCacheDir() + "/media", cacheFileName), evictor);
            }
        }

        // FileDataSource reads cached data, and CacheDataSink writes new data in files of
        // fragmentSize bytes. No event listener is set.
        return new CacheDataSource(sharedCache, upstreamFactory.createDataSource(),
                new FileDataSource(), new CacheDataSink(sharedCache, this.fragmentSize),
                3, null);
    }
}
