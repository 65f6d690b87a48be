/*
 * Shows event attendees in a RecyclerView: each row has a name, a designation, a photo with an
 * initials fallback, and up to three attendance-status checkboxes. The adapter owns the user list.
 * addUsers appends pages at the end and addUser puts a new user at the top. Each ViewHolder builds
 * its checkboxes once from statusList when it is created, so setStatuses must run before the first
 * holders are made. Tapping a checkbox updates the user's status in the list, reports it through
 * callback and rebinds the row so the boxes match the stored status.
 */
package mobi.calrono.app.eventAttendace

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.feedsV2.models.AttendanceStatuses
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.util.ImageLoader

class AttendanceAdapter(val callback: AttendanceUserCallback) : RecyclerView.Adapter<AttendanceAdapter.ViewHolder>() {
    /**
     * Read by each new ViewHolder in its init. Changing it later does not touch holders that
     * already exist.
     */
    var statusList: List<AttendanceStatuses>? = null
        private set
    val users = ArrayList<AttendanceUser>()

    fun setStatuses(statusList: List<AttendanceStatuses>) {
        this.statusList = statusList
    }

    /**
     * Example: with 10 users held and a page of 5, rows 10 to 14 are announced as inserted.
     */
    fun addUsers(users: ArrayList<AttendanceUser>) {
        val positionStart = this.users.size
        this.users.addAll(users)
        notifyItemRangeInserted(positionStart, users.size)
    }

    /**
     * The new user goes first so it shows at the top, and existing rows shift down by one.
     */
    fun addUser(newUser: AttendanceUser) {
        this.users.add(0, newUser)
        notifyItemInserted(0)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    fun clearUsers() {
        this.users.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attendanceUser = users[position]
        holder.bind(attendanceUser)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.user_event_attendance_item, null, false)
        return ViewHolder(view)
    }

