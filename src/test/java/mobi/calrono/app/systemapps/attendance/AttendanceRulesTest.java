/*
 * Drives the attendance screen, its reminders, the pending-actions notifier, the tracking-point
 * log and the messaging screens under Robolectric against a local Backend with the attendance
 * routes registered. Before each test, signIn stores one account as the current account. open()
 * then grants location access, switches location on and builds the attendance screen with that
 * account as an extra, so a test can feed locations and clicks to it. Asynchronous work is awaited
 * with waitFor, a short sleep, or by idling the main looper. Results are read back from the
 * server's request log and collections, AppDatabase, toasts, notifications, alarms and started or
 * stopped services.
 */
package mobi.calrono.app.systemapps.attendance;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.systemapps.attendance.notifier.IdleTimerService;
import mobi.calrono.app.systemapps.attendance.notifier.NotifierReceiver;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.systemapps.messaging.MessagesInbox;
import mobi.calrono.app.tracking.trackingpointslog.RawTrackingPointsActivity;
import mobi.calrono.backend.AttendanceRoutes;
import mobi.calrono.backend.Backend;

/** The rules, branches and error paths under the attendance, reminder, tracking log and messaging jobs. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceRulesTest {

    /**
     * Format of every action_time string, the fixed ones included: day-month-year, 24-hour clock,
     * milliseconds. Locale.US keeps the digits ASCII whatever the default locale is.
     */
    private static final SimpleDateFormat ACTION_TIME = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);

    private Application app;
    private Backend backend;
    /**
     * The account JSON that tests edit and then pass to store again. Screens get its string form
     * at build time, so edits made after a screen is built do not reach that screen.
     */
    private JSONObject account;

    /**
     * Runs before each test with a new Backend. attendance_history_present is false, so opening
     * the attendance screen sends no history request; several tests rely on the request log
     * starting empty.
     */
    @Before
    public void signIn() throws Exception {
        // Each request is recorded in backend.log, with a path that starts with a slash.
        // collection(name) returns what the server stored under that name.
        backend = Backend.start(AttendanceRoutes::register);
        app = RuntimeEnvironment.getApplication();
        account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1")
                .put("name", "Asha Rao").put("attendance_history_present", false);
        store(account);
    }

    @Test
    public void workedTimeAddsTheClosedStretchesAndTheOpenOne() throws Exception {
        // Trace: login 09:00 to pause 10:30 is 90 minutes, and resume 11:00 to logout 11:45 is 45
        // minutes, giving 135. The 30-minute pause counts for nothing.
        JSONArray day = new JSONArray()
                .put(action("login", "01-03-2026 09:00:00.000"))
                .put(action("pause", "01-03-2026 10:30:00.000"))
                .put(action("resume", "01-03-2026 11:00:00.000"))
                .put(action("logout", "01-03-2026 11:45:00.000"));
        assertEquals(135, AttendanceMainActivity.computeElapsed(day));
        // 135 minutes splits into 2 hours and 15 minutes. Below one hour the hours part is
        // dropped, so 45 gives "45m".
        assertEquals("2h 15m", AttendanceMainActivity.formatDuration(135));
        assertEquals("45m", AttendanceMainActivity.formatDuration(45));

        // An open session counts on to now: 90 min closed, plus 20 min since the resume.
        Date now = new Date();
        // Times are set relative to now, so the result does not depend on the clock. Login at -140
        // to pause at -50 is 90 minutes closed, and the open stretch from -20 adds 20.
        JSONArray open = new JSONArray()
                .put(action("login", ACTION_TIME.format(new Date(now.getTime() - Duration.ofMinutes(140).toMillis()))))
                .put(action("pause", ACTION_TIME.format(new Date(now.getTime() - Duration.ofMinutes(50).toMillis()))))
                .put(action("resume", ACTION_TIME.format(new Date(now.getTime() - Duration.ofMinutes(20).toMillis()))));
        assertEquals(110, AttendanceMainActivity.computeElapsed(open));
        // With no actions at all, the worked time is zero.
        assertEquals(0, AttendanceMainActivity.computeElapsed(new JSONArray()));
    }

    @Test
    public void locationTextTakesTheFirstSourceThereIs() throws Exception {
        // Order of preference: the office name, then display_location, then latitude and longitude
        // formatted as "Coordinates: lat, lon". Each step removes the source used before it.
        JSONObject place = new JSONObject().put("office", new JSONObject().put("name", "Head office"))
                .put("display_location", "12 Main Road").put("latitude", 12.5).put("longitude", 77.5);
        assertEquals("Head office", Attnd.getLocationText(app, place));
        place.remove("office");
        assertEquals("12 Main Road", Attnd.getLocationText(app, place));
        place.remove("display_location");
        assertEquals("Coordinates: 12.5, 77.5", Attnd.getLocationText(app, place));
        // 0/0 counts as no coordinates: the coordinates object is used instead.
        place.put("latitude", 0.0).put("longitude", 0.0).put("coordinates", new JSONObject().put("lat", 1.5).put("lon", 2.5));
        assertEquals("Coordinates: 1.5, 2.5", Attnd.getLocationText(app, place));
    }

    @Test
    public void startWithoutAFixIsRefusedAndNothingIsStoredOrSent() throws Exception {
        // No location has reached the screen yet, so a tap on firstLayer (the start action) has no
        // position to use.
        AttendanceMainActivity screen = open();
        screen.firstLayer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location Unavailable", ShadowToast.getTextOfLatestToast());
        // Alpha stays at 1, so the layer is left at full opacity after the refusal.
        assertEquals(1f, screen.firstLayer.getAlpha(), 0f);
        // The refusal leaves no local action for acc1 and sends no request.
        assertFalse(AppDatabase.getInstance(app).hasActions("acc1"));
        assertTrue(backend.log.isEmpty());
    }

    @Test
    public void aFixAwayFromKnownPlacesShowsCoordinatesAndARefusedUploadStaysPending() throws Exception {
        // The account has no user id, so the server refuses the upload.
        account.remove("userId");
        store(account);
        AttendanceMainActivity screen = open();
        Location fix = new Location("fused");
        fix.setLatitude(12.5);
        fix.setLongitude(77.5);
        // The location goes straight to the screen's listener rather than through LocationManager,
        // so the test controls exactly which position arrives.
        screen.locationListener.onLocationChanged(fix);
        waitFor(() -> "Coordinates: 12.5, 77.5".contentEquals(screen.locationText.getText()));
        // The first request is the reverse-geocode lookup; substring(1) drops the leading slash of
        // the logged path.
        assertEquals("maps/reverse-geocode/", backend.log.get(0).path.substring(1));

        screen.firstLayer.performClick();
        // Two requests means the lookup plus the upload of the login action.
        waitFor(() -> backend.log.size() == 2);
        // The sleep gives the upload reply time to be handled, and the idle runs whatever that
        // posted to the main thread, before the database is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.collection("attendance_actions").isEmpty());
        // The refused login stays in the database as the single pending action for acc1.
        JSONArray pending = AppDatabase.getInstance(app).getPendingActions("acc1");
        assertEquals(1, pending.length());
        assertEquals("login", pending.getJSONObject(0).getString("action"));
    }

    @Test
    public void firstOpenWithoutLocalActionsAsksTheServerForTheHistory() throws Exception {
        // Nothing stored here and the account does not say its history is empty: the screen syncs.
        account.remove("attendance_history_present");
        store(account);
        AttendanceMainActivity screen = open();
        // The caption view tagged attnd_caption appears once the history reply has been handled.
        waitFor(() -> screen.firstLayer.findViewWithTag("attnd_caption") != null);
        assertEquals("attendance/history/", backend.log.get(0).path.substring(1));
        // After the sync, the stored account carries attendance_history_present set to false, so a
        // later open would not ask again.
        assertFalse(PrefsHelper.getArrayPref(app, "accountDetails").getJSONObject(0).getBoolean("attendance_history_present"));
        assertFalse(screen.isFinishing());

        // The server refuses (no user): the screen says so and closes.
        account.remove("userId");
        account.remove("attendance_history_present");
        store(account);
        // A second screen opens after the user id has been removed, so its history request is
        // refused.
        AttendanceMainActivity refused = open();
        waitFor(refused::isFinishing);
        // The toast text doubles as the failure message, so a mismatch shows what was actually
        // shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("user is required"));
    }

    @Test
    public void pendingActionsNotifierFollowsTheSyncFlagAndTheAccountsLeft() throws Exception {
        // One stored login for acc1, with insertAction's last argument false.
        AppDatabase.getInstance(app).insertAction(action("login", "01-03-2026 09:00:00.000"), "acc1", false);
        // No sync flag yet: nothing starts.
        Attnd.checkPendingActions(app, "acc1");
        // The sleep and idle let any background check finish before asserting that no service was
        // started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The sync flag is set for acc1 only.
        Attnd.putLongPref(app, "attendace_sync_flag", 1, "acc1");
        // Two starts, with start ids 1 and 2, put both acc1 and acc2 into the static
        // pendingAccountIds set that the notifier keeps.
        ServiceController<PendingActionsNotifier> notifier = Robolectric.buildService(PendingActionsNotifier.class,
                new Intent(app, PendingActionsNotifier.class).putExtra("accountId", "acc1")).create().startCommand(0, 1);
        Robolectric.buildService(PendingActionsNotifier.class,
                new Intent(app, PendingActionsNotifier.class).putExtra("accountId", "acc2")).create().startCommand(0, 2);
        // acc1's actions went up: the notifier drops acc1 but stays for acc2.
        AppDatabase.getInstance(app).saveSyncResult(new JSONArray().put(action("login", "01-03-2026 09:00:00.000")), "acc1");
        // With acc1's action saved as synced, this check should take acc1 out of the set.
        Attnd.checkPendingActions(app, "acc1");
        waitFor(() -> !PendingActionsNotifier.pendingAccountIds.contains("acc1"));
        // acc2 is still pending, so the service keeps running.
        assertFalse(shadowOf(notifier.get()).isStoppedBySelf());
        // The stop broadcast for the last remaining account makes the service stop itself.
        app.sendBroadcast(new Intent("attendance_stop_sticky_service_pending_action").putExtra("accountId", "acc2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifier.get()).isStoppedBySelf());
    }

    @Test
    public void loginReminderIsSilentWhileASessionRuns() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent alarm = new Intent(app, NotifierReceiver.class).putExtra("accountId", "acc1");
        // A login with action_sequence 1 leaves a session open, so the alarm receiver posts no
        // login reminder.
        AppDatabase.getInstance(app).insertAction(action("login", "01-03-2026 09:00:00.000").put("action_sequence", 1), "acc1", true);
        new NotifierReceiver().onReceive(app, alarm);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Once the latest action, sequence 2, is a logout, the same alarm posts exactly one
        // notification.
        AppDatabase.getInstance(app).insertAction(action("logout", "01-03-2026 18:00:00.000").put("action_sequence", 2), "acc1", true);
        new NotifierReceiver().onReceive(app, alarm);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void idleReminderComesAfterTheSetMinutesUnlessTheServiceStops() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        android.widget.SeekBar reminder = pauseReminder(open());
        // Progress 2 is the 20-minute setting: no reminder after 19 minutes, one after 20.
        reminder.setProgress(2);
        ServiceController<IdleTimerService> idle = Robolectric.buildService(IdleTimerService.class,
                new Intent(app, IdleTimerService.class).putExtra("accountId", "acc1")).create().startCommand(0, 1);
        // idleFor moves the main looper's clock forward and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        assertFalse(texts(notifications).contains(app.getString(R.string.attendance_resume_reminder)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(texts(notifications).contains(app.getString(R.string.attendance_resume_reminder)));

        // Clearing the first reminder means the later check can only see a reminder posted after
        // the restart.
        notifications.cancelAll();
        reminder.setProgress(4);
        // The service is restarted with start id 2 and then destroyed at once, so nothing should
        // fire even after 61 minutes.
        idle.startCommand(0, 2).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertFalse(texts(notifications).contains(app.getString(R.string.attendance_resume_reminder)));
    }

    @Test
    public void inboxTakesNewMessagesOfItsAccountAndClearsUnreadOnReturn() throws Exception {
        org.robolectric.android.controller.ActivityController<MessagesInbox> screen = Robolectric.buildActivity(MessagesInbox.class,
                new Intent(app, MessagesInbox.class).putExtra("accountDetailsDto", account.toString())).setup();
        // The fragment registers its new-message receiver in onCreate and again in onResume with the
        // same filter; Android keeps one registration, Robolectric two. Away and back leaves one.
        screen.pause().resume();
        MessagesInbox inbox = screen.get();
        RecyclerView list = inbox.findViewById(R.id.inbox_list);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout loading = inbox.findViewById(R.id.swipe_refresh);
        // Waits for the initial inbox load: one request sent and the refresh indicator off.
        waitFor(() -> backend.log.size() == 1 && !loading.isRefreshing());

        // A message for acc2 must not reach acc1's inbox.
        newMessage("acc2", "c9", "m1");
        // Three message ids for the same conversation c1, sent in two broadcasts, make one row
        // whose unread count is 3.
        newMessage("acc1", "c1", "m1", "m2");
        newMessage("acc1", "c1", "m3");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ravi Kumar (3)", firstRow(list));

        // Returning from the conversation with m3 as its latest message clears the unread count,
        // so the row shows only the name.
        JSONObject back = new JSONObject().put("accountId", "acc1").put("_id", "c1")
                .put("user", new JSONObject().put("_id", "u2").put("name", "Ravi Kumar"))
                .put("message", new JSONObject().put("_id", "m3").put("text", "three"));
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent("conversation_back_click_action").setPackage(app.getPackageName())
                .putExtra("latest_message_json", back.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ravi Kumar", firstRow(list));
    }

    @Test
    public void aMessageTheServerRefusesKeepsItsTextAndCanBeSentAgain() throws Exception {
        DetailedConversation conversation = Robolectric.buildActivity(DetailedConversation.class, new Intent(app, DetailedConversation.class)
                .putExtra("accountDetailsDto", account.toString())
                .putExtra("user", new JSONObject().put("_id", "u9").put("name", "Nobody").toString())).setup().get();
        android.view.View send = conversation.findViewById(R.id.sendButton);
        // Send stays disabled while the input is empty, is enabled once text is typed, and is
        // disabled again while the send is under way.
        assertFalse(send.isEnabled());
        ((EditText) conversation.findViewById(R.id.messageInput)).setText("Hello?");
        assertTrue(send.isEnabled());
        send.performClick();
        assertFalse(send.isEnabled());
        // Send is enabled again after the refusal; the typed text is kept and the server stores no
        // message.
        waitFor(send::isEnabled);
        assertEquals("Message could not be sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Hello?", ((EditText) conversation.findViewById(R.id.messageInput)).getText().toString());
        assertTrue(backend.collection("messages").isEmpty());
    }

    @Test
    public void aDayWithoutTrackingPointsSaysSoAndCountsNothing() throws Exception {
        RawTrackingPointsActivity log = openLog();
        waitFor(() -> "No data available".equals(ShadowToast.getTextOfLatestToast()));
        // With no points for the day, pointCount is left blank rather than showing 0.
        assertEquals("", ((TextView) log.findViewById(R.id.pointCount)).getText().toString());
    }

    @Test
    public void aMockFixIsLabelledAndTheActionCarriesTheMockFlag() throws Exception {
        AttendanceMainActivity screen = open();
        Location fix = new Location("fused");
        fix.setLatitude(12.5);
        fix.setLongitude(77.5);
        // The location is flagged as mock before it is delivered.
        fix.setMock(true);
        screen.locationListener.onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fake location detected", screen.locationText.getText().toString());
        // No address lookup for a mock fix.
        assertTrue(backend.log.isEmpty());

        screen.firstLayer.performClick();
        waitFor(() -> backend.collection("attendance_actions").size() == 1);
        // The start action still uploads, and it carries mock_location set to true.
        assertTrue(backend.collection("attendance_actions").get(0).get("mock_location").getAsBoolean());
    }

    @Test
    public void turningRemindersOffCancelsTheAlarmAndTellsTheServer() throws Exception {
        AttendanceMainActivity screen = open();
        screen.findViewById(R.id.settings_btn).performClick();
        // Reminders start switched off, so the snooze seek bar starts disabled.
        android.app.Dialog snooze = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.View reminder = snooze.findViewById(R.id.reminder_switch);
        android.view.View seek = snooze.findViewById(R.id.snooze_seekbar);
        assertFalse(seek.isEnabled());
        reminder.performClick();
        assertTrue(seek.isEnabled());
        android.app.AlarmManager alarms = app.getSystemService(android.app.AlarmManager.class);
        // Switching reminders on schedules an alarm.
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);

        reminder.performClick();
        assertFalse(seek.isEnabled());
        // Switching them off cancels that alarm and stores the preference as false for acc1.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(Attnd.getBooleanPref(app, "attendance_login_reminder_preferences_key", "acc1"));
        // Each change is sent on its own; the two may reach the server in either order.
        waitFor(() -> backend.log.size() == 2);
        // is_alert_enabled is 1 for the switch-on request and 0 for the switch-off one. Sorting
        // them gives 0, 1 whichever arrived first.
        java.util.List<Integer> sent = new java.util.ArrayList<>();
        for (Backend.Request request : backend.log) sent.add(alert(request));
        java.util.Collections.sort(sent);
        assertEquals(java.util.Arrays.asList(0, 1), sent);
    }

    @Test
    public void aPausedDayShowsItsReminderAndTheIdleTimerRunsOnlyUntilTheResume() throws Exception {
        AttendanceMainActivity screen = open();
        // Progress 2 gives the 20-minute pause reminder that is checked below.
        pauseReminder(screen).setProgress(2);
        Location fix = new Location("fused");
        fix.setLatitude(12.5);
        fix.setLongitude(77.5);
        screen.locationListener.onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Not at work, a long press does nothing.
        assertFalse(screen.firstLayer.performLongClick());
        // The sleep and idle let any background work finish before the database is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppDatabase.getInstance(app).hasActions("acc1"));

        // A tap starts the session, which becomes the first stored action.
        screen.firstLayer.performClick();
        waitFor(() -> backend.collection("attendance_actions").size() == 1);
        // Clearing the list means the next started service read below is the one started by the
        // pause.
        shadowOf(app).clearStartedServices();
        // A long press during a session pauses it. That gives the second action, the reminder text
        // and a started IdleTimerService.
        screen.firstLayer.performLongClick();
        waitFor(() -> backend.collection("attendance_actions").size() == 2
                && "Reminder set for 20 minutes".contentEquals(((TextView) screen.findViewById(R.id.resume_reminder)).getText()));
        Intent idle = shadowOf(app).getNextStartedService();
        assertEquals(IdleTimerService.class.getName(), idle.getComponent().getClassName());

        // A tap while paused sends the third action, "resume". It hides resume_layer and stops
        // IdleTimerService.
        screen.firstLayer.performClick();
        waitFor(() -> backend.collection("attendance_actions").size() == 3 && screen.findViewById(R.id.resume_layer).getVisibility() != android.view.View.VISIBLE);
        assertEquals("resume", backend.collection("attendance_actions").get(2).get("action").getAsString());
        assertEquals(IdleTimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void trackingLogFiltersByTheActivityNameAndTheAccuracyLimit() throws Exception {
        java.util.Calendar day = java.util.Calendar.getInstance();
        // Three points today with accuracies 8, 15 and 40 m; two of them are walking.
        point(day, 9, "walking", 8f);
        point(day, 10, "stationary", 15f);
        point(day, 11, "walking", 40f);
        RawTrackingPointsActivity log = openLog();
        TextView count = log.findViewById(R.id.pointCount);
        waitFor(() -> "3".contentEquals(count.getText()));
        android.widget.Spinner filter = log.findViewById(R.id.spinner);
        String[] options = app.getResources().getStringArray(R.array.activity_array);

        // Only the 09:00 and 11:00 walking points remain, so the count is 2.
        filter.setSelection(java.util.Arrays.asList(options).indexOf("walking"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", count.getText().toString());
        // Positions 8 to 13 are the accuracy limits 5, 10, 20, 30, 50 and 100 m.
        filter.setSelection(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", count.getText().toString());
        // The 5 m limit excludes all three points; the 100 m limit at position 13 keeps all three.
        filter.setSelection(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", count.getText().toString());
        filter.setSelection(13);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", count.getText().toString());
    }

    private void point(java.util.Calendar day, int hour, String activity, float accuracy) {
        // Cloning leaves the caller's calendar unchanged. Seconds and milliseconds keep the
        // current time's values; only the hour and minute are set.
        java.util.Calendar at = (java.util.Calendar) day.clone();
        at.set(java.util.Calendar.HOUR_OF_DAY, hour);
        at.set(java.util.Calendar.MINUTE, 0);
        Location location = new Location("fused");
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        location.setAccuracy(accuracy);
        // Records the point for acc1 with "Main Road" and the given activity, accuracy and time.
        mobi.calrono.appsv2.CreationSaver.recordActivity(app, activity, "", location, at.getTime(), "Main Road", "acc1", "", true);
    }

    /** Opens the screen's settings dialog and turns reminders on: its seek bar sets the pause reminder. */
    private static android.widget.SeekBar pauseReminder(AttendanceMainActivity screen) {
        screen.findViewById(R.id.settings_btn).performClick();
        android.app.Dialog settings = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.reminder_switch).performClick();
        return settings.findViewById(R.id.snooze_seekbar);
    }

    private static int alert(Backend.Request request) {
        // Reads attendance.is_alert_enabled from the request's JSON body as an int, 1 or 0 in the
        // reminder test.
        return request.body.getAsJsonObject("attendance").get("is_alert_enabled").getAsInt();
    }

    /** The tracking log, as the attendance screen's menu opens it. */
    private RawTrackingPointsActivity openLog() {
        AttendanceMainActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_tracking_log);
        // Robolectric records a started activity without launching it, so the log screen is built
        // from the intent that the menu click started.
        return Robolectric.buildActivity(RawTrackingPointsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private AttendanceMainActivity open() {
        // Permissions and settings are put in place before the screen is built, so they are
        // present when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class,
                new Intent(app, AttendanceMainActivity.class).putExtra("accountDetailsDto", account.toString())).setup().get();
        // Location is enabled after creation, and PROVIDERS_CHANGED announces that to any
        // registered receiver; the idle delivers the broadcast.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Writes the current account id, the per-account user details and a one-element accountDetails
     * array. Tests call it again after editing account so the stored copies match the object.
     */
    private void store(JSONObject signedIn) {
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", signedIn);
        PrefsHelper.putArrayPref(app, "accountDetails", new JSONArray().put(signedIn));
    }

    private void newMessage(String accountId, String conversationId, String... messageIds) throws Exception {
        // Each id in messageIds is listed in message_ids, so several ids in one call count as
        // several new messages.
        JSONObject message = new JSONObject().put("accountId", accountId).put("conversation_id", conversationId)
                .put("at", "01-03-2026 09:00:00").put("text", "hi")
                .put("by", new JSONObject().put("_id", "u2").put("name", "Ravi Kumar"))
                .put("message_ids", new JSONArray(java.util.Arrays.asList(messageIds)));
        app.sendBroadcast(new Intent("new_message_notification_action").setPackage(app.getPackageName())
                .putExtra("new_message_json", message.toString()));
        // The idle delivers the broadcast before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static java.util.List<String> texts(NotificationManager notifications) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        // String.valueOf turns a missing content text into "null" rather than failing.
        for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) texts.add(String.valueOf(shadowOf(n).getContentText()));
        return texts;
    }

    private static String firstRow(RecyclerView list) {
        // RecyclerView creates child views only during layout, so the list is measured and laid
        // out at 1000 by 2000 before the first row is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString();
    }

    private static JSONObject action(String kind, String time) throws Exception {
        // Builds a minimal action with only its kind and an action_time in ACTION_TIME's format.
        return new JSONObject().put("action", kind).put("action_time", time);
    }
}
