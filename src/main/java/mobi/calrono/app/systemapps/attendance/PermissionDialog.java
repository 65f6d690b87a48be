/*
 * Because setCancelable is false, back or an outside touch cannot close the dialog; the user must
 * pick allow or deny, and that answer reaches the host through onPermissionResult.
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import mobi.calrono.app.fair_exports.R;

/**
 * Explains why location is needed all the time before the background location permission is
 * asked for. The host activity, a PermissionListener, hears whether the user agreed.
 */
public class PermissionDialog extends DialogFragment {

    public interface PermissionListener {
        void onPermissionResult(boolean success);
    }

    private PermissionListener listener;

    /**
     * No arguments are stored, so every instance shows the same fixed message.
     */
    public static PermissionDialog newInstance() {
        return new PermissionDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a PermissionListener leaves listener null; the buttons then only
        // close the dialog and report nothing.
        if (context instanceof PermissionListener) {
            listener = (PermissionListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.background_location_permission_msg)
                .setPositiveButton(R.string.allow, (dialog, which) -> report(true))
                .setNegativeButton(R.string.deny, (dialog, which) -> report(false))
                .create();
    }

    private void report(boolean success) {
        if (listener != null) {
            listener.onPermissionResult(success);
        }
    }
}
