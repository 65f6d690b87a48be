/*
 * An image view that shows one of two drawables, chosen by a liked flag, and keeps that flag in a
 * field.
 */
package mobi.calrono.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import mobi.calrono.app.fair_exports.R

class LikeImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    private var liked: Boolean = false

    fun setLiked(liked: Boolean) {
        // True shows ic_unlike_icon and false shows ic_like_icon.
        this.setImageDrawable(if (liked) ContextCompat.getDrawable(context, R.drawable.ic_unlike_icon) else ContextCompat.getDrawable(context, R.drawable.ic_like_icon))
        this.liked = liked
    }

    val viewCache: MutableMap<Int, View> = mutableMapOf()

}
