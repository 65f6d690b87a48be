/*
 * Displays a JSON array of attachment entries in a RecyclerView, picking one of two row layouts
 * for each entry from its "type" field. getItemViewType maps "image" or "images" to 0 and any
 * other type to 1. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder passes the entry at that position to the holder's bind. Both holders share one
 * report object and an optional listener, so a tap on any entry reports the whole report rather
 * than the tapped entry.
 */
package mobi.calrono.appsv2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.FileUtils
import mobi.calrono.app.util.ImageLoader

import org.json.JSONArray
import org.json.JSONObject

class CarouselAdapter internal constructor(
    context: Context,
    private val items: JSONArray,
    private val report: JSONObject,
    private val callback: ItemClickListener?,
) : RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {
        val value = items.optJSONObject(position)
        // optJSONObject returns null when the element at this position is not a JSON object, and
        // the !! then throws.
        holder.bind(value!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {
        // Only getItemViewType produces view types here, so 0 always means an image entry and
        // anything else gets the document layout.
        return if (viewType == 0) {
            ImageViewHolder(
                layoutInflater.inflate(R.layout.item_carousel_image_view, parent, false), report, callback
            )
        } else {
            DocViewHolder(
                layoutInflater.inflate(R.layout.item_carousel_doc_view, parent, false), report, callback
            )
        }
    }

    override fun getItemCount(): Int {
        return items.length()
    }

    override fun getItemViewType(position: Int): Int {
        // For example, type "images" gives 0, while type "pdf" or a missing type gives 1.
        return if (items.optJSONObject(position).optString("type") == "image" || items.optJSONObject(position)
                .optString("type") == "images"
        ) 0 else 1
    }

    abstract class CarouselViewHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
        abstract fun bind(item: JSONObject)
    }

    class ImageViewHolder(
        private val view: View,
        private val report: JSONObject,
        private val callback: ItemClickListener?,
    ) : CarouselViewHolder(view) {
        private val imageView = view.findViewById<ImageView>(R.id.imageview)
        override fun bind(item: JSONObject) {
            ImageLoader.loadSmall(
                item.optString("filepath"),
                imageView
            )
            // With a null callback no click listener is set, so the row does not respond to taps.
            if (callback != null) {
                val m = this
                itemView.setOnClickListener {
                    callback.onItemClick(m.report)
                }
            }
        }
    }

    class DocViewHolder(
        private val view: View,
        private val report: JSONObject,
        private val callback: ItemClickListener?,
    ) : CarouselViewHolder(view) {
        private val fileNameView = view.findViewById<TextView>(R.id.fileName)!!
        private val fileSizeView = view.findViewById<TextView>(R.id.fileSize)!!
        private val fileTypeImage = view.findViewById<ImageView>(R.id.fileTypeImage)!!

        override fun bind(item: JSONObject) {
            val fileName = item.optString("filename")
            fileNameView.text = fileName
            // Takes the text after the first dot, so "a.final.pdf" gives "final.pdf"; a name with
            // no dot gives indexOf -1, start 0, and the whole name.
            val ext = fileName.substring(fileName.indexOf(".", 0) + 1)
            fileTypeImage.setImageResource(FileUtils.getFileIcon(ext))
            // A missing filesize defaults to "0" and formats as size 0; a non-numeric value makes
            // toFloat throw NumberFormatException.
            fileSizeView.text = FileUtils.formatFileSize(item.optString("filesize", "0").toFloat())
            if (callback != null) {
                val m = this
                itemView.setOnClickListener {
                    callback.onItemClick(m.report)
                }
            }
        }
    }


    /**
     * Receives the adapter's shared report, never the individual carousel entry.
     */
    interface ItemClickListener {
        fun onItemClick(report: JSONObject?)
    }
}
