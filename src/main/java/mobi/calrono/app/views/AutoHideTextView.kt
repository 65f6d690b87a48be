package mobi.calrono.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Hides itself while its text is empty and shows itself again once text is set. A view given to
 * setAutoHideView (a label or the section around it) is shown and hidden along with it.
 */
open class AutoHideTextView : CalronoTextView {

    private var autoHideView: View? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setAutoHideView(view: View?) {
        autoHideView = view
        updateVisibility(text)
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
        updateVisibility(text)
    }

    // Runs from the TextView constructor too, before autoHideView is assigned.
    private fun updateVisibility(text: CharSequence?) {
        val visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        setVisibility(visibility)
        autoHideView?.visibility = visibility
    }
}
