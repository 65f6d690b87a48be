/*
 * Shows project search results as a RecyclerView list, one row per Projects item held in projects.
 * replaceProjects swaps the list and redraws all rows. In bind, each ProjectViewHolder fills in
 * the title, progress percentage, tags and description, and a click on the row opens
 * ProjectsDetailActivity. Fonts and colours are set once, when a holder is created, since they do
 * not depend on the project.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.databinding.ProjectItemBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity
import mobi.calrono.appsv2.theme.fonts.FontProvider

class ProjectsAdapter : RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder>() {
    val projects = mutableListOf<Projects>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ProjectItemBinding.inflate(inflater, parent, false)
        return ProjectViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        holder.bind(projects[position])
    }

    override fun getItemCount(): Int {
        return projects.size
    }

    /**
     * Clears before copying, so listNew must not be this adapter's own projects list;
     * notifyDataSetChanged rebinds every visible row.
     */
    fun replaceProjects(listNew: List<Projects>) {
        projects.clear()
        projects.addAll(listNew)
        notifyDataSetChanged()
    }

    inner class ProjectViewHolder(private val binding: ProjectItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val context = binding.root.context
        private val typefaces = FontProvider.getSingletonInstance(context)

        init {
            applyTextStyles()
        }

        private fun applyTextStyles() {
            binding.title.run {
                typeface = typefaces.regular()
                setTextColor(Color.BLACK)
            }

            binding.percentage.run {
                setTextColor(Color.DKGRAY)
                typeface = typefaces.regular()
            }

            binding.description.typeface = typefaces.bold()
        }

        /**
         * Passes the project's documentId as pid to ProjectsDetailActivity, started from the row's
         * context.
         */
        private fun openProject(holder: ProjectViewHolder, project: Projects, it: View) {
            val intent = Intent(
                holder.itemView.context,
                ProjectsDetailActivity::class.java
            )
            intent.putExtra("pid", project.documentId)
            holder.itemView.context.startActivity(intent)
        }

        // Share of closed tasks in percent, 0 when the project has no counters
        private fun computeProgress(projects: Projects) =
            (projects.counters?.run {
                // Example: 3 closed of 4 tasks gives 75.0, shown as 75; 2 of 3 gives 66.66…, which
                // toInt truncates to 66.
                closedTasksCount.toDouble() / tasksCount.toDouble() * 100.00
            } ?: 0.0).toInt()

        fun bind(project: Projects) {
            binding.title.text = ProjectsUtils.format(project.name)

            // The whole-number percentage is formatted into the percentage_txt string resource.
            binding.percentage.text =
                itemView.context.getString(R.string.percentage_txt, computeProgress(project))

            // A null or empty tag list hides the whole tag row. Otherwise the first tag's name is
            // shown, and any further tags are counted in a chip, so three tags show "+2".
            project.tagsDetails?.run {
                if (this.isNotEmpty()) {
                    binding.tagsContainer.visibility = View.VISIBLE
                    binding.firstTag.tagName.text = this[0].name
                    Log.i("TAGCOUNT", " dasdasd" + this.size)
                    if (this.size > 1) {
                        binding.extraTag.tagName.visibility = View.VISIBLE
                        binding.extraTag.tagName.text = "+" + (this.size - 1)
                    }
                    else{
                        // Hidden here because a reused holder may still show the chip from a
                        // project that had more tags.
                        binding.extraTag.tagName.visibility=View.GONE

                    }

                } else {
                    binding.tagsContainer.visibility = View.GONE
                }
            } ?: run { binding.tagsContainer.visibility = View.GONE }

            // A null description is passed to format as an empty string.
            binding.description.text = ProjectsUtils.format(project.projectDescription ?: "")

            // Replaces the previous listener, so a recycled row opens the project now bound to it.
            itemView.setOnClickListener { openProject(this, project, it) }
        }
    }
}
