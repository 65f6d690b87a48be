/*
 * Shows rows of Projects with title, percentage of closed tasks, description, and the first tag
 * with a count of the rest. items is a public mutable list that callers fill, and they must notify
 * the adapter themselves. Tapping a row opens ProjectsDetailActivity with the project's documentId
 * under "pid". Tag taps reach onTagClick only when tagsClickable is true.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.databinding.ProjectItemBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail

/**
 * Project rows of the tag filter. A tap on the row opens the project; with tagsClickable, a tap
 * on a tag hands that tag to onTagClick.
 */
class ProjectsAdapter(
    private val tagsClickable: Boolean,
    private val onTagClick: (TagsDetail) -> Unit
) : RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder>() {

    val items: MutableList<Projects> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val binding = ProjectItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ProjectViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ProjectViewHolder(private val binding: ProjectItemBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(project: Projects) {
            binding.title.text = ProjectsUtils.format(project.name)
            // Closed over total times 100, truncated: 3 of 8 tasks gives 37.5, shown as 37.
            // Without counters it is 0. With 0 of 0 tasks, 0.0 / 0.0 is NaN, and toInt turns NaN
            // into 0.
            val progress = (project.counters?.run {
                closedTasksCount.toDouble() / tasksCount.toDouble() * 100.00
            } ?: 0.0).toInt()
            binding.percentage.text = itemView.context.getString(R.string.percentage_txt, progress)
            binding.description.text = ProjectsUtils.format(project.projectDescription ?: "")

            val tags = project.tagsDetails ?: emptyList()
            // Visibility is set both ways because holders are recycled between projects with and
            // without tags.
            binding.tagsContainer.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
            if (tags.isNotEmpty()) {
                binding.firstTag.tagName.text = tags[0].name
                // Passing null when tags are not clickable also clears a listener left from a
                // recycled row.
                binding.firstTag.tagName.setOnClickListener(if (tagsClickable) View.OnClickListener { onTagClick(tags[0]) } else null)
                if (tags.size > 1) {
                    binding.extraTag.tagName.visibility = View.VISIBLE
                    // Only the first tag is named; the rest are counted, so four tags show the
                    // first name and "+3".
                    binding.extraTag.tagName.text = "+" + (tags.size - 1)
                } else {
                    binding.extraTag.tagName.visibility = View.GONE
                }
            }

            itemView.setOnClickListener {
                val intent = Intent(itemView.context, ProjectsDetailActivity::class.java)
                intent.putExtra("pid", project.documentId)
                itemView.context.startActivity(intent)
            }
        }
    }
}
