/*
 * Shows one RecyclerView row per leave record, keyed by leave ids handed in through setItems or
 * setLeaveUserIds. At bind time, onBindViewHolder looks each id up in the view model's leave map
 * and turns that entry into a LeaveObj with Gson. It then finds the applicant's profile in the
 * view model's profile map by the leave's userId, and fills in the name, day count and date range.
 * Tapping a row while online opens a cancel screen for the signed-in user's own leave, or a
 * manager action screen for anyone else's. Both screens are started for a result.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import mobi.calrono.app.ViewIds
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leavemanagement.CancelPreviewActivity
import mobi.calrono.app.leavemanagement.LeaveRequestCodes
import mobi.calrono.app.leavemanagement.ManagerLeaveAction
import mobi.calrono.app.leavemanagement.model.DATE
import mobi.calrono.app.leavemanagement.model.LeaveCardData
import mobi.calrono.app.leavemanagement.model.LeaveObj
import mobi.calrono.app.leavemanagement.model.UserProfile
import mobi.calrono.app.leavemanagement.viewmodel.LandingPageViewModel as LeaveViewModel
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.formatDecimal
import mobi.calrono.app.leavemanagement.showToast
import mobi.calrono.app.views.AutoHideTextView
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.app.views.SemiBoldTextView
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Only ids are stored here; leave and profile data are read from the shared view model during
 * binding, so its maps must hold entries for the ids before a rebind runs.
 */
class LeaveUserAdapter(private val activity: LeaveLandingActivity) : RecyclerView.Adapter<LeaveUserAdapter.LeaveUserViewHolder>() {
    /**
     * Row order and item count come from this list, which setLeaveUserIds replaces by reference
     * with the caller's list.
     */
    private var leaveUserIds: MutableList<String> = mutableListOf()
    private val gson = Gson()
    /**
     * ViewModelProviders.of(activity) scopes the view model to the host activity, so this adapter
     * reads the same instance the activity uses.
     */
    private val viewModel: LeaveViewModel = ViewModelProviders.of(activity).get(LeaveViewModel::class.java)
    /**
     * Parses the day-month-four-digit-year strings held in each DATE.
     */
    private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("dd-MM-yyyy")

    /**
     * Picks the target screen by comparing the leave's owner with the signed-in user; when the
     * network is down, nothing is started and only a toast is shown.
     */
    private fun openLeaveAction(leaveData: LeaveObj, profileData: UserProfile, view: View) {
        if (NetworkUtils.isNetworkAvailable(activity.applicationContext)) {
            val intent: Intent
            if (leaveData.userId == activity.getCurrentUserId()) {
                // current user, so cancel action
                intent = Intent(activity, CancelPreviewActivity::class.java)
                val bundle = Bundle()
                // The own-leave path sends the Gson form of the leave with the profile nested
                // under "user", while the manager path sends the flat buildLeaveJson form plus the
                // account details.
                val obj1 = JsonUtils.prepareJsonObject(gson.toJson(leaveData, LeaveObj::class.java))
                val obj2 = JsonUtils.prepareJsonObject(gson.toJson(profileData, UserProfile::class.java))
                JsonUtils.putValue(obj1, "user", obj2)
                bundle.putString("data", obj1.toString())
                intent.putExtras(bundle)
                // Both branches use this same request code, so a returned result cannot be told
                // apart by its code alone.
                activity.startActivityForResult(intent, LeaveRequestCodes.leaveRequestCode)
            } else {
                // another user's leave, so manager action
                intent = Intent(activity, ManagerLeaveAction::class.java)
                intent.putExtra("accountDetailsDto", activity.accountDetailsDto.toString())
                intent.putExtra("data", buildLeaveJson(leaveData, profileData).toString())
                activity.startActivityForResult(intent, LeaveRequestCodes.leaveRequestCode)
            }
        } else {
            context?.showToast(R.string.check_internet_conn)
        }
    }

    /**
     * The application context, used only for the offline toast; it is nullable, hence the safe
     * call there.
     */
    private val context: Context? = activity.getApplicationContext()

