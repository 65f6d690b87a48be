/*
 * Opens each of the leave screens under Robolectric with the extras this test builds for it, for
 * an account written to preferences first, and checks that every screen puts at least one view
 * into its content area. Each Intent is added to a list, and a single loop builds, resumes and
 * idles each activity in turn. Crashes and failed checks are caught per screen, so one run reports
 * every screen that fails, each with its stack trace, and the test fails once at the end if any
 * were recorded.
 */
package mobi.calrono.app.leavemanagement;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.model.UserProfile;

/** Opens each leave screen with the Intent its callers in the app build, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class LeaveScreensTest {

    @Test
    public void eachScreenOpens() throws Exception {
        // All preferences and Intents below are bound to the Robolectric application context of
        // this test run.
        Context app = RuntimeEnvironment.getApplication();
        // Stored the way LoginResponseHandler stores a signed-in account.
        JSONObject user = new JSONObject().put("_id", "u1").put("accountId", "acc1");
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", user);
        PrefsHelper.putArrayPref(app, "accountDetails", new JSONArray().put(user));
        // The comp-off type is used twice: as the leave_type extra of the comp-off screens, and as
        // the only entry of the balance list the apply, balance and filter screens get.
        JSONObject compOff = new JSONObject().put("_id", "l1").put("name", "Comp off").put("sub_type", "compensatory");
        JSONArray balances = new JSONArray().put(compOff);

        // Each entry names its activity through the Intent's component, and the loop below
        // recovers the class from there, so adding a screen needs only a new Intent here.
        List<Intent> screens = new ArrayList<>();
        screens.add(new Intent(app, ApplyLeaveActivity.class)
                .putExtra("accountDetailsDto", user.toString()).putExtra("mode", "apply")
                .putExtra("data", balances.toString()));
        screens.add(new Intent(app, ApplyCompOffActivity.class)
                .putExtra("leave_type", compOff.toString()));
        screens.add(new Intent(app, CompOffDates.class)
                .putExtra("leave_type", compOff.toString()).putExtra("selectedDate", ""));
        screens.add(new Intent(app, DateMultiselectActivity.class)
                .putExtra("dates", new JSONArray().toString()));
        screens.add(new Intent(app, UserLeaveBalance.class)
                .putExtra("balance", balances.toString()).putExtra("apply_leave_shortcut", false));
        screens.add(new Intent(app, LeaveFilterActivity.class)
                .putExtra("balance", balances.toString()).putExtra("leave", "[]")
                .putExtra("action", "ManagerLeaveInbox").putExtra("status", "[]"));
        // One pending one-day leave, from the first half to the second half of the same date,
        // shared by the cancel preview, the manager action screen and the fragment preview below.
        JSONObject leave = new JSONObject().put("_id", "r1").put("type", new JSONObject().put("type", "Casual"))
                .put("user", user).put("duration", "1").put("status", "pending")
                .put("last_updated_on", "14-12-2026 10:00:00")
                .put("applied_from", new JSONObject().put("date", "14-12-2026").put("half", "first"))
                .put("applied_to", new JSONObject().put("date", "14-12-2026").put("half", "second"));
        screens.add(new Intent(app, CancelPreviewActivity.class)
                .putExtra("data", leave.toString()).putExtra("is_notification", false).putExtra("position", 0));
        screens.add(new Intent(app, ManagerLeaveAction.class)
                .putExtra("accountDetailsDto", user.toString()).putExtra("data", leave.toString()));

        // The same profile goes under user_profile_data to both fragment-preview Intents, which
        // differ only in their screen extra.
        UserProfile member = new UserProfile("", "u2", "Engineer", 1, "#3366cc", "E2", "user", "Team Member", "", "");
        screens.add(new Intent(app, LeaveFragmentPreviewActivity.class)
                .putExtra("user_profile_data", member).putExtra("screen", "individual_details"));

        // For the cancel fragment the leave's fields arrive nested in a Bundle under data, rather
        // than as top-level extras as CancelPreviewActivity gets them above.
        Bundle cancel = new Bundle();
        cancel.putString("data", leave.toString());
        cancel.putBoolean("is_notification", false);
        cancel.putInt("position", 0);
        screens.add(new Intent(app, LeaveFragmentPreviewActivity.class).putExtra("screen", "cancel_leave_fragment")
                .putExtra("data", cancel).putExtra("user_profile_data", member));

        List<String> broken = new ArrayList<>();
        for (Intent screen : screens) {
            // This lookup sits outside the try, so a class that is not an Activity fails the whole
            // test at once instead of being recorded.
            Class<? extends Activity> cls = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
            try {
                // setup drives the activity through creation to resume and visible; idling the
                // main looper then runs work the screen posted during startup before its views are
                // checked.
                Activity activity = Robolectric.buildActivity(cls, screen).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                ViewGroup content = activity.findViewById(android.R.id.content);
                assertNotNull(content);
                // A screen whose layout was never set leaves android.R.id.content with no
                // children.
                assertTrue(cls.getSimpleName() + " shows nothing", content.getChildCount() > 0);
            } catch (Throwable e) {
                // Any Throwable, an assertion error or a crash, is turned into its full stack
                // trace so the failure shows where in the screen it started.
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                broken.add(cls.getSimpleName() + ": " + trace);
            }
        }
        // The message lists every recorded screen separated by blank lines; with nothing recorded
        // the check passes.
        assertTrue(String.join("\n\n", broken), broken.isEmpty());
    }
}
