/*
 * Feeds the leave landing list, where each LandingItemModel row gets a holder picked from its type
 * string and is bound with that row's whole data list. setItems stores the rows, redraws, then
 * recomputes viewPagerCount, which is passed into each ViewPagerHolder when it is created.
 */
package mobi.calrono.app.leavemanagement

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.model.LandingItemModel

class LeaveLandingAdapter(private val activity: LeaveLandingActivity) : RecyclerView.Adapter<BaseLeaveViewHolder>() {


    private var viewPagerCount = 0
    private var items: List<LandingItemModel> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseLeaveViewHolder {
        // Any view type other than the four constants ends in the throw below; getItemViewType
        // only returns those four.
        return when (viewType) {
            VIEW_TYPE_LEAVE_USERS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.on_leave_card, parent, false)
                OnLeaveViewHolder(view, activity)
            }
            VIEW_TYPE_REQUEST_CARDS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.leave_request_cards_layout, parent, false)
                RequestCardsHolder(view, activity)
            }
            VIEW_TYPE_VIEW_PAGER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.leave_details_viewpager, parent, false)
                ViewPagerHolder(view, activity, viewPagerCount)
            }

            VIEW_TYPE_HOLIDAYS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.upcoming_holidays, parent, false)

                UpcomingHolidaysHolder(view, activity)
            }
            else -> {
                null
            }
        } ?: throw UninitializedPropertyAccessException("lateinit property viewHolder has not been initialized")
    }
    /**
     * The last "viewPager" row wins: rows with 3 and then 5 entries leave the count at 5. With no
     * such row, the earlier value stays.
     */
    private fun updateViewPagerCount() {
        for (i in items.indices){
            if (items[i].type == "viewPager" ){
                viewPagerCount = items[i].data.size

            }
        }
    }
    override fun onBindViewHolder(holder: BaseLeaveViewHolder, position: Int) {
        holder.bindItems(items[position].data)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Unknown type strings map to 0, the same value as VIEW_TYPE_LEAVE_USERS, so they are
        // drawn as on-leave cards.
        return when (items[position].type) {
            "on_leave_users" -> VIEW_TYPE_LEAVE_USERS
            "requestCards" -> VIEW_TYPE_REQUEST_CARDS
            "viewPager" -> VIEW_TYPE_VIEW_PAGER
            "upcomingHolidays" -> VIEW_TYPE_HOLIDAYS
            else -> 0
        }
    }

    fun setItems(adapterData: List<LandingItemModel>) {
        items = adapterData
        notifyDataSetChanged()
        // Runs after notifyDataSetChanged, and holders already built keep the count they were
        // given.
        updateViewPagerCount()
    }

    companion object {
        private const val VIEW_TYPE_LEAVE_USERS = 0
        private const val VIEW_TYPE_VIEW_PAGER = 1
        private const val VIEW_TYPE_HOLIDAYS = 2
        private const val VIEW_TYPE_REQUEST_CARDS = 3
    }
}