    /**
     * "first" becomes "first half", "second" becomes "second half" and "full" becomes "full day";
     * null or any other value gives an empty label, since equals on a nullable String returns
     * false for null.
     */
    private fun formatSession(half: String?): CharSequence {
        return when {
            half.equals("first") || half.equals("second") -> "${half} half"
            half.equals("full") -> "${half} day"
            else -> ""
        }
    }

    private fun setDateLabels(holder: LeaveUserViewHolder, date: String?, session: String?) {
        holder.fromDateText.text = date
        holder.fromSessionView.text = formatSession(session)
    }

    private fun setToDateLabels(holder: LeaveUserViewHolder, date: String?, session: String?) {
        holder.toDateView.text = date
        holder.toSessionView.text = formatSession(session)
    }

    /**
     * Clears the to-side and hides the hyphen for single-day rows, because a recycled holder may
     * still carry text from an earlier multi-day row.
     */
    fun resetHolder(holder: LeaveUserViewHolder) {
        holder.toDateView.text = ""
        holder.toSessionView.text = ""
        holder.hyphenView.setVisibility(View.GONE)
    }

    /**
     * When both parsed dates are equal, one label is shown as "Today", "Tomorrow" or a form like
     * "5 Mar, Tue"; otherwise both ends are shown joined by the hyphen.
     */
    private fun bindDateRange(from: DATE?, to: DATE?, holder: LeaveUserViewHolder) {
        val fromDate = dateFormatter.parseLocalDate(from?.date)
        val toDate = dateFormatter.parseLocalDate(to?.date)
        val today = LocalDate.now()
        if (fromDate == toDate) {
            // if from and to dates are equal, show one date
            resetHolder(holder)
            // don't show the session for a full day date
            var session: String? = if (from?.half.equals("full")) "" else from?.half
            when {
                today.compareTo(fromDate) == 0 -> setDateLabels(holder,  "Today", session)
                // Compares against tomorrow, so a leave starting on the next day reads "Tomorrow".
                today.plusDays(1)?.compareTo(fromDate) == 0 -> setDateLabels(holder, "Tomorrow", session)
                else -> setDateLabels(holder, fromDate.toString("d MMM, EEE"), session)
            }
        } else {
            // Must be set visible explicitly, because resetHolder may have hidden it on a recycled
            // holder.
            holder.hyphenView.visibility = View.VISIBLE
            // don't show sessions if both dates are full days
            if (from?.half.equals("full") && to?.half.equals("full")) {
                setDateLabels(holder, fromDate.toString("d MMM, EEE"), "")
                setToDateLabels(holder, toDate.toString("d MMM, EEE"), "")
            } else {
                setDateLabels(holder, fromDate.toString("d MMM, EEE"), from?.half)
                setToDateLabels(holder, toDate.toString("d MMM, EEE"), to?.half)
            }
        }
    }

