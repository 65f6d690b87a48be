/*
 * Collects one guest name in a bottom sheet and passes it to the host activity's onUserAdded.
 * onCreate applies the rounded sheet theme and sets the host window's keyboard mode. onCreateView
 * inflates the form, focuses the name field and wires the add and close buttons. submitUser checks
 * the trimmed name and network availability before handing the name on, and shows a toast when
 * either check fails.
 */
package mobi.calrono.app.eventAttendace

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.NetworkUtils

/**
 * Names are passed on to the host activity, which must implement AttendanceCallback, and the sheet
 * stays open after each add, so several guests can be entered in a row.
 */
class AddUserDialog : BottomSheetDialogFragment() {

    /**
     * Trimming makes a whitespace-only entry count as empty, and "  Ana " is sent as "Ana".
     */
    private fun submitUser() {
        val userName: String = name.text.toString().trim()
        if (userName != "") {
            if (NetworkUtils.isNetworkAvailable(name.context)) {
                (activity as AttendanceCallback).onUserAdded(userName)
                name.setText("")
            } else {
                Toast.makeText(context, context?.getString(R.string.no_network_available), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, context?.getString(R.string.enter_user_name), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This is assigned in onCreateView, and submitUser and the close button read it, so neither
     * may run before the view exists.
     */
    lateinit var name: EditText;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.RoundedCornerBottomSheetDialogTheme
        )
        // The mode is set on the host activity's window rather than the sheet's own, keeping the
        // keyboard open and resizing the layout so the sheet sits above it.
        activity!!.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_add_new_user_to_for_attendance_dialog, null, false)
        name = view.findViewById(R.id.name);
        // Focusing the field here puts typed text into the name box as soon as the sheet opens.
        name.requestFocus();
        val addUser: Button = view.findViewById(R.id.addUser)
        addUser.setOnClickListener { v: View? -> submitUser() }
        val close: Button = view.findViewById(R.id.close)
        close.setOnClickListener { v: View? ->
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(name.windowToken, 0)
            this.dismiss()
        }
        return view
    }


}
