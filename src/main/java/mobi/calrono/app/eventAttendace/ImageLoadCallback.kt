/*
 * Picasso callback for a profile picture. On success it removes the tint and the initials so the
 * photo shows alone, and on error it only logs.
 */
package mobi.calrono.app.eventAttendace

import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback

class ImageLoadCallback(private val view: ImageView?, private val defTextView: TextView?) : Callback {

    override fun onSuccess() {
        view?.setColorFilter(0)
        defTextView?.text = ""
    }

    override fun onError(e: Exception) {
        Log.v("", "" + e.message)
    }
}
