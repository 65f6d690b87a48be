/*
 * A bottom sheet for typing one checklist entry, used both to add new entries and to edit or
 * delete an existing one. The factory stores the mode, id and old text in the arguments, onCreate
 * reads them back, onCreateView fills the text field and onViewCreated focuses it. The keyboard's
 * Done action and a tap on the post image both lead to submitChecklist, which reports to the host
 * through ChecklistEditListener. In adding mode the sheet stays open for more entries; in edit
 * mode it closes after one submit.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ChecklistData

/**
 * The argument keys keep their stored values "param1" to "param3": the checklist id, the adding
 * flag and the old text.
 */
private const val ARG_CHECKLIST_ID = "param1"
private const val ARG_IS_ADDING = "param2"
private const val ARG_OLD_TEXT = "param3"

/**
 * A simple [Fragment] subclass.
 * Use the [ChecklistEditFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class ChecklistEditFragment : BottomSheetDialogFragment() {
    private lateinit var titleEditText: EditText
    private lateinit var postImageView: ImageView
    private var isAdding: Boolean = false
    private var checklistId: String? = null
    /**
     * Set only in edit mode and read only on edit-mode paths, so adding mode never touches it
     * while it is uninitialised.
     */
    private lateinit var oldChecklistText: String
    /**
     * Cleared in onDetach, so later calls made through it do nothing.
     */
    private var listener: ChecklistEditListener? = null

    private val editorActionListener = TextView.OnEditorActionListener { view, actionId, event ->
        onEditorAction(view, actionId, event)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context is the only receiver of results, and attaching to one that does not
        // implement the listener throws at once.
        if (context is ChecklistEditListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isAdding = it.getBoolean(ARG_IS_ADDING)
            // The id and old text are read only when editing, and the non-null defaults keep
            // checklistId non-null here, which the !! calls in submitChecklist rely on.
            if (!isAdding) {
                oldChecklistText = it.getString(ARG_OLD_TEXT, "")
                checklistId = it.getString(ARG_CHECKLIST_ID, "")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val fragment = inflater.inflate(R.layout.fragment_checklist_edit, container, false)
        titleEditText = fragment.findViewById(R.id.checklistEditText)
        postImageView = fragment.findViewById(R.id.postImage)
        with(titleEditText) {
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Sets only the input type the keyboard sees, leaving the view's key listener as it
            // is, and works with IME_ACTION_DONE so the keyboard offers a Done key.
            setRawInputType(InputType.TYPE_CLASS_TEXT)
            setOnEditorActionListener(editorActionListener)
            gravity = Gravity.TOP
            if (isAdding) {
                hint = "Add a sub task"
            } else {
                setText(oldChecklistText)
            }
        }

        return fragment
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resizes the dialog window when the keyboard opens, so the sheet stays above it.
        this.dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        titleEditText.apply {
            isFocusableInTouchMode = true
            requestFocus()
        }

        postImageView.setOnClickListener {
            onPostImageClick(it)
        }
    }

    /**
     * Done submits; every other action id is also reported as handled by returning true, so no
     * default handling follows.
     */
    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent): Boolean = when (actionId) {
        EditorInfo.IME_ACTION_DONE -> {
            submitChecklist()
            true
        }
        else -> {
            true
        }
    }

    private fun onPostImageClick(view: View) {
        submitChecklist()
    }

    private fun submitChecklist() {
        val title = titleEditText.text.toString().trim()

        // In adding mode a blank title is ignored and the sheet stays open. Otherwise the host
        // gets the title, the field is cleared and a toast at the top confirms it, so several
        // entries can be added in a row.
        if (isAdding) {
            if (title.isNotEmpty()) {
                listener?.onChecklistCreated(title)
                titleEditText.setText("")
                val toast = Toast.makeText(context, "Checklist created", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.TOP, 0, 0)
                toast.show()
            }
        } else {
            // The comparison uses the trimmed text, so typing " Buy milk " over "Buy milk" counts
            // as unchanged and only closes the sheet.
            if (title != oldChecklistText) {
                // Clearing the text deletes the entry under key "deleted" with value true, and the
                // item carries only the old value and the id.
                if (title.isEmpty()) {
                    val item = ChecklistData().apply {
                        this.oldValue = oldChecklistText
                        this.id = checklistId
                    }

                    listener?.onChecklistChanged(
                        checklistId!!,
                        "deleted",
                        item,
                        "deleted",
                        true
                    )
                } else {
                    // Any other change is an update under key "name" with the new title, and the
                    // item carries both the old and new values.
                    val item = ChecklistData().apply {
                        this.oldValue = oldChecklistText
                        this.newValue = title
                        id = checklistId
                    }
                    listener?.onChecklistChanged(
                        checklistId!!,
                        "updated",
                        item,
                        "name",
                        title
                    )
                }
            }
            // Edit mode always closes after one submit, whether or not anything changed.
            this.dismiss()
        }
    }

    companion object ChecklistEditFactory {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param oldText old Checklist text.
         * @param itemId Checklist ID.
         * @param adding whether a new checklist item is being added.
         * @return A new instance of fragment ChecklistEditFragment.
         */
        @JvmStatic
        fun newInstance(oldText: String?, itemId: String?, adding: Boolean): ChecklistEditFragment =
            ChecklistEditFragment().apply {
                // All three values are stored in every mode, but onCreate reads the id and old
                // text back only when adding is false.
                arguments = Bundle().apply {
                    putString(ARG_CHECKLIST_ID, itemId)
                    putBoolean(ARG_IS_ADDING, adding)
                    putString(ARG_OLD_TEXT, oldText)
                }
            }
    }

    /**
     * onChecklistCreated serves adding mode, and onChecklistChanged serves both deletions and
     * renames.
     */
    interface ChecklistEditListener {
        fun onChecklistCreated(text: String)

        fun onChecklistChanged(
            checklistId: String,
            modificationType: String,
            checklistData: Any,
            key: String,
            value: Any
        )
    }

    val viewCache: MutableMap<Int, View> = mutableMapOf()
    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
