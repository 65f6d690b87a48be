package mobi.calrono.app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import mobi.calrono.app.fair_exports.R;

/**
 * Asks the user to turn location on and opens the system location settings. The settings screen
 * returns to the activity's onActivityResult under the request code given.
 */
public class SettingsPrompt {

    private final Activity activity;
    private AlertDialog dialog;

    public SettingsPrompt(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only one prompt is shown at a time; a call while it is showing does nothing.
     */
    public void show(final int requestCode) {
        if (isShowing()) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.enable_location_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        openLocationSettings(requestCode);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void openLocationSettings(int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
