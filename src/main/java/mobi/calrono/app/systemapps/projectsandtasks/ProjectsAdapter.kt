/*
 * Lists projects as single-choice rows. Each row shows the name, the owner and a radio button,
 * which is checked only for the row whose documentId equals the selected id. The owner reads "You"
 * when the creator id equals userId. Tapping a row records its id and rebinds all rows so that
 * only it stays checked. After 500 ms it reports the project to the optional selection listener
 * and calls the dismiss listener. The caller fills the projects list.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects

class ProjectsAdapter(private val userId: String, documentId: String?, private val projectListener: SelectProjectsFragment.ProjectSelectionListener?, private val dismissListener: DismissListener) :
    RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder>() {
    /**
     * Starts from the id passed in, so a project that is already chosen shows as checked on first
     * bind.
     */
    private var selectedDocumentId: String? = documentId;
    val projects: MutableList<Projects> = mutableListOf();
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_select_projects, parent, false);
        return ProjectViewHolder(view);
    }

    override fun getItemCount(): Int {
        return projects.size;
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        val project = projects[position];
        holder.nameView.text = project.name;
        holder.ownerView.text = "Owner: ${
            if (project.creator?.id.equals(userId)) "You" else project.creator?.name
        }"
        holder.radioButton.isChecked = project.documentId.equals(selectedDocumentId)

        val listener = View.OnClickListener {
            // The project comes from the row's view tag, which is set at bind time below, rather
            // than from the captured position.
            val selectedProject = it.tag as Projects
            holder.radioButton.isChecked = true
            selectedDocumentId = selectedProject.documentId
            // A full rebind clears the check on the previously selected row, because each bind
            // recomputes isChecked from selectedDocumentId.
            notifyDataSetChanged()
            // The delay lets the checked state show before the selection is reported and the list
            // is dismissed. The dismiss call runs even when projectListener is null.
            Handler().postDelayed({
                projectListener?.onProjectSelected(selectedProject)
                dismissListener.onDismiss()

            }, 500)
        }

        with(holder.mView) {
            // The tag is set on every bind, so a recycled row always carries its current project
            // for the click handler.
            tag = project
            holder.mView.setOnClickListener(listener)
        }
    }

    inner class ProjectViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val nameView = mView.findViewById<TextView>(ViewIds.name);
        val radioButton = mView.findViewById<RadioButton>(ViewIds.radioBtn);
        val ownerView = mView.findViewById<TextView>(ViewIds.owner)
    }

    interface DismissListener {
        fun onDismiss()
    }
};
