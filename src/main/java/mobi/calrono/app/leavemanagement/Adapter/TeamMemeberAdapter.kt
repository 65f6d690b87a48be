/*
 * Shows team members as a paged list: the paging library supplies pages through the
 * PagedListAdapter base, and the diff callback makes every new list rebind all rows. Each holder
 * binds the name, the designation and a profile section. When the row is tapped and the network is
 * available, it opens the preview activity with the profile and a screen flag; otherwise it shows
 * a toast. One lazily created Gson instance is shared by every holder through the outer adapter.
 */
package mobi.calrono.app.leavemanagement.Adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.model.UserProfile

class TeamMemeberAdapter(val activity: LeaveLandingActivity) :
    PagedListAdapter<UserProfile, TeamMemeberAdapter.UserViewHolder>(userDiffCallback) {


    /**
     * Created on the first bind and reused for every row, since the holders are inner classes of
     * this adapter.
     */
    val gson: Gson by lazy { Gson() }  // Lazy initialization of Gson

    private val listType: Type = object : TypeToken<List<UserProfile>>() {}.type


    // Diff callback that treats every item as changed.
    companion object {
        private val userDiffCallback = object : DiffUtil.ItemCallback<UserProfile>() {
            override fun areItemsTheSame(userModel: UserProfile, t1: UserProfile): Boolean {
              return false
            }

            override fun areContentsTheSame(
                userModel: UserProfile,
                t1: UserProfile
            ): Boolean {
                return false
            }
        }
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // A PagedListAdapter returns null for a position whose page has not loaded yet, and in
        // that case the row is not bound.
        val user = getItem(position)

        user?.let { holder.bind(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.team_memeber_row_item, parent, false)
        return UserViewHolder(view)
    }


    /**
     * This is an inner class so that bind can reach the adapter's activity and gson.
     */
    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.txt_name)
        private val designationView: TextView = itemView.findViewById(R.id.txt_designation)
        private val profileSection:View=itemView.findViewById(R.id.profileSection)

        fun bind(teamMember: UserProfile) {

            nameView.text = teamMember.name
            designationView.text = teamMember.designations

            // bindProfileSection takes a JSONObject, so the model is passed through Gson. The
            // keys it sees are those Gson writes for UserProfile.
            DialogUtils.bindProfileSection(profileSection,JsonUtils.toJsonObject(gson.toJson(teamMember)))

            // Handle item click
            itemView.setOnClickListener {
                // Connectivity is checked when the row is tapped, not when it is bound.
                if(NetworkUtils.isNetworkAvailable(activity.applicationContext)){
                    val intent = Intent(activity.applicationContext, LeaveFragmentPreviewActivity::class.java)
                    // This putExtra overload resolves only because UserProfile is Parcelable or
                    // Serializable, so the whole profile travels in the intent.
                    intent.putExtra("user_profile_data", teamMember)
                    intent.putExtra("screen","individual_details")
                    activity.startActivity(intent)
                }else{
                    Toast.makeText(itemView.context,R.string.check_internet_conn,Toast.LENGTH_SHORT).show()
                }

            }


        }
    }


}
