package mobi.calrono.app.systemapps.attendance;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.systemapps.attendance.notifier.NotifierReceiver;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.systemapps.messaging.MessagesInbox;
import mobi.calrono.app.tracking.trackingpointslog.Maps2Activity;
import mobi.calrono.app.tracking.trackingpointslog.RawTrackingPointsActivity;
import mobi.calrono.appsv2.CreationSaver;
import mobi.calrono.backend.AttendanceRoutes;
import mobi.calrono.backend.Backend;

/** The attendance, tracking log and messaging jobs, driven through the app against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    private Application app;
    private Backend backend;
    private JSONObject account;

    @Before
    public void signIn() throws Exception {
        backend = Backend.start(AttendanceRoutes::register);
        app = RuntimeEnvironment.getApplication();
        // Stored the way LoginResponseHandler stores a signed-in account; its history is known empty.
        account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1")
                .put("name", "Asha Rao").put("attendance_history_present", false);
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(app, "accountDetails", new JSONArray().put(account));
    }

    @Test
    public void markAttendanceStartsPausesResumesAndStopsTheDayAtTheCurrentPlaceWithItsAddress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        JsonObject place = new JsonObject();
        place.addProperty("address", "12 Main Road, Bengaluru");
        place.addProperty("lat", 12.9716);
        place.addProperty("lng", 77.5946);
        backend.insert("places", place);

        // The My Day attendance card opens the screen with the account.
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class,
                new Intent(app, AttendanceMainActivity.class).putExtra("accountDetailsDto", account.toString())).setup().get();
        waitFor(() -> "Start".contentEquals(caption(screen)));
        // The user turns GPS on: the screen starts its location updates.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // A fix 30 m from the known place: its address comes back from the server.
        Location fix = new Location("fused");
        fix.setLatitude(12.9718);
        fix.setLongitude(77.5948);
        fix.setAccuracy(12f);
        screen.locationListener.onLocationChanged(fix);
        waitFor(() -> "12 Main Road, Bengaluru".contentEquals(screen.locationText.getText()));

        screen.firstLayer.performClick();
        waitFor(() -> !backend.find("attendance_actions", "action", "login").isEmpty() && "0m".contentEquals(caption(screen)));
        JsonObject login = backend.find("attendance_actions", "action", "login").get(0);
        assertEquals("u1", login.get("user").getAsString());
        assertEquals("12 Main Road, Bengaluru", login.get("display_location").getAsString());
        assertEquals(12.9718, login.get("latitude").getAsDouble(), 1e-6);

        // A long press pauses the day: the button turns to Resume and the paused time shows.
        android.view.View pausedPanel = screen.findViewById(R.id.resume_layer);
        screen.firstLayer.performLongClick();
        waitFor(() -> !backend.find("attendance_actions", "action", "pause").isEmpty() && "Resume".contentEquals(caption(screen)));
        assertEquals(android.view.View.VISIBLE, pausedPanel.getVisibility());
        assertEquals("0m", ((TextView) screen.findViewById(R.id.resume_time)).getText().toString());

        screen.firstLayer.performClick();
        waitFor(() -> !backend.find("attendance_actions", "action", "resume").isEmpty() && "0m".contentEquals(caption(screen)));
        assertEquals(android.view.View.INVISIBLE, pausedPanel.getVisibility());

        screen.firstLayer.performClick();
        waitFor(() -> !backend.find("attendance_actions", "action", "logout").isEmpty() && "Start".contentEquals(caption(screen)));
        // The server holds the four actions in the order of their sequence numbers.
        List<String> held = new java.util.ArrayList<>();
        int sequence = 0;
        for (JsonObject action : backend.collection("attendance_actions")) {
            held.add(action.get("action").getAsString());
            assertTrue(action.get("action_sequence").getAsInt() > sequence);
            sequence = action.get("action_sequence").getAsInt();
        }
        assertEquals(java.util.Arrays.asList("login", "pause", "resume", "logout"), held);
    }

    @Test
    public void trackingLogListsTheDaysPointsFiltersByTimeAndShowsOneOnTheMap() throws Exception {
        Calendar day = Calendar.getInstance();
        record(day, 9, 0, "still", 8f, "Gate 1");
        record(day, 9, 30, "walking", 40f, "Main Road");
        record(day, 10, 0, "still", 12f, "Office");

        RawTrackingPointsActivity log = Robolectric.buildActivity(RawTrackingPointsActivity.class,
                new Intent(app, RawTrackingPointsActivity.class).putExtra("accountId", "acc1")).setup().get();
        TextView count = log.findViewById(mobi.calrono.app.fair_exports.R.id.pointCount);
        waitFor(() -> "3".contentEquals(count.getText()));
        RecyclerView points = (RecyclerView) log.pointsFragment.getView();
        points.measure(0, 0);
        points.layout(0, 0, 1000, 2000);
        TextView second = points.findViewHolderForAdapterPosition(1).itemView.findViewById(android.R.id.text2);
        assertTrue(second.getText().toString(), second.getText().toString().startsWith("Acc. 40.0"));

        // From 09:15: the 09:00 point drops out.
        log.findViewById(mobi.calrono.app.fair_exports.R.id.from).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 15);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", count.getText().toString());
        assertEquals("Main Road", log.visiblePoints.get(0).getAddress());

        points.layout(0, 0, 1000, 2000);
        points.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent mapIntent = shadowOf(app).getNextStartedActivity();
        Maps2Activity map = Robolectric.buildActivity(Maps2Activity.class, mapIntent).setup().get();
        assertEquals("Acc.-40.0", ((TextView) map.findViewById(mobi.calrono.app.fair_exports.R.id.accuracy)).getText().toString());
        assertEquals("Address- Main Road", ((TextView) map.findViewById(mobi.calrono.app.fair_exports.R.id.address)).getText().toString());
    }

    @Test
    public void remindersSnoozeSettingsReachTheServerAndTheNotificationsOpenAttendance() throws Exception {
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class,
                new Intent(app, AttendanceMainActivity.class).putExtra("accountDetailsDto", account.toString())).setup().get();
        screen.findViewById(R.id.settings_btn).performClick();
        android.app.Dialog snooze = ShadowDialog.getLatestDialog();
        snooze.findViewById(R.id.reminder_switch).performClick();
        ((android.widget.SeekBar) snooze.findViewById(R.id.snooze_seekbar)).setProgress(2);
        // Each change is sent on its own: the last one carries both settings.
        waitFor(() -> backend.log.size() == 2);
        boolean sent = false;
        for (Backend.Request request : backend.log) {
            JsonObject settings = request.body.getAsJsonObject("attendance");
            sent |= settings.get("snooze_time_duration").getAsInt() == 2 && settings.get("is_alert_enabled").getAsInt() == 1;
        }
        assertTrue(sent);

        // The login reminder alarm goes off: its notification opens the attendance screen.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new NotifierReceiver().onReceive(app, alarm);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.attendance_start_reminder), shadowOf(reminder).getContentText().toString());
        Intent click = shadowOf(reminder.contentIntent).getSavedIntent();
        new IdleTimerNotfClickListener().onReceive(app, click);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AttendanceMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("acc1", opened.getStringExtra("accountId"));

        // An action stored but not yet sent: the sticky pending-actions notification shows.
        AppDatabase.getInstance(app).insertAction(new JSONObject().put("action", "login")
                .put("action_time", "01-01-2026 09:00:00.000").put("action_sequence", 1), "acc1", false);
        CreationSaver.markSynced(app, "acc1");
        Attnd.checkPendingActions(app, "acc1");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PendingActionsNotifier.class.getName(), start.getComponent().getClassName());
        PendingActionsNotifier notifier = Robolectric.buildService(PendingActionsNotifier.class, start).create().startCommand(0, 1).get();
        Notification pending = shadowOf(notifier).getLastForegroundNotification();
        assertEquals("You have pending actions to send", shadowOf(pending).getContentText().toString());
    }

    @Test
    public void messagesInboxListsConversationsAndADrawingIsSent() throws Exception {
        JsonObject ravi = new JsonObject();
        ravi.addProperty("_id", "u2");
        ravi.addProperty("name", "Ravi Kumar");
        backend.insert("users", ravi);
        JsonObject hello = new JsonObject();
        hello.addProperty("from", "u2");
        hello.addProperty("to", "u1");
        hello.addProperty("conversation_id", "u1_u2");
        hello.addProperty("text", "Hello");
        hello.addProperty("type", "text");
        hello.addProperty("at", "01-01-2026 09:00:00");
        hello.addProperty("read", false);
        backend.insert("messages", hello);

        MessagesInbox inbox = Robolectric.buildActivity(MessagesInbox.class,
                new Intent(app, MessagesInbox.class).putExtra("accountDetailsDto", account.toString())).setup().get();
        RecyclerView list = inbox.findViewById(R.id.inbox_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ravi Kumar (1)", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.performClick();

        DetailedConversation conversation = Robolectric.buildActivity(DetailedConversation.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        conversation.findViewById(R.id.drawButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View pad = conversation.findViewById(R.id.freedraw);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        conversation.findViewById(R.id.sendButton).performClick();
        waitFor(() -> backend.find("messages", "type", "drawing").size() == 1);
        JsonObject sent = backend.find("messages", "type", "drawing").get(0);
        assertEquals("u1", sent.get("from").getAsString());
        assertEquals("u2", sent.get("to").getAsString());
        assertTrue(new java.io.File(android.net.Uri.parse(sent.get("text").getAsString()).getPath()).length() > 0);
    }

    private void record(Calendar day, int hour, int minute, String activity, float accuracy, String address) {
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        Location location = new Location("fused");
        location.setLatitude(12.97 + minute / 10000.0);
        location.setLongitude(77.59);
        location.setAccuracy(accuracy);
        CreationSaver.recordActivity(app, activity, "", location, at.getTime(), address, "acc1", "", true);
    }

    private static CharSequence caption(AttendanceMainActivity screen) {
        TextView caption = screen.firstLayer.findViewWithTag("attnd_caption");
        return caption == null ? "" : caption.getText();
    }

}
