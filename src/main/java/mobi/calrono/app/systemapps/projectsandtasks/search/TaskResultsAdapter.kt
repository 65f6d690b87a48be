/*
 * Shows task search results as rows with the task name, a status label with a tinted icon, and up
 * to three assignee avatars. The adapter owns the task list and replaces all of it through
 * replaceTasks, which triggers a full rebind. Each holder fills its row in bind and sends taps to
 * TaskDetailActivity with the task's documentId. An avatar starts as a circle with initials, and
 * if a photo URL is present Picasso loads it, with AssigneePictureCallback restoring the circle
 * and initials when loading fails.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import mobi.calrono.app.databinding.TaskSearchListItemBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity
import mobi.calrono.appsv2.theme.fonts.FontProvider

class TaskResultsAdapter() :
    RecyclerView.Adapter<TaskResultsAdapter.TaskViewHolder>() {

    /**
     * Rows are read from this list by position, and replaceTasks is the path that also tells the
     * RecyclerView the data changed.
     */
    val tasks = mutableListOf<Tasks>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        // attachToParent is false because the RecyclerView adds the row view itself.
        val binding = TaskSearchListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TaskViewHolder(binding)
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val task = tasks[position]
        holder.bind(task)
    }

    override fun getItemCount(): Int = tasks.size

    /**
     * Clears and refills rather than diffing, so replacing three tasks with one drops the item
     * count to 1 and every visible row is rebound.
     */
    fun replaceTasks(listNew: List<Tasks>) {
        this.tasks.clear()
        this.tasks.addAll(listNew)
        notifyDataSetChanged()
    }

    inner class TaskViewHolder(
        private val binding: TaskSearchListItemBinding
    ) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        private val context = binding.root.context
        private val fontManager = FontProvider.getSingletonInstance(context)

        /**
         * Font and black text color are set once per holder, and they persist when the holder is
         * recycled because bind never changes them.
         */
        init {
            applyTextStyle()
        }

        private fun applyTextStyle() {
            val typeface = fontManager.typeface
            val finalColor = Color.BLACK
            binding.apply {
                taskName.typeface = typeface
                taskName.setTextColor(finalColor)
            }
        }

        /**
         * Holders are recycled, so each branch below must set or clear its views; otherwise a row
         * would keep the previous task's status or avatars.
         */
        fun bind(task: Tasks) {
            binding.taskName.text = ProjectsUtils.format(task.name)
            // The status label and icon tint are set when statusMap is present and cleared otherwise.
            if (task.statusMap != null) {
                binding.statusTxt.text = ProjectsUtils.getStatusLabel(itemView.context, task.statusMap!!)
                // SRC_IN keeps the icon's shape and replaces its color with the primary status
                // color.
                binding.statusIcon.drawable.setColorFilter(
                    ProjectsUtils.getStatusColor(itemView.context, task.statusMap!!.primaryStatus),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            } else {
                binding.statusTxt.text = ""
                binding.statusIcon.drawable?.clearColorFilter()
            }
            // A null or empty assignees list hides all the assignee slots.
            if (task.assignees?.isNotEmpty() == true) {
                bindAssignees(task)
            } else {
                binding.profilePic1.avatarContainer.visibility = View.GONE
                binding.profilePic2.avatarContainer.visibility = View.GONE
                binding.profilePic3.avatarContainer.visibility = View.GONE
            }
            // The listener is replaced on every bind so that a tap opens the task this row
            // currently shows, not one it showed before recycling.
            itemView.setOnClickListener { view -> openTaskDetail(task, view) }
        }

        private fun openTaskDetail(
            task: Tasks,
            view: View
        ) {
            // Launched from the row's own context, with the task's documentId passed under the key
            // "tid".
            val intent = Intent(itemView.context, TaskDetailActivity::class.java)
            intent.putExtra("tid", task.documentId)
            itemView.context.startActivity(intent)
        }

        /**
         * The slot count comes from assigneesDetails, not from the assignees list checked in bind.
         * For example, five details fill all three slots and drop the rest, and two details show
         * slots 1 and 2 and hide slot 3.
         */
        private fun bindAssignees(tasks: Tasks) {
            tasks.assigneesDetails?.apply {
                when (size) {
                    0 -> {
                        binding.profilePic1.avatarContainer.visibility = View.GONE
                        binding.profilePic2.avatarContainer.visibility = View.GONE
                        binding.profilePic3.avatarContainer.visibility = View.GONE
                    }
                    1 -> {
                        bindAssignee(get(0), binding.profilePic1.profilePic, binding.profilePic1.defText)
                        binding.profilePic1.avatarContainer.visibility = View.VISIBLE
                        binding.profilePic2.avatarContainer.visibility = View.GONE
                        binding.profilePic3.avatarContainer.visibility = View.GONE
                    }
                    2 -> {
                        bindAssignee(get(0), binding.profilePic1.profilePic, binding.profilePic1.defText)
                        bindAssignee(get(1), binding.profilePic2.profilePic, binding.profilePic2.defText)
                        binding.profilePic1.avatarContainer.visibility = View.VISIBLE
                        binding.profilePic2.avatarContainer.visibility = View.VISIBLE
                        binding.profilePic3.avatarContainer.visibility = View.GONE
                    }
                    else -> {
                        bindAssignee(get(0), binding.profilePic1.profilePic, binding.profilePic1.defText)
                        bindAssignee(get(1), binding.profilePic2.profilePic, binding.profilePic2.defText)
                        bindAssignee(get(2), binding.profilePic3.profilePic, binding.profilePic3.defText)
                        binding.profilePic1.avatarContainer.visibility = View.VISIBLE
                        binding.profilePic2.avatarContainer.visibility = View.VISIBLE
                        binding.profilePic3.avatarContainer.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Resets the slot to the circle with initials first, so a recycled view never keeps an
         * older image. A non-empty photoUrl then clears the initials and hands loading to Picasso.
         * Any exception is printed and swallowed, which leaves the views in whatever state they
         * had reached.
         */
        fun bindAssignee(assignee: Tasks.AssigneesDetail, profilePic: ImageView, defaultProfileText: TextView) {
            try {
                defaultProfileText.text = assignee.name
                profilePic.setImageResource(R.drawable.circle_vector)
                defaultProfileText.text = DialogUtils.getInitials(assignee.name)

                if (assignee.photoUrl != null && assignee.photoUrl != "") {
                    // Color 0 is fully transparent, so this removes any visible tint before the
                    // photo arrives.
                    profilePic.setColorFilter(0)
                    defaultProfileText.text = ""

                    // resize(0, 100) targets a height of 100 pixels and keeps the width in
                    // proportion, and onlyScaleDown leaves smaller images at their own size.
                    Picasso.get().load(assignee.photoUrl)
                        .resize(0, 100)
                        .onlyScaleDown().into(profilePic,
                            AssigneePictureCallback(
                                profilePic,
                                defaultProfileText,
                                assignee
                            )
                        )
                }
                else {
                    profilePic.setImageResource(R.drawable.circle_vector)
                    defaultProfileText.text = DialogUtils.getInitials(assignee.name)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onClick(v: View?) {

        }
    }

    // Falls back to the placeholder circle with initials when the photo fails to load.
    class AssigneePictureCallback(
        private val profilePic: ImageView,
        private val defaultProfileText: TextView,
        private val assignee: Tasks.AssigneesDetail
    ) : Callback {
        /**
         * Called by Picasso when the load fails. It puts back the same placeholder and initials
         * that bindAssignee sets when there is no photo.
         */
        override fun onError(e: Exception) {
            profilePic.setImageResource(R.drawable.circle_vector)
            defaultProfileText.text = DialogUtils.getInitials(assignee.name)
        }

        /**
         * Nothing is needed here because Picasso has already placed the image into profilePic.
         */
        override fun onSuccess() {
        }
    }
}
