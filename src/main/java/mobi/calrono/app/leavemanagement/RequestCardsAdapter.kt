/*
 * Shows the leave request cards as a grid of title and count, and turns a tap on a card into a
 * screen switch on LeaveLandingActivity. A card's type string is both the title shown and the key
 * that picks the target screen, and navigateTo builds the bundle that every target gets.
 */
package mobi.calrono.app.leavemanagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.model.RequestCardModel
import mobi.calrono.app.views.SemiBoldAutoHideTextView

class RequestCardsAdapter(private val activity: LeaveLandingActivity) : RecyclerView.Adapter<RequestCardsAdapter.CardViewHolder>() {

    private var cards: List<RequestCardModel> = mutableListOf()
    /**
     * Computed once, when the adapter is constructed, from the preferences read in
     * isManagerAccount.
     */
    private val isManager = isManagerAccount()

    fun setCards(data: List<RequestCardModel>) {
        cards = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.request_cards_grid_item, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        holder.bind(card)
        holder.itemView.setOnClickListener {
            // Types not listed here leave the tap doing nothing, and each listed action is posted
            // to run 50 ms later.
            when (card.type) {
                "Team's Request" -> it.postDelayed({ openTeamRequests() }, 50)
                "My Request"    -> it.postDelayed({ openMyRequests() }, 50)

                "My Team" -> it.postDelayed({ openMyTeam(card) }, 50)
                "Organization" -> it.postDelayed({ openOrganization(card) }, 50)
                "Top Leave Takers" -> it.postDelayed({ navigateTo("top_leave_takers") }, 50)
            }
        }
    }


    private fun openMyRequests() {
        navigateTo("UserLeaveInbox")
    }

    private fun openTeamRequests() {
        navigateTo("ManagerLeaveInbox")
    }

    private fun openOrganization(card: RequestCardModel) {
        navigateTo("Organization", card)
    }

    private fun openMyTeam(card: RequestCardModel) {
        navigateTo("my_team", card)
    }

    /**
     * Every bundle carries requestCards = true and the current account id; only My Team and
     * Organization also add "type", set to the card's _id.
     */
    private fun navigateTo(screen: String, model: RequestCardModel? = null) {
        val bundle = Bundle()
        bundle.putBoolean("requestCards", true)
        bundle.putString("accountId", activity.currentAccountId())
        if (model != null) bundle.putString("type", model._id)
        activity.openScreen(screen, bundle)
    }

    fun isManagerAccount(): Boolean {
        // True only when the JSON saved under "userDetails_" plus the stored current account id
        // has isManager equal to the string "1".
        return PrefsHelper.getJson(activity, "userDetails_" + PrefsHelper.getString(activity, "currentAccountId")).optString("isManager") == "1"
    }

    override fun getItemCount(): Int = cards.size

    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: RequestCardModel) {
            val title: SemiBoldAutoHideTextView = itemView.findViewById(ViewIds.cardTitle)
            val content: SemiBoldAutoHideTextView = itemView.findViewById(ViewIds.cardCount)

            title.text = data.type
            // Zero and negative values both show as "0"; for example, -2 shows "0".
            content.text = if (data.value > 0) data.value.toString() else "0"
        }
    }
}
