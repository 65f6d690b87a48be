/*
 * Smoke-tests the feeds screens under Robolectric. Before each test a signed-in account is stored
 * in preferences. Each test then builds a list of Intents that carry the extras the screens read,
 * and assertAllOpen starts each one, lets queued main-thread work run, and requires that the
 * screen's content view is not empty. Failures are gathered across every screen and reported
 * together in one assertion, so a single broken screen does not hide the others.
 */
package mobi.calrono.app.feeds;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.newfeeds.FullScreenPlayer;

/** Opens each screen of the feeds area with the Intent its callers in the app build. */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

    /**
     * Application context from Robolectric. It is set again before each test, and every Intent
     * built here targets it.
     */
    private Context app;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test starts from the same stored account and media
        // setup.
        app = RuntimeEnvironment.getApplication();
        // Marks acc1 as the current account. The user-details key below is named after this id, so
        // the two values must agree.
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        // The signed-in user's details, with _id u1, are stored under the key derived from the
        // account id above. Screens that read the current user therefore find one.
        PrefsHelper.putJson(app, "userDetails_acc1", new JSONObject().put("_id", "u1"));
        // AudioActivity streams this sample; the shadow player needs to know the media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/social/audio/sample.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void eachScreenOpens() throws Exception {
        // One Intent per screen. Each carries only the extras that screen reads on start.
        List<Intent> screens = new ArrayList<>();
        // A channel screen opens from a feed card whose channel the app has cached.
        new ChannelStore(app).cacheChannels(new JSONArray().put(new JSONObject().put("_id", "ch1").put("name", "News")));
        // The profile variant receives the viewed user as a JSON string in data, and its owner
        // object has designations set to an empty string rather than left out.
        screens.add(intent(FeedHomeActivity.class).putExtra("activity", "profile")
                .putExtra("data", new JSONObject().put("user_id", "u2").put("name", "Ann")
                        .put("owner", new JSONObject().put("designations", "")).toString()));
        // The channel variant points at ch1, the channel cached just above, and passes an empty
        // JSON array as status.
        screens.add(intent(FeedHomeActivity.class)
                .putExtra("activity", "channel").putExtra("channel_id", "ch1").putExtra("status", "[]"));
        screens.add(intent(FeedActivity.class));
        screens.add(intent(Feed1Activity.class).putExtra("type", "poll"));
        screens.add(intent(FeedItemDetail.class).putExtra("_id", "p1").putExtra("source", "feeds"));
        screens.add(intent(NewPost.class));
        screens.add(intent(ImageCropActivity.class).putExtra("url", "file:///tmp/none.jpg"));
        screens.add(intent(AudioActivity.class));
        screens.add(intent(FeedLikesActivity.class).putExtra("action", "like").putExtra("_id", "p1"));
        screens.add(intent(FeedCommentEditActivity.class).putExtra("activity", "comment").putExtra("accountId", "acc1")
                .putExtra("data", new JSONObject().put("_id", "c1").put("comment", "Hello").toString())
                .putExtra("position", 0).putExtra("source", "feeds").putExtra("source_id", "p1"));
        screens.add(intent(FeedCommentsActivity.class)
                .putExtra("comment_count", 0).putExtra("type", "text").putExtra("_id", "p1"));
        screens.add(intent(FollowListActivity.class).putExtra("activity", "profile").putExtra("user_id", "u1").putExtra("followers", true));
        screens.add(intent(NewGroupActivity.class).putExtra("mode", "create"));
        screens.add(intent(NewEventActivity.class).putExtra("action", "create"));
        screens.add(intent(InviteSelectionActivity.class)
                .putExtra("action", "poll").putExtra("title", "Select User").putExtra("_id", "p1"));
        screens.add(intent(PollDetailsActivity.class).putExtra("_id", "p1").putExtra("source", "feeds"));
        screens.add(intent(FeedMapActivity.class).putExtra("action", "create").putExtra("isEnabled", false));
        screens.add(intent(ChannelCategory.class).putExtra("category", "News"));
        screens.add(intent(FullScreenPlayer.class)
                .putExtra("uri", "http://127.0.0.1:8080/v.mp4").putExtra("video_id", "v1").putExtra("volume", 1f));

        // Every screen is started even if an earlier one fails, and all failures come back in one
        // message.
        assertAllOpen(screens);
    }

    /** Needs Picasso's PicassoProvider in the manifest, which Picasso.get() takes its context from. */
    @Test
    public void fullScreenImageOpens() throws Exception {
        // Started at app start on a device, from the provider the manifest declares.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // This list holds a single screen because it needs the Picasso provider set up just above.
        List<Intent> screens = new ArrayList<>();
        screens.add(intent(FullScreenImageDisply.class)
                .putExtra("images", new JSONArray().put("http://127.0.0.1:8080/a.jpg").toString()).putExtra("position", 0));
        assertAllOpen(screens);
    }

    /** Builds each screen, idles the main looper and checks its content view; reports all that fail at once. */
    private void assertAllOpen(List<Intent> screens) throws Exception {
        // Holds one section per failing screen, so the loop runs to the end instead of stopping at
        // the first failure.
        StringBuilder failures = new StringBuilder();
        for (Intent screen : screens) {
            // Recovers the Activity class from the Intent's component name. This lies outside the
            // try, so a class that is not an Activity ends the whole test at once rather than
            // being collected.
            Class<? extends Activity> cls = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
            try {
                // setup() drives the activity through create, start and resume until it becomes
                // visible, using the Intent, so the screen reads its extras as in the app.
                Activity activity = Robolectric.buildActivity(cls, screen).setup().get();
                // Runs work that setup posted to the main looper, such as deferred view updates,
                // before the views are inspected.
                shadowOf(Looper.getMainLooper()).idle();
                // android.R.id.content is the frame that holds whatever layout the activity set;
                // zero children there means nothing was set.
                View content = activity.findViewById(android.R.id.content);
                assertNotNull(content);
                assertTrue(cls.getSimpleName() + " shows nothing",
                        ((android.view.ViewGroup) content).getChildCount() > 0);
            } catch (Throwable e) {
                // Any Throwable lands here, assertion errors and crashes alike. The full stack
                // trace is written into the report so the cause of each screen's failure can be
                // read.
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                // Each failure starts on a new line with == and the screen's simple class name,
                // followed by its trace.
                failures.append("\n== ").append(cls.getSimpleName()).append(": ").append(trace);
            }
        }
        // The message is the combined report. An empty builder means every screen opened and
        // showed content.
        assertTrue(failures.toString(), failures.length() == 0);
    }

    private Intent intent(Class<? extends Activity> cls) {
        // Explicit Intent for cls in the test's application context. Callers chain their extras
        // onto it.
        return new Intent(app, cls);
    }
}
