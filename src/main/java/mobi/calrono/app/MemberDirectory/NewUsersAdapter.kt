/*
 * Lists newly joined members as cards showing name, designation, join date and photo, and opens a
 * member's profile on tap. setNewUsers stores the new data without notifying the adapter, so
 * redrawing is left to the caller. A tap looks up the member's id by position and starts
 * UserProfileActivity with it. When the host activity has account details, they are passed along
 * as a string.
 */
package mobi.calrono.app.MemberDirectory

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import mobi.calrono.app.MemberDirectory.MemberModels.MemberProfileObj
import mobi.calrono.app.MemberDirectory.MemberModels.NewUsers
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.FeedUtils
import mobi.calrono.app.views.AutoHideTextView
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.app.views.SemiBoldTextView
import mobi.calrono.appsv2.UserProfileActivity

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

class NewUsersAdapter(private val activity: MemberDirectory) : RecyclerView.Adapter<NewUsersAdapter.NewUserViewHolder>() {
    private var newUsers: NewUsers? = null

    /**
     * The id is read from the current list at the position captured when the row was bound.
     */
    private fun onItemClick(holder: NewUserViewHolder, adapter: NewUsersAdapter, i: Int, view: View?) {
        val intent = Intent(holder.itemView.context, UserProfileActivity::class.java)
        intent.putExtra("_id", adapter.newUsers?.newUsers?.get(i)?.id)
        adapter.activity.accountDetails?.let{
            intent.putExtra("accountDetailsDto",it.toString())
        }
        adapter.activity.startActivity(intent)
    }

    override fun onBindViewHolder(holder: NewUserViewHolder, i: Int) {
        val newMember = newUsers?.newUsers?.get(i)
        holder.bind(newMember!!)
        holder.itemView.setOnClickListener { view -> onItemClick(holder,this,i,view) }
    }

    /**
     * A null wrapper or a null inner list shows no rows.
     */
    override fun getItemCount() = newUsers?.newUsers?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): NewUserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.member_card, parent, false)
        return NewUserViewHolder(view)
    }

    fun setNewUsers(newUsers: NewUsers?) {
        this.newUsers = newUsers
    }

    class NewUserViewHolder(view: View) : RecyclerView.ViewHolder(view){
        private val rowView = view
        fun bind(newMember: MemberProfileObj) {
            itemView.findViewById<SemiBoldTextView>(ViewIds.memberName).text = newMember.name
            itemView.findViewById<AutoHideTextView>(ViewIds.memberDesignation).text = newMember.designations
            itemView.findViewById<CalronoTextView>(ViewIds.memberJoinDate).text = formatDate(newMember.doj)
            // The member is serialized with Gson and parsed again as an org.json JSONObject, the
            // form that FeedUtils.setUserImage takes.
            FeedUtils.setUserImage(itemView.findViewById(ViewIds.memberImage),JSONObject(Gson().toJson(newMember,MemberProfileObj::class.java)))
        }

        /**
         * Expects the date as day-month-year separated by dashes; a string that does not match
         * makes parseLocalDate throw. Today's date returns "Today" and the next day returns
         * "Tomorrow". Any other date returns a weekday abbreviation, two-digit day, short month
         * name and four-digit year.
         */
        fun formatDate(date: String): String {
            val formatter = DateTimeFormat.forPattern("dd-MM-yyyy")
            return when {
                LocalDate.now().compareTo(formatter.parseLocalDate(date)) == 0 -> {
                    "Today"
                }
                LocalDate.now().plusDays(1).compareTo(formatter.parseLocalDate(date)) == 0 -> {
                    "Tomorrow"
                }
                else -> formatter.parseLocalDate(date).toString("EEE, dd MMM yyyy")
            }
        }
    }
}
