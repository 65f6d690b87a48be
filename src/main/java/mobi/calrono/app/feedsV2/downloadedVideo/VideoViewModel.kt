/*
 * Loads the saved-video list once, synchronously, when the model is constructed, and exposes it as
 * LiveData; nothing here reloads it.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class VideoViewModel(application: Application) : AndroidViewModel(application) {
    private val loader = VideoLoader(getApplication())
    val videos = MutableLiveData<ArrayList<VideoData.VideoItem>>()

    init {
        videos.value = loader.loadVideos()
    }
}
