/*
 * Schedules and cancels a daily reminder alarm for one account. start works out the next workday
 * start through nextStart and registers an inexact repeating wake-up alarm from that time. stop
 * cancels the alarm by building an equal PendingIntent. Both depend on pendingIntent giving the
 * same request code and target for an account, so calls for one account never touch another
 * account's alarm.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.helpers.PrefsHelper;

/**
 * The login reminder of one account: an alarm every day at the start of its workday (the
 * "from_time" of its first workday profile, 09:00 AM without one) that reaches NotifierReceiver.
 */
public class AttendanceNotifier {

    private final Context context;
    private final String accountId;

    public AttendanceNotifier(Context context, String accountId) {
        // Only the application context is kept, so the notifier does not hold on to the caller.
        this.context = context.getApplicationContext();
        this.accountId = accountId;
    }

    public void start() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // An inexact repeating alarm may fire somewhat after the set time. Calling start again
        // replaces the alarm registered with a matching PendingIntent.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextStart().getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent());
    }

    public void stop() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent());
        }
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(context, NotifierReceiver.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("attendance_notification_action_key", "from_time");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is the hash of the account id, which keeps each account's alarm
        // separate. Extras are not part of PendingIntent matching, so stop finds the alarm through
        // the request code and target.
        return PendingIntent.getBroadcast(context, accountId.hashCode(), intent, flags);
    }

    /**
     * The next start of the workday, today if it is still ahead, otherwise tomorrow.
     */
    private Calendar nextStart() {
        String fromTime = "09:00 AM";
        JSONArray profiles = PrefsHelper.getJsonArray(context, "workdayProfiles_" + accountId);
        JSONObject profile = profiles != null ? profiles.optJSONObject(0) : null;
        if (profile != null && !profile.optString("from_time").isEmpty()) {
            fromTime = profile.optString("from_time");
        }
        Calendar start = Calendar.getInstance();
        try {
            // Only the hour and minute of the parsed time are copied onto today, so "05:30 PM"
            // gives 17:30. A text that fails to parse falls back to 09:00.
            Date time = new SimpleDateFormat("hh:mm a", Locale.US).parse(fromTime);
            Calendar parsed = Calendar.getInstance();
            parsed.setTime(time);
            start.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
            start.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
        } catch (Exception e) {
            start.set(Calendar.HOUR_OF_DAY, 9);
            start.set(Calendar.MINUTE, 0);
        }
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // A start time at or before now moves to tomorrow, so the first alarm is never set in the
        // past.
        if (start.getTimeInMillis() <= System.currentTimeMillis()) {
            start.add(Calendar.DATE, 1);
        }
        return start;
    }
}
