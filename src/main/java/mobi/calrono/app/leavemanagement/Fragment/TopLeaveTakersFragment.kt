/*
 * Builds the list once from a JSON array string in the host activity's intent and shows each entry
 * as a two-line row: the name above the day count. The RecyclerView is kept in rootView, so a
 * later onCreateView returns the same view and adapter rather than reading the intent again. The
 * adapter reads each row straight from the JSONArray by position.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.formatDecimal
import org.json.JSONArray

/**
 * The users who took the most leave, with their number of days, from the landing's
 * "top_leave_takers" list that the host screen was opened with.
 */
class TopLeaveTakersFragment : Fragment() {

    private var rootView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            val recyclerView = RecyclerView(inflater.context)
            recyclerView.id = R.id.rv_leave_takers
            recyclerView.layoutManager = LinearLayoutManager(inflater.context)
            // A missing host or extra falls back to "[]", which gives an empty list. A string that
            // is not a JSON array makes the JSONArray constructor throw.
            val takers = JSONArray(activity?.intent?.getStringExtra("top_leave_takers") ?: "[]")
            recyclerView.adapter = TakersAdapter(takers)
            rootView = recyclerView
        }
        return rootView
    }

    private class TakersAdapter(private val takers: JSONArray) : RecyclerView.Adapter<TakersAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val taker = takers.optJSONObject(position)
            holder.name.text = taker.optString("name")
            val days = taker.optDouble("duration", 0.0)
            // The plural needs strictly more than one day. A duration of 0.5, or exactly 1, or a
            // missing one (which reads as 0.0) takes " day", while 1.5 takes " days".
            holder.days.text = formatDecimal(days) + if (days > 1.0) " days" else " day"
        }

        /**
         * There is one row per array entry, so the positions bound above stay within the array.
         */
        override fun getItemCount(): Int = takers.length()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(android.R.id.text1)
            val days: TextView = view.findViewById(android.R.id.text2)
        }
    }
}
