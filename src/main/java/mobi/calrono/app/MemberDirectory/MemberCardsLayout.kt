/*
 * Shows one section of member cards as a two-column grid nested inside a row of an outer list.
 * Each bind gives the cards to the nested adapter and then rebuilds the span rule, because the
 * rule depends on the card count.
 */
package mobi.calrono.app.MemberDirectory

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember
import mobi.calrono.app.MemberDirectory.MemberModels.MemberCards
import mobi.calrono.app.ViewIds

class MemberCardsLayout(itemView: View) : MemberViewHolder(itemView) {
    private val recyclerView: RecyclerView = itemView.findViewById(ViewIds.rv_memberstat)
    private val layoutManager = object : GridLayoutManager(itemView.context, 2) {
        override fun canScrollVertically(): Boolean = false
    }
    private val adapter = MemberCardsAdapter()

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    override fun bind(data: BaseMember) {
        val card = data as MemberCards
        adapter.setMemberCards(card.memberCards)
        applySpanLookup(card.memberCards.size)
    }

    // The last card of an odd-sized list spans both columns
    private fun applySpanLookup(count: Int) {
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 5 cards, position 4 is last and even, so it takes 2 spans. With 4 cards,
                // the last is position 3, which is odd, so every card takes 1.
                return if (position == count - 1 && position % 2 == 0) 2 else 1
            }
        })
    }

}
