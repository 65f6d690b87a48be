/*
 * Shows the member directory as a list of sections and picks a layout for each item from its id.
 * getItemViewType maps "new_user" to NewMemberLayout, which also receives the MemberDirectory
 * given to this adapter. It maps "members_grid" to MemberCardsLayout. Any other id gets view type
 * 3, for which onCreateViewHolder builds no holder. setMemberList replaces the whole list and
 * redraws it.
 */
package mobi.calrono.app.MemberDirectory

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember
import mobi.calrono.app.fair_exports.R

class MemberDirectoryAdapter(private val memberDirectory: MemberDirectory): RecyclerView.Adapter<MemberViewHolder>(){
    /**
     * Must differ from the two types below; it has no branch in onCreateViewHolder.
     */
    private var defaultViewType = 3
    private var newUserViewType = 0
    private var membersGridViewType = 1
    private var memberList: List<BaseMember> = ArrayList()

    override fun onBindViewHolder(holder: MemberViewHolder, i: Int) {
        // Each holder subclass fills its own layout from the BaseMember at this position.
        holder.bind(memberList[i])
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): MemberViewHolder {
        // Stays uninitialized for unknown view types, so reading it below throws
        lateinit var viewHolder: MemberViewHolder
        when (i) {
            newUserViewType -> {
                viewHolder =
                    NewMemberLayout(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.new_member_directory,
                            parent,
                            false
                        ),
                        memberDirectory
                    )
            }
            membersGridViewType -> {
                viewHolder =
                    MemberCardsLayout(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.member_card_holder,
                            parent,
                            false
                        )
                    )
            }
        }
        return viewHolder
    }


    override fun getItemCount() = memberList.size

    override fun getItemViewType(i: Int) = when (memberList[i].id) {
        "new_user" -> newUserViewType
        "members_grid" -> membersGridViewType
        else -> {
            defaultViewType}
    }

    fun setMemberList(newMemberList: List<BaseMember>){
        memberList = newMemberList
        notifyDataSetChanged()
    }
}