    /**
     * Resets the view to the plain circle and the initials before loading, because holders are
     * reused and may still show an earlier user's photo. The pic_color tint stays until
     * ImageLoadCallback clears it on a successful load. Any exception, such as Color.parseColor
     * rejecting a malformed color, is printed and leaves the row partly bound.
     */
    fun bindUser(user: AttendanceUser, profilePicView: ImageView?, defTextView: TextView?) {
        try {
            if (profilePicView != null) {
                profilePicView.setImageResource(R.drawable.circle_vector)
            }
            if (user.pic_color != null && profilePicView != null) {
                profilePicView.setColorFilter(Color.parseColor(user.pic_color))
            }
            if (defTextView != null) {
                defTextView.text = DialogUtils.getInitials(user.name)
            }
            if (user.profile_pic_thumbnail != null && user.profile_pic_thumbnail != "") {
                if (profilePicView != null) {
                    // The full-size picture URL is kept on the view's tag, while only the
                    // thumbnail is loaded.
                    profilePicView.tag = user.profile_pic_original
                }
                val callback = ImageLoadCallback(profilePicView, defTextView)
                ImageLoader.loadDefault(user.profile_pic_thumbnail, profilePicView, callback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var nameView: TextView? = null
        private var designationView: TextView? = null
        private var profilePicView: ImageView? = null
        private var defTextView: TextView? = null
        private var statusLayout: LinearLayout? = null

        init {
            this.nameView = itemView.findViewById(R.id.name)
            this.designationView = itemView.findViewById(R.id.desig)
            this.profilePicView = itemView.findViewById(R.id.profilePic)
            this.defTextView = itemView.findViewById(R.id.defText)
            this.statusLayout = itemView.findViewById(R.id.status)
            val context: Context = itemView.getContext()
            addStatusCheckBoxes(context)
        }

        /**
         * The position picks the icon: indexes 0, 1 and 2 get the attended, partially attended and
         * attended-with-permission drawables. The status id goes in the tag, where
         * onStatusCheckChanged and updateCheckedStates read it back as a String.
         */
        private fun createStatusCheckBox(context: Context, attendanceStatus: AttendanceStatuses, index: Int): CheckBox {
            val inflater = LayoutInflater.from(context)
            val checkBox = inflater.inflate(R.layout.checkbox, statusLayout, false) as CheckBox
            if (index == 0) {
                checkBox.buttonDrawable = context.resources.getDrawable(R.drawable.event_attendance_attended)
            } else if (index == 1) {
                checkBox.buttonDrawable = context.resources.getDrawable(R.drawable.event_attendance_partially_attended)
            } else if (index == 2) {
                checkBox.buttonDrawable = context.resources.getDrawable(R.drawable.event_attendance_attended_permission)
            }
            checkBox.tag = attendanceStatus.id
            checkBox.text = attendanceStatus.name
            checkBox.setOnClickListener { v -> onStatusCheckChanged(this@AttendanceAdapter, this@ViewHolder,checkBox, v) }
            return checkBox
        }

        // Without network the click is undone; otherwise the tapped status (or none when unchecked) is stored and reported.
        private fun onStatusCheckChanged(adapter: AttendanceAdapter, holder: ViewHolder,checkBox: CheckBox, view: View) {
            var statusValue = ""
            if (NetworkUtils.isNetworkAvailable(view.getContext())) {
                val clickedBox = view as CheckBox
                // An unchecked box reports no status id, which clears the user's status.
                if (clickedBox.isChecked()) {
                    statusValue = clickedBox.getTag()as String
                }
                // Status holds one id at a time, so the rebind at the end unchecks the other
                // boxes. For example, tapping the second box stores its id, and after the rebind
                // only that box stays checked.
                adapter.users[holder.getAdapterPosition()].status = statusValue
                callback.onUserAttendance(adapter.users[holder.getAdapterPosition()], statusValue)
            } else {
                // The click has already toggled the box, so flipping it again restores what was
                // shown before.
                checkBox.setChecked(!checkBox.isChecked())
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.no_network_available), Toast.LENGTH_SHORT).show()
            }
            // Runs in both branches so the row is rebound from the user's stored status.
            adapter.notifyItemChanged(holder.getAdapterPosition())
        }

        private fun updateVisibility(attendanceUser: AttendanceUser) {
            // Rows of type participants, such as those made by createUser, hide the status boxes.
            if ("participants" == attendanceUser.type) {
                if (statusLayout != null) {
                    statusLayout!!.visibility = View.GONE
                }
            } else {
                if (statusLayout != null) {
                    statusLayout!!.visibility = View.VISIBLE
                }
            }
        }

        private fun updateCheckedStates(attendanceUser: AttendanceUser) {
            if (statusLayout != null) {
                for (index in 0 until statusLayout!!.childCount) {
                    val checkBox = statusLayout!!.getChildAt(index) as CheckBox
                    val statusId = checkBox.tag as String
                    // This is a substring test: a box is checked when its id appears anywhere in
                    // the stored status string.
                    checkBox.isChecked = attendanceUser.status.contains(statusId)
                }
            }
        }

        private fun addStatusCheckBoxes(context: Context) {
            if (statusList != null) {
                // At most three boxes are made. For example, five statuses give boxes for the
                // first three only, which matches the three icons.
                val range = if (statusList!!.size > 3) 3 else statusList!!.size
                for (index in 0 until range) {
                    if (statusLayout != null) {
                        statusLayout!!.addView(createStatusCheckBox(context, statusList!![index], index))
                    }
                }
            }
        }

        /**
         * Every view is written on each bind because holders are recycled across different users.
         */
        fun bind(attendanceUser: AttendanceUser) {
            if (nameView != null) {
                nameView!!.text = attendanceUser.name
            }
            if (designationView != null) {
                designationView!!.text = attendanceUser.designations
            }
            bindUser(attendanceUser, profilePicView, defTextView)
            updateVisibility(attendanceUser)
            updateCheckedStates(attendanceUser)
        }
    }
}
