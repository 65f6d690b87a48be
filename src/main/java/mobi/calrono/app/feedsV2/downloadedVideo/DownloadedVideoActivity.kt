/*
 * Hosts the saved-video screen: it inflates the activity layout and places a single
 * VideoListFragment, tagged "videos", in the holder container, replacing any fragment already
 * there.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.os.Bundle
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R

class DownloadedVideoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_video)

        val fragment = VideoListFragment()
        val tx = this.supportFragmentManager.beginTransaction()
        tx.replace(R.id.holder, fragment, "videos")
        tx.commit()
    }

    override fun getScreenName(): String = ""
}
