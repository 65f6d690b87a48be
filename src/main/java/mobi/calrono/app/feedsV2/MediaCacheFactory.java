package mobi.calrono.app.feedsV2;

import android.content.Context;

import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.c_2;
import com.google.android.exoplayer2.upstream.cache.q;
import com.google.android.exoplayer2.upstream.m;
import com.google.android.exoplayer2.upstream.p;
import com.google.android.exoplayer2.upstream.r;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.util.j0;

import java.io.File;

import mobi.calrono.app.fair_exports.R;

/**
 * Builds data sources that read media through one disk cache in the app cache directory under
 * "media", falling back to the network.
 */
public class MediaCacheFactory implements m.a {
    private final long maxCacheBytes;
    private final long fragmentSize;
    private Context context;
    public String cacheFileName;
    private r upstreamFactory;

    /**
     * Static, so it is shared by every factory in the process.
     */
    private static q sharedCache;

    public MediaCacheFactory(Context context, String cacheFileName, long maxCacheBytes, long fragmentSize) {
        this.context = context;
        this.maxCacheBytes = maxCacheBytes;
        this.fragmentSize = fragmentSize;
        this.cacheFileName = cacheFileName;
        String userAgent = j0.c0(context, context.getString(R.string.app_name));
        p bandwidthMeter = new p();
        this.upstreamFactory = new r(this.context, bandwidthMeter,
                new t(userAgent, bandwidthMeter));
    }

    @Override
    public m a() {
        com.google.android.exoplayer2.upstream.cache.p evictor = new com.google.android.exoplayer2.upstream.cache.p(this.maxCacheBytes);
        File cacheDir = new File(context.getCacheDir() + "/media", cacheFileName);
        // Created only on the first call. Later factories reuse it, so their cacheFileName and
        // maxCacheBytes do not change it.
        if (sharedCache == null) {
            sharedCache = new q(new File(context.getCacheDir() + "/media", cacheFileName), evictor);
        }

        // Written through CacheDataSink in fragments of fragmentSize bytes.
        return new c_2(sharedCache, upstreamFactory.a(),
                new FileDataSource(), new CacheDataSink(sharedCache, this.fragmentSize),
                3, null);
    }
}
