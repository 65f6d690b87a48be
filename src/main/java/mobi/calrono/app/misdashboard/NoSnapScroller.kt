package mobi.calrono.app.misdashboard

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * WidgetsFragment.smoothScrollTo builds a new one for each scroll request.
 */
class NoSnapScroller(context: Context) : LinearSmoothScroller(context) {

    // Fixed snap preference for the scroll target
    override fun getVerticalSnapPreference(): Int {
        return -1
    }
}
