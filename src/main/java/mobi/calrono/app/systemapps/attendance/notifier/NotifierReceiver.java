/*
 * Posts a start reminder for the account named in the broadcast, unless that account is at work.
 * The account counts as at work when the local database holds a pending action for it and
 * Attnd.isLogoutAction reports false. Tapping the reminder goes to IdleTimerNotfClickListener with
 * the account id.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.IdleTimerNotfClickListener;

/**
 * Reminds the user to start attendance: at the start of the workday (action "from_time") and when
 * a geofence reports the user at a place where a session can start. Nothing is shown while a
 * session of the account is running.
 */
public class NotifierReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String accountId = intent.getStringExtra("accountId");
        // Without an account id there is nothing to check or open, so the broadcast is ignored.
        if (accountId == null) {
            return;
        }
        String lastAction = mobi.calrono.app.db.AppDatabase.getInstance(context).getPendingAction(accountId).optString("action");
        // An empty action means no pending action is stored, so the reminder is shown. A stored
        // action counts as at work unless it is a logout.
        boolean atWork = !lastAction.isEmpty() && !Attnd.isLogoutAction(accountId, context);
        if (atWork) {
            return;
        }
        Intent click = new Intent(context, IdleTimerNotfClickListener.class);
        click.setAction("NOTF_CLICK_FLAG");
        click.putExtra("accountId", accountId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code and the notification id are both the account's hash, so each account
        // has one reminder, and a new one replaces the previous one.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, accountId.hashCode(), click, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(context.getString(R.string.attendance))
                .setContentText(context.getString(R.string.attendance_start_reminder))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(accountId.hashCode(), builder.build());
        }
    }
}
