/*
 * Checks that eleven activities start without finishing themselves and with at least one view
 * under their content root, for a user stored as signed in by signIn. eachScreenOpens maps each
 * activity class to the Intent that carries the extras that screen reads, then starts the screens
 * one after another with Robolectric and drains the main looper. Errors are gathered instead of
 * stopping at the first, so one run names every screen that failed in a single final assertion.
 */
package mobi.calrono.app;

import static org.junit.Assert.assertFalse;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.MemberDirectory.MemberDirectory;
import mobi.calrono.app.MemberDirectory.MemberListActivity;
import mobi.calrono.app.email.EmailAuthenticationActivity;
import mobi.calrono.app.email.EmailListActivity;
import mobi.calrono.app.email.NewMailActivity;
import mobi.calrono.app.eventAttendace.EventAttendanceActivity;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.inventory.InventoryActivity;
import mobi.calrono.app.inventory.InventoryFilterActivity;
import mobi.calrono.app.leaderboard.LeaderboardActivity;
import mobi.calrono.app.leaderboard.LeaderboardDetailsActivity;
import mobi.calrono.app.resourcemanagement.ResourceManagementActivity;

/** Opens each screen of the small areas with the Intent the app builds for it, as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SmallAppScreensTest {

    private Context context;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The user details key joins the "userDetails_" prefix with the id stored under
        // currentAccountId, here "acc1" giving "userDetails_acc1", so the two entries must name
        // the same account.
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", new JSONObject().put("_id", "u1").put("accountId", "acc1"));
    }

    @Test
    public void eachScreenOpens() throws Exception {
        // Sent to the email list as a JSON string, with the same _id and accountId that signIn
        // stores.
        JSONObject account = new JSONObject().put("_id", "u1").put("accountId", "acc1");
        // LinkedHashMap keeps insertion order, so screens start and are reported in the order
        // listed; a class can be a key only once, so adding the same activity twice would replace
        // its earlier Intent.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        screens.put(EmailListActivity.class, intent(EmailListActivity.class)
                .putExtra("accountDetailsDto", account.toString()).putExtra("_id", "t1").putExtra("message-id", "m1"));
        screens.put(NewMailActivity.class, intent(NewMailActivity.class).putExtra("subject", "Hello"));
        screens.put(EmailAuthenticationActivity.class, intent(EmailAuthenticationActivity.class));
        screens.put(MemberDirectory.class, intent(MemberDirectory.class));
        screens.put(MemberListActivity.class, intent(MemberListActivity.class)
                .putExtra("type", "group").putExtra("_id", "g1").putExtra("name", "Group"));
        screens.put(EventAttendanceActivity.class, intent(EventAttendanceActivity.class).putExtra("_id", "e1"));
        screens.put(InventoryActivity.class, intent(InventoryActivity.class)
                .putExtra("field", new JSONObject().put("_id", "f1").put("label", "Stock").toString()));
        screens.put(InventoryFilterActivity.class, intent(InventoryFilterActivity.class));
        screens.put(LeaderboardActivity.class, intent(LeaderboardActivity.class));
        screens.put(LeaderboardDetailsActivity.class, intent(LeaderboardDetailsActivity.class)
                .putExtra("data", new JSONObject().put("_id", "b1").put("name", "Sales").toString()));
        // The resource field nests static field and slot values, a 30-minute slot, custom
        // availability from 09:00 to 17:00 and one mapping; the other three extras are empty JSON
        // strings, so this screen opens with no prior data.
        screens.put(ResourceManagementActivity.class, intent(ResourceManagementActivity.class)
                .putExtra("field", new JSONObject().put("_id", "f1").put("label", "Room")
                        .put("field", new JSONObject().put("type", "static").put("value", "Rooms"))
                        .put("slot", new JSONObject().put("type", "static").put("value", "30"))
                        .put("slotConfig", new JSONObject().put("duration", 30).put("format", "minute"))
                        .put("timeSlotAvailability", new JSONObject().put("type", "custom").put("from", "09:00").put("to", "17:00"))
                        .put("mappings", new JSONArray().put(new JSONObject().put("_id", "m1").put("name", "Room 1"))).toString())
                .putExtra("workingCopy", new JSONObject().toString())
                .putExtra("node", new JSONArray().toString())
                .putExtra("convertedNode", new JSONObject().toString()));

        List<String> failures = new ArrayList<>();
        for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet()) {
            try {
                // setup() runs create, start, resume and makes the window visible, so an exception
                // from any of those lifecycle steps lands in the catch below.
                Activity activity = Robolectric.buildActivity(screen.getKey(), screen.getValue()).setup().get();
                // Runs tasks the screen posted during startup, so a finish() or an inflation done
                // in a posted task is in effect before the checks.
                shadowOf(Looper.getMainLooper()).idle();
                // isFinishing is true once the screen has called finish(), for example when it
                // rejects its extras.
                assertFalse(screen.getKey().getSimpleName() + " closed itself", activity.isFinishing());
                ViewGroup content = activity.findViewById(android.R.id.content);
                assertNotNull(content);
                // An empty content root means nothing was set as the content view.
                assertTrue(screen.getKey().getSimpleName() + " shows nothing", content.getChildCount() > 0);
            } catch (Throwable e) {
                e.printStackTrace();
                failures.add(screen.getKey().getSimpleName() + ": " + e);
            }
        }
        // Each failure sits on its own line of the message; an empty list passes.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    private Intent intent(Class<? extends Activity> cls) {
        return new Intent(context, cls);
    }
}
