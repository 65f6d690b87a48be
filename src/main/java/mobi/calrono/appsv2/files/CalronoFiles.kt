/*
 * Builds file paths for videos, documents and their thumbnails under the app's private files
 * directory. It also starts downloads by packing url, extension, type and an optional receiver
 * into an Intent for FileDownloaderService. getFilePath picks among the four path builders by file
 * type and a thumbnail flag. Document and video folders are created on demand when their paths are
 * requested, but thumbnail folders are not.
 */
package mobi.calrono.appsv2.files

import android.content.Context
import android.content.Intent
import android.os.ResultReceiver
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.helpers.ApiConfig
import java.io.File

class CalronoFiles {

    /**
     * Used only by the two thumbnail path builders. Plain video and document paths start right at
     * the files directory.
     */
    private val rootPath = "/Calrono/"
    private val docsPath = "/CalronoDocs"
    private val videosPath = "/Videos"
    private val thumbPrefix = "thumb_"

    fun getVideosDir(ctx: Context): File {
        val folderPath = getInternalDir(ctx).toString() + videosPath
        return File(folderPath)
    }

    fun enqueue(url: String, name: String) {
        DocumentDownloader.getInstance().downloadDocument(url, name)
    }

    /**
     * The extension is taken from the url itself, so whatever follows the last dot of the url is
     * what the service receives.
     */
    fun download(url: String, fileType: FileType, receiver: ResultReceiver?) {
        val ctx = CalronoApplication.getCalronoApp().applicationContext

        val intent = Intent(ctx, FileDownloaderService::class.java)
        intent.putExtra("url", url)
        intent.putExtra("extension", getExtension(url))
        intent.putExtra("fileType", fileType)

        if (receiver != null) {
            // The receiver is optional. Without it the service still runs, but nobody gets
            // progress or completion results.
            intent.putExtra("receiver", receiver)
        }

        FileDownloaderService.EnqueueHelper.start(ctx, intent)
    }

    /**
     * This looks in the external files directory, while the path builders below use the internal
     * one. A file stored at a built path is not necessarily found here.
     */
    fun existsInExternalDir(name: String, fileType: FileType): Boolean {

        var suffix = ""

        when (fileType) {
            FileType.VIDEO -> suffix = videosPath
            FileType.DOCUMENT -> suffix = docsPath
        }

        // The path is the external dir, then the type folder, then the name; for a video named
        // a.mp4 this is <external>/Videos/a.mp4.
        val filePath = getExternalDir(CalronoApplication.getCalronoApp().applicationContext).toString() + suffix + "/" + name
        val file = File(filePath)

        return file.exists()
    }

    fun getInternalDir(context: Context): File {
        return context.filesDir
    }

    fun getExternalDir(context: Context): File? {
        return context.getExternalFilesDir(null)
    }

    /**
     * The folder is created if absent before the path is returned, so callers can write to it
     * straight away. The result of mkdirs is not checked.
     */
    fun getDocumentPath(ctx: Context, filename: String): String {
        val folderPath = getInternalDir(ctx).toString() + docsPath

        val folder = File(folderPath)

        if (!folder.exists()) {
            folder.mkdirs()
        }

        return "$folderPath/$filename"
    }

    fun getDocumentThumbPath(ctx: Context, filename: String): String {
        // For example, with THUMBNAIL_DIR "t" and "x.png", this gives
        // <filesDir>/Calrono//CalronoDocs/t/x.png. docsPath already begins with a slash. No folder
        // is created here.
        return getInternalDir(ctx).absolutePath + rootPath + docsPath + "/" + ApiConfig.THUMBNAIL_DIR + "/" + filename
    }

    fun getVideoThumbPath(ctx: Context, filename: String): String {
        return getInternalDir(ctx).absolutePath + rootPath + videosPath + "/" + ApiConfig.THUMBNAIL_DIR + "/" + filename
    }


    fun getVideoPath(ctx: Context, filename: String): String {
        val folderPath = getInternalDir(ctx).toString() + videosPath

        val folder = File(folderPath)

        if (!folder.exists()) {
            folder.mkdirs()
        }

        return "$folderPath/$filename"
    }

    /**
     * Takes everything after the last dot: "doc.v2.pdf" gives "pdf". A name with no dot has
     * lastIndexOf -1, so the whole string comes back. "clip.mp4?x=1" gives "mp4?x=1".
     */
    fun getExtension(fileName: String): String {
        return fileName.substring(fileName.lastIndexOf(".") + 1)
    }

    /**
     * Non-thumbnail paths also create their folder as a side effect; thumbnail paths only build
     * the string.
     */
    fun getFilePath(context: Context, fileType: FileType, filename: String, thumb: Boolean): String {

        when (fileType) {
            FileType.VIDEO -> return if (thumb) getVideoThumbPath(context, filename) else getVideoPath(context, filename)
            FileType.DOCUMENT -> return if (thumb) getDocumentThumbPath(context, filename) else getDocumentPath(context, filename)
        }
    }

    fun getThumbName(fileKey: String): String {
        // For fileKey "abc" this returns "thumb_abc.png".
        return thumbPrefix + fileKey + ".png"
    }

    enum class FileType {
        DOCUMENT, VIDEO
    }
}
