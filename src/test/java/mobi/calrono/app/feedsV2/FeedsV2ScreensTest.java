/*
 * A smoke test that builds each channel, group, event, search and tags screen from the Intents
 * listed below, with a signed-in user but no Backend, because this class does not extend
 * FeedsV2TestBase. After each build it pumps the main looper for about a second. It then checks
 * that the content view has children and that some visible text is shown. Failures, thrown errors
 * included, are collected rather than stopping the loop, so one run reports every screen, and a
 * single assertion at the end lists them all.
 */
package mobi.calrono.app.feedsV2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.feedsV2.downloadedVideo.DownloadedVideoActivity;
import mobi.calrono.app.helpers.PrefsHelper;

/** Opens each channel, group, event and search screen with the Intent its callers in the app build. */
@RunWith(RobolectricTestRunner.class)
public class FeedsV2ScreensTest {

    @Test
    public void eachScreenOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stored user has only an _id, with no name or token.
        JSONObject user = new JSONObject().put("_id", "u1");
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", user);

        List<Intent> intents = new ArrayList<>();
        // From the More tab of the home screen.
        intents.add(new Intent(app, MyFeedsActivity.class).putExtra("accountDetailsDto", user.toString()));
        intents.add(new Intent(app, ChannelListActivity.class));
        intents.add(new Intent(app, GroupsListActivity.class));
        intents.add(new Intent(app, EventsListActivity.class));
        intents.add(new Intent(app, AppsListActivity.class).putExtra("accountDetailsDto", user.toString()));
        intents.add(new Intent(app, DownloadedVideoActivity.class));
        // From FeedNavigator and the list screens.
        intents.add(new Intent(app, ChannelDetailsActivity.class).putExtra("_id", "c1"));
        intents.add(new Intent(app, GroupsDetailActivity.class).putExtra("_id", "g1").putExtra("source", "group")
                .putExtra("name", "Group"));
        intents.add(new Intent(app, EventDetailsActivity.class).putExtra("_id", "e1").putExtra("source", "event"));
        intents.add(new Intent(app, GroupsFeedsActivity.class).putExtra("_id", "g1").putExtra("name", "Group")
                .putExtra("type", "group"));
        intents.add(new Intent(app, NewGroupActiviy.class));
        intents.add(new Intent(app, NewEventActivity.class));
        intents.add(new Intent(app, NewChannelActivity.class));
        intents.add(new Intent(app, EventUsersCheckinActivity.class).putExtra("_id", "e1"));
        intents.add(new Intent(app, UserSelectionActivity.class).putExtra("_id", "e1").putExtra("type", "event"));
        intents.add(new Intent(app, CalronoSearchActivity.class).putExtra("accountDetailsDto", user.toString())
                .putExtra("action", "select"));
        intents.add(new Intent(app, CalronoTagsActivity.class));
        // The same screens as other callers open them: a poll's share search, a group's and a task's
        // member picker, an event's edit.
        intents.add(new Intent(app, CalronoSearchActivity.class).putExtra("accountDetailsDto", user.toString())
                .putExtra("action", "poll").putExtra("_id", "p1"));
        intents.add(new Intent(app, UserSelectionActivity.class).putExtra("_id", "g1").putExtra("type", "group")
                .putExtra("icon_text", "Add"));
        intents.add(new Intent(app, UserSelectionActivity.class).putExtra("create", true).putExtra("isTask", true));
        intents.add(new Intent(app, NewEventActivity.class).putExtra("mode", "edit").putExtra("_id", "e1")
                .putExtra("source", "event"));

        List<String> failures = new ArrayList<>();
        for (Intent intent : intents) {
            // The short class name labels this screen's lines in the failure report and the
            // printed output.
            String name = intent.getComponent().getShortClassName();
            try {
                // The class is loaded from the Intent's component, so each entry needs only its
                // Intent.
                Activity screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // The requests to the absent backend fail on background threads; their replies
                // come back to the main looper.
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                shadowOf(Looper.getMainLooper()).idle();
                ViewGroup content = screen.findViewById(android.R.id.content);
                if (content == null || content.getChildCount() == 0) failures.add(name + ": no content view");
                StringBuilder shown = new StringBuilder();
                collect(screen.getWindow().getDecorView(), shown);
                if (shown.length() == 0) failures.add(name + ": shows no text");
                // Prints each screen's visible text to the test output, whether or not it failed.
                System.out.println(name + " shows:" + shown);
            } catch (Throwable t) {
                // The report follows the cause chain, with up to eight stack frames for each
                // cause.
                StringBuilder sb = new StringBuilder(name + ": " + t);
                for (Throwable c = t; c != null; c = c.getCause()) {
                    sb.append("\n   cause ").append(c);
                    StackTraceElement[] st = c.getStackTrace();
                    for (int i = 0; i < Math.min(8, st.length); i++) sb.append("\n      at ").append(st[i]);
                }
                failures.add(sb.toString());
            }
        }
        // The message joins every failure on its own line, and the test passes only when there are
        // none.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /**
     * Skips any view that is not VISIBLE together with its whole subtree, and, unlike the base's
     * collect, counts the text on buttons too.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
