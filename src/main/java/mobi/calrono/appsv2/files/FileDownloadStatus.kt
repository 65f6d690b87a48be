/*
 * Tracks download states keyed by URL and publishes each change through statusLiveData.
 * addDownload stores a new state. On each completion broadcast, the receiver from
 * registerDownloadReceiver asks DownloadManager for the id's status and finds the id's URL in the
 * map. updateStatus then changes the stored state in place and posts it again. One shared instance
 * holds the map, so DocumentDownloader and the receiver see the same entries.
 */
package mobi.calrono.appsv2.files

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import mobi.calrono.app.CalronoApplication
import java.util.HashMap

class FileDownloadStatus {
    val statusLiveData = MutableLiveData<FileDownloadState>()
    private val downloadMap = HashMap<String, FileDownloadState>()

    companion object {
        private var instance: FileDownloadStatus? = null
        fun getInstance(): FileDownloadStatus {
            if (instance == null) {
                instance = FileDownloadStatus()
            }
            return instance!!
        }

        private val pendingStatus = "pending"
        val downloadingStatus = "downloading"
        private val pausedStatus = "paused"
        val successStatus = "success"
        private val failedStatus = "failed"
        val noneStatus = "none"
    }

    fun addDownload(url:String, id: Long, status:String) {
        val data = FileDownloadState(id)
        data.status = status
        data.url = url
        // A second download of the same URL replaces the earlier entry, so the earlier id no
        // longer maps to any URL.
        downloadMap[url] = data
        statusLiveData.postValue(data)
    }

    fun updateStatus(status:String, url:String) {
        // When the URL is not in the map, including when getUrlByDownloadId found no match,
        // nothing is updated or posted.
        val data = downloadMap[url] ?: return
        data.status = status
        statusLiveData.postValue(data)
    }

    fun getDownloadManager(): DownloadManager {
        val app = CalronoApplication.getInstance()
        return  app.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    fun getUrlByDownloadId(id:Long): String {
        // Scans every entry; the first state with this id wins, and "" is returned when none
        // matches.
        val data = downloadMap.values.filter { x-> x.id == id }
        if (data.isNotEmpty()) {
            return data[0].url
        }
        return ""
    }
    fun getStatusByDownloadId(downloadId:Long): String {
        val r =  getDownloadManager().query(DownloadManager.Query().setFilterById(downloadId))
        var status = -1

        // The query filters by one id, so only the first row is read. An empty cursor, or a status
        // code other than the five handled, ends in noneStatus.
        if(r.moveToNext()) {
            status = r.getInt(r.getColumnIndex(DownloadManager.COLUMN_STATUS))
            r.close()
            when (status) {
                DownloadManager.STATUS_FAILED -> return failedStatus
                DownloadManager.STATUS_PAUSED -> return pausedStatus
                DownloadManager.STATUS_PENDING -> return pendingStatus
                DownloadManager.STATUS_RUNNING -> return downloadingStatus
                DownloadManager.STATUS_SUCCESSFUL -> return successStatus
            }
        } else {
            r.close()
        }
        return noneStatus
    }

    fun registerDownloadReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == -1L) return

                val status = getStatusByDownloadId(id)
                updateStatus(status, getUrlByDownloadId(id))
            }
        }
        CalronoApplication.getInstance().applicationContext.registerReceiver(r, filter)
    }
}
