package mobi.calrono.app.systemapps.projectsandtasks

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Only the left edge is set here: firstItemSpacing when getChildAdapterPosition returns 0, otherItemSpacing otherwise.
 */
class SpacingItemDecoration(private val firstItemSpacing: Int, private val otherItemSpacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = firstItemSpacing
        } else {
            outRect.left = otherItemSpacing
        }
    }
}
