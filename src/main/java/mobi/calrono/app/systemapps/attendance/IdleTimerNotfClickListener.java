/*
 * Routes notification-click broadcasts: "NOTF_CLICK_FLAG" opens AttendanceMainActivity, carrying
 * the accountId extra when present, and any other non-null action forwards the same intent, extras
 * included, to NotifierAccountSelector. A null action does nothing.
 */
package mobi.calrono.app.systemapps.attendance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mobi.calrono.app.systemapps.attendance.notifier.NotifierAccountSelector;

public class IdleTimerNotfClickListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("worktrack", "Clicked on the notification with action : " + intent.getAction());

        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "NOTF_CLICK_FLAG":
                    Intent intent1 = new Intent(context, AttendanceMainActivity.class);
                    // NEW_TASK is required to start an activity from a receiver's context;
                    // CLEAR_TOP brings back an existing AttendanceMainActivity by closing
                    // activities above it.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    String accountId = intent.getStringExtra("accountId");
                    if(accountId != null){
                        intent1.putExtra("accountId", accountId);
                    }

                    context.startActivity(intent1);

                    break;

                default:

                    intent.setClass(context, NotifierAccountSelector.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
            }
        }
    }
}
