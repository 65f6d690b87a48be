/*
 * Shows a list of image Uris as thumbnails, each with a delete control. Tapping delete removes
 * that Uri from the shared photoUris list, updates the RecyclerView and tells the listener once
 * the list has become empty. Callers fill photoUris directly, so they must notify the adapter
 * after changing it.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import mobi.calrono.app.fair_exports.R

class PhotosAdapter(allPhotosRemovedListner: AllPhotosRemovedListener) :
    RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder>() {
    /**
     * Backing list for getItemCount and onBindViewHolder. It is public so the owning screen can
     * add Uris, and the delete handler shrinks it in place.
     */
    val photoUris: MutableList<Uri> = mutableListOf()
    private val listener = allPhotosRemovedListner

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.photo_holder_list, parent, false)
        return PhotoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return photoUris.size
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        holder.bindImage(photoUris[position])
        holder.deleteButton.setOnClickListener {
            Log.i("GHSJ","SI " + photoUris.size + " " + holder.adapterPosition)
            // Reads the position at click time instead of using the bound one, because earlier
            // removals shift items. For example, after item 0 is deleted, the old item 2 sits at
            // position 1.
            val position = holder.adapterPosition
            // NO_POSITION is returned while the holder is being removed or its layout is pending.
            // Removing at that index would throw or remove the wrong item.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            photoUris.removeAt(position)
            notifyItemRemoved(position)
            // The listener fires only on the removal that empties the list.
            if(photoUris.isEmpty()){
                listener.onAllPhotosRemoved()
            }
        }
    }

    class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.image)
        val deleteButton: ImageView = view.findViewById(R.id.delete_picture)
        fun bindImage(url: Uri) {
            // fit() sizes the request to the ImageView's measured size, which centerCrop needs, so
            // the image is cropped to fill the view.
            Picasso.get()
                .load(url)
                .centerCrop()
                .fit()
                .into(imageView)
        }
    }

    interface AllPhotosRemovedListener {
        fun onAllPhotosRemoved()
    }
}
