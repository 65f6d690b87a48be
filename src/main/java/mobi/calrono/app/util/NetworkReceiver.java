/*
 * Reports each connectivity broadcast to an optional listener and shows a no-network snackbar once
 * per offline spell. Because notifiedOffline is static, this once-only rule is shared by every
 * receiver instance. Going online re-arms it, and the first offline broadcast after that shows the
 * snackbar and clears it.
 */
package mobi.calrono.app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.systemapps.attendance.history.AttendanceBaseActivity;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Starts true, so the first offline broadcast shows the snackbar.
     */
    private static boolean notifiedOffline = true;
    private Activity activity;
    private int viewId;
    private AttendanceBaseActivity.ConnectivityCallback listener;

    public NetworkReceiver(Activity activity, int viewId, AttendanceBaseActivity.ConnectivityCallback listener) {
        this.activity = activity;
        this.viewId = viewId;
        this.listener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        if (NetworkUtils.isNetworkAvailable(context)) {
            if (listener != null) listener.onConnectivityChanged(true);
            notifiedOffline = true; // When network is available
        } else {
            if (listener != null) listener.onConnectivityChanged(false);
            if (notifiedOffline) {
                // The helper returns an unshown snackbar, hence the explicit show call below.
                SnackbarHelper helper = new SnackbarHelper(activity, viewId);
                Snackbar snackbar = helper.showSnackbar(context.getString(mobi.calrono.app.fair_exports.R.string.no_network_connection),
                        ContextCompat.getColor(activity, mobi.calrono.app.fair_exports.R.color.snack_bar_error));
                snackbar.show();
                notifiedOffline = false;
            }
        }
    }
}