    /**
     * Flattens a leave and its owner's profile into the single-level JSON that is passed as "data"
     * to the manager screen.
     */
    fun buildLeaveJson(leaveData: LeaveObj, profileData: UserProfile): JSONObject {
        val uiLeaveObj = JSONObject()
        // Each date is parsed and then re-formatted through JsonUtils with the same pattern before
        // it is stored.
        val fromDate = JsonUtils.parseDate(leaveData.appliedFrom.date, "dd-MM-yyyy")
        val toDate = JsonUtils.parseDate(leaveData.appliedTo.date, "dd-MM-yyyy")
        JsonUtils.putValue(uiLeaveObj, "name", profileData.name)
        JsonUtils.putValue(uiLeaveObj, "_id", leaveData.id)
        JsonUtils.putValue(uiLeaveObj, "version", leaveData.version)
        JsonUtils.putValue(uiLeaveObj, "status", leaveData.status)
        JsonUtils.putValue(uiLeaveObj, "reject_reason", leaveData.leaveReason)
        JsonUtils.putValue(uiLeaveObj, "duration", leaveData.duration)
        JsonUtils.putValue(uiLeaveObj, "type", leaveData.typeRoot.type)
        JsonUtils.putValue(uiLeaveObj, "from-date", JsonUtils.formatDate(fromDate, "dd-MM-yyyy"))
        JsonUtils.putValue(uiLeaveObj, "to-date", JsonUtils.formatDate(toDate, "dd-MM-yyyy"))
        JsonUtils.putValue(uiLeaveObj, "leave_reason", leaveData.leaveReason)
        JsonUtils.putValue(uiLeaveObj, "to-session", leaveData.appliedTo.half)
        JsonUtils.putValue(uiLeaveObj, "from-session", leaveData.appliedFrom.half)
        JsonUtils.putValue(uiLeaveObj, "profile_pic_thumbnail", profileData.profilePicThumbnail)
        JsonUtils.putValue(uiLeaveObj, "gender", profileData.gender)
        JsonUtils.putValue(uiLeaveObj, "applied_on", leaveData.appliedOn)
        JsonUtils.putValue(uiLeaveObj, "userId", leaveData.userId)
        JsonUtils.putValue(uiLeaveObj, "is_reportee", leaveData.isReportee)
        return uiLeaveObj
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaveUserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.user_on_leave_row_item, parent, false)
        return LeaveUserViewHolder(view)
    }

    /**
     * The lookup runs in two steps: the leave id at this position maps to leave JSON, and that
     * leave's userId maps to profile JSON.
     */
    override fun onBindViewHolder(holder: LeaveUserViewHolder, position: Int) {
        val userIds = leaveUserIds[position]
        val jsonObject = viewModel.getLeaveMap()?.value as JSONObject?
        val fetchedLeaveObj = jsonObject?.optJSONObject(userIds)
        val obj = gson.fromJson(fetchedLeaveObj.toString(), LeaveObj::class.java)
        val userId = obj.userId
        val userProfileFromUserId = viewModel.getUserProfiles()?.optJSONObject(userId)
        val profileData = gson.fromJson(userProfileFromUserId.toString(), UserProfile::class.java)
        // set profile pic
        DialogUtils.bindProfileSection(holder.profileSection, JSONObject(userProfileFromUserId.toString()))
        // The signed-in user's own row shows the localized "you" string instead of a name.
        if (activity.getCurrentUserId() == profileData.id) {
            holder.nameView.text = activity.getString(R.string.you)
        } else {
            holder.nameView.text = profileData.name
        }
        val duration = formatDecimal(obj.duration)
        // The plural is used only above 1.0, so a duration of 1 or 0.5 gets "day" and 1.5 gets
        // "days".
        if (obj.duration > 1.0)
            holder.dateCountView.setText(duration + " days")
        else
            holder.dateCountView.setText(duration + " day")

        bindDateRange(obj.appliedFrom, obj.appliedTo, holder)
        // The listener is set again on every bind, so it captures this row's leave and profile
        // rather than those left on a recycled holder.
        holder.itemView.setOnClickListener { view ->
            openLeaveAction(obj, profileData, view)
        }
    }

    override fun getItemCount(): Int = leaveUserIds.size

    /**
     * Replaces the whole list and redraws every row, since no finer change notification is sent.
     */
    fun setLeaveUserIds(leaveUserIds: MutableList<String>) {
        this.leaveUserIds = leaveUserIds
        notifyDataSetChanged()
    }

    /**
     * Each card contributes its leaveId, so the list passed on holds leave ids.
     */
    fun setItems(items: List<LeaveCardData>) {
        setLeaveUserIds(items.map { it.leaveId }.toMutableList())
    }

    /**
     * Looks up each row's views once per inflation; each is found as its custom view type but
     * stored as a TextView or View.
     */
    class LeaveUserViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val nameView: TextView = v.findViewById<SemiBoldTextView>(ViewIds.txtName)
        val profileSection: View = v.findViewById(ViewIds.profileSection)
        val fromDateText: TextView = v.findViewById<CalronoTextView>(ViewIds.txtDateFrom)
        private val fromDateView: TextView = v.findViewById<CalronoTextView>(ViewIds.txtDateFrom)
        val toDateView: TextView = v.findViewById<AutoHideTextView>(ViewIds.txtDateTo)
        val hyphenView: TextView = v.findViewById<CalronoTextView>(ViewIds.txt_hypen)
        val dateCountView: TextView = v.findViewById<SemiBoldTextView>(ViewIds.txtDateCount)
        val fromSessionView: TextView = v.findViewById<AutoHideTextView>(ViewIds.txt_fromSession)
        val toSessionView: TextView = v.findViewById<AutoHideTextView>(ViewIds.txt_toSession)
    }
}
