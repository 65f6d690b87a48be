/*
 * Downloads a URL into a working path and reports percent progress to the listener. It then moves
 * the file to its final path and, for videos, saves one frame as a PNG thumbnail. downloadFile
 * does the whole transfer on the calling thread. If either phase throws, it deletes the working
 * file and reports onFinished(false); otherwise it reports onFinished(true). fileKey, taken from
 * the URL, names both the file and the thumbnail.
 */
package mobi.calrono.appsv2.files

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.appsv2.DownloadListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

class FileDownloader(private val context: Context, private val fileDownloadCallBack: DownloadListener) {

    lateinit var fileKey: String

    private fun saveBitmap(bitmap: Bitmap, name:String): File? {
        var file:File? = null
        try {
            file = File(CalronoFiles().getVideoPath(context, name))
            file.createNewFile()
            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument has no effect; the whole image is buffered
            // in memory and then written in one call.
            bitmap.compress(
                Bitmap.CompressFormat.PNG,
                0 /*ignored for PNG*/,
                byteArrayOutputStream
            )
            val bitmapData = byteArrayOutputStream.toByteArray()
            //write the bytes in file
            val fos = FileOutputStream(file)
            fos.write(bitmapData)
            fos.flush()
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    private fun saveVideoFrame(url:String, name:String) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, Uri.parse(url))
            // When no frame can be read the bitmap is null and no thumbnail is written.
            val bitmap = retriever.frameAtTime
            if (bitmap != null) {
                saveBitmap(bitmap, name)
            }
        } finally {
            retriever.release()
        }
    }

    fun downloadFile(fileUrl:String, extension:String, fileType: CalronoFiles.FileType) {
        var mainFile:File? = null
        var inStream:InputStream? = null
        var fos:FileOutputStream? = null
        var exception:Exception? = null

        try {
            val url = URL(fileUrl)
            val conn = url.openConnection()
            conn.connect()

            // URLConnection gives -1 when the length is unknown, which only turns off progress
            // reporting below.
            val lengthOfFile = conn.contentLength

            inStream = conn.getInputStream() ?: throw RuntimeException("stream is null")

            mainFile = File(CalronoFiles().getFilePath(context, fileType, "", true))

            // The path for an empty name is created as a directory, so the named file below can be
            // created inside it.
            if (!mainFile.exists()) mainFile.mkdirs()

            fileKey = JsonUtils.getFileNameFromUrl(fileUrl)
            mainFile = File(CalronoFiles().getFilePath(context, fileType, "${fileKey}.$extension", true))

            mainFile.createNewFile()
            val filePath = mainFile.absolutePath

            fos = FileOutputStream(mainFile)

            val chunkSize = 100 * 1024 // bytes
            val buffer = ByteArray(chunkSize)

            var len:Int

            var total: Long = 0

            while (true) {
                len = inStream.read(buffer)
                // At end of stream read returns -1, which is added to total just before the loop
                // breaks; total is read only in the len > 0 branch, so reported progress is
                // unaffected.
                total += len

                if (len > 0) {
                    fos.write(buffer, 0, len)
                    if (lengthOfFile > 0) {
                        // Example: 51,200 of 204,800 bytes gives 51200*100/204800 = 25;
                        // multiplying before dividing keeps integer precision.
                        val progress = (total * 100 /lengthOfFile).toInt()
                        fileDownloadCallBack.onProgress(progress)
                    }
                } else break

            }
        } catch(e:Exception){
            exception = e
        }

        if (exception == null) {
            try {
                inStream?.close()
                fos?.close()

                // Passing false instead of true selects the final location; the file is moved
                // there only after both streams are closed.
                var file = File(CalronoFiles().getFilePath(context, fileType, "${fileKey}.$extension", false))

                mainFile?.renameTo(file)

                if (fileType == CalronoFiles.FileType.VIDEO) {
                    val p = file.path
                    saveVideoFrame(p, CalronoFiles().getThumbName(fileKey))
                }

                fileDownloadCallBack.onFinished(true)
            } catch (e: Exception) {
                exception = e
            }
        }

        // This covers failures in either phase: streams are closed quietly, and the working file
        // is deleted before false is reported.
        if (exception != null) {
            Log.e("Error: ",  Log.getStackTraceString(exception))
            runCatching { inStream?.close() }
            runCatching { fos?.close() }
            mainFile?.delete()
            fileDownloadCallBack.onFinished(false)
        }
    }
}
