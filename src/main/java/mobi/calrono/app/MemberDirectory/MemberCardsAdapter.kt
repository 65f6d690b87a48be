/*
 * Shows member groups as cards with a name, a count and an optional background color. Tapping a
 * card opens the member list for that group. setMemberCards swaps in a whole new list and redraws
 * every card. onBindViewHolder fills a card and attaches a click handler. The handler shows a
 * toast for an empty group, or starts MemberListActivity with the group's type, id and name as
 * extras.
 */
package mobi.calrono.app.MemberDirectory

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.MemberDirectory.MemberModels.MemberCard
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.views.SemiBoldAutoHideTextView

class MemberCardsAdapter : RecyclerView.Adapter<MemberCardsAdapter.MemberCardViewHolder>() {
    /**
     * Holds the list passed to setMemberCards as it is; it starts empty, so nothing shows until
     * the first call.
     */
    private var memberCards: List<MemberCard> = ArrayList()

    private fun onItemClick(memberCard: MemberCard, holder: MemberCardViewHolder, view: View?){
        if(memberCard.value == 0){
            Toast.makeText(holder.itemView.context,"This group is empty",Toast.LENGTH_SHORT).show()
        }else {
            val intent = Intent(holder.itemView.context, MemberListActivity::class.java)
            intent.putExtra("type", memberCard.type)
            intent.putExtra("_id", memberCard.id)
            intent.putExtra("name", memberCard.name)
            holder.itemView.context.startActivity(intent)
        }
    }

    override fun onBindViewHolder(holder: MemberCardViewHolder, i: Int) {
        val memberCard = memberCards[i]

        holder.bind(memberCard,i)
        // The listener is replaced on every bind, so a recycled view always opens the card it
        // currently shows.
        holder.itemView.setOnClickListener { view ->  onItemClick(memberCard,holder,view) }
    }

    override fun getItemCount() = memberCards.size

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): MemberCardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.member_stat_card, parent,false)
        return MemberCardViewHolder(view)
    }

    fun setMemberCards(data: List<MemberCard>) {
        memberCards = data
        notifyDataSetChanged()
    }

    class MemberCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(memberCard: MemberCard, i: Int) {
            itemView.findViewById<SemiBoldAutoHideTextView>(ViewIds.memberStatName).text = memberCard.name
            itemView.findViewById<SemiBoldAutoHideTextView>(ViewIds.memberStatValue).text =memberCard.value.toString()
            try {
                // A missing or empty color falls back to white; a color string parseColor rejects,
                // or a root view that is not a CardView, is only printed and leaves the card's
                // current background unchanged.
                if(memberCard.background_color != null && memberCard.background_color.length > 0){
                    (itemView as CardView).setCardBackgroundColor(Color.parseColor(memberCard.background_color))
                }else {
                    (itemView as CardView).setCardBackgroundColor(Color.parseColor("#ffffff"))
                }

            }catch (e: Exception){
                e.printStackTrace()
            }

        }
    }
}
