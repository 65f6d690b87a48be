package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.newfeeds.holders.FeedViewHolder;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;

/** The new feed list on the home screen, its video player, the local feed store and the offline sync. */
@RunWith(RobolectricTestRunner.class)
public class NewFeedsJobsTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(FeedsV2Routes::register);
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", new JSONObject().put("_id", "u1").put("userId", "u1")
                .put("accountId", "acc1").put("token", "t1").put("name", "Asha Rao"));
    }

    @Test
    public void theFeedListShowsEachKindOfPostPagesAndRefreshes() throws Exception {
        post("{type:'post',text:'Plain words'}");
        post("{type:'post',text:'One photo',images:['a.jpg']}");
        post("{type:'post',text:'Three photos',images:['a.jpg','b.jpg','c.jpg']}");
        post("{type:'post',text:'Papers',docs:[{_id:'d1',filename:'a.pdf',filepath:'a.pdf',extension:'pdf'},{_id:'d2',filename:'b.pdf',filepath:'b.pdf',extension:'pdf'}]}");
        post("{type:'post',text:'Clip',videos:[{_id:'v1',filename:'clip.mp4',filepath:'clip.mp4'}]}");
        post("{type:'poll',question:'Lunch?',options:[{_id:'o1',text:'Yes'},{_id:'o2',text:'No'}]}");
        post("{type:'event',name:'Town hall',start_date:'1767225600000',end_date:1767229200000}");
        post("{type:'feeds_user',text:'Ravi joined'}");
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_feeds);
        shadowOf(Looper.getMainLooper()).idle();
        FeedsFragment feeds = (FeedsFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        waitFor(() -> feeds.adapter.getItemCount() >= 5);

        // Binding the end of the first page asks for the next one.
        List<String> holders = new ArrayList<>();
        waitFor(() -> {
            holders.clear();
            for (int i = 0; i < feeds.adapter.getItemCount(); i++) {
                FeedViewHolder holder = feeds.adapter.createViewHolder(feeds.appSchema, feeds.adapter.getItemViewType(i));
                feeds.adapter.bindViewHolder(holder, i);
                holders.add(holder.getClass().getSimpleName());
            }
            return feeds.adapter.getItemCount() == 9;
        });
        assertTrue(backend.log.stream().anyMatch(r -> r.body.has("seq_id") && r.body.get("seq_id").getAsString().equals("p3")));
        assertEquals(Arrays.asList("NewPostViewHolder", "ProfileFeedViewHolder", "EventFeedViewHolder", "PollViewHolder", "VideoFeedViewHolder",
                "DocumentsFeedHolder", "ThreeImagesViewHolder", "OneImageViewHolder", "TextViewHolder"), holders);

        post("{type:'post',text:'Fresh news'}");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feeds.viewCache)).onRefresh();
        // The refreshed first page replaces the list; the page after it may already have followed.
        waitFor(() -> feeds.adapter.getItemCount() >= 6 && "Fresh news".equals(feeds.adapter.getFeed(1).getText()));
        assertTrue(feeds.adapter.getItemCount() <= 10);
    }

    @Test
    public void aFeedVideoPlaysFullScreen() throws Exception {
        post("{type:'post',text:'Clip',videos:[{_id:'v1',filename:'clip.mp4',filepath:'clip.mp4'}]}");
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_feeds);
        shadowOf(Looper.getMainLooper()).idle();
        FeedsFragment feeds = (FeedsFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        // The first row is the one to write a post; the video post follows it.
        waitFor(() -> feeds.appSchema.findViewHolderForAdapterPosition(1) != null);
        android.view.View row = feeds.appSchema.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.btn_playVideo).performClick();
        // Played in its row: the player has the video and is preparing it.
        android.view.ViewGroup inline = row.findViewById(R.id.video_thumbnail);
        com.google.android.exoplayer2.Player rowPlayer = ((com.google.android.exoplayer2.ui.PlayerView) inline.getChildAt(inline.getChildCount() - 1)).getPlayer();
        assertTrue(rowPlayer.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("clip.mp4"));
        assertTrue(rowPlayer.getPlaybackState() != com.google.android.exoplayer2.Player.STATE_IDLE);
        row.findViewById(R.id.exo_fullscreen_button).performClick();
        android.content.Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), open.getComponent().getClassName());
        assertEquals("p0", open.getStringExtra("video_id"));

        FullScreenPlayer player = Robolectric.buildActivity(FullScreenPlayer.class, open).setup().get();
        com.google.android.exoplayer2.ui.PlayerView view = player.findViewById(R.id.playerView);
        assertTrue(view.getPlayer().getPlayWhenReady());
        assertTrue(view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("clip.mp4"));
        player.findViewById(R.id.exitFullscreenButton).performClick();
        assertTrue(player.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void aTextPostTappedOnTheHomeFeedOpensWithItsText() throws Exception {
        post("{type:'post',text:'Lunch moves to noon'}");
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_feeds);
        shadowOf(Looper.getMainLooper()).idle();
        FeedsFragment wall = (FeedsFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        waitFor(() -> wall.appSchema.findViewHolderForAdapterPosition(1) != null);
        wall.appSchema.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(FeedItemDetail.class.getName(), open.getComponent().getClassName());

        // The post screen reads the post the wall stored, under the name it gives the wall.
        FeedItemDetail detail = Robolectric.buildActivity(FeedItemDetail.class, open).setup().get();
        waitFor(() -> detail.findViewById(R.id.tvTitle) != null
                && ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString().equals("Lunch moves to noon"));
    }

    private void post(String json) {
        JsonObject post = JsonParser.parseString(json).getAsJsonObject();
        post.add("user", JsonParser.parseString("{_id:'u2',name:'Ravi Kumar'}"));
        post.addProperty("account_id", "acc1");
        post.addProperty("createdAt", "2026-12-01T10:00:00.000Z");
        post.addProperty("_id", "p" + backend.collection("posts").size());
        post.addProperty("seq_id", "p" + backend.collection("posts").size());
        backend.insert("posts", post);
    }

}
