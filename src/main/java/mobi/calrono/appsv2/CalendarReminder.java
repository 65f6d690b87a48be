/*
 * Each public method builds one ACTION_INSERT intent for calendar events through buildIntent, adds
 * the extras it needs (title and alarm for a reminder) and passes it to open. When no app can take
 * the intent, a toast is shown in its place.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.Toast;

import java.util.Calendar;

import mobi.calrono.app.fair_exports.R;

/**
 * Opens the device calendar's insert screen. A reminder with a title starts now; one with a time
 * starts at that time. Events last one hour.
 */
public class CalendarReminder {

    /**
     * 3,600,000 ms; a start at 10:00 ends at 11:00.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    public static void addReminder(Activity activity, String title) {
        Intent intent = buildIntent(Calendar.getInstance());
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.HAS_ALARM, true);
        open(activity, intent);
    }

    public static void addReminder(Activity activity, Calendar time) {
        Intent intent = buildIntent(time);
        intent.putExtra(CalendarContract.Events.HAS_ALARM, true);
        open(activity, intent);
    }

    public static void addEvent(Activity activity, Calendar time) {
        open(activity, buildIntent(time));
    }

    private static Intent buildIntent(Calendar time) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        // Both times come from one reading of time, so the event always spans exactly one hour.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time.getTimeInMillis() + ONE_HOUR);
        return intent;
    }

    /**
     * Catches ActivityNotFoundException so a device without a calendar app shows noCompatibleApp
     * instead of crashing.
     */
    private static void open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
        }
    }
}
