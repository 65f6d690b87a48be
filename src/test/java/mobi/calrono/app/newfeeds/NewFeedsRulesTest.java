/*
 * Robolectric tests of the feed screen against an in-process backend that is started fresh before
 * each test, with a signed-in account stored in preferences. Each feed test seeds posts through
 * post(), opens the feed, and then checks one of three things: the adapter's view types and holder
 * classes, the empty view and an offline refresh, or a refused delete. The two player tests open
 * FullScreenPlayer directly from an intent. The feed tests read the backend's request log to see
 * what the screen sent.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.newfeeds.holders.FeedViewHolder;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;

/** The rules of the feed list: which holder each post shape gets, the empty list, refreshing offline, the muted player. */
@RunWith(RobolectricTestRunner.class)
public class NewFeedsRulesTest {

    /**
     * Replaced in setUp before every test. Its log of requests is what feedRequests and the delete
     * test inspect.
     */
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Registers both feed route sets. The first test's lambda reads the item count from the
        // feeds that come back.
        backend = Backend.start(FeedsV2Routes::register, mobi.calrono.backend.FeedsRoutes::register);
        context = RuntimeEnvironment.getApplication();
        // Robolectric does not create content providers by itself. Picasso's is set up here so
        // that holders which load images can run.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // The details are stored under a key that ends in the same account id as currentAccountId.
        // The signed-in user is u1, while post() always makes the author u2.
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", new JSONObject().put("userId", "u1").put("accountId", "acc1")
                .put("token", "t1").put("name", "Asha Rao"));
    }

    @Test
    public void eachPostShapePicksItsHolder() throws Exception {
        // Ten posts are inserted here. The expected list below is in the reverse of this insertion
        // order, after one leading row.
        post("{type:'post',text:'Two',images:['a.jpg','b.jpg']}");
        post("{type:'post',text:'Four',images:['a.jpg','b.jpg','c.jpg','d.jpg']}");
        post("{type:'post',text:'Six',images:['a.jpg','b.jpg','c.jpg','d.jpg','e.jpg','f.jpg']}");
        post("{type:'post',text:'Doc and photo',images:['a.jpg'],docs:[{_id:'d1',filename:'a.pdf',filepath:'a.pdf',extension:'pdf'}]}");
        // This post keeps its own _id, tmp1, but post() still gives it seq_id "p4" because four
        // posts exist before it.
        post("{type:'post',text:'Uploading',_id:'tmp1',temp_id:'tmp1',videos:[{filename:'c.mp4',filepath:'c.mp4'}],images:['a.jpg']}");
        post("{type:'poll',question:'Voted?',voted:true,options:[{_id:'o1',text:'Yes',voted:true,votes:1}]}");
        post("{type:'poll',question:'Closed?',time_left:'Expired',options:[{_id:'o1',text:'Yes'}]}");
        post("{type:'poll',question:'Open?',options:[{_id:'o1',text:'Yes'}]}");
        post("{type:'title',text:'Trending'}");
        post("{type:'announcement',text:'Unknown kind'}");
        FeedsFragment feeds = openFeeds();
        List<String> shapes = new ArrayList<>();
        // The list is cleared on every pass, so the assertion only sees the pass whose lambda
        // returned true.
        waitFor(() -> {
            shapes.clear();
            for (int i = 0; i < feeds.adapter.getItemCount(); i++) {
                int type = feeds.adapter.getItemViewType(i);
                // Each position gets a holder created and bound directly, instead of by scrolling,
                // so every row is checked whether or not it is on screen.
                FeedViewHolder holder = feeds.adapter.createViewHolder(feeds.recyclerView, type);
                feeds.adapter.bindViewHolder(holder, i);
                shapes.add(type + " " + holder.getClass().getSimpleName());
            }
            // 11 is the ten posts plus the row that starts the home feed.
            return feeds.adapter.getItemCount() == 11;
        });
        // Traced newest first: the announcement gets 14 EmptyFeedHolder, the title gets 17, the
        // open poll gets 7, the closed and voted polls get 8, the uploading post gets 13, the
        // document gets 9, and six, four and two images get 5, 4 and 2.
        assertEquals(Arrays.asList("11 NewPostViewHolder", "14 EmptyFeedHolder", "17 TextFeedViewHolder", "7 PollViewHolder", "8 PollViewHolder",
                "8 PollViewHolder", "13 VideoLoadingViewHolder", "9 SingleDocumentViewHolder", "5 MoreImagesViewHolder",
                "4 FourImagesViewHolder", "2 ImageGalleryFeedHolder"), shapes);
    }

    @Test
    public void anEmptyFeedShowsTheEmptyViewAndRefreshingOfflineSendsNothing() throws Exception {
        // My feeds: the wall without the row to write a post, which the home feed shows first.
        mobi.calrono.app.feedsV2.MyFeedsActivity myFeeds = Robolectric.buildActivity(mobi.calrono.app.feedsV2.MyFeedsActivity.class).setup().get();
        // The wall's fragment is found by the tag "feed", not by container id as in openFeeds.
        FeedsFragment feeds = (FeedsFragment) myFeeds.getSupportFragmentManager().findFragmentByTag("feed");
        // Exactly one feed request has been made, and the empty view is showing, because nothing
        // was seeded.
        waitFor(() -> feedRequests() == 1 && feeds.emptyView.getVisibility() == View.VISIBLE);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline. The original NetworkInfo is
        // kept so it can be put back at the end.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The new post means that a refresh which did reach the server would have something to
        // load. The request count is what shows that none was sent.
        post("{type:'post',text:'Fresh news'}");
        // SwipeRefreshLayout keeps its listener in a private field. Reflection reads it so
        // onRefresh can be fired as a pull would fire it, without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, so the later check that it is off shows that the handler
        // stopped it.
        feeds.swipeRefreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feeds.swipeRefreshLayout)).onRefresh();
        // Runs the main-thread work the refresh posted, including the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No network available", ShadowToast.getTextOfLatestToast());
        assertTrue(!feeds.swipeRefreshLayout.isRefreshing());
        // The count is still 1, the initial load only.
        assertEquals(1, feedRequests());
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    @Test
    public void aMutedVideoStartsFullScreenMuted() {
        Intent open = new Intent(context, FullScreenPlayer.class).putExtra("uri", "http://127.0.0.1:1/clip.mp4")
                .putExtra("video_id", "p1").putExtra("volume", 0f);
        FullScreenPlayer player = Robolectric.buildActivity(FullScreenPlayer.class, open).setup().get();
        com.google.android.exoplayer2.ui.PlayerView view = player.findViewById(R.id.playerView);
        // A delta of 0 requires the volume to be exactly zero.
        assertEquals(0f, ((com.google.android.exoplayer2.SimpleExoPlayer) view.getPlayer()).getVolume(), 0f);
    }

    @Test
    public void aFullScreenVideoIsCachedUnderItsId() throws Exception {
        Intent open = new Intent(context, FullScreenPlayer.class).putExtra("uri", "http://127.0.0.1:1/clip.mp4")
                .putExtra("video_id", "v9");
        Robolectric.buildActivity(FullScreenPlayer.class, open).setup();
        // cacheDataSource is a private field of the VideoDataSource singleton, so reflection is
        // used to read what the player set up.
        Field cache = VideoDataSource.class.getDeclaredField("cacheDataSource");
        cache.setAccessible(true);
        mobi.calrono.app.feedsV2.MediaCacheFactory used = (mobi.calrono.app.feedsV2.MediaCacheFactory) cache.get(VideoDataSource.getInstance());
        // The null check turns a missing cache into a plain mismatch instead of a
        // NullPointerException.
        assertEquals("v9", used == null ? null : used.cacheFileName);
    }

    @Test
    public void aChannelAdminsDeleteOfSomeoneElsesPostIsRefused() throws Exception {
        // The channel marks the viewer as admin, but the author is u2 and the viewer is u1. As the
        // first insert into an empty collection, this post gets _id p0.
        post("{type:'post',text:'Ravi in News',postedIn:'channel',channel:{_id:'c1',name:'News',admin:true}}");
        FeedsFragment feeds = openFeeds();
        // Position 1 is the post, because position 0 is the row to write a post.
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        NewFeedsJobsTest.choose(NewFeedsJobsTest.row(feeds, 1), "Delete");
        mobi.calrono.app.WorkJobsTest.tap(NewFeedsJobsTest.button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));
        // Waits until the delete request reaches the backend. awaitQuiet then lets it finish
        // before the post is looked up, and the post is expected to still be there.
        waitFor(() -> backend.log.stream().anyMatch(r -> r.path.endsWith("/p0/delete/")));
        Backend.awaitQuiet();
        assertEquals(1, backend.find("posts", "_id", "p0").size());
    }

    /**
     * Counts every logged request whose path contains "feeds/".
     */
    private long feedRequests() {
        return backend.log.stream().filter(r -> r.path.contains("feeds/")).count();
    }

    /**
     * The feed is reached through the landing screen's bottom navigation. The looper is idled so
     * the tab's fragment is in the container before it is read.
     */
    private FeedsFragment openFeeds() {
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_feeds);
        shadowOf(Looper.getMainLooper()).idle();
        return (FeedsFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
    }

    /**
     * The JSON is written with single quotes and unquoted keys, which Gson's lenient parser
     * accepts. Every post gets author u2, account acc1 and the same createdAt.
     */
    private void post(String json) {
        JsonObject post = JsonParser.parseString(json).getAsJsonObject();
        post.add("user", JsonParser.parseString("{_id:'u2',name:'Ravi Kumar'}"));
        post.addProperty("account_id", "acc1");
        post.addProperty("createdAt", "2026-12-01T10:00:00.000Z");
        // The ids come from the collection's size before the insert, so an empty collection yields
        // p0, then p1, and so on.
        if (!post.has("_id")) post.addProperty("_id", "p" + backend.collection("posts").size());
        post.addProperty("seq_id", "p" + backend.collection("posts").size());
        backend.insert("posts", post);
    }

}
