/*
 * Shows the request count cards of a landing row in a two-column grid. The init block wires the
 * RecyclerView to one RequestCardsAdapter, and each bind hands that same adapter the row's cards.
 */
package mobi.calrono.app.leavemanagement

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.model.BaseData
import mobi.calrono.app.leavemanagement.model.RequestCardModel

/**
 * The request count cards of the landing screen, two to a row.
 */
class RequestCardsHolder(itemView: View, activity: LeaveLandingActivity) : BaseLeaveViewHolder(itemView) {

    private val cardsAdapter = RequestCardsAdapter(activity)

    init {
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.rv_request_cards)
        recyclerView.layoutManager = GridLayoutManager(itemView.context, 2)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = cardsAdapter
    }

    override fun bindItems(items: ArrayList<BaseData>) {
        // Items of any other BaseData subtype are dropped, and a row without cards gives the
        // adapter an empty list.
        cardsAdapter.setCards(items.filterIsInstance<RequestCardModel>())
    }
}
