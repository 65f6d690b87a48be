/*
 * Fills the upcoming holidays card of a landing row. The "view all" link is wired once in init and
 * asks the activity to open the holidays screen. Each bind builds a new JSONArray from the
 * holidays and gives it to a fresh HolidayAdapter.
 */
package mobi.calrono.app.leavemanagement

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.Adapter.HolidayAdapter
import mobi.calrono.app.leavemanagement.model.BaseData
import mobi.calrono.app.leavemanagement.model.HolidayObj
import org.json.JSONArray

/**
 * The next holidays of the landing screen, at most three; "view all" opens the holiday list.
 */
class UpcomingHolidaysHolder(itemView: View, private val activity: LeaveLandingActivity) : BaseLeaveViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_upcoming_holidays)
    private val gson = Gson()

    init {
        recyclerView.layoutManager = LinearLayoutManager(itemView.context)
        recyclerView.isNestedScrollingEnabled = false
        itemView.findViewById<View>(R.id.txt_view_all_holidays).setOnClickListener {
            activity.openScreen("holidays", null)
        }
    }

    override fun bindItems(items: ArrayList<BaseData>) {
        val holidays = JSONArray()
        // Only HolidayObj items count, and take(3) keeps at most the first three in list order.
        for (item in items.filterIsInstance<HolidayObj>().take(3)) {
            // Each holiday goes to JSON text through Gson and back into a JSONObject, because
            // HolidayAdapter is given a JSONArray.
            holidays.put(org.json.JSONObject(gson.toJson(item)))
        }
        recyclerView.adapter = HolidayAdapter(holidays)
    }
}
