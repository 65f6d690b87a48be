/*
 * Binds a list of VideoData.VideoItem entries to grid cells that show a thumbnail and the file
 * name, and passes play and delete taps to a Callback supplied by the host. Assigning a new
 * videoList redraws every cell. The host may also change the list in place and send narrower
 * notifications itself. Each ViewHolder decodes its thumbnail from disk during bind.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R

class VideoAdapter(val callback: Callback) :
    RecyclerView.Adapter<VideoAdapter.ViewHolder>() {

    /**
     * The setter swaps the list reference and calls notifyDataSetChanged, so every visible cell
     * rebinds. Changes made inside the existing list bypass this setter.
     */
    var videoList = ArrayList<VideoData.VideoItem>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = videoList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(videoList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_downloaded_video, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnailContainer: FrameLayout = view.findViewById(R.id.video_thumbnail)
        private val playButton: ImageView = view.findViewById(R.id.btn_playVideo)
        private val thumbnailPreview: ImageView = view.findViewById(R.id.thumbPrev)
        private val fileName: TextView = view.findViewById(R.id.savedVideoName)
        private val retriever by lazy { MediaMetadataRetriever() }
        private val deleteButton = view.findViewById<ImageView>(R.id.ivDelete).apply {
            // delete button icon
            setImageDrawable(context.getDrawable(R.drawable.ic_delete_video))
        }

        fun bind(videoObj: VideoData.VideoItem) {
            // The bitmap is null when there is no thumbPath or the file fails to decode, and
            // setting null clears any image left by the item this recycled holder showed before.
            val thumbnailBitmap = videoObj.thumbPath?.let { BitmapFactory.decodeFile(it) }
            thumbnailPreview.setImageBitmap(thumbnailBitmap)
            fileName.text = java.io.File(videoObj.path).name

            playButton.setOnClickListener { callback.onVideoClicked(videoObj) }
            // adapterPosition is read when the button is tapped, not when the cell is bound, so it
            // reflects rows removed since then. It is NO_POSITION (-1) if the holder is no longer
            // attached to the adapter.
            deleteButton.setOnClickListener { callback.onDeleteRequested(videoObj, adapterPosition) }
        }
    }

    /**
     * The adapter never removes items itself on delete; removing the row is left to the
     * implementer.
     */
    interface Callback {
        fun onVideoClicked(videoObj: VideoData.VideoItem)
        fun onDeleteRequested(videoObj: VideoData.VideoItem, position: Int)
    }
}
