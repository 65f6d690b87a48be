/*
 * Shows a NewUsers section in a nested list inside one row of the outer list. Binding passes the
 * whole section to the nested adapter, which also holds the hosting MemberDirectory activity.
 */
package mobi.calrono.app.MemberDirectory

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember
import mobi.calrono.app.MemberDirectory.MemberModels.NewUsers
import mobi.calrono.app.ViewIds

class NewMemberLayout(itemViewC: View, private val memberDirectory : MemberDirectory) : MemberViewHolder(itemViewC) {
    private val recyclerView : RecyclerView = itemView.findViewById(ViewIds.rv_new_members)
    private val adapter = NewUsersAdapter(memberDirectory)

    init {
        // The strip is horizontal and not reversed. It scrolls sideways and never vertically.
        val layoutManager = object : LinearLayoutManager(itemViewC.context, RecyclerView.HORIZONTAL, false) {
            override fun canScrollHorizontally() = true
            override fun canScrollVertically() = false
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    override fun bind(data: BaseMember) {
        val newUser = data as NewUsers
        adapter.setNewUsers(newUser)
    }
}
