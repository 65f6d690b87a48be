package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works out the attendance session of an account from its workday profile: which session applies
 * on a weekday, when a running session stops by itself, and the trip meter state kept next to it
 * in the account's attendance preferences.
 */
public class AttendanceCalculator {

    private static final String PREF_SESSION_START = "session_start";
    private static final String PREF_AUTO_LOGOUT_NOTIFIED = "auto_logout_notified";
    private static final String PREF_TRIP_ACTIVE = "trip_active";
    private static final String PREF_TRIP_STARTED = "trip_started";
    private static final String PREF_TRIP_USER = "trip_user";
    private static final String PREF_TRIP_DISTANCE = "trip_distance";
    private static final String PREF_TRIP_LAST_LOCATION = "trip_last_location";

    private Context context;
    private String accountId;

    public AttendanceCalculator(Context context, String accountId) {
        this.context = context.getApplicationContext();
        this.accountId = accountId;
    }

    /**
     * The profile's "workdays" entries name their weekday under "day", e.g. "Monday". Returns
     * null when the profile has no session on that day.
     */
    public static JSONObject getSessionForDay(JSONObject profile, String dayOfWeek) {
        if (profile == null || dayOfWeek == null) return null;
        JSONArray workdays = profile.optJSONArray("workdays");
        if (workdays == null) return null;
        for (int i = 0; i < workdays.length(); i++) {
            JSONObject day = workdays.optJSONObject(i);
            if (day != null && dayOfWeek.equalsIgnoreCase(day.optString("day"))) {
                return day;
            }
        }
        return null;
    }

    /**
     * Minutes after the session's to_time at which a running session stops; 0 without a session.
     */
    public static int getStopOffset(JSONObject session) {
        if (session == null) return 0;
        return session.optInt("auto_logout_offset", 0);
    }

    /**
     * The session's 12-hour to_time ("06:00 PM") on the day of the given date, plus the offset in
     * minutes. A session ending before it starts runs past midnight, so it stops on the next day.
     * Returns null without a session or when the times cannot be parsed.
     */
    public static Date getAttendanceStopTime(Date date, JSONObject session, int offsetMinutes) {
        if (date == null || session == null) return null;
        try {
            String day = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
            Date toTime = sdf.parse(day + " " + session.optString("to_time"));
            Calendar stop = Calendar.getInstance();
            stop.setTime(toTime);
            if (session.has("from_time")) {
                Date fromTime = sdf.parse(day + " " + session.optString("from_time"));
                if (toTime.before(fromTime)) {
                    stop.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            stop.add(Calendar.MINUTE, offsetMinutes);
            return stop.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void resetTrip(Context c, String accountId) {
        Attnd.removePref(c, PREF_TRIP_ACTIVE, accountId);
        Attnd.removePref(c, PREF_TRIP_STARTED, accountId);
        Attnd.removePref(c, PREF_TRIP_USER, accountId);
        Attnd.removePref(c, PREF_TRIP_DISTANCE, accountId);
        Attnd.removePref(c, PREF_TRIP_LAST_LOCATION, accountId);
    }

    public static boolean hasTripData(Context c, String accountId) {
        return Attnd.getBooleanPref(c, PREF_TRIP_ACTIVE, accountId);
    }

    /**
     * Marks the trip of this user as running. An already running trip keeps its start time.
     */
    public static void startTripMeter(Context c, String accountId, String userId) {
        Attnd.putBooleanPref(c, PREF_TRIP_ACTIVE, true, accountId);
        Attnd.putStringPref(c, PREF_TRIP_USER, userId, accountId);
        if (Attnd.getLongPref(c, PREF_TRIP_STARTED, accountId) == -1) {
            Attnd.putLongPref(c, PREF_TRIP_STARTED, System.currentTimeMillis(), accountId);
        }
    }

    /**
     * Brings the trip state in line with the stored actions: a last action of logout ends the
     * trip, any other one keeps it running.
     */
    public static void syncTripData(Context c, JSONArray actions, String accountId, String userId) {
        if (actions == null || actions.length() == 0) {
            resetTrip(c, accountId);
            return;
        }
        JSONObject last = actions.optJSONObject(actions.length() - 1);
        if (last == null || Attnd.Action.LOGOUT.getAction().equals(last.optString("action"))) {
            resetTrip(c, accountId);
        } else {
            startTripMeter(c, accountId, userId);
        }
    }

    public void resetSession() {
        Attnd.removePref(context, PREF_SESSION_START, accountId);
        Attnd.removePref(context, PREF_AUTO_LOGOUT_NOTIFIED, accountId);
    }

    public void startSession() {
        Attnd.putLongPref(context, PREF_SESSION_START, System.currentTimeMillis(), accountId);
    }

    /**
     * True when a session is still open (its last action is not a logout) and the stop time of
     * the session of the day it started on has passed.
     */
    public boolean isAutoLoggedOut() {
        Date stopTime = getStopTimeOfOpenSession();
        return stopTime != null && new Date().after(stopTime);
    }

    /**
     * Announces an automatic logout once per session, so the screens showing attendance apply it.
     */
    public void refreshStatus() {
        if (isAutoLoggedOut()) {
            if (!Attnd.getBooleanPref(context, PREF_AUTO_LOGOUT_NOTIFIED, accountId)) {
                Attnd.putBooleanPref(context, PREF_AUTO_LOGOUT_NOTIFIED, true, accountId);
                context.sendBroadcast(new Intent("broadcast_attnd_autologout").putExtra("accountId", accountId));
            }
        } else {
            Attnd.removePref(context, PREF_AUTO_LOGOUT_NOTIFIED, accountId);
        }
    }

    /**
     * Shows or clears the pending actions notification of the account.
     */
    public void refreshNotification() {
        Attnd.checkPendingActions(context, accountId);
    }

    private Date getStopTimeOfOpenSession() {
        try {
            JSONArray breakup = AppDatabase.getInstance(context).getLastSessionBreakup(accountId);
            if (breakup == null || breakup.length() == 0) return null;
            JSONObject last = breakup.optJSONObject(breakup.length() - 1);
            if (last == null || Attnd.Action.LOGOUT.getAction().equals(last.optString("action"))) return null;
            JSONObject first = breakup.optJSONObject(0);
            Date start = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(first.optString("action_time"));
            JSONArray profiles = PrefsHelper.getJsonArray(context, "workdayProfiles_" + accountId);
            if (profiles == null || profiles.length() == 0) return null;
            JSONObject session = getSessionForDay(profiles.optJSONObject(0), new SimpleDateFormat("EEEE", Locale.US).format(start));
            return getAttendanceStopTime(start, session, getStopOffset(session));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
