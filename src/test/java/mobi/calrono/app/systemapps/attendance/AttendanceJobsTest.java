/*
 * Drives the attendance screen, the tracking log, the attendance reminders and the messaging inbox
 * the way a user does, against an in-process backend with attendance and My Day routes. Each test
 * starts from the account signIn stores in preferences. It opens screens with Robolectric from the
 * intents the app recorded, and waits for server records or on-screen text, because the app's
 * requests run off the test thread. The helpers build home for the account, open the attendance
 * screen from the My Day card, open a seeded conversation from the inbox, and write tracking
 * points through CreationSaver. tap demands a view be shown with a size before it clicks, so a
 * hidden or zero-sized control fails the test.
 */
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

import com.google.android.material.bottomnavigation.BottomNavigationView;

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
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.systemapps.attendance.notifier.NotifierReceiver;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.systemapps.messaging.MessagesInbox;
import mobi.calrono.app.tracking.trackingpointslog.Maps2Activity;
import mobi.calrono.app.tracking.trackingpointslog.RawTrackingPointsActivity;
import mobi.calrono.app.tracking.trackingpointslog.StaticMapActivity;
import mobi.calrono.appsv2.CreationSaver;
import mobi.calrono.backend.AttendanceRoutes;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.MyDayRoutes;

/** The attendance, tracking log and messaging jobs, driven through the app against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    private Application app;
    private Backend backend;
    /**
     * Stored in preferences by signIn, and also passed as accountDetailsDto when a test opens the
     * attendance screen directly.
     */
    private JSONObject account;
    /**
     * Set by the conversation helper so a test can check the same inbox list after coming back
     * from the conversation.
     */
    private RecyclerView inboxList;

    @Before
    public void signIn() throws Exception {
        backend = Backend.start(AttendanceRoutes::register, MyDayRoutes::register);
        app = RuntimeEnvironment.getApplication();
        // Stored the way LoginResponseHandler stores a signed-in account; its history is known empty.
        account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1")
                .put("name", "Asha Rao").put("attendance_history_present", false).put("token", "t1");
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", account);
        // The account list under accountDetails holds this same single account, next to the
        // current-account id and its details.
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
        // The server's known place; a fix near it gets this address back, which the screen then
        // shows and the login action carries.
        backend.insert("places", place);

        // The My Day attendance card opens the screen with the account.
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class,
                new Intent(app, AttendanceMainActivity.class).putExtra("accountDetailsDto", account.toString())).setup().get();
        // The caption reads Start while no action of the day has been taken; waitFor polls until
        // the screen has loaded that state.
        waitFor(() -> "Start".contentEquals(caption(screen)));
        // The user turns GPS on: the screen starts its location updates.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Idling the main looper after the broadcast runs the screen's receiver, which starts the
        // location updates.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // A fix 30 m from the known place: its address comes back from the server.
        Location fix = new Location("fused");
        fix.setLatitude(12.9718);
        fix.setLongitude(77.5948);
        fix.setAccuracy(12f);
        // The screen's listener is called directly with the fix, as the location service would
        // call it.
        screen.locationListener.onLocationChanged(fix);
        waitFor(() -> "12 Main Road, Bengaluru".contentEquals(screen.locationText.getText()));

        // A tap while the caption reads Start starts the day, and the server then holds a login
        // action with the user, the address and the fix's latitude.
        screen.firstLayer.performClick();
        // The running day's button says what a tap and a long press do.
        String running = "0m\nTap to stop \u00b7 hold to pause";
        waitFor(() -> !backend.find("attendance_actions", "action", "login").isEmpty() && running.contentEquals(caption(screen)));
        JsonObject login = backend.find("attendance_actions", "action", "login").get(0);
        assertEquals("u1", login.get("user").getAsString());
        assertEquals("12 Main Road, Bengaluru", login.get("display_location").getAsString());
        // The latitude is compared as a double within 1e-6.
        assertEquals(12.9718, login.get("latitude").getAsDouble(), 1e-6);

        // A long press pauses the day: the button turns to Resume and the paused time shows.
        android.view.View pausedPanel = screen.findViewById(R.id.resume_layer);
        screen.firstLayer.performLongClick();
        waitFor(() -> !backend.find("attendance_actions", "action", "pause").isEmpty() && "Resume".contentEquals(caption(screen)));
        // The paused panel is resume_layer; it shows on pause and turns INVISIBLE, not GONE, on
        // resume, as the check below expects.
        assertEquals(android.view.View.VISIBLE, pausedPanel.getVisibility());
        assertEquals("0m", ((TextView) screen.findViewById(R.id.resume_time)).getText().toString());

        screen.firstLayer.performClick();
        waitFor(() -> !backend.find("attendance_actions", "action", "resume").isEmpty() && running.contentEquals(caption(screen)));
        assertEquals(android.view.View.INVISIBLE, pausedPanel.getVisibility());

        // A third tap on the running day stops it: a logout reaches the server and the caption
        // returns to Start.
        screen.firstLayer.performClick();
        waitFor(() -> !backend.find("attendance_actions", "action", "logout").isEmpty() && "Start".contentEquals(caption(screen)));
        // The server holds the four actions in the order of their sequence numbers.
        List<String> held = new java.util.ArrayList<>();
        int sequence = 0;
        // Walks the collection in stored order, requiring each action_sequence to exceed the one
        // before; the names gathered must then be the four actions in order.
        for (JsonObject action : backend.collection("attendance_actions")) {
            held.add(action.get("action").getAsString());
            assertTrue(action.get("action_sequence").getAsInt() > sequence);
            sequence = action.get("action_sequence").getAsInt();
        }
        assertEquals(java.util.Arrays.asList("login", "pause", "resume", "logout"), held);
    }

    @Test
    public void trackingLogListsTheDaysPointsFiltersByTimeAndShowsOneOnTheMap() throws Exception {
        // Three points today at 09:00, 09:30 and 10:00; record sets each latitude to 12.97 plus
        // minute/10000, so the 09:30 point sits at 12.973 and the other two at 12.97.
        Calendar day = Calendar.getInstance();
        record(day, 9, 0, "still", 8f, "Gate 1");
        record(day, 9, 30, "walking", 40f, "Main Road");
        record(day, 10, 0, "still", 12f, "Office");

        // The attendance screen's menu opens the day's tracking log.
        AttendanceMainActivity screen = openFromHome();
        shadowOf(screen).clickMenuItem(R.id.action_tracking_log);
        Intent logIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(RawTrackingPointsActivity.class.getName(), logIntent.getComponent().getClassName());
        RawTrackingPointsActivity log = Robolectric.buildActivity(RawTrackingPointsActivity.class, logIntent).setup().get();
        TextView count = log.findViewById(mobi.calrono.app.fair_exports.R.id.pointCount);
        // The point count shows once the day's points have loaded.
        waitFor(() -> "3".contentEquals(count.getText()));
        RecyclerView points = (RecyclerView) log.pointsFragment.getView();
        // Measuring and laying out the list gives it a size, so it binds rows that
        // findViewHolderForAdapterPosition can return.
        points.measure(0, 0);
        points.layout(0, 0, 1000, 2000);
        // Each point shows its accuracy and its distance from the one before.
        float[] walked = new float[1];
        // The expected distance uses the same Location.distanceBetween from the 09:00 point to the
        // 09:30 one, about 330 m for 0.003 degrees of latitude; the row text must show this value
        // exactly as printed.
        Location.distanceBetween(12.97, 77.59, 12.973, 77.59, walked);
        TextView second = points.findViewHolderForAdapterPosition(1).itemView.findViewById(android.R.id.text2);
        assertEquals("Acc. 40.0, " + walked[0] + " m, Main Road", second.getText().toString());
        TextView first = points.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text2);
        // The first row has no point before it, so its distance reads 0.0.
        assertEquals("Acc. 8.0, 0.0 m, Gate 1", first.getText().toString());

        // From 09:15: the 09:00 point drops out.
        tap(log.findViewById(mobi.calrono.app.fair_exports.R.id.from));
        // The tap on from opens a time picker, set here to 09:15 and confirmed; idling then
        // applies the filter to the list and the count.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 15);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", count.getText().toString());
        // visiblePoints is the filtered list the rows show; after the filter its first entry is
        // the 09:30 point.
        assertEquals("Main Road", log.visiblePoints.get(0).getAddress());

        // Laid out again so the rows rebound after the filter exist to be clicked.
        points.layout(0, 0, 1000, 2000);
        points.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking the 09:30 row opens the single-point map, which shows that point's accuracy and
        // address.
        Intent mapIntent = shadowOf(app).getNextStartedActivity();
        Maps2Activity map = Robolectric.buildActivity(Maps2Activity.class, mapIntent).setup().get();
        // The map's labels join text and value with a dash and no space, unlike the list rows.
        assertEquals("Acc.-40.0", ((TextView) map.findViewById(mobi.calrono.app.fair_exports.R.id.accuracy)).getText().toString());
        assertEquals("Address- Main Road", ((TextView) map.findViewById(mobi.calrono.app.fair_exports.R.id.address)).getText().toString());

        // The static map button shows the day's points on a map picture.
        tap(log.findViewById(R.id.staticMap));
        assertEquals(StaticMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The tracking log's static map button hands the static map the day's loaded points. */
    @Test
    public void theTrackingLogsStaticMapGetsTheDaysPoints() throws Exception {
        // Two points today, at 09:00 and 09:30.
        Calendar day = Calendar.getInstance();
        record(day, 9, 0, "still", 8f, "Gate 1");
        record(day, 9, 30, "walking", 40f, "Main Road");
        AttendanceMainActivity screen = openFromHome();
        shadowOf(screen).clickMenuItem(R.id.action_tracking_log);
        RawTrackingPointsActivity log = Robolectric.buildActivity(RawTrackingPointsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView count = log.findViewById(mobi.calrono.app.fair_exports.R.id.pointCount);
        waitFor(() -> "2".contentEquals(count.getText()));

        tap(log.findViewById(R.id.staticMap));
        // The points reach the static map as a JSON array string in the "map" extra; the addresses
        // are compared as a set so their order does not matter.
        JSONArray shown = new JSONArray(shadowOf(app).getNextStartedActivity().getStringExtra("map"));
        assertEquals(2, shown.length());
        java.util.Set<String> addresses = new java.util.HashSet<>();
        for (int i = 0; i < shown.length(); i++) addresses.add(shown.getJSONObject(i).getString("address"));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Gate 1", "Main Road")), addresses);
    }

    @Test
    public void remindersSnoozeSettingsReachTheServerAndTheNotificationsOpenAttendance() throws Exception {
        // Opened directly with the account rather than from home.
        AttendanceMainActivity screen = Robolectric.buildActivity(AttendanceMainActivity.class,
                new Intent(app, AttendanceMainActivity.class).putExtra("accountDetailsDto", account.toString())).setup().get();
        // The reminder's way in sits on the toolbar.
        assertEquals(screen.findViewById(R.id.tool_bar), screen.findViewById(R.id.settings_btn).getParent());
        // The settings button opens the snooze dialog, and turning its switch on enables the
        // alert.
        tap(screen.findViewById(R.id.settings_btn));
        android.app.Dialog snooze = ShadowDialog.getLatestDialog();
        // Idling lets the dialog lay out, since tap requires its switch to have a size.
        shadowOf(Looper.getMainLooper()).idle();
        tap(snooze.findViewById(R.id.reminder_switch));
        // The slider spans the dialog, over its five labelled choices.
        android.widget.SeekBar slider = snooze.findViewById(R.id.snooze_seekbar);
        // Being wider than half of the dialog's window is the test's measure of spanning it.
        assertTrue(slider.isShown() && slider.getWidth() > snooze.getWindow().getDecorView().getWidth() / 2);
        TextView twenty = snooze.findViewById(R.id.three);
        // R.id.three is the third label, 20 min. Progress 2 must then be sent as
        // snooze_time_duration 2, beside is_alert_enabled 1 from the switch.
        assertTrue(twenty.isShown() && twenty.getWidth() > 0);
        assertEquals("20 min", twenty.getText().toString());
        slider.setProgress(2);
        // Each change is sent on its own: the last one carries both settings.
        waitFor(() -> backend.log.size() == 2);
        boolean sent = false;
        // Every logged request is checked, so the assertion does not depend on which of the two
        // was sent first.
        for (Backend.Request request : backend.log) {
            JsonObject settings = request.body.getAsJsonObject("attendance");
            sent |= settings.get("snooze_time_duration").getAsInt() == 2 && settings.get("is_alert_enabled").getAsInt() == 1;
        }
        assertTrue(sent);

        // The login reminder alarm goes off: its notification opens the attendance screen.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm's PendingIntent holds the intent for NotifierReceiver; calling
        // onReceive directly stands for the alarm going off.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new NotifierReceiver().onReceive(app, alarm);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first notification posted is the login reminder, whose text is the start-reminder
        // string.
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.attendance_start_reminder), shadowOf(reminder).getContentText().toString());
        Intent click = shadowOf(reminder.contentIntent).getSavedIntent();
        // The notification's content intent is handed to IdleTimerNotfClickListener, which must
        // open the attendance screen with accountId acc1.
        new IdleTimerNotfClickListener().onReceive(app, click);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AttendanceMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("acc1", opened.getStringExtra("accountId"));

        // An action stored but not yet sent: the sticky pending-actions notification shows.
        AppDatabase.getInstance(app).insertAction(new JSONObject().put("action", "login")
                .put("action_time", "01-01-2026 09:00:00.000").put("action_sequence", 1), "acc1", false);
        // With the login action stored for acc1, checkPendingActions starts
        // PendingActionsNotifier; the test builds that service from the recorded intent and reads
        // its foreground notification.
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
    public void messagesInboxListsConversationsShowsTheirMessagesAndADrawingIsSent() throws Exception {
        // The conversation helper goes through home and the inbox; the toolbar then shows the
        // other user's name as its title.
        DetailedConversation conversation = openRavisConversation();
        assertEquals("Ravi Kumar", ((androidx.appcompat.widget.Toolbar) conversation.findViewById(R.id.tool_bar)).getTitle().toString());
        android.widget.ListView messages = conversation.findViewById(R.id.messagesList);
        // The two seeded messages show oldest first, each prefixed with "You" or the sender's
        // name.
        waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals("You: Are you in today?", messages.getAdapter().getItem(0));
        assertEquals("Ravi Kumar: Hello", messages.getAdapter().getItem(1));

        // The draw button shows the drawing pad, its colours and its brush sizes.
        tap(conversation.findViewById(R.id.drawButton));
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View pad = conversation.findViewById(R.id.freedraw);
        // The pad takes the room under the colours and the brush sizes, which show too.
        assertTrue(pad.isShown() && pad.getHeight() >= 48 * pad.getResources().getDisplayMetrics().density);
        assertTrue(conversation.findViewById(R.id.clear).isShown() && conversation.findViewById(R.id.clear).getHeight() > 0);
        // thick picks a brush size; one down, move and up stroke from (10,10) to (60,40) draws a
        // line on the pad.
        tap(conversation.findViewById(R.id.thick));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        // Sending while the pad holds a drawing stores a message of type drawing from u1 to u2.
        tap(conversation.findViewById(R.id.sendButton));
        waitFor(() -> backend.find("messages", "type", "drawing").size() == 1);
        JsonObject sent = backend.find("messages", "type", "drawing").get(0);
        assertEquals("u1", sent.get("from").getAsString());
        assertEquals("u2", sent.get("to").getAsString());
        // The message names the picture the server keeps: the drawn PNG itself.
        byte[] kept = java.util.Base64.getDecoder().decode(backend.get("uploads", "name", sent.get("text").getAsString()).get("content").getAsString());
        // The upload's content is base64; decoding it and then decoding those bytes as a bitmap
        // proves it is a real image.
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeByteArray(kept, 0, kept.length);
        assertTrue(picture != null && picture.getWidth() > 0);
        waitFor(() -> messages.getAdapter().getCount() == 3);
        // The list then shows the drawing as its third line, "You: Draw".
        assertEquals("You: Draw", messages.getAdapter().getItem(2));
    }

    @Test
    public void aMessageSentInAConversationIsTheInboxRowsLastMessageOnGoingBack() throws Exception {
        DetailedConversation conversation = openRavisConversation();
        android.widget.ListView messages = conversation.findViewById(R.id.messagesList);
        waitFor(() -> messages.getAdapter().getCount() == 2);
        ((android.widget.EditText) conversation.findViewById(R.id.messageInput)).setText("On my way");
        // A typed text this time, sent with the same button.
        tap(conversation.findViewById(R.id.sendButton));
        waitFor(() -> messages.getAdapter().getCount() == 3);
        // The toolbar's back arrow.
        androidx.appcompat.widget.Toolbar bar = conversation.findViewById(R.id.tool_bar);
        // The back arrow is found as the toolbar's ImageButton child and tapped as a user would.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof android.widget.ImageButton) tap(bar.getChildAt(i));
        shadowOf(Looper.getMainLooper()).idle();

        // Laid out so the inbox binds its one row for reading.
        inboxList.measure(0, 0);
        inboxList.layout(0, 0, 1000, 2000);
        android.view.View row = inboxList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(1, inboxList.getAdapter().getItemCount());
        assertEquals("Ravi Kumar", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The row's text must begin with the sent text, so it now shows the newest message.
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith("On my way"));
    }

    /** Ravi's conversation with the user, his "Hello" unread, opened from the inbox (home's More tab), kept in inboxList. */
    private DetailedConversation openRavisConversation() throws Exception {
        // Two users in conversation u1_u2: one read message from u1, then one unread from u2,
        // which gives the unread count of 1 in the inbox row.
        JsonObject ravi = new JsonObject();
        ravi.addProperty("_id", "u2");
        ravi.addProperty("name", "Ravi Kumar");
        backend.insert("users", ravi);
        JsonObject earlier = new JsonObject();
        earlier.addProperty("from", "u1");
        earlier.addProperty("to", "u2");
        earlier.addProperty("conversation_id", "u1_u2");
        earlier.addProperty("text", "Are you in today?");
        earlier.addProperty("type", "text");
        earlier.addProperty("at", "01-01-2026 08:55:00");
        earlier.addProperty("read", true);
        backend.insert("messages", earlier);
        JsonObject hello = new JsonObject();
        hello.addProperty("from", "u2");
        hello.addProperty("to", "u1");
        hello.addProperty("conversation_id", "u1_u2");
        hello.addProperty("text", "Hello");
        hello.addProperty("type", "text");
        hello.addProperty("at", "01-01-2026 09:00:00");
        hello.addProperty("read", false);
        backend.insert("messages", hello);

        // Home's More tab opens the inbox.
        CalronoLandingFragmentActivity home = home();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_more);
        shadowOf(Looper.getMainLooper()).idle();
        // The More tab's fragment holds a messages entry whose click starts the inbox; the test
        // builds it from the recorded intent.
        home.getSupportFragmentManager().findFragmentById(R.id.landing_container).requireView().findViewById(R.id.messages).performClick();
        MessagesInbox inbox = Robolectric.buildActivity(MessagesInbox.class, shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView list = inbox.findViewById(R.id.inbox_list);
        // Kept in the field so the back-navigation test can check the same list later.
        inboxList = list;
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ravi Kumar (1)", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.performClick();

        return Robolectric.buildActivity(DetailedConversation.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Home, for the signed-in account, whose attendance is on. */
    private CalronoLandingFragmentActivity home() {
        // The server's record of the signed-in user, with id, account and token matching the
        // stored account.
        JsonObject asha = new JsonObject();
        asha.addProperty("_id", "u1");
        asha.addProperty("accountId", "acc1");
        asha.addProperty("token", "t1");
        asha.addProperty("name", "Asha Rao");
        asha.addProperty("attendance", true);
        backend.insert("users", asha);
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
    }

    /** The My Day attendance card opens the attendance screen. */
    private AttendanceMainActivity openFromHome() throws Exception {
        CalronoLandingFragmentActivity home = home();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        // Waits for the My Day adapter to load its cards, then lays the list out 20000 px tall so
        // the first card is bound and can be clicked.
        waitFor(() -> myDay.adapter.models != null && !myDay.adapter.models.isEmpty());
        RecyclerView cards = myDay.requireView().findViewById(R.id.main_recyclerview);
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 20000);
        cards.getChildAt(0).performClick();
        return Robolectric.buildActivity(AttendanceMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private void record(Calendar day, int hour, int minute, String activity, float accuracy, String address) {
        // The calendar is cloned so the caller's day stays unchanged; the time is then set to the
        // exact minute, with seconds and milliseconds cleared.
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        Location location = new Location("fused");
        // Latitude grows by minute/10000, so a 09:30 point lies 0.003 degrees north of one at
        // 09:00 or 10:00.
        location.setLatitude(12.97 + minute / 10000.0);
        location.setLongitude(77.59);
        location.setAccuracy(accuracy);
        CreationSaver.recordActivity(app, activity, "", location, at.getTime(), address, "acc1", "", true);
    }

    /** Taps the view as a user does: it must show on the screen, with a size. */
    private static void tap(android.view.View view) {
        // Fails with the view's description when the view is hidden or has no size, since
        // performClick alone would click such a view anyway.
        assertTrue(view + " is not shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    private static CharSequence caption(AttendanceMainActivity screen) {
        // The caption is found by its tag inside the first layer; when it is missing, an empty
        // string keeps the waitFor checks from meeting null.
        TextView caption = screen.firstLayer.findViewWithTag("attnd_caption");
        return caption == null ? "" : caption.getText();
    }

}
