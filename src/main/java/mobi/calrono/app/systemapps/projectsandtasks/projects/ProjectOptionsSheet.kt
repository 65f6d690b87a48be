/*
 * Builds a bottom sheet that offers delete, duplicate, and either close or reopen for a project,
 * and reports the choice to the host as an action string. `create` stores the project status in
 * arguments. `onViewCreated` shows reopen or close depending on that status and makes the sheet
 * the click listener for all four buttons. `onClick` maps the button id to a string and then
 * dismisses. The host must implement `ProjectActionListener`, or `onAttach` throws.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mobi.calrono.app.fair_exports.R

class ProjectOptionsSheet : BottomSheetDialogFragment(), View.OnClickListener {

    private var listener: ProjectActionListener? = null

    companion object ProjectSheetFactory {
        @JvmStatic
        @JvmName("createInstance")
        fun create(status: String) = ProjectOptionsSheet().apply {
            arguments = Bundle().apply {
                putString("project_status", status)
            }
        }
    }

    /**
     * A null view becomes id 0, which matches no branch, so the sheet simply dismisses. The
     * dismiss follows every click whether or not a listener is attached.
     */
    override fun onClick(view: View?) {
        when (view?.id ?: 0) {
            R.id.delete_project -> listener?.onProjectAction("delete") // Delete action
            R.id.clone_project -> listener?.onProjectAction("duplicate") // Clone action
            R.id.close_project -> listener?.onProjectAction("close_project") // Close action
            R.id.reopen_project -> listener?.onProjectAction("reopen_project") // Reopen action
        }
        dismiss() // Close the BottomSheet after action
    }


    interface ProjectActionListener {
        fun onProjectAction(action: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ProjectActionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement ItemClickListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.project_bottom_sheet_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null when the sheet was created without `create`, which falls through to showing the
        // close button.
        var projectStatus: String? =
            arguments?.getString("project_status")

        view.findViewById<Button>(R.id.close_project).apply {
            setOnClickListener(this@ProjectOptionsSheet)
        }
        view.findViewById<Button>(R.id.reopen_project).apply {
            setOnClickListener(this@ProjectOptionsSheet)
        }

        // Check if project status contains "closed"
        if (projectStatus != null && projectStatus.contains("closed")) {
            // The match is a case-sensitive substring test, so "closed" or "project_closed" shows
            // reopen, while "Closed" or "open" shows close.
            view.findViewById<Button>(R.id.reopen_project).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.close_project).visibility = View.GONE
        } else {
            view.findViewById<Button>(R.id.reopen_project).visibility = View.GONE
            view.findViewById<Button>(R.id.close_project).visibility = View.VISIBLE
        }
        // Delete and clone are always visible; only the close and reopen buttons swap.
        view.findViewById<Button>(R.id.delete_project).setOnClickListener(this)
        view.findViewById<Button>(R.id.clone_project).setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Dropping the listener here means a click arriving after detach reports nothing.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

}
