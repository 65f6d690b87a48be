/*
 * Smoke-tests eight activities under Robolectric. It first writes a signed-in account into
 * preferences, then builds one Intent per screen with the extras given here, and launches each
 * screen in turn. For each screen it checks that the content view has at least one child. Failures
 * are collected instead of thrown, so one broken screen does not hide the others. The single
 * assertion at the end reports every collected stack trace at once. The account is written before
 * any screen is built, so every launch sees the same stored state.
 */
package mobi.calrono.app.systemapps.attendance;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.systemapps.attendance.history.daybreakup.DayBreakup;
import mobi.calrono.app.systemapps.attendance.history.userbreakup.UserBreakup;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.systemapps.messaging.MessagesInbox;
import mobi.calrono.app.systemapps.messaging.SelectUserToMessage;
import mobi.calrono.app.tracking.trackingpointslog.Maps2Activity;
import mobi.calrono.app.tracking.trackingpointslog.StaticMapActivity;

/** Opens the attendance, tracking and messaging screens with the Intents their callers build, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceScreensTest {

    @Test
    public void eachScreenOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stored the way LoginResponseHandler stores a signed-in account.
        JSONObject account = new JSONObject().put("_id", "u1").put("accountId", "acc1");
        // The current account id "acc1" is also the suffix of the userDetails key on the next
        // line, so the two values must change together.
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(app, "accountDetails", new JSONArray().put(account));
        // A second user with its own id. It is passed only to DetailedConversation, as that
        // screen's "user" extra.
        JSONObject other = new JSONObject().put("_id", "u2").put("name", "Other User");

        List<Intent> screens = new ArrayList<>();
        screens.add(new Intent(app, AttendanceMainActivity.class)
                .putExtra("accountDetailsDto", account.toString()).putExtra("accountId", "acc1"));
        // viewType and checkIn are extras that only this screen receives. The enum value goes
        // through the Serializable overload of putExtra.
        screens.add(new Intent(app, DayBreakup.class)
                .putExtra("accountDetailsDto", account.toString())
                .putExtra("viewType", Attnd.AppViewType.USER_VIEW).putExtra("checkIn", true));
        screens.add(new Intent(app, UserBreakup.class)
                .putExtra("accountDetailsDto", account.toString()));
        // The map extra is the JSON text of an empty array, "[]", so this screen is opened with no
        // points at all.
        screens.add(new Intent(app, StaticMapActivity.class)
                .putExtra("map", new JSONArray().toString()));
        // One point given as the JSON text of a one-element array. Every field is a string except
        // serial, which is the number 1.
        screens.add(new Intent(app, Maps2Activity.class)
                .putExtra("data", new JSONArray().put(new JSONObject().put("serial", 1).put("latitude", "12.97")
                        .put("longitude", "77.59").put("date", "10:00 AM").put("activity", "still").put("event", "point")
                        .put("accuracy", "10").put("distance", "0").put("address", "Main Road")).toString()));
        screens.add(new Intent(app, MessagesInbox.class)
                .putExtra("accountDetailsDto", account.toString()));
        // Opened with no extras at all, yet the check below still requires it to show content.
        screens.add(new Intent(app, SelectUserToMessage.class));
        screens.add(new Intent(app, DetailedConversation.class)
                .putExtra("accountDetailsDto", account.toString()).putExtra("user", other.toString())
                .putExtra("conversation_page_entry_point", "entry_point_inbox").putExtra("accountId", "acc1"));

        // Holds the class name and the full stack trace of each screen that failed to build or
        // showed nothing.
        List<String> broken = new ArrayList<>();
        for (Intent screen : screens) {
            // The class comes from the component that Intent(Context, Class) set. asSubclass
            // throws ClassCastException for a non-Activity, and because that happens outside the
            // try it aborts the whole test.
            Class<? extends Activity> cls = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
            try {
                // setup() runs create, start, postCreate, resume and visible. Idling the main
                // looper afterwards runs posted work before the content is inspected.
                Activity activity = Robolectric.buildActivity(cls, screen).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                ViewGroup content = activity.findViewById(android.R.id.content);
                assertNotNull(content);
                assertTrue(cls.getSimpleName() + " shows nothing", content.getChildCount() > 0);
            } catch (Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                broken.add(cls.getSimpleName() + ": " + trace);
            }
        }
        // The message joins the failures with blank lines between them, and JUnit shows it only
        // when the list is not empty.
        assertTrue(String.join("\n\n", broken), broken.isEmpty());
    }
}
