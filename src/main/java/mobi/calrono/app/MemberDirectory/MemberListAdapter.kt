package mobi.calrono.app.MemberDirectory

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.appsv2.UserProfileActivity

/**
 * Shows each loaded member as a row with name, designation and profile section, and uses the
 * activity it is given to open the tapped member's profile.
 */
class MemberListAdapter(private val activity: MemberListActivity) :
    PagedListAdapter<MemberListObj, MemberListAdapter.MemberListViewHolder>(memberDiffCallback) {

    /**
     * The last state of the list load ("loaded", "all_loaded", "search_result_empty").
     */
    var networkState: String? = null
        private set

    companion object {
        private val memberDiffCallback = object : DiffUtil.ItemCallback<MemberListObj>() {
            override fun areItemsTheSame(oldItem: MemberListObj, newItem: MemberListObj): Boolean {
                // Rows are matched by id, so a member whose other fields change stays in place and
                // is rebound rather than removed and re-added.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: MemberListObj, newItem: MemberListObj): Boolean {
                // Data class equality compares every constructor field, so a change in any of them
                // triggers a rebind.
                return oldItem == newItem
            }
        }
    }

    fun setNetworkState(state: String?) {
        networkState = state
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.team_memeber_row_item, parent, false)
        return MemberListViewHolder(view)
    }

    override fun onBindViewHolder(holder: MemberListViewHolder, position: Int) {
        // getItem returns null for a position not yet loaded, and such a row keeps whatever it
        // showed before.
        getItem(position)?.let { holder.bind(it) }
    }

    inner class MemberListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.txt_name)
        private val designationView: TextView = itemView.findViewById(R.id.txt_designation)
        private val profileSection: View = itemView.findViewById(R.id.profileSection)

        fun bind(member: MemberListObj) {
            nameView.text = member.name
            designationView.text = member.designations
            // The profile section receives the member serialized to JSON by Gson, not the object
            // itself.
            DialogUtils.bindProfileSection(profileSection, Gson().toJson(member))
            // Opens the member's profile, as the new users row of the directory does.
            itemView.setOnClickListener {
                // The listener is set again on every bind, so a recycled row opens the member it
                // currently shows; the id travels under the "_id" extra.
                val intent = Intent(activity, UserProfileActivity::class.java)
                intent.putExtra("_id", member.id)
                activity.startActivity(intent)
            }
        }
    }
}
