/*
 * Binds the leaves of one user to approveal_row_item rows held by LeaveHolder. DialogUtils formats
 * the type and status, and one LeaveDateUtils formats the date range. New data comes in only
 * through updateLeaves, which replaces the array and redraws every row. A tap calls openLeave with
 * the position bound at that time. openLeave reads that row from the current array, packs it as a
 * JSON string into a Bundle and starts the next screen on the hosting activity, so the result goes
 * to the activity and not to the fragment.
 */
package mobi.calrono.app.leavemanagement.Adapter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity
import mobi.calrono.app.leavemanagement.CancelPreviewActivity
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeavesFragment
import mobi.calrono.app.leavemanagement.IndividualLeaveFragment
import mobi.calrono.app.leavemanagement.LeaveDateUtils
import mobi.calrono.app.leavemanagement.LeaveRequestCodes
import org.json.JSONArray

/**
 * The applied leaves of one user: type, dates, duration and status. A tap opens the leave: one's
 * own in the cancel screen, a reportee's in the preview screen, which returns it with code 4.
 */
class AppliedLeavesAdapter(private val fragment: AppliedLeavesFragment) :
    RecyclerView.Adapter<AppliedLeavesAdapter.LeaveHolder>() {

    /**
     * The setter is private, so updateLeaves is the only way to replace the array. It starts
     * empty, so the count is 0 before the first update.
     */
    var leaves: JSONArray? = JSONArray()
        private set

    /**
     * Returns the same array instance as leaves, under another name.
     */
    val data: JSONArray?
        get() = leaves

    /**
     * One formatter is shared by all rows.
     */
    private val dateUtils = LeaveDateUtils()

    fun updateLeaves(leaves: JSONArray) {
        this.leaves = leaves
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = leaves?.length() ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaveHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.approveal_row_item, parent, false)
        return LeaveHolder(view)
    }

    override fun onBindViewHolder(holder: LeaveHolder, position: Int) {
        val leave = leaves!!.optJSONObject(position)
        // type can be a nested object such as {"type": {"type": "sick"}} or a plain string. The
        // nested value is used when it is there, and the plain string otherwise.
        val type = leave.optJSONObject("type")?.optString("type") ?: leave.optString("type")
        holder.nameView.text = DialogUtils.formatLeaveType(type)
        holder.dateView.text = dateUtils.formatLeaveRange(leave.optString("applied_from"), leave.optString("applied_to"))
        // The duration only picks the plural form: 0.5 or 1 gives quantity 1, and 1.5 gives 2. The
        // number shown is still the raw string, so "0.5" appears unchanged.
        val quantity = if (leave.optDouble("duration") <= 1) 1 else 2
        holder.countView.text = fragment.resources.getQuantityString(R.plurals.no_of_days, quantity, leave.optString("duration"))
        holder.statusView.text = DialogUtils.getStatusLabel(leave.optString("status"))
        // The listener is set again on each bind and keeps the position from that bind.
        holder.itemView.setOnClickListener { openLeave(position) }
    }

    private fun openLeave(position: Int) {
        // Returns with no effect when the row is not an object or the fragment has no activity.
        val leave = leaves!!.optJSONObject(position) ?: return
        val activity = fragment.activity ?: return
        val bundle = Bundle()
        bundle.putString("data", leave.toString())
        bundle.putBoolean("is_notification", false)
        bundle.putInt("position", position)
        // The two targets receive the data in different ways. The preview screen gets the Bundle
        // nested under the "data" extra, with the view model's user profile next to it. The cancel
        // screen gets the Bundle's keys as top-level extras.
        if (fragment.parentFragment is IndividualLeaveFragment) {
            val intent = Intent(activity, LeaveFragmentPreviewActivity::class.java)
            intent.putExtra("screen", "cancel_leave_fragment")
            intent.putExtra("data", bundle)
            intent.putExtra("user_profile_data", fragment.viewModel.userProfile)
            activity.startActivityForResult(intent, 4)
        } else {
            val intent = Intent(activity, CancelPreviewActivity::class.java)
            intent.putExtras(bundle)
            activity.startActivityForResult(intent, LeaveRequestCodes.leaveRequestCode)
        }
    }

    class LeaveHolder(row: View) : RecyclerView.ViewHolder(row) {
        val nameView: TextView = row.findViewById(R.id.leave_type)
        val dateView: TextView = row.findViewById(R.id.txtDateFrom)
        val countView: TextView = row.findViewById(R.id.txtDateCount)
        val statusView: TextView = row.findViewById(R.id.txtStatus)
    }
}
