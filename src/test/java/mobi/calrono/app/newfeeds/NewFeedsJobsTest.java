/*
 * Runs the feeds tab of the home screen against an in-process Backend: the view types in the list
 * and its paging, pull-to-refresh, inline and full-screen video, opening a post, poll voting, the
 * post menu, channel pages and user profiles. Each test seeds the backend's collections through
 * post, which numbers posts p0, p1 and so on in insertion order. It then opens the landing screen
 * on the feeds tab and polls with waitFor until the asynchronous loads have reached the adapter or
 * the backend. Assertions read the backend's stored documents and request log as well as the
 * views. The static helpers ravi, profile, texts, choose, button and row are not private, so other
 * tests can reuse them.
 */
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
import org.robolectric.android.controller.ActivityController;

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
import mobi.calrono.appsv2.UserProfileActivity;

/** The new feed list on the home screen, its video player, the local feed store and the offline sync. */
@RunWith(RobolectricTestRunner.class)
public class NewFeedsJobsTest {

    /**
     * Fake server that holds the collections the app reads and writes. Its log records each
     * request body, so tests can assert on what the client sent.
     */
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A fresh Backend with both feed route sets is started for each test, so every collection
        // starts empty and post ids start again at p0.
        backend = Backend.start(FeedsV2Routes::register, mobi.calrono.backend.FeedsRoutes::register);
        context = RuntimeEnvironment.getApplication();
        // PicassoProvider is a content provider that normally starts through the app manifest;
        // here it is set up by hand so that Picasso has a context when image rows bind.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        // The stored client-side user and the server's users record share id u1, account acc1 and
        // token t1, so the signed-in client and the backend agree on who is asking.
        PrefsHelper.putJson(context, "userDetails_acc1", new JSONObject().put("_id", "u1").put("userId", "u1")
                .put("accountId", "acc1").put("token", "t1").put("name", "Asha Rao"));
        backend.insert("users", JsonParser.parseString("{_id:'u1',name:'Asha Rao',token:'t1',accountId:'acc1'}").getAsJsonObject());
    }

    @Test
    public void theFeedListShowsEachKindOfPostPagesAndRefreshes() throws Exception {
        // The eight posts are stored as p0 to p7. The list shows the newest first below a composer
        // row, which is why the expected holder names further down run in the reverse of this
        // order.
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
        // Five or more rows only waits for the first page. The nine rows expected later are the
        // composer plus all eight posts.
        waitFor(() -> feeds.adapter.getItemCount() >= 5);

        // Binding the end of the first page asks for the next one.
        List<String> holders = new ArrayList<>();
        // Each pass creates and binds a holder for every current position, and binding the last
        // row is what asks for the next page. The loop repeats until the second page brings the
        // count to 9, and holders then lists the holder class of each final row.
        waitFor(() -> {
            holders.clear();
            for (int i = 0; i < feeds.adapter.getItemCount(); i++) {
                FeedViewHolder holder = feeds.adapter.createViewHolder(feeds.recyclerView, feeds.adapter.getItemViewType(i));
                feeds.adapter.bindViewHolder(holder, i);
                holders.add(holder.getClass().getSimpleName());
            }
            return feeds.adapter.getItemCount() == 9;
        });
        // The next-page request carries a seq_id cursor in its body, and the backend log must
        // contain one with the value p3.
        assertTrue(backend.log.stream().anyMatch(r -> r.body.has("seq_id") && r.body.get("seq_id").getAsString().equals("p3")));
        assertEquals(Arrays.asList("NewPostViewHolder", "ProfileFeedViewHolder", "EventFeedViewHolder", "PollViewHolder", "VideoFeedViewHolder",
                "DocumentsFeedHolder", "ThreeImagesViewHolder", "OneImageViewHolder", "TextViewHolder"), holders);

        // This post becomes p8, the newest one, so after the refresh it should sit at position 1,
        // directly under the composer.
        post("{type:'post',text:'Fresh news'}");
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and invoked as if the user had pulled down.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feeds.swipeRefreshLayout)).onRefresh();
        // The refreshed first page replaces the list; the page after it may already have followed.
        waitFor(() -> feeds.adapter.getItemCount() >= 6 && "Fresh news".equals(feeds.adapter.getFeed(1).getText()));
        // Ten rows is the composer plus all nine posts, which is the most the list can hold if the
        // page after the refreshed one has also loaded.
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
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        android.view.View row = feeds.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.btn_playVideo).performClick();
        // Played in its row: the player has the video and is preparing it.
        android.view.ViewGroup inline = row.findViewById(R.id.video_thumbnail);
        // The inline PlayerView is taken as the last child of the thumbnail container, so tapping
        // play must have added it there.
        com.google.android.exoplayer2.Player rowPlayer = ((com.google.android.exoplayer2.ui.PlayerView) inline.getChildAt(inline.getChildCount() - 1)).getPlayer();
        assertTrue(rowPlayer.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("clip.mp4"));
        // Any state other than STATE_IDLE shows that the player has been given the media and
        // prepared.
        assertTrue(rowPlayer.getPlaybackState() != com.google.android.exoplayer2.Player.STATE_IDLE);
        row.findViewById(R.id.exo_fullscreen_button).performClick();
        // getNextStartedActivity pops the Intent that the fullscreen button started; the activity
        // itself only runs once it is built below.
        android.content.Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), open.getComponent().getClassName());
        // video_id carries the post's id, p0, not the video's own id, v1.
        assertEquals("p0", open.getStringExtra("video_id"));

        FullScreenPlayer player = Robolectric.buildActivity(FullScreenPlayer.class, open).setup().get();
        com.google.android.exoplayer2.ui.PlayerView view = player.findViewById(R.id.playerView);
        // The full-screen player is set to play as soon as it is ready, and it holds the same clip
        // as the inline one.
        assertTrue(view.getPlayer().getPlayWhenReady());
        assertTrue(view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("clip.mp4"));
        player.findViewById(R.id.exitFullscreenButton).performClick();
        assertTrue(player.isFinishing());
        // The exit button finishes the screen with RESULT_OK as its result.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void aFullScreenVideoTurnedSidewaysPlaysOnAndLetsGoOfTheFirstPlayer() throws Exception {
        post("{type:'post',text:'Clip',videos:[{_id:'v1',filename:'clip.mp4',filepath:'clip.mp4'}]}");
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        row(feeds, 1).findViewById(R.id.btn_playVideo).performClick();
        row(feeds, 1).findViewById(R.id.exo_fullscreen_button).performClick();
        ActivityController<FullScreenPlayer> screen = Robolectric.buildActivity(FullScreenPlayer.class,
                shadowOf(feeds.requireActivity()).getNextStartedActivity()).setup();
        // Releasing an ExoPlayer ends its playback thread, so this thread is kept to observe later
        // that the first screen's player was released.
        Thread first = ((com.google.android.exoplayer2.SimpleExoPlayer) ((com.google.android.exoplayer2.ui.PlayerView)
                screen.get().findViewById(R.id.playerView)).getPlayer()).getPlaybackLooper().getThread();
        // recreate stands in for turning the device: the activity is destroyed and a new instance
        // is built from the saved state.
        screen.recreate();
        com.google.android.exoplayer2.ui.PlayerView view = screen.get().findViewById(R.id.playerView);
        assertTrue("the turned screen has no player view", view != null);
        assertTrue(view.getPlayer().getPlayWhenReady());
        assertTrue(view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("clip.mp4"));
        // The screen that was turned away let go of its player.
        waitFor(() -> !first.isAlive());
    }

    @Test
    public void aFeedVideoLetsGoOfItsPlayerWhenAnotherTabOpens() throws Exception {
        post("{type:'post',text:'Clip',videos:[{_id:'v1',filename:'clip.mp4',filepath:'clip.mp4'}]}");
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        android.view.View row = row(feeds, 1);
        row.findViewById(R.id.btn_playVideo).performClick();
        android.view.ViewGroup inline = row.findViewById(R.id.video_thumbnail);
        // As in the full-screen case, this playback thread ends only when the inline player is
        // released, so moving to the More tab must release it.
        Thread playback = ((com.google.android.exoplayer2.SimpleExoPlayer) ((com.google.android.exoplayer2.ui.PlayerView)
                inline.getChildAt(inline.getChildCount() - 1)).getPlayer()).getPlaybackLooper().getThread();
        ((BottomNavigationView) feeds.requireActivity().findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_more);
        waitFor(() -> !playback.isAlive());
    }

    @Test
    public void aTextPostTappedOnTheHomeFeedOpensWithItsText() throws Exception {
        post("{type:'post',text:'Lunch moves to noon'}");
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_feeds);
        shadowOf(Looper.getMainLooper()).idle();
        FeedsFragment wall = (FeedsFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        waitFor(() -> wall.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // Tapping the row's content view opens the post, and the Intent is taken from the
        // activity's started list rather than followed.
        wall.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(FeedItemDetail.class.getName(), open.getComponent().getClassName());

        // The post screen reads the post the wall stored, under the name it gives the wall.
        FeedItemDetail detail = Robolectric.buildActivity(FeedItemDetail.class, open).setup().get();
        // The detail screen loads in the background, so the title is polled until it holds the
        // post's text.
        waitFor(() -> detail.findViewById(R.id.tvTitle) != null
                && ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString().equals("Lunch moves to noon"));
    }

    @Test
    public void voteInAOneChoiceAndAMultiChoicePollOnTheFeedsTab() throws Exception {
        post("{type:'poll',question:'Snacks?',allow_multiple_options:true,can_vote:true,time_left:'2 days',total_votes:0,"
                + "options:[{_id:'o1',text:'Nuts',votes:0},{_id:'o2',text:'Fruit',votes:0},{_id:'o3',text:'Chips',votes:0}]}");
        post("{type:'poll',question:'Lunch?',can_vote:true,time_left:'2 days',total_votes:1,options:[{_id:'o1',text:'Pizza',votes:1},{_id:'o2',text:'Soup',votes:0}]}");
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is p1, the single-choice lunch poll that was posted last. Tapping its second
        // option sends the vote at once, with no vote button involved.
        tapAndWait(row(feeds, 1).findViewById(R.id.option2));
        waitFor(() -> backend.get("posts", "_id", "p1").get("total_votes").getAsInt() == 2);
        // After this vote both options hold 1 vote out of a total of 2, so the chosen option reads
        // You 50%.
        assertEquals(1, backend.get("posts", "_id", "p1").getAsJsonArray("options").get(1).getAsJsonObject().get("votes").getAsInt());
        assertEquals("You 50%", ((TextView) row(feeds, 1).findViewById(R.id.option2).findViewById(R.id.pollProgress)).getText().toString());

        // Scrolled down to the next poll.
        feeds.recyclerView.scrollToPosition(2);
        // p0 at position 2 allows several options, so these two taps pick options 1 and 3, and
        // voteBtn later sends them together.
        tapAndWait(row(feeds, 2).findViewById(R.id.option1));
        tapAndWait(row(feeds, 2).findViewById(R.id.option3));
        // A picked choice's name sits on its (filled) bar.
        android.graphics.Rect name = new android.graphics.Rect(), bar = new android.graphics.Rect();
        row(feeds, 2).findViewById(R.id.option3).findViewById(R.id.pollItems).getGlobalVisibleRect(name);
        row(feeds, 2).findViewById(R.id.option3).findViewById(R.id.pollProgressBar).getGlobalVisibleRect(bar);
        // The name's on-screen rectangle must be non-empty and lie wholly inside the bar's
        // rectangle, meaning the label is drawn over its bar.
        assertTrue(!name.isEmpty() && bar.contains(name));
        tapAndWait(row(feeds, 2).findViewById(R.id.voteBtn));
        // One voter raises total_votes by 1 while options 1 and 3 each gain a vote, which gives
        // [1,0,1].
        waitFor(() -> backend.get("posts", "_id", "p0").get("total_votes").getAsInt() == 1);
        assertEquals("[1,0,1]", votes(backend.get("posts", "_id", "p0")));
        // Option 3 holds 1 vote against a total_votes of 1, so it reads You 100%.
        waitFor(() -> ((TextView) row(feeds, 2).findViewById(R.id.option3).findViewById(R.id.pollProgress)).getText().toString().equals("You 100%"));
    }

    @Test
    public void voteFirstInAPollNobodyVotedOnYetAndSeeYourChoiceAtAHundredPercent() throws Exception {
        // A poll with no votes yet comes without a total.
        post("{type:'poll',question:'Lunch?',can_vote:true,time_left:'2 days',options:[{_id:'o1',text:'Pizza',votes:0},{_id:'o2',text:'Soup',votes:0}]}");
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        tapAndWait(row(feeds, 1).findViewById(R.id.option2));
        // The poll was stored without total_votes, so the test waits for the field to appear
        // before it reads the field.
        waitFor(() -> backend.get("posts", "_id", "p0").has("total_votes"));
        assertEquals(1, backend.get("posts", "_id", "p0").get("total_votes").getAsInt());
        waitFor(() -> ((TextView) row(feeds, 1).findViewById(R.id.option2).findViewById(R.id.pollProgress)).getText().length() > 0);
        // With one vote out of one, the chosen option shows You 100% and the other shows 0%, even
        // though the poll was served without a total.
        assertEquals("You 100%", ((TextView) row(feeds, 1).findViewById(R.id.option2).findViewById(R.id.pollProgress)).getText().toString());
        assertEquals("0%", ((TextView) row(feeds, 1).findViewById(R.id.option1).findViewById(R.id.pollProgress)).getText().toString());
    }

    @Test
    public void aVotedPollShowsItsResultAfterARefreshAndTakesNoSecondVote() throws Exception {
        post("{type:'poll',question:'Lunch?',can_vote:true,time_left:'2 days',total_votes:1,options:[{_id:'o1',text:'Pizza',votes:1},{_id:'o2',text:'Soup',votes:0}]}");
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        tapAndWait(row(feeds, 1).findViewById(R.id.option2));
        waitFor(() -> backend.get("posts", "_id", "p0").get("total_votes").getAsInt() == 2);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // This keeps a reference to the row's feed object from before the refresh. The identity
        // check below then proves that the adapter now holds a newly fetched object.
        Object voted = feeds.adapter.getFeed(1);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feeds.swipeRefreshLayout)).onRefresh();
        // The poll as the server answers the refresh shows the vote's result.
        waitFor(() -> feeds.adapter.getFeed(1) != voted && feeds.recyclerView.findViewHolderForAdapterPosition(1) != null
                && ((TextView) row(feeds, 1).findViewById(R.id.option2).findViewById(R.id.pollProgress)).getText().toString().equals("You 50%"));
        // Waiting for the backend to go quiet before and after the second tap means any request it
        // sends has finished. A total_votes still at 2 then shows that no second vote was counted.
        Backend.awaitQuiet();
        tapAndWait(row(feeds, 1).findViewById(R.id.option1));
        Backend.awaitQuiet();
        assertEquals(2, backend.get("posts", "_id", "p0").get("total_votes").getAsInt());
    }

    @Test
    public void aChannelOpenedFromAPostsNameShowsItsName() throws Exception {
        backend.insert("channels", JsonParser.parseString("{_id:'c1',name:'News',followers_ids:['u2'],admins:['u2']}").getAsJsonObject());
        post("{type:'post',text:'Ravi in News',postedIn:'channel',channel:{_id:'c1',name:'News'}}");
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // On a post made in a channel, tapping the poster's name opens the channel screen, which
        // is built here from the started Intent.
        mobi.calrono.app.WorkJobsTest.tap(row(feeds, 1).findViewById(R.id.name));
        mobi.calrono.app.feedsV2.ChannelDetailsActivity channel = Robolectric.buildActivity(mobi.calrono.app.feedsV2.ChannelDetailsActivity.class,
                shadowOf(feeds.getActivity()).getNextStartedActivity()).setup().get();
        waitFor(() -> ((TextView) channel.findViewById(R.id.tv_name)).getText().toString().equals("News"));
        assertEquals("News", ((androidx.appcompat.widget.Toolbar) channel.findViewById(R.id.tool_bar)).getTitle().toString());
        // followers_ids holds one id, which gives the singular text 1 follower.
        assertEquals("1 follower", ((TextView) channel.findViewById(R.id.tv_followers)).getText().toString());
    }

    @Test
    public void disableEnableAndDeleteYourOwnPostFromTheFeedsTab() throws Exception {
        post("{type:'post',text:'Ravi says hi'}");
        post("{type:'post',text:'My plans'}");
        // Only p1 is given the signed-in user as its author, since post sets u2 on every post.
        // That makes p1 the user's own post, and as the newest post it is row 1.
        backend.get("posts", "_id", "p1").add("user", JsonParser.parseString("{_id:'u1',name:'Asha Rao'}"));
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        choose(row(feeds, 1), "Disable");
        // disabled is absent until the first toggle, so the test waits for the field to appear
        // before it reads the field.
        waitFor(() -> backend.get("posts", "_id", "p1").has("disabled"));
        assertTrue(backend.get("posts", "_id", "p1").get("disabled").getAsBoolean());
        choose(row(feeds, 1), "Enable");
        waitFor(() -> !backend.get("posts", "_id", "p1").get("disabled").getAsBoolean());

        choose(row(feeds, 1), "Delete");
        // Delete asks for confirmation first, and the dialog's Delete button is found by walking
        // its view tree.
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        mobi.calrono.app.WorkJobsTest.tap(button(confirm.getWindow().getDecorView(), "Delete"));
        waitFor(() -> backend.find("posts", "_id", "p1").isEmpty());
        // The next pull leaves it out.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feeds.swipeRefreshLayout)).onRefresh();
        // Two rows remain: the composer and p0.
        waitFor(() -> feeds.adapter.getItemCount() == 2);
        assertEquals("Ravi says hi", feeds.adapter.getFeed(1).getText());
    }

    /** The post's menu (its overflow), and the item of that title. */
    @Test
    public void aPostsNameOpensTheColleaguesProfile() throws Exception {
        post("{type:'post',text:'Lunch moves to noon'}");
        ravi(backend);
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        tapAndWait(row(feeds, 1).findViewById(R.id.name));
        UserProfileActivity profile = profile(shadowOf(feeds.requireActivity()).getNextStartedActivity());
        // texts walks the screen in layout order, giving the name, designation, bio, the custom
        // City field with its value, then the interest list and its chosen value.
        assertEquals("[Ravi Kumar, Engineer, Builds the app, City, Pune, Hobbies, Chess]", texts(profile).toString());
    }

    @Test
    public void editYourOwnBioAndOneInterestList() throws Exception {
        ravi(backend);
        UserProfileActivity profile = profile(tapYourOwnName());

        mobi.calrono.app.WorkJobsTest.tap(profile.findViewById(R.id.edit_bio));
        shadowOf(Looper.getMainLooper()).idle();
        // The bio editor is a fragment tagged bio, and its view is used directly.
        android.view.View sheet = profile.getSupportFragmentManager().findFragmentByTag("bio").requireView();
        ((TextView) sheet.findViewById(R.id.et_bio)).setText("Plays chess ");
        // The bio is typed with a trailing space, but the stored value checked below has none, so
        // saving trims it.
        mobi.calrono.app.WorkJobsTest.tap(sheet.findViewById(R.id.btn_save));
        waitFor(() -> texts(profile).contains("Plays chess"));
        assertEquals("Plays chess", backend.get("users", "_id", "u1").get("bio").getAsString());

        RecyclerView hobbies = profile.findViewById(R.id.suggestionList);
        // Without any chosen interests, the first row of the suggestion list is the prompt to add
        // to the Hobbies list.
        assertEquals("+ Add Hobbies", ((TextView) hobbies.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text)).getText().toString());
        tapAndWait(hobbies.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text));
        Intent pick = shadowOf(profile).getNextStartedActivity();
        mobi.calrono.appsv2.SelectSuggestionActivity picker = Robolectric.buildActivity(mobi.calrono.appsv2.SelectSuggestionActivity.class, pick).setup().visible().get();
        RecyclerView choices = picker.findViewById(R.id.tagsList);
        // The picker lists the two values of suggestion list s1.
        waitFor(() -> choices.getAdapter().getItemCount() == 2 && choices.findViewHolderForAdapterPosition(0) != null);
        tapAndWait(choices.findViewHolderForAdapterPosition(0).itemView);
        // The done item is drawn by a custom action view, so the text view inside it is tapped
        // instead of the menu item.
        mobi.calrono.app.WorkJobsTest.tap(shadowOf(picker).getOptionsMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText));
        waitFor(picker::isFinishing);
        // The picker was built separately, so its result code and data are handed to the profile
        // screen by hand through receiveResult.
        shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> texts(profile).contains("Chess"));
        assertEquals("[Asha Rao, Plays chess, Hobbies, Chess, Edit Hobbies]", texts(profile).toString());
        // interest_ids maps the suggestion list id s1 to the ids of the chosen values, and v1 is
        // Chess.
        assertEquals("[\"v1\"]", backend.get("users", "_id", "u1").getAsJsonObject("interest_ids").get("s1").toString());
    }

    @Test
    public void theBioSheetOutlivesARotationAndStillSavesTheBio() throws Exception {
        // setup().visible() attaches the window so that isShown can become true for the edit
        // button.
        ActivityController<UserProfileActivity> screen = Robolectric.buildActivity(UserProfileActivity.class, tapYourOwnName()).setup().visible();
        waitFor(() -> screen.get().findViewById(R.id.edit_bio).isShown());
        mobi.calrono.app.WorkJobsTest.tap(screen.get().findViewById(R.id.edit_bio));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is rebuilt while the bio sheet is open, and the sheet must come back under
        // the same tag for the lookup below to find it.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        UserProfileActivity profile = screen.get();
        // The turned screen asks for the profile again; the bio is saved once it has shown.
        waitFor(() -> profile.findViewById(R.id.edit_bio).getVisibility() == android.view.View.VISIBLE);
        android.view.View sheet = profile.getSupportFragmentManager().findFragmentByTag("bio").requireView();
        ((TextView) sheet.findViewById(R.id.et_bio)).setText("Plays chess");
        mobi.calrono.app.WorkJobsTest.tap(sheet.findViewById(R.id.btn_save));
        waitFor(() -> texts(profile).contains("Plays chess"));
        assertEquals("Plays chess", backend.get("users", "_id", "u1").get("bio").getAsString());
    }

    /** Asha Rao, the signed-in user, with a post on the home feed whose name she taps; the profile screen's intent. */
    private Intent tapYourOwnName() throws Exception {
        // This record gives u1 a bio so that the profile has one to show.
        backend.insert("users", JsonParser.parseString("{_id:'u1',name:'Asha Rao',token:'t1',bio:'New here'}").getAsJsonObject());
        post("{type:'post',text:'Hello all'}");
        // Each test starts with an empty posts collection, so index 0 is the post just made, and
        // its author is switched to u1.
        backend.collection("posts").get(0).add("user", JsonParser.parseString("{_id:'u1',name:'Asha Rao'}"));
        FeedsFragment feeds = openFeeds();
        waitFor(() -> feeds.recyclerView.findViewHolderForAdapterPosition(1) != null);
        tapAndWait(row(feeds, 1).findViewById(R.id.name));
        return shadowOf(feeds.requireActivity()).getNextStartedActivity();
    }

    /** An interest list, Hobbies, and Ravi Kumar, who picked Chess from it and lives in Pune. */
    public static void ravi(Backend backend) {
        // u2 is the author that post puts on every post, so tapping a post's name opens this
        // user's profile. The suggestion list supplies the interest names that the profile
        // resolves from interest_ids.
        backend.insert("suggestions", JsonParser.parseString("{_id:'s1',name:'Hobbies',values:[{_id:'v1',name:'Chess'},{_id:'v2',name:'Hiking'}]}").getAsJsonObject());
        backend.insert("users", JsonParser.parseString("{_id:'u2',name:'Ravi Kumar',pic_color:'#3366cc',designations:'Engineer',bio:'Builds the app',interest_ids:{s1:['v1']},"
                + "profile_edit_fields:[{_id:'f1',name:'City',type:'text',value:'Pune'}]}").getAsJsonObject());
    }

    /** The profile screen the intent opens, once it shows the profile's answer. */
    public static UserProfileActivity profile(Intent open) throws Exception {
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, open).setup().visible().get();
        // The interests container gaining children is the sign that the profile response has been
        // applied.
        waitFor(() -> ((android.view.ViewGroup) profile.findViewById(R.id.interests)).getChildCount() > 0);
        return profile;
    }

    /** The texts the profile screen shows, top to bottom. */
    public static List<String> texts(android.app.Activity profile) {
        // The looper is drained first so the view tree reflects any pending layout and binding.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(profile.findViewById(R.id.interests).getRootView(), texts);
        return texts;
    }

    private static void collect(android.view.View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so hidden views and everything
        // beneath them are skipped.
        if (!view.isShown()) return;
        // Buttons, empty texts and toolbar titles are left out, so the list holds only content
        // text.
        if (view instanceof TextView && !(view instanceof android.widget.Button) && ((TextView) view).getText().length() > 0
                && !(view.getParent() instanceof androidx.appcompat.widget.Toolbar)) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Finds the item by its exact title in the latest popup and calls the popup's click listener
     * directly. It fails the test when no title matches.
     */
    static void choose(android.view.View row, String item) {
        mobi.calrono.app.WorkJobsTest.tap(row.findViewById(R.id.overflow));
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError(item + " is not in the menu");
    }

    /**
     * Depth-first search for the first Button whose text equals the given text; it returns null
     * when there is none.
     */
    static android.view.View button(android.view.View view, String text) {
        if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = button(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps as a user can, then lets the row's 100 ms pause before it acts pass. */
    private static void tapAndWait(android.view.View view) {
        mobi.calrono.app.WorkJobsTest.tap(view);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * The looper is idled first so that layout has placed the holders. The position must be laid
     * out, otherwise the lookup returns null and dereferencing it throws a NullPointerException.
     */
    static android.view.View row(FeedsFragment feeds, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return feeds.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Collects each option's vote count in order and strips the spaces that List.toString inserts,
     * giving strings such as [1,0,1].
     */
    private static String votes(JsonObject poll) {
        List<Integer> votes = new ArrayList<>();
        for (com.google.gson.JsonElement option : poll.getAsJsonArray("options")) votes.add(option.getAsJsonObject().get("votes").getAsInt());
        return votes.toString().replace(" ", "");
    }

    /**
     * Same path as a user takes: build the landing screen, select the feeds tab, drain the looper
     * so the tab's fragment transaction commits, then read the fragment from the container.
     */
    private static FeedsFragment openFeeds() {
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_feeds);
        shadowOf(Looper.getMainLooper()).idle();
        return (FeedsFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
    }

    private void post(String json) {
        JsonObject post = JsonParser.parseString(json).getAsJsonObject();
        // Every post is authored by u2 unless a test replaces user after the post is stored.
        post.add("user", JsonParser.parseString("{_id:'u2',name:'Ravi Kumar'}"));
        post.addProperty("account_id", "acc1");
        post.addProperty("createdAt", "2026-12-01T10:00:00.000Z");
        // The id is the collection size at the time of insert, so a test's first post is p0 and
        // its third is p2. seq_id takes the same value.
        post.addProperty("_id", "p" + backend.collection("posts").size());
        post.addProperty("seq_id", "p" + backend.collection("posts").size());
        backend.insert("posts", post);
    }

}
