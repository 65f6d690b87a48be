/*
 * Downloads one file per queued job in the background and reports progress. The work Intent comes
 * from CalronoFiles.download. onHandleWork skips videos already present under the internal video
 * path. Otherwise it shows an ongoing progress notification and hands the url to a FileDownloader
 * created in onCreate with this service as its listener. The downloader's onProgress and
 * onDownloadComplete calls update the same notification builder. They also forward results to the
 * optional ResultReceiver taken from the Intent.
 */
package mobi.calrono.appsv2.files

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.appsv2.DownloadListener
import java.io.File

class FileDownloaderService : JobIntentService(), DownloadListener {

    /**
     * Set anew from each work Intent that carries one. A job without a receiver keeps whatever an
     * earlier job stored.
     */
    private var resultReceiver: ResultReceiver? = null
    lateinit var notificationManager: NotificationManager
    lateinit var builder: NotificationCompat.Builder

    companion object EnqueueHelper {

        private val LOG_TAG = "TAG"

        /**
         * Used only as the JobIntentService job id. The notifications themselves are posted under
         * id 0.
         */
        private val NOTIFICATION_ID = 2

        fun start(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, FileDownloaderService::class.java, getJobId(), intent)
        }

        /**
         * Every enqueue uses this same id, so all downloads share one job and run through this
         * service one after another.
         */
        fun getJobId(): Int {
            return NOTIFICATION_ID
        }
    }

    private lateinit var fileDownload: FileDownloader
    override fun onHandleWork(intent: Intent) {

        if (intent.hasExtra("receiver")) {
            resultReceiver = intent.getParcelableExtra("receiver")
        }

        // url and extension are required extras; a missing one throws through !!.
        val url = intent.getStringExtra("url")!!
        val ext = intent.getStringExtra("extension")!!
        val fileType = intent.getSerializableExtra("fileType") as CalronoFiles.FileType

        // A video that is already on disk is not downloaded again
        var initDownload = true
        if (fileType == CalronoFiles.FileType.VIDEO) {

            // The existence check rebuilds the exact path a finished video would have: internal
            // Videos folder, then fileKey.extension.
            val fileKey = JsonUtils.getFileKey(url)
            val fileUtil = CalronoFiles()
            val appCtx = CalronoApplication.getCalronoApp().applicationContext
            val filePath = fileUtil.getFilePath(appCtx, CalronoFiles.FileType.VIDEO, "$fileKey.$ext", false)
            val videoFile = File(filePath)

            if (videoFile.exists()) {
                initDownload = false
            }
        }

        if (initDownload) {
            val appCtx = CalronoApplication.getCalronoApp().applicationContext

            // This call sets up builder and notificationManager. updateProgress and showCompletion
            // use both and would throw UninitializedPropertyAccessException if called before it.
            showStartNotification(appCtx, 0)

            fileDownload.downloadFile(url, ext, fileType)
        }
    }



    private fun showStartNotification(context: Context, notificationId: Int) {
        builder = NotificationCompat.Builder(context, "calrono_notification_channel_id")
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        builder.setSmallIcon(R.drawable.logo_small)
        builder.setContentTitle(context.getString(R.string.file_download))
        builder.setContentText("")
        builder.setProgress(100, 0, false)
        builder.setOngoing(true)
        notificationManager.notify(notificationId, builder.build())
    }


    /**
     * fileDownload must exist before any onHandleWork runs, so it is built here once per service
     * instance.
     */
    override fun onCreate() {
        super.onCreate()
        val appCtx = CalronoApplication.getCalronoApp().applicationContext
        fileDownload = FileDownloader(appCtx, this)
    }

    override fun onProgress(progress: Int) {
        updateProgress(progress)
    }

    /**
     * The success flag is not read; the completion notification and result are sent either way.
     */
    override fun onDownloadComplete(success: Boolean) {
        showCompletion()
    }

    private fun updateProgress(progress: Int) {
        builder.setProgress(100, progress, false)
        notificationManager.notify(0, builder.build())

        if (resultReceiver != null) {
            val bundle = Bundle()
            bundle.putInt("download_progress", progress)
            // Progress and completion both use result code 73, so receivers tell them apart by the
            // bundle key.
            resultReceiver!!.send(73, bundle)
        }
    }

    private fun showCompletion() {
        // The ongoing notification is removed, then reposted with the bar hidden (max 0) and the
        // completed text.
        notificationManager.cancel(0)
        builder.setProgress(0, 0, false)

        builder.setContentText(CalronoApplication.getCalronoApp().applicationContext.getString(R.string.download_completed))
        notificationManager.notify(0, builder.build())

        if (resultReceiver != null) {
            val bundle = Bundle()
            bundle.putBoolean("download_completed", true)
            resultReceiver!!.send(73, bundle)
        }

    }
}
