/*
 * Foreground service that posts a single resume reminder after a delay. Each start makes it a
 * foreground service with a paused notification and reads the reminder setting. It then replaces
 * any pending reminder with a new delayed one on the main looper. When the reminder fires, it
 * posts a separate notification and stops itself; both notifications open
 * IdleTimerNotfClickListener with the account id.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.IdleTimerNotfClickListener;

/**
 * Runs while a work session is paused with a reminder set: after the reminder time (the
 * "reminder_time" preference, in minutes) it reminds the user to resume, then stops. Stopping the
 * service cancels the reminder.
 */
public class IdleTimerService extends Service {

    private static final int FOREGROUND_ID = 5002;
    private static final int REMINDER_ID = 5003;

    /**
     * The handler is bound to the main looper, so showReminder runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accountId;
    private final Runnable reminder = this::showReminder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        accountId = intent != null ? intent.getStringExtra("accountId") : null;
        // Each start calls startForeground before setting up the delay, so the service runs as a
        // foreground service for the whole wait.
        startForeground(FOREGROUND_ID, buildNotification(getString(R.string.attendance_paused)).build());
        long minutes = reminderMinutes(Attnd.getLongPref(this, "reminder_time", accountId));
        // The pending reminder is removed first, so a repeated start restarts the countdown
        // instead of queuing a second reminder.
        handler.removeCallbacks(reminder);
        // For example, a stored 2 becomes 20 minutes, which is a delay of 1,200,000 ms.
        handler.postDelayed(reminder, minutes * 60 * 1000);
        // If the system kills the service, it is not restarted, and the pending reminder is lost
        // with it.
        return START_NOT_STICKY;
    }

    /**
     * The stored value is minutes or a reminder index, read as the settings dialog shows it: 1 or
     * 10 is 10 minutes, 2 or 20 is 20, 3 or 30 is 30, anything else 60.
     */
    private static long reminderMinutes(long stored) {
        if (stored == 1 || stored == 10) return 10;
        if (stored == 2 || stored == 20) return 20;
        if (stored == 3 || stored == 30) return 30;
        return 60;
    }

    private void showReminder() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // REMINDER_ID differs from FOREGROUND_ID, so the reminder is posted as its own
            // notification rather than replacing the service's paused notification.
            manager.notify(REMINDER_ID, buildNotification(getString(R.string.attendance_resume_reminder)).build());
        }
        stopSelf();
    }

    private NotificationCompat.Builder buildNotification(String text) {
        Intent click = new Intent(this, IdleTimerNotfClickListener.class);
        click.setAction("NOTF_CLICK_FLAG");
        click.putExtra("accountId", accountId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is fixed at 6002, so FLAG_UPDATE_CURRENT makes the latest account id
        // replace the extras of any earlier click intent.
        return new NotificationCompat.Builder(this, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(getString(R.string.attendance))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(this, 6002, click, flags));
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(reminder);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
