/*
 * Shows a bottom sheet that lists task statuses as buttons and reports the user's choice to the
 * host activity. The factory packs the list and two flags into the fragment arguments.
 * onViewCreated unpacks them, shows an add/edit button only when both flags are set, and adds one
 * borderless button per status. onAttach binds the host as the ItemClickListener and onDetach
 * clears it, so clicks after detaching do nothing.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus

class StatusSelectBottomSheet : BottomSheetDialogFragment() {

    /**
     * Filled from the arguments in onViewCreated, so the sheet must be built through create or
     * newInstance.
     */
    private lateinit var statusList: List<TaskStatus>
    private var listener: ItemClickListener? = null
    private var fromProject:Boolean=false
    private var isAdmin:Boolean=false
    private lateinit var statusLayout:LinearLayout

    /**
     * Hosts must implement ItemClickListener; any other context makes attaching throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        listener = when {
            context is ItemClickListener -> {
                context
            }
            else -> {
                // Throw an exception if the container activity doesn't
                // implement the Callback interface
                throw RuntimeException("$context must implement ItemClickListener")
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.status_select_bottom_sheet, container, false)

    override fun onDetach() {
        // Reset the listener to null when the fragment is detached
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing list defaults to empty, which gives a sheet with no status buttons; missing
        // flags default to false.
        arguments?.apply {
            statusList= getParcelableArrayList("list_status") ?: emptyList()
            fromProject= getBoolean("fromProject")
            isAdmin= getBoolean("admin")
        }
        // The add/edit entry appears only for admins who opened the sheet from a project;
        // otherwise the divider and button keep their layout visibility.
        if(fromProject && isAdmin){
            view.findViewById<View>(R.id.status_divider).visibility=View.VISIBLE
            view.findViewById<Button>(R.id.add_edit_status_button).run{
                visibility= View.VISIBLE
                setOnClickListener {
                    onAddEditClicked(it)
                }
            }
        }
        statusLayout= view.findViewById(R.id.statuslayout)
        statusList.forEach { status ->
            val layoutParams= LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity= Gravity.START
            Button(context, null, android.R.attr.borderlessButtonStyle).run{
                // On API 17 and above the text is aligned to the start; older versions fall back
                // to start gravity through the layout params.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                }else{
                    this.layoutParams= layoutParams
                }
                isAllCaps= false
                // getDimension returns pixels, so the size is applied in px units.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StatusSelectBottomSheet.resources.getDimension(R.dimen.default_text_size))
                text= ProjectsUtils.getStatusLabel(this@StatusSelectBottomSheet.context, status)
                setOnClickListener {
                    onStatusClicked(status, it)
                }
                statusLayout.addView(this)
            }
        }
    }


    private fun onAddEditClicked(it: View) {
        listener?.onAddEditRequested()
    }


    /**
     * Choosing a status notifies the host and closes the sheet, whereas the add/edit button leaves
     * the sheet open.
     */
    private fun onStatusClicked(status: TaskStatus, it:View) {
        listener?.onStatusSelected(status)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity, which receives both kinds of click.
     */
    interface ItemClickListener {

        /**
         * Called when an item has been selected.
         */
        fun onStatusSelected(status: TaskStatus)
        fun onAddEditRequested()
    }

    companion object Factory {

        @JvmStatic
        fun newInstance(list: List<TaskStatus>, fromProject:Boolean, isAdmin:Boolean): StatusSelectBottomSheet =
            create(list, fromProject, isAdmin )

        fun create(status: List<TaskStatus>, fromProject:Boolean, admin:Boolean): StatusSelectBottomSheet =
            with(Bundle()) {
                // The cast requires the caller's list to be an ArrayList at runtime; other List
                // types fail here.
                putParcelableArrayList("list_status", status as ArrayList<TaskStatus>)
                putBoolean("fromProject", fromProject)
                putBoolean("admin", admin)
                StatusSelectBottomSheet().apply {
                    arguments = this@with
                }
            }
    }
}
