/*
 * Queues document downloads with the system DownloadManager and records each one in the shared
 * FileDownloadStatus, so completion broadcasts can update its state. getInstance creates the
 * single downloader lazily and registers a completion receiver. downloadDocument creates the
 * CalronoDocs folder and enqueues a request that saves into the app's external files directory. It
 * then stores the URL with the returned download id as downloading.
 */
package mobi.calrono.appsv2.files

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feeds.FileUtils
import java.io.File

class DocumentDownloader  {
    companion object{

        private var instance:DocumentDownloader? = null
        fun getInstance(): DocumentDownloader {
            if (instance == null) {
                instance = DocumentDownloader()
            }
            // This runs on every getInstance call, not only when the instance is first created, so
            // each call registers another receiver with the application context.
            FileDownloadStatus.getInstance().registerDownloadReceiver()
            return instance!!
        }
    }

    fun getDownloadManager(): DownloadManager {
        val app = CalronoApplication.getInstance()
        return  app.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * Saves under CalronoDocs in the app's external files directory as name, with a notification
     * shown during and after the download.
     */
    fun downloadDocument(url:String, name:String) {
        val mainPath = FileUtils.getAppDir(CalronoApplication.getInstance().applicationContext).toString() + "/CalronoDocs/"
        var mFile = File(mainPath)
        if (!mFile.exists()) {
            mFile.mkdirs()
        }

        val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                .setDescription("Downloading...")
                .setDestinationInExternalFilesDir(CalronoApplication.getInstance().applicationContext,
                        "/CalronoDocs", name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // The completion broadcast carries only this id, so it is stored against the URL to map a
        // finished download back to its entry.
        val id = getDownloadManager().enqueue(request)
        FileDownloadStatus.getInstance().addDownload(url, id, FileDownloadStatus.downloadingStatus)
    }
}
