/*
 * Provides the setup that tests of the app's screens share: writing a signed-in account into the
 * app's preferences, building intents for a screen, and opening a batch of screens in Robolectric.
 * openEach runs each screen through create, start and resume and drains the main looper. It then
 * checks that the screen is still open and that its content view holds real views. It records any
 * failure under the screen's name and keeps going, then fails once with every broken screen's
 * stack trace, so one bad screen does not hide the others.
 */
package mobi.calrono.appsv2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.helpers.PrefsHelper;

/** Opens screens the way their callers do, with a signed-in user, and collects the ones that break. */
final class FormScreenRunner {

    private FormScreenRunner() {
    }

    static void signIn() throws Exception {
        // The account id written here is also the suffix of the user-details key below, so later
        // lookups keyed by the current account land on the same record.
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "currentAccountId", "acc1");
        JSONObject account = account();
        PrefsHelper.putJson(RuntimeEnvironment.getApplication(), "userDetails_acc1", account);
        // The account list stores the same JSON object as the user details, so both preferences
        // describe one account.
        PrefsHelper.putArrayPref(RuntimeEnvironment.getApplication(), "accountDetails", new JSONArray().put(account));
    }

    /** The signed-in account as the login reply stores it. */
    static JSONObject account() throws Exception {
        return new JSONObject().put("_id", "u1").put("accountId", "acc1").put("userId", "u1").put("name", "Test User").put("token", "t1");
    }

    static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Sets up each screen, idles the main looper and checks its content view has views; fails listing every broken screen. */
    static void openEach(Map<Class<? extends Activity>, Intent> screens) {
        // Keeps failures in the order the screens were given, so the final message lists them in
        // that order.
        Map<String, String> broken = new LinkedHashMap<>();
        for (Map.Entry<Class<? extends Activity>, Intent> entry : screens.entrySet()) {
            try {
                // setup() runs the create, start, post-create, resume and post-resume steps, so a
                // crash anywhere in that sequence lands in the catch below.
                Activity activity = Robolectric.buildActivity(entry.getKey(), entry.getValue()).setup().get();
                // Runs work the screen posted to the main looper while starting, so failures in
                // that work are caught for this screen too.
                shadowOf(Looper.getMainLooper()).idle();
                ViewGroup content = activity.findViewById(android.R.id.content);
                assertNotNull(content);
                assertTrue("screen closed", !activity.isFinishing());
                assertTrue("empty content view", content.getChildCount() > 0 && count(content) > 1);
            } catch (Throwable t) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                broken.put(entry.getKey().getSimpleName(), trace.toString());
            }
        }
        assertTrue("screens that did not open: " + broken, broken.isEmpty());
    }

    /**
     * Counts the view itself plus every descendant, recursively. For example, content holding a
     * LinearLayout with two TextViews gives 1 + (1 + 1 + 1) = 4.
     */
    private static int count(View view) {
        int n = 1;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }
}
