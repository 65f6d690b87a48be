/*
 * Scans the videos directory given by CalronoFiles and builds one VideoItem for each file whose
 * path ends in "mp4". A file is paired with a thumbnail only if the name from getThumbName exists
 * in the same directory. The result is empty when the directory is missing or cannot be listed.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.content.Context
import java.io.File
import java.util.UUID
import mobi.calrono.appsv2.files.CalronoFiles

class VideoLoader(private val context: Context) {
    fun loadVideos(): ArrayList<VideoData.VideoItem> {
        val videosList = ArrayList<VideoData.VideoItem>()
        val videoInfo = CalronoFiles().getVideosDir(context)

        if (videoInfo.exists()) {
            videoInfo.listFiles()?.forEach {
                val videoPath = it.absolutePath

                // The match is on the suffix alone, case-sensitive and without a dot, so
                // "clip.MP4" is skipped.
                if (videoPath.endsWith("mp4")) {
                    val thumbName = CalronoFiles().getThumbName(it.nameWithoutExtension)
                    val thumbPath =
                        if (File("${it.parent}/$thumbName").exists()) "${it.parent}/$thumbName" else null

                    // The second argument is a new random UUID on every scan, so the same file
                    // gets a different value on each load.
                    val videoObj = VideoData.VideoItem(
                        it.absolutePath,
                        UUID.randomUUID().toString(),
                        thumbPath
                    )

                    videosList.add(videoObj)
                }
            }
        }
        return videosList
    }
}
