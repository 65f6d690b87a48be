/*
 * Foreground service that keeps one notification visible while any account has unsent attendance
 * actions. Each start adds the account to pendingAccountIds. The
 * "attendance_stop_sticky_service_pending_action" broadcast, which Attnd.checkPendingActions sends
 * when an account's queue is empty, removes it, and the service stops itself once the set is
 * empty. Tapping the notification broadcasts to IdleTimerNotfClickListener, which passes the
 * intent on to NotifierAccountSelector.
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.BitmapUtils;
import mobi.calrono.app.helpers.PrefsHelper;

/**
 * This class is used to show a sticky notification if there are pending actions to send.
 */
public class PendingActionsNotifier extends Service {

    private Context context;

    /**
     * Shared across the process and cleared in onDestroy; being a set, repeated starts for one
     * account count once.
     */
    public static HashSet<String> pendingAccountIds = new HashSet<>();

    private StopReceiver receiver;

    private IntentFilter receiverFilter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        receiver = new StopReceiver();
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("attendance_stop_sticky_service_pending_action");
        // Registered for the service's whole lifetime, so stop broadcasts that arrive between
        // starts are still received; onDestroy unregisters it.
        registerReceiver(receiver, receiverFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(receiver);
            pendingAccountIds.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock expires after 10 seconds if not released, and is released once the
        // foreground notification is posted.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotifierReceiver");
        wl.acquire(10000);

        String accountId = intent.getStringExtra("accountId");
        if(accountId == null){
            // An intent without accountId falls back to the current account stored in PrefsHelper.
            accountId = PrefsHelper.getString(context, "currentAccountId");
        }
        pendingAccountIds.add(accountId);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.attnd_notf_main_icon);

        Bitmap bitmap = BitmapUtils.roundBitmap(bmp);
        // Priority 2 is NotificationCompat.PRIORITY_MAX.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.logo_small)
                .setLargeIcon(bitmap)
                .setPriority(2)
                .setContentTitle(context.getString(R.string.attendance))
                .setContentText(getString(R.string.you_have_pending_actions_to_send));

        Intent nic = new Intent(context, IdleTimerNotfClickListener.class);
        nic.setAction("attendance_pending_action_notf_click_flag");
        PendingIntent nip = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nip = PendingIntent.getBroadcast(context, 6001, nic, PendingIntent.FLAG_IMMUTABLE);
        } else {
            nip = PendingIntent.getBroadcast(context, 6001, nic, 0);
        }
        builder.setContentIntent(nip);

        // After startForegroundService on Android O and later, startForeground must be called
        // promptly; reusing id 5001 replaces the single notification instead of adding one per
        // account.
        startForeground(5001, builder.build());
        wl.release();
        // If the service is killed, the system restarts it with the last delivered intent, so that
        // account is added back to the set.
        return Service.START_REDELIVER_INTENT;
    }

    private void removeAccount(String accountId){
        pendingAccountIds.remove(accountId);
        if(pendingAccountIds.isEmpty()){
            stopSelf();
        }
    }

    private class StopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String accountId = intent.getStringExtra("accountId");
            Log.i("worktrack", ApiConfig.logPrefix + accountId);
            removeAccount(accountId);
        }
    }
}
