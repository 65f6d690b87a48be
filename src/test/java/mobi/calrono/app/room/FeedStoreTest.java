/*
 * Stores one post through the feeds DAO, saves an edited text over it, then deletes it, reading
 * the post back by id after each step. Each read goes through the read helper, which observes the
 * LiveData and pumps the main looper until a value arrives. Each step's assertion depends on the
 * write just before it having landed.
 */
package mobi.calrono.app.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import mobi.calrono.app.feedsV2.models.Feeds;

/** The local post store: the wall stores the posts it loads, the feed holders save edits to them and read them back. */
@RunWith(RobolectricTestRunner.class)
public class FeedStoreTest {

    @Test
    public void aStoredPostIsUpdatedReadBackAndDeleted() throws Exception {
        CalronoDBTools db = CalronoDBTools.getInstance(RuntimeEnvironment.getApplication());
        Feeds post = new Feeds();
        post.setId("p1");
        post.setAccount_id("acc1");
        post.setText("Quarterly review at 10");
        // The post is inserted as a one-item list; the later savePost must overwrite this row with
        // id p1 rather than add a second one.
        db.feedsDao().insertFeeds(Collections.singletonList(post));
        assertEquals("Quarterly review at 10", read(db.feedsDao().loadPost("p1")).getText());

        post.setText("Quarterly review at 11");
        db.feedsDao().savePost(post);
        assertEquals("Quarterly review at 11", read(db.feedsDao().loadPost("p1")).getText());

        db.feedsDao().deleteFeed(post);
        assertNull(read(db.feedsDao().loadPost("p1")));
    }

    /**
     * Polls up to 200 rounds of 25 ms, about five seconds, idling the main looper each round so a
     * posted value reaches the observer. The one-element arrays let the lambda hand its result
     * back to the method. A null comes back both for a row that is gone and for a value that never
     * arrived.
     */
    private static Feeds read(LiveData<Feeds> live) throws InterruptedException {
        Feeds[] value = new Feeds[1];
        boolean[] seen = new boolean[1];
        live.observeForever(feed -> {
            value[0] = feed;
            seen[0] = true;
        });
        for (int i = 0; i < 200 && !seen[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value[0];
    }
}
