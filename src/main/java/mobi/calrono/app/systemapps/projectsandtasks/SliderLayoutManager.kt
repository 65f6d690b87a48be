/*
 * Provides a horizontal carousel layout for a RecyclerView. A LinearSnapHelper is attached while
 * the view is on screen so scrolling settles an item at the middle. After every layout pass and
 * horizontal scroll, children are scaled down by their distance from the center. When scrolling
 * goes idle, the layout position of the child closest to the center goes to an optional listener.
 * The recyclerView field is set in onAttachedToWindow, and recyclerCenter and onScrollStateChanged
 * rely on it.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

class SliderLayoutManager(context: Context?) : LinearLayoutManager(context) {
    private lateinit var recyclerView: RecyclerView
    private var snapHelper: LinearSnapHelper? = null
    private var itemSelectedListener: OnItemSelectedListener? = null

    interface OnItemSelectedListener {
        fun onItemSelected(layoutPosition: Int)
    }

    override fun onAttachedToWindow(view: RecyclerView?) {
        super.onAttachedToWindow(view)
        this.recyclerView = view!!
        snapHelper = LinearSnapHelper()
        snapHelper!!.attachToRecyclerView(recyclerView)
    }

    override fun onDetachedFromWindow(view: RecyclerView?, recycler: RecyclerView.Recycler?) {
        super.onDetachedFromWindow(view, recycler)
        if (snapHelper != null) {
            // Passing null detaches the snap helper from the list it was attached to.
            snapHelper!!.attachToRecyclerView(null)
        }
    }

    init {
        setOrientation(HORIZONTAL)
    }


    fun setOnItemSelectedListener(itemSelectedListener: OnItemSelectedListener?) {
        this.itemSelectedListener = itemSelectedListener
    }

    /**
     * This is in list coordinates. For example, left 0 and right 1080 give 540.
     */
    private val recyclerCenter: Int
        private get() {
            val rv: RecyclerView = this.recyclerView
            return (rv.right - rv.left) / 2
        }

    // Shrinks children the further they are from the horizontal center
    private fun updateChildScales() {
        val childCount = this.childCount
        val recyclerCenter = width / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: return
            val childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
            // Scale is 1 minus 0.66 times the square root of the child's center offset as a share
            // of the width. For example, with width 1000, a child centered at 500 keeps scale 1,
            // and one centered at 750 gives an offset of 0.25, a square root of 0.5 and a scale of
            // 0.67.
            val d = Math.sqrt((Math.abs(recyclerCenter - childCenter) / width).toDouble()).toFloat()
            val scale = 1 - d * 0.66f
            child.scaleX = scale
            child.scaleY = scale
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        updateChildScales()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // Horizontal scrolling is refused if the orientation was changed to vertical.
        return if (orientation == VERTICAL) {
            0
        } else {
            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
            updateChildScales()
            scrolled
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // report the child closest to the center once scrolling stops
            val center = recyclerCenter
            // Starting at the list width means a child counts only if its center is less than one
            // width from the middle. If none qualifies, -1 is reported.
            var minDistance = recyclerView!!.width
            var position = -1
            for (i in 0 until recyclerView!!.childCount) {
                val child = recyclerView!!.getChildAt(i)
                val childCenter = getDecoratedLeft(child) + (getDecoratedRight(child) - getDecoratedLeft(child)) / 2
                // For example, with center 540 and child centers at 200 and 700, the distances are
                // 340 and 160, so the second child's position wins.
                if (Math.abs(childCenter - center) < minDistance) {
                    minDistance = Math.abs(childCenter - center)
                    position = recyclerView!!.getChildLayoutPosition(child)
                }
            }
            itemSelectedListener?.onItemSelected(position)
        }
    }
}
