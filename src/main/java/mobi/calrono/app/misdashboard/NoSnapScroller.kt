package mobi.calrono.app.misdashboard

import android.content.Context
import androidx.recyclerview.widget.p

/**
 * WidgetsFragment.smoothScrollTo builds a new one for each scroll request.
 */
class NoSnapScroller(context: Context) : p(context) {

    // Fixed snap preference for the scroll target
    override fun B(): Int {
        return -1
    }
}
