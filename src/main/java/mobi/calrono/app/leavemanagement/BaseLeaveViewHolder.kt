/*
 * Declares the holder base for leave list rows, which bind a whole BaseData list rather than one
 * element.
 */
package mobi.calrono.app.leavemanagement

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.leavemanagement.model.BaseData

abstract class BaseLeaveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val rootView: View = itemView
    abstract fun bindItems(items: ArrayList<BaseData>)
}
