/*
 * Builds a bottom sheet that collects a new name and two copy options for duplicating a project,
 * then hands them to the host. The factory `create` packs the source name and user list into
 * arguments, and `onCreate` reads them back with a "Copy of " prefix. `onCreateView` prefills and
 * selects the name, wires the checkbox and buttons, and draws up to three user avatars. `onAttach`
 * requires the host Context to implement `DuplicateListener`, which `submit` calls before
 * dismissing. `onDetach` clears that reference.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import mobi.calrono.app.ViewIds
import mobi.calrono.app.databinding.FragmentDuplicateBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail

class DuplicateDialog : BottomSheetDialogFragment()  {

    private var defaultName: String? = null
    private var userDetails: ArrayList<UsersDetail>? = null

    lateinit var binding: FragmentDuplicateBinding
    private var listener: DuplicateListener? = null

    private lateinit var nameEditText: EditText
    private lateinit var copyUserCheckbox: CheckBox
    private lateinit var submitButton: TextView

    /**
     * Reads the field and both checkboxes only at click time. A name that is empty after trimming,
     * such as "   ", shows a toast and leaves the sheet open. Otherwise the listener gets the
     * values and the sheet closes. If the listener was already cleared by `onDetach`, the sheet
     * still dismisses but nothing is reported.
     */
    private fun submit() {
        val projctName = nameEditText.text.toString().trim()
        val ischecked = copyUserCheckbox.isChecked
        // The copy-tasks checkbox is looked up through `requireView`, which throws if there is no
        // view, so this relies on `submit` running only from the click handler.
        val isTaskChecked = requireView().findViewById<CheckBox>(ViewIds.COPY_TASKS).isChecked

        if (projctName.isEmpty()) {
            Toast.makeText(context, "Name can not be empty", Toast.LENGTH_SHORT).show()
        } else {
            listener?.onDuplicateProject(projctName, ischecked, isTaskChecked)
            dismiss()
        }
    }

    /**
     * The users container is shown only while copy-users is checked, and is hidden again when it
     * is unchecked.
     */
    private fun onCopyUsersChanged(
        buttonView: CompoundButton,
        isChecked: Boolean,
    ) {
        binding.usersContainer.setVisibility(if (isChecked) View.VISIBLE else View.GONE)
    }

    private fun onSubmitClicked(view: View) {
        submit()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    /**
     * Fills up to three avatar slots from the first list entries. A null or empty list hides every
     * slot and the overflow text.
     */
    private fun bindUserAvatars(assignees: ArrayList<UsersDetail>?) {
        val size = assignees?.size ?: 0
        if (size == 0) {
            binding.one.avatarContainer.setVisibility(View.GONE)
            binding.two.avatarContainer.setVisibility(View.GONE)
            binding.three.avatarContainer.setVisibility(View.GONE)
            binding.moreUsersText.setVisibility(View.GONE)
            return
        }

        // For one to three users, exactly that many slots are bound and shown, and the rest plus
        // the overflow text are hidden.
        when (size) {
            1 -> {
                bindAssignee(assignees!![0], binding.one.profilePic, binding.one.defText)
                binding.one.avatarContainer.setVisibility(View.VISIBLE)
                binding.two.avatarContainer.setVisibility(View.GONE)
                binding.three.avatarContainer.setVisibility(View.GONE)
                binding.moreUsersText.setVisibility(View.GONE)
            }

            2 -> {
                bindAssignee(assignees!![0], binding.one.profilePic, binding.one.defText)
                bindAssignee(assignees[1], binding.two.profilePic, binding.two.defText)
                binding.one.avatarContainer.setVisibility(View.VISIBLE)
                binding.two.avatarContainer.setVisibility(View.VISIBLE)
                binding.three.avatarContainer.setVisibility(View.GONE)
                binding.moreUsersText.setVisibility(View.GONE)
            }

            3 -> {
                bindAssignee(assignees!![0], binding.one.profilePic, binding.one.defText)
                bindAssignee(assignees[1], binding.two.profilePic, binding.two.defText)
                bindAssignee(assignees[2], binding.three.profilePic, binding.three.defText)
                binding.one.avatarContainer.setVisibility(View.VISIBLE)
                binding.two.avatarContainer.setVisibility(View.VISIBLE)
                binding.three.avatarContainer.setVisibility(View.VISIBLE)
                binding.moreUsersText.setVisibility(View.GONE)
            }

            else -> {
                // Four or more users fill all three slots.
                bindAssignee(assignees!![0], binding.one.profilePic, binding.one.defText)
                bindAssignee(assignees[1], binding.two.profilePic, binding.two.defText)
                bindAssignee(assignees[2], binding.three.profilePic, binding.three.defText)
                binding.one.avatarContainer.setVisibility(View.VISIBLE)
                binding.two.avatarContainer.setVisibility(View.VISIBLE)
                binding.three.avatarContainer.setVisibility(View.VISIBLE)
                if (assignees.size > 3) {
                    // The overflow count excludes the three shown users, so five users read "+2
                    // more users".
                    binding.moreUsersText.setText("+${assignees.size - 3} more users")
                } else {
                    binding.moreUsersText.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Starts every slot with the circle drawable and the initials. With a non-empty photo URL, it
     * clears the initials and has Picasso load the photo asynchronously, and `ProfilePicCallback`
     * restores the placeholder if loading fails. Any exception is printed and swallowed, leaving
     * the slot in whatever state it had reached.
     */
    fun bindAssignee(
        assignee: UsersDetail,
        profilePic: ImageView,
        defaultProfileText: TextView,
    ) {
        try {
            defaultProfileText.text = assignee.name

            profilePic.setImageResource(R.drawable.circle_vector)
            defaultProfileText.text = DialogUtils.getInitials(assignee.name)

            if (assignee.photoUrl != null && assignee.photoUrl != "") {
                profilePic.setColorFilter(Color.TRANSPARENT)
                defaultProfileText.text = ""

                Picasso.get()
                    .load(assignee.photoUrl)
                    .resize(0, 100)
                    .centerCrop()
                    .into(profilePic, ProfilePicCallback(profilePic, defaultProfileText, assignee))
            } else {
                profilePic.setImageResource(R.drawable.circle_vector)
                defaultProfileText.text = DialogUtils.getInitials(assignee.name)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Held by Picasso until the load finishes. Success needs no work because Picasso has already
     * set the image, while failure reverts the slot to the circle and initials.
     */
    private class ProfilePicCallback(
        private val profilePic: ImageView,
        private val defaultProfileText: TextView,
        private val assignee: UsersDetail,
    ) : Callback {

        override fun onSuccess() {}

        override fun onError(e: Exception) {
            profilePic.setImageResource(R.drawable.circle_vector)
            defaultProfileText.text = DialogUtils.getInitials(assignee.name)
        }
    }

    /**
     * The host Context must implement `DuplicateListener`; otherwise attaching throws and the
     * sheet cannot be shown.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DuplicateListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }

    }

    /**
     * Reads the arguments written by `create`, so a project named "Alpha" becomes "Copy of Alpha".
     * Without arguments both fields stay null, the name field starts empty and no avatars show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            defaultName = it.getString(ARG_PROJECT_NAME)
            // If the name key is missing inside existing arguments, string concatenation yields
            // "Copy of null".
            defaultName = "Copy of " + defaultName
            userDetails =
                it.getParcelableArrayList(ARG_USER_DETAILS)

        }

        // `setStyle` has to run here, before the dialog is built, for the theme to take effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_duplicate, container, false)
        // Resizing the window for the soft keyboard keeps the name field visible while the user
        // types.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val rootView = binding.root

        nameEditText = rootView.findViewById(R.id.projectName)
        nameEditText.setText(defaultName)
        // Selecting the whole suggested name lets the first keystroke replace it.
        nameEditText.selectAll()
        nameEditText.requestFocus()

        copyUserCheckbox = rootView.findViewById(R.id.copyUsers)
        copyUserCheckbox.setOnCheckedChangeListener { buttonView, isChecked ->
            onCopyUsersChanged(
                buttonView,
                isChecked
            )
        }

        submitButton = rootView.findViewById(R.id.submitButton)

        // Avatars are bound once from the argument list, which is not refreshed while the sheet is
        // open.
        bindUserAvatars(userDetails)

        submitButton.setOnClickListener { onSubmitClicked(it) }
        binding.cancelButton.setOnClickListener { onCancelClicked(it) }

        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * `copyOption` carries the copy-tasks checkbox state.
     */
    interface DuplicateListener {
        fun onDuplicateProject(name: String , copyUsers: Boolean, copyOption: Boolean)
    }

    /**
     * The argument keys are private, so `create` is the only way these arguments get written.
     */
    companion object DuplicateSheetFactory {

        private const val ARG_PROJECT_NAME = "param1"
        private const val ARG_USER_DETAILS = "param2"

        @JvmStatic
        @JvmName("createInstance")
        fun create(projectName: String, userDetails: ArrayList<UsersDetail>) : DuplicateDialog =
            DuplicateDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_PROJECT_NAME, projectName)
                    putParcelableArrayList(ARG_USER_DETAILS, userDetails)
                }
            }
    }

}
