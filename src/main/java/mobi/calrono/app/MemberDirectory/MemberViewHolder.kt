/*
 * Base holder for member directory sections; each subclass fills its own view from a BaseMember in
 * bind.
 */
package mobi.calrono.app.MemberDirectory

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember

abstract class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val view: View = itemView

    abstract fun bind(baseMember: BaseMember)

}
