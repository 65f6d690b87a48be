/*
 * Shows the event's actions as a plain list and routes the one picked. Edit opens the event form
 * in edit mode directly, while cancel and delete are passed up to the hosting activity. actions
 * and labels are filled in step, so the tapped row's index picks the matching action.
 */
package mobi.calrono.app.feedsV2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.BaseFeeds;

/**
 * The owner's settings for an event: edit it, cancel it (while not already canceled) or delete it.
 * Cancel and delete are handed to the hosting screen as a Bundle with "action" "cancel" or
 * "delete", when that screen is a BundleCallback.
 */
public class EventSettingsDialog extends DialogFragment {
    private final String eventId;
    private final String source;
    private final BaseFeeds event;

    public EventSettingsDialog(String eventId, String source, BaseFeeds event) {
        this.eventId = eventId;
        this.source = source;
        this.event = event;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        List<String> actions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        actions.add("edit");
        labels.add(getString(R.string.edit_event));
        // A null event still offers cancel; only an event known to be canceled drops it. Without
        // cancel the list has two rows, so index 1 maps to delete.
        if (event == null || !event.getCanceled()) {
            actions.add("cancel");
            labels.add(getString(R.string.cancel_event));
        }
        actions.add("delete");
        labels.add(getString(R.string.delete));
        return new AlertDialog.Builder(requireContext())
                .setItems(labels.toArray(new String[0]), (dialog, which) -> onAction(actions.get(which)))
                .create();
    }

    private void onAction(String action) {
        if (action.equals("edit")) {
            Intent intent = new Intent(getActivity(), NewEventActivity.class);
            intent.putExtra("mode", "edit");
            intent.putExtra("_id", eventId);
            intent.putExtra("source", source);
            startActivity(intent);
        } else if (getActivity() instanceof BundleCallback) {
            Bundle data = new Bundle();
            data.putString("action", action);
            ((BundleCallback) getActivity()).onBundle(data);
        }
        // dismiss runs after every action, edit included.
        dismiss();
    }
}
