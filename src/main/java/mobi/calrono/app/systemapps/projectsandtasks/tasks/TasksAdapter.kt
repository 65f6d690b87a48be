/*
 * Binds task documents to the collapsed list row, using data binding for the task fields and
 * setting the assignee or project, status, dates, tags and tap handlers by hand. The items list is
 * public and mutable: callers fill it and call the notify methods themselves, as the adapter never
 * changes it. Each bind resets every view it touches, since rows are recycled.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.databinding.TasksListItemCollapsedBinding
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Task rows in collapsed form. Up to six tags are shown, with a "+N" count for the rest. A tap on
 * the row opens the task; with tagsClickable, a tap on a tag hands that tag to onTagClick.
 * showProject puts the project name in place of the assignee, and projectId names the project
 * the list belongs to, whose tasks then don't repeat it.
 */
class TasksAdapter(
    private val context: Context,
    private val showProject: Boolean,
    private val projectId: String?,
    private val tagsClickable: Boolean,
    private val onTagClick: (TagsDetail) -> Unit
) : RecyclerView.Adapter<TasksAdapter.TaskViewHolder>() {

    val items: MutableList<Tasks> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val binding = TasksListItemCollapsedBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TaskViewHolder(binding)
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class TaskViewHolder(private val binding: TasksListItemCollapsedBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(task: Tasks) {
            binding.setTasks(task)
            // Applies the layout's binding expressions at once, before the fields below are set by
            // hand.
            binding.executePendingBindings()

            // With showProject, a task whose project id differs from projectId shows its project
            // name; e.g. with projectId null, a task in any project shows that project's name.
            // Otherwise the first assignee's name is shown, or nothing.
            binding.userName.text = if (showProject && task.project?.id != projectId) {
                task.project?.name ?: ""
            } else {
                task.assigneesDetails?.firstOrNull()?.name ?: ""
            }

            val status = task.statusMap
            // A missing status, or one with an empty value, blanks the text and removes the icon
            // tint, so a recycled row doesn't show the previous task's status.
            if (status != null && status.value != "") {
                binding.statusTxt.text = ProjectsUtils.getStatusLabel(context, status)
                binding.statusIcon.setColorFilter(ProjectsUtils.getStatusColor(context, status.primaryStatus))
            } else {
                binding.statusTxt.text = ""
                binding.statusIcon.clearColorFilter()
            }

            val dateFormat = SimpleDateFormat("dd MMM yy", Locale.getDefault())
            binding.createdDate.text = task.createdDate?.let { dateFormat.format(it.toDate()) } ?: ""
            binding.dueDate.text = task.endDate?.let { dateFormat.format(it.toDate()) } ?: ""
            // The separator between created and due date shows only when there is a due date.
            binding.separator.visibility = if (task.endDate == null) View.GONE else View.VISIBLE

            val tagViews: List<TextView> = listOf(binding.tag1Txt, binding.tag2Txt, binding.tag3Txt,
                binding.tag4Txt, binding.tag5Txt, binding.tag6Txt)
            val tags = task.tagsDetails ?: emptyList()
            binding.tagsLayout.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
            // Fills the six tag views in order and hides the rest; e.g. three tags show views 1 to
            // 3 and hide 4 to 6. When tags aren't clickable the listener is set to null, clearing
            // one left by an earlier bind.
            for ((index, view) in tagViews.withIndex()) {
                if (index < tags.size) {
                    val tag = tags[index]
                    view.visibility = View.VISIBLE
                    view.text = tag.name
                    view.setOnClickListener(if (tagsClickable) View.OnClickListener { onTagClick(tag) } else null)
                } else {
                    view.visibility = View.GONE
                }
            }
            // Counts only the tags past the sixth: eight tags give "+2", six or fewer hide the
            // count.
            if (tags.size > tagViews.size) {
                binding.moreTagTxt.visibility = View.VISIBLE
                binding.moreTagTxt.text = "+" + (tags.size - tagViews.size)
            } else {
                binding.moreTagTxt.visibility = View.GONE
            }

            itemView.setOnClickListener {
                val intent = Intent(context, TaskDetailActivity::class.java)
                intent.putExtra("tid", task.documentId)
                // The adapter may hold a non-activity context, such as the application context
                // TasksFragment passes in, and starting an activity from one needs the new-task
                // flag.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }
    }
}
