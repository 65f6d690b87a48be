/*
 * Collects a rejection comment in an AlertDialog that contains a single EditText. The answer goes
 * straight to the target fragment's onActivityResult, so the caller must set a target fragment and
 * request code before showing the dialog.
 */
package mobi.calrono.appsv2.approvals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import mobi.calrono.app.fair_exports.R;

/**
 * Asks for a comment before a record is rejected. Reject answers the target fragment with its
 * request code, RESULT_OK and the text as "comment"; cancel answers nothing.
 */
public class CommentDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final EditText commentInput = new EditText(requireContext());
        commentInput.setHint(R.string.comments);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.reject)
                .setView(commentInput)
                .setPositiveButton(R.string.reject, (dialog, which) -> {
                    // With no target set, the comment is dropped silently.
                    Fragment target = getTargetFragment();
                    if (target != null) {
                        Intent result = new Intent();
                        result.putExtra("comment", commentInput.getText().toString());
                        // An empty comment is still sent, with RESULT_OK, under the caller's
                        // request code.
                        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
