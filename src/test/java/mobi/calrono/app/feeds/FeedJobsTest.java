/*
 * Drives the feeds area end to end under Robolectric. Each test seeds collections on the
 * in-process Backend, builds the real activities from the intents the previous screen started,
 * taps views, and then checks both what the screen shows and what the Backend stored or logged.
 * signIn runs before every test: it starts the Backend with the feeds and feeds v2 routes and
 * writes a signed-in account acc1 for user u1 into preferences. Activities never start each other
 * by themselves here. A test reads the next started intent from the current screen's shadow,
 * builds the next screen from it, and hands results back with receiveResult or
 * callOnActivityResult. Answers arrive asynchronously, so checks poll with waitFor and idle the
 * main looper, while the static helpers measure, lay out and attach views before they are clicked
 * or read.
 */
package mobi.calrono.app.feeds;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsRoutes;
import mobi.calrono.backend.FeedsV2Routes;

/** The jobs of the feeds area, each driven through its screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * The Robolectric application, set again before each test in signIn; it is used for
     * preferences, for intents and for the ChannelStore.
     */
    private Context app;
    /**
     * The Backend started in signIn. Tests seed it with insert and read it back with find, get,
     * collection and the request log.
     */
    private Backend backend;

    /**
     * Runs before each test. The preferences are written before any activity is built, and the
     * users and accounts rows give the Backend a record of the same user u1 with token t1 that the
     * preferences carry.
     */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The feeds v2 routes serve the channel lists the search screen shows and the people picker.
        backend = Backend.start(FeedsV2Routes::register, FeedsRoutes::register);
        // Signed in: the account as the login answer stores it (the document post's test signs in from the launcher).
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        // The stored details carry both userId and userid, and a name split into firstName Me and
        // an empty lastName. They also carry feeds upload limits of 5 files and 10 MB, the same
        // limits the accounts row below holds.
        PrefsHelper.putJson(app, "userDetails_acc1",
                new JSONObject().put("accountId", "acc1").put("userId", "u1").put("name", "Me").put("token", "t1")
                        .put("userid", "u1").put("firstName", "Me").put("lastName", "")
                        .put("settings", new JSONObject().put("feeds", new JSONObject().put("max_file_count", 5).put("max_upload_size_mb", 10))));
        // u1 is the signed-in user. Its mobile number and country match what signInFromTheLauncher
        // enters on the login screens.
        backend.insert("users", json("{_id:'u1',name:'Me',designations:'',token:'t1',accountId:'acc1',mobile:'9876543210',country_code:'IN'}"));
        // u2, Ann, is the colleague whose wall most tests open, and the user that the @An mention
        // picks.
        backend.insert("users", json("{_id:'u2',name:'Ann',designations:'Lead'}"));
        // The account's settings as the server holds them, which its login and sync answers carry.
        backend.insert("accounts", json("{_id:'acc1',settings:{feeds:{max_file_count:5,max_upload_size_mb:10}}}"));
    }

    /** Leaves the server empty for the test classes that follow in this JVM. */
    @After
    public void emptyTheServer() throws Exception {
        Backend.start();
        mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.forgetPicasso();
    }

    /**
     * Opens Ann's profile wall with her name in the data extra and checks the one post's row. It
     * then follows a tap on the post's text into FeedItemDetail, and from there into the comments
     * screen.
     */
    @Test
    public void readTheWallAndOnePostsDetail() throws Exception {
        // liked_count 2 is the value the detail screen's likeCount must show. createdAt is written
        // as day-month-year followed by the time.
        backend.insert("posts", json("{_id:'p1',type:'post',text:'Hello wall',owner:{_id:'u2',name:'Ann'},"
                + "liked_count:2,comment_count:1,createdAt:'01-12-2026 10:00:00'}"));
        // This is the same intent openProfile builds, except that data also carries the name.
        FeedHomeActivity wall = Robolectric.buildActivity(FeedHomeActivity.class, new Intent(app, FeedHomeActivity.class)
                .putExtra("activity", "profile").putExtra("data", "{\"_id\":\"u2\",\"name\":\"Ann\"}")).setup().get();
        // The condition checks for null first, because the adapter may not exist yet when polling
        // starts.
        waitFor(() -> wall.feedAdapter != null && wall.feedAdapter.getCount() == 1);
        // getView with a null convertView inflates a fresh row that is detached from the list,
        // which is enough to read its text.
        View row = wall.feedAdapter.getView(0, null, wall.feedList);
        assertEquals("Hello wall", ((TextView) row.findViewById(R.id.text)).getText().toString());

        // performClick is called directly, skipping tap's on-screen check, because the row built
        // by getView is not attached to a window.
        row.findViewById(R.id.text).performClick();
        // The click only records the start of the detail screen; the test builds that screen
        // itself from the recorded intent.
        Intent open = shadowOf(wall).getNextStartedActivity();
        FeedItemDetail detail = Robolectric.buildActivity(FeedItemDetail.class, open).setup().get();
        TextView text = detail.titleTextView;
        // The title fills once the detail screen's own load completes, so it is polled before the
        // like count is read.
        waitFor(() -> text.getText().toString().equals("Hello wall"));
        assertEquals("Hello wall", text.getText().toString());
        assertEquals("2", ((TextView) detail.findViewById(R.id.likeCount)).getText().toString());
        // A text post shows no video block; its comments open from the section beside the likes.
        assertEquals(View.GONE, detail.findViewById(R.id.videoSection).getVisibility());
        // tap works here because the detail screen is set up and laid out, so its comment section
        // is really on screen.
        tap(detail.findViewById(R.id.commentSection));
        assertEquals(FeedCommentsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoWatchedToItsEndPlaysFromTheStartWhenItsPostIsOpenedAgain() throws Exception {
        // Registers Picasso's provider, which sets up Picasso from the app context as it would at
        // app start; the detail screen's images need it.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // A second of A-law sound: no decoder here renders it, so the player's own clock plays it.
        java.io.File clip = java.io.File.createTempFile("clip", ".wav");
        // 8044 bytes are the standard 44-byte WAV header plus 8000 data bytes. The RIFF size of
        // 8036 is the file length minus the 8 bytes taken by the RIFF id and size fields.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(8044).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The header fields are format 6, one channel, 8000 samples and 8000 bytes per second, a
        // block align of 1 and 8 bits per sample. With 8000 data bytes, the clip lasts one second.
        wav.put("RIFF".getBytes()).putInt(8036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 6).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        // The data bytes stay zero; only their count matters to the clip's length.
        java.nio.file.Files.write(clip.toPath(), wav.array());
        // The video entry's filepath is the temp file's absolute path on disk.
        backend.insert("posts", json("{_id:'p1',type:'post',text:'Clip',owner:{_id:'u2',name:'Ann'},"
                + "videos:[{_id:'v1',filename:'clip.wav',filepath:'" + clip.getAbsolutePath() + "'}]}"));
        FeedHomeActivity wall = openProfile(app, "u2");
        waitFor(() -> wall.feedAdapter != null && wall.feedAdapter.getCount() == 1);
        // The post is opened twice. The first opening plays the clip through to STATE_ENDED; the
        // second must start again near zero instead of sitting at the end.
        for (int opened = 1; opened <= 2; opened++) {
            rowOf(wall.feedList, 0).findViewById(R.id.text).performClick();
            // The controller is kept so that the screen can be paused, stopped and destroyed at
            // the end of each round, before the next opening builds a new one.
            org.robolectric.android.controller.ActivityController<FeedItemDetail> screen = Robolectric.buildActivity(FeedItemDetail.class, shadowOf(wall).getNextStartedActivity()).setup();
            FeedItemDetail detail = screen.get();
            // The play button is shown only once the screen has bound the video, and tapping
            // earlier would fail tap's on-screen check.
            waitFor(() -> detail.playVideoButton != null && detail.playVideoButton.isShown());
            tap(detail.playVideoButton);
            com.google.android.exoplayer2.Player player = detail.player;
            boolean again = opened == 2;
            // The player's clock follows the fake time the main looper moves on.
            for (int i = 0; i < 100 && player.getPlaybackState() != com.google.android.exoplayer2.Player.STATE_ENDED
                    && !(again && player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY && player.getCurrentPosition() > 100); i++) {
                // The loop runs at most 100 rounds of 50 ms of looper time, 5 seconds in all, well
                // over the one-second clip. The short real sleep gives work on other threads a
                // chance to post before the looper's time moves on.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            }
            // In the first round, the clip must have reached its end within the loop.
            if (!again) {
                assertEquals(com.google.android.exoplayer2.Player.STATE_ENDED, player.getPlaybackState());
            } else {
                // In the second round, READY with a position that passed 100 ms but stays under
                // 1000 ms shows that playback began again from the start of the one-second clip.
                assertEquals(com.google.android.exoplayer2.Player.STATE_READY, player.getPlaybackState());
                assertTrue(player.getCurrentPosition() + " ms", player.getCurrentPosition() < 1000);
            }
            // Going back and then tearing the screen down fully means the second round works with
            // a new detail screen, not the one whose clip ended.
            detail.onBackPressed();
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void pullToRefreshAColleaguesWallShowsEachPostOnceWithTheNewOne() throws Exception {
        // Only p1 exists at first, so the first load can hold just one post.
        backend.insert("posts", json("{_id:'p1',type:'post',text:'Hello wall',owner:{_id:'u2',name:'Ann'}}"));
        FeedHomeActivity wall = openProfile(app, "u2");
        waitFor(() -> wall.feedAdapter != null && wall.feedAdapter.getCount() == 1);
        // Waits until the Backend has answered every pending request, so the first load is
        // finished before p2 exists and cannot already contain it.
        Backend.awaitQuiet();
        // p2 is inserted after the first load, so only the refresh can bring it.
        backend.insert("posts", json("{_id:'p2',type:'post',text:'Lunch at one',owner:{_id:'u2',name:'Ann'}}"));
        // The pull: the spinner calls its listener when its animation ends, which Robolectric doesn't draw.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is SwipeRefreshLayout's private field holding the listener that the wall
        // registered. Reading it by reflection lets the test call the same listener a finished
        // pull would.
        listener.setAccessible(true);
        // The layout is set refreshing first, as a real pull would leave it, so that the wait
        // below can see the wall turn the spinner off.
        wall.swipeRefresh.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(wall.swipeRefresh)).onRefresh();
        // The count is compared with >= 2 rather than == 2, so a duplicated post still ends the
        // wait and then fails the exact count below.
        waitFor(() -> wall.feedAdapter.getCount() >= 2 && !wall.swipeRefresh.isRefreshing());
        // Waiting for the Backend to go quiet and idling the looper lets any late second answer be
        // applied before the count is checked.
        Backend.awaitQuiet();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, wall.feedAdapter.getCount());
        // The newest post comes first: p2 heads the list and p1 follows, each shown once.
        assertEquals("Lunch at one", ((TextView) rowOf(wall.feedList, 0).findViewById(R.id.text)).getText().toString());
        assertEquals("Hello wall", ((TextView) rowOf(wall.feedList, 1).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void likeAPostOnTheHomeFeedSeeWhoLikedAndCommentOnIt() throws Exception {
        // Cid, u4, owns the post, so the only like after the tap is Me's.
        backend.insert("users", json("{_id:'u4',name:'Cid',designations:''}"));
        backend.insert("posts", json("{_id:'p1',seq_id:'1',type:'post',text:'Hello wall',owner:{_id:'u4',name:'Cid'},"
                + "user:{_id:'u4',name:'Cid'},liked_count:0,comment_count:0}"));
        // The home feed's first row is the one for writing a post, which is why the post is at
        // adapter position 1.
        mobi.calrono.app.newfeeds.FeedsFragment feed = openHomeFeed();
        // The first row is the one to write a post; the post follows it.
        waitFor(() -> feed.recyclerView.findViewHolderForAdapterPosition(1) != null);
        View row = feed.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        // The like icon is clicked directly. The Backend's likes collection is checked first, and
        // then the count on the same row view.
        row.findViewById(R.id.ivLike).performClick();
        waitFor(() -> backend.find("likes", "post", "p1").size() == 1);
        // The count goes from liked_count 0 to 1.
        assertEquals("1", ((TextView) row.findViewById(R.id.likeCount)).getText().toString());

        // Tapping the count opens the likers list. The landing activity hosts the fragment, so its
        // shadow holds the started intent.
        row.findViewById(R.id.likeCount).performClick();
        FeedLikesActivity likes = Robolectric.buildActivity(FeedLikesActivity.class, shadowOf(feed.getActivity()).getNextStartedActivity()).setup().get();
        waitFor(() -> likes.likesAdapter.getCount() == 1);
        // Me is the only liker; Cid, the owner, is not listed.
        assertEquals("Me", ((TextView) likes.likesAdapter.getView(0, null, likes.likesList).findViewById(R.id.tvName)).getText().toString());

        row.findViewById(R.id.ll_comment).performClick();
        // Idling lets the click's posted work finish before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        FeedCommentsActivity comments = Robolectric.buildActivity(FeedCommentsActivity.class, shadowOf(feed.getActivity()).getNextStartedActivity()).setup().get();
        // The comment is typed only after the screen's load has ended, which the hidden progress
        // bar marks.
        waitFor(() -> comments.progressBar.getVisibility() == View.GONE);
        comments.commentBox.setText("Nice one");
        comments.sendButton.performClick();
        // comments is the screen's loaded list, which now holds the sent comment.
        waitFor(() -> comments.comments.length() == 1);
        assertEquals("Nice one", backend.find("comments", "post", "p1").get(0).get("comment").getAsString());

        // layout gives the RecyclerView a size so that it creates a holder for position 0.
        layout(comments.commentsList);
        // A long press on the comment opens the edit screen.
        comments.commentsList.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Intent editIntent = shadowOf(comments).getNextStartedActivity();
        FeedCommentEditActivity edit = Robolectric.buildActivity(FeedCommentEditActivity.class, editIntent).setup().get();
        edit.commentBox.setText("Nicer one");
        // clickDone ends the edit screen, and the test then hands its result to the comments
        // screen. The stored text is checked only after that hand-over.
        clickDone(edit);
        assertTrue(edit.isFinishing());
        shadowOf(comments).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor(() -> backend.find("comments", "comment", "Nicer one").size() == 1);
        assertEquals("Nicer one", backend.find("comments", "post", "p1").get(0).get("comment").getAsString());
    }

    /** Home's Feeds tab, signed in: the wall. */
    private static mobi.calrono.app.newfeeds.FeedsFragment openHomeFeed() {
        // The landing activity is built with no intent extras, relying on the account that signIn
        // stored.
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_feeds);
        // Idling runs the work the tab change left pending, so the Feeds fragment is in
        // landing_container when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (mobi.calrono.app.newfeeds.FeedsFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
    }

    @Test
    public void followPeopleAndSeeFollowersAndFollowing() throws Exception {
        backend.insert("users", json("{_id:'u3',name:'Bob',designations:''}"));
        // Bob already follows Ann, so her wall shows 1 follower before Me follows.
        backend.insert("follows", json("{follower:'u3',followee:'u2'}"));
        // Four posts give Bob's wall rows to drag through before its footer.
        for (int i = 1; i <= 4; i++) backend.insert("posts", json("{_id:'b" + i + "',type:'post',text:'Bob " + i + "',owner:{_id:'u3',name:'Bob'}}"));
        FeedHomeActivity profile = openProfile(app, "u2");
        waitFor(() -> profile.subtitleView.getText().toString().equals("1"));
        // tap checks that the follow button is really on screen before clicking it.
        tap(profile.followBtn);
        waitFor(() -> backend.find("follows", "follower", "u1").size() == 1);
        // The stored follow has follower u1 and followee u2.
        assertEquals("u2", backend.find("follows", "follower", "u1").get(0).get("followee").getAsString());

        profile.followersView.performClick();
        FollowListActivity followers = Robolectric.buildActivity(FollowListActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // Ann has two followers after the follow, Bob and Me, and Bob is first.
        waitFor(() -> followers.followAdapter.getCount() == 2);
        View bob = followers.followAdapter.getView(0, null, followers.listView);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.tvName)).getText().toString().trim());
        // The invite control on Bob's row follows him from the list, which makes Me's follows two.
        bob.findViewById(R.id.invite).performClick();
        waitFor(() -> backend.find("follows", "follower", "u1").size() == 2);
        // The adapter's own item for Bob is marked following once the answer arrives.
        assertTrue(followers.followAdapter.items.optJSONObject(0).optBoolean("following"));
        // Bob's row opens his wall, which the server fills.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is Bob's row, laid out by the idle above, and its container opens his wall.
        tap(followers.listView.getChildAt(0).findViewById(R.id.container));
        FeedHomeActivity bobsWall = Robolectric.buildActivity(FeedHomeActivity.class, shadowOf(followers).getNextStartedActivity()).setup().get();
        waitFor(() -> bobsWall.subtitleView.getText().toString().equals("1"));
        // The wall's load is confirmed in the request log by its path ending in /profile/user/u3/.
        assertTrue(backend.log.stream().anyMatch(r -> r.path.endsWith("/profile/user/u3/")));
        tap(bobsWall.messageButton);
        // Only the started screen's class is checked, DetailedConversation; it is not built.
        assertEquals(mobi.calrono.app.systemapps.messaging.DetailedConversation.class.getName(), shadowOf(bobsWall).getNextStartedActivity().getComponent().getClassName());
        tap(bobsWall.followingView);
        FollowListActivity bobFollows = Robolectric.buildActivity(FollowListActivity.class, shadowOf(bobsWall).getNextStartedActivity()).setup().get();
        // Bob follows only Ann.
        waitFor(() -> bobFollows.followAdapter.getCount() == 1);
        assertEquals("Ann", bobFollows.followAdapter.items.optJSONObject(0).optString("name"));
        // A finger drawn up his posts: the cover slides up with them, down to the wall's end.
        dragToEnd(bobsWall, bobsWall.feedList);
        // A negative top margin means the cover has moved up together with the scrolled list.
        assertTrue(((android.view.ViewGroup.MarginLayoutParams) bobsWall.imageContainer.getLayoutParams()).topMargin < 0);
        assertEnds(bobsWall.mainView);

        // A following list for u1, built directly from an intent, should show Ann and Bob, with
        // Ann first.
        FollowListActivity following = Robolectric.buildActivity(FollowListActivity.class, new Intent(app, FollowListActivity.class)
                .putExtra("activity", "profile").putExtra("user_id", "u1").putExtra("following", true)).setup().get();
        waitFor(() -> following.followAdapter.getCount() == 2);
        assertEquals("Ann", following.followAdapter.items.optJSONObject(0).optString("name"));
    }

    @Test
    public void writeAPostWithTextAMentionAndAnImageFromTheHomeFeed() throws Exception {
        // Picasso's provider is registered for the image previews on the new post screen and the
        // feed.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        mobi.calrono.app.newfeeds.FeedsFragment feed = openHomeFeed();
        Intent newPostIntent = tapWriteAPost(feed);
        NewPost post = Robolectric.buildActivity(NewPost.class, newPostIntent).setup().get();
        post.postText.setText("Team lunch with ");
        // The cursor is moved to the end before @An is appended, as typing would leave it, so the
        // mention is the word before the cursor.
        post.postText.setSelection(post.postText.length());
        post.postText.getText().append("@An");
        // The suggestion popup is a ListPopupWindow, and Robolectric records the latest one shown.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow() != null);
        // Picks the first suggestion, Ann. The text becomes her name followed by a space, and her
        // id is checked later as the post's tag.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        assertEquals("Team lunch with Ann ", post.postText.getText().toString());
        // READ_MEDIA_IMAGES is granted before the tap, so the folder tap goes on to start the
        // picker whose intent is read next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        tap(post.findViewById(R.id.folderLayout));
        // A three-byte temp file is returned as the picked image's uri. The stored post names only
        // this file, under images/.
        java.io.File picture = java.io.File.createTempFile("lunch", ".png");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picture)));
        // Idling lets the picked image be handled before done is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        clickDone(post);
        // The new post screen finishes with a result, and the Backend is checked only after the
        // feed receives that result.
        assertTrue(post.isFinishing());

        shadowOf(feed.getActivity()).receiveResult(newPostIntent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitFor(() -> backend.find("posts", "type", "post").size() == 1);
        JsonObject stored = backend.find("posts", "type", "post").get(0);
        assertEquals("Team lunch with Ann ", stored.get("text").getAsString());
        // The mention became a tag carrying Ann's id, u2.
        assertEquals("u2", stored.getAsJsonArray("tags").get(0).getAsJsonObject().get("_id").getAsString());
        assertEquals("Me", stored.getAsJsonObject("owner").get("name").getAsString());
        // files lists a single upload path, images/ followed by the temp file's name.
        assertEquals("[\"images/" + picture.getName() + "\"]", stored.get("files").toString());
        // The feed then holds two items: the row for writing a post, and the new post at position
        // 1.
        waitFor(() -> feed.adapter.getItemCount() == 2);
        assertEquals("Team lunch with Ann ", feed.adapter.getFeed(1).getText());
    }

    @Test
    public void writeAPostWithADocumentFromTheHomeFeed() throws Exception {
        // Registers DocumentsApp under its authority so that content resolver queries on MINUTES
        // reach its query method.
        Robolectric.setupContentProvider(DocumentsApp.class, DocumentsApp.AUTHORITY);
        // Its bytes: a file descriptor the provider opens can't be closed under Robolectric on Java 17.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(DocumentsApp.MINUTES,
                () -> new java.io.ByteArrayInputStream(DocumentsApp.BYTES));
        // Signs in through the launcher and login screens, which replace the userDetails that
        // signIn wrote.
        CalronoLandingFragmentActivity home = signInFromTheLauncher();
        // A real tap on the Feeds tab, checked on screen by tap.
        tap(home.findViewById(R.id.landing_tab_feeds));
        shadowOf(Looper.getMainLooper()).idle();
        mobi.calrono.app.newfeeds.FeedsFragment feed = (mobi.calrono.app.newfeeds.FeedsFragment)
                home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        Intent newPostIntent = tapWriteAPost(feed);
        NewPost post = Robolectric.buildActivity(NewPost.class, newPostIntent).setup().get();
        post.postText.setText("Minutes attached");
        tap(post.attachFilesButton);
        Intent picker = shadowOf(post).getNextStartedActivity();
        // The attach button starts ACTION_OPEN_DOCUMENT, the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picked uri is MINUTES, and the name minutes.pdf shown in the attachment row comes
        // from DocumentsApp.query's display name column.
        shadowOf(post).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DocumentsApp.MINUTES));
        assertEquals("minutes.pdf", ((TextView) post.docCollectionLayout.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
        clickDone(post);
        assertTrue(post.isFinishing());

        shadowOf(feed.getActivity()).receiveResult(newPostIntent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitFor(() -> backend.find("posts", "type", "post").size() == 1);
        JsonObject stored = backend.find("posts", "type", "post").get(0);
        // The stored path is docs/ followed by the uri's last segment, minutes.pdf.
        assertEquals("[\"docs/" + DocumentsApp.MINUTES.getLastPathSegment() + "\"]", stored.get("files").toString());
        JsonObject doc = stored.getAsJsonArray("docs").get(0).getAsJsonObject();
        assertEquals("minutes.pdf", doc.get("filename").getAsString());
        // filesize is 5, the length of BYTES, taken from the provider's size column because
        // MINUTES has no size parameter.
        assertEquals(DocumentsApp.BYTES.length, doc.get("filesize").getAsInt());
        // The feed reloads with it, the owner's name read as "You".
        waitFor(() -> feed.adapter.getItemCount() == 2);
        // layout makes the RecyclerView create the holder for position 1 before it is read.
        layout(feed.recyclerView);
        assertEquals("You", ((TextView) feed.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void writeAPostWithALinkFromTheHomeFeedAndSeeItsPreview() throws Exception {
        // The pages row holds the preview the Backend has for this url; its image is empty.
        backend.insert("pages", json("{url:'https://bakery.example/menu',title:'Bakery menu',description:'Breads and cakes',image:''}"));
        mobi.calrono.app.newfeeds.FeedsFragment feed = openHomeFeed();
        Intent newPostIntent = tapWriteAPost(feed);
        NewPost post = Robolectric.buildActivity(NewPost.class, newPostIntent).setup().get();
        post.postText.setText("Our menu https://bakery.example/menu");
        // Moves the main looper 800 ms forward so that any delayed work posted by the typing runs
        // before the preview is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        TextView title = post.findViewById(R.id.link_title);
        waitFor(() -> title.getText().toString().equals("Bakery menu"));
        assertTrue(title.isShown());
        assertEquals("Breads and cakes", ((TextView) post.findViewById(R.id.link_description)).getText().toString());
        // link_url shows only the host, bakery.example, not the full url.
        assertEquals("bakery.example", ((TextView) post.findViewById(R.id.link_url)).getText().toString());
        clickDone(post);
        shadowOf(feed.getActivity()).receiveResult(newPostIntent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitFor(() -> backend.find("posts", "type", "post").size() == 1);
        // The stored post keeps the preview under url_metadata.
        assertEquals("Bakery menu", backend.find("posts", "type", "post").get(0).getAsJsonObject("url_metadata").get("title").getAsString());
        // The feed reloads with the post, its row showing the preview.
        waitFor(() -> feed.adapter.getItemCount() == 2);
        layout(feed.recyclerView);
        // The post is at position 1, under the row for writing a post.
        TextView shown = feed.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.link_title);
        assertEquals("Bakery menu", shown.getText().toString());
        assertTrue(shown.isShown());
    }

    @Test
    public void writeAPostWithARecordingFromTheHomeFeed() throws Exception {
        mobi.calrono.app.newfeeds.FeedsFragment feed = openHomeFeed();
        Intent newPostIntent = tapWriteAPost(feed);
        NewPost post = Robolectric.buildActivity(NewPost.class, newPostIntent).setup().get();
        // RECORD_AUDIO is granted first so that the record button goes on to record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tap(post.voiceRecord);
        // The voice button shows the recording controls.
        assertEquals(View.VISIBLE, post.recordingOptions.getVisibility());
        tap(post.recButton);
        // The button reads Stop while recording; the second click stops the recording and shows
        // the audio row.
        assertEquals("Stop", post.recButton.getText().toString());
        post.recButton.performClick();
        assertEquals(View.VISIBLE, post.audioLayout.getVisibility());
        clickDone(post);
        assertTrue(post.isFinishing());
        // What the microphone wrote to the recorder's output file, which the post names.
        java.io.File recording = new java.io.File(new JSONObject(shadowOf(post).getResultIntent().getStringExtra("data"))
                .getJSONObject("data").getJSONArray("audios").getString(0));
        // The recorder's output file lies in the app's recordings directory.
        assertEquals(app.getDir("recordings", 0), recording.getParentFile());
        // The file gets three bytes so that it exists with content before the feed sends the post.
        java.nio.file.Files.write(recording.toPath(), new byte[]{1, 2, 3});

        shadowOf(feed.getActivity()).receiveResult(newPostIntent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitFor(() -> backend.find("posts", "type", "post").size() == 1);
        JsonObject stored = backend.find("posts", "type", "post").get(0);
        // The stored path is audios/ followed by the recording file's name.
        assertEquals("[\"audios/" + recording.getName() + "\"]", stored.get("files").toString());
    }

    /** A documents app the picker answers from: each document is named by its uri's last segment, sized BYTES unless its "size" says. */
    public static class DocumentsApp extends android.content.ContentProvider {
        /**
         * The authority passed to setupContentProvider, and the host of every uri that document
         * builds.
         */
        static final String AUTHORITY = "mobi.calrono.test.documents";
        static final android.net.Uri MINUTES = document("minutes.pdf");
        /**
         * Five bytes. Their length is the default answer for _size, and the supplier registered in
         * the document test serves them as the file's content.
         */
        static final byte[] BYTES = "%PDF-".getBytes();

        @Override
        public boolean onCreate() {
            // There is nothing to set up; returning true reports that the provider loaded.
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection gets the display name and size columns, the two that
            // OpenableColumns readers ask for.
            String[] columns = projection != null ? projection
                    : new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE};
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // The cases are the literal column names: _display_name and _size are
                // OpenableColumns.DISPLAY_NAME and SIZE, and mime_type and document_id are the
                // DocumentsContract document columns. Any other requested column is answered with
                // null.
                switch (columns[i]) {
                    case "_display_name": row[i] = uri.getLastPathSegment(); break;
                    // A size query parameter overrides the size: a uri ending in x.pdf?size=20
                    // answers 20, while one without the parameter answers 5. A size that is not a
                    // number throws NumberFormatException.
                    case "_size": row[i] = uri.getQueryParameter("size") != null ? Long.parseLong(uri.getQueryParameter("size")) : (long) BYTES.length; break;
                    case "mime_type": row[i] = "application/pdf"; break;
                    case "document_id": row[i] = uri.getLastPathSegment(); break;
                    default: row[i] = null;
                }
            }
            // Exactly one row is added whatever the uri, so every query finds a document.
            cursor.addRow(row);
            return cursor;
        }

        static android.net.Uri document(String name) {
            return android.net.Uri.parse("content://" + AUTHORITY + "/document/" + name);
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Every uri is typed as a PDF, whatever its name.
            return "application/pdf";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // The provider only answers reads. insert stores nothing and returns null, and delete
            // and update below report 0 rows.
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Signs in as u1 from the launcher, with no account stored yet, with the code the stand-in
     * sent to the number, and opens home.
     */
    private CalronoLandingFragmentActivity signInFromTheLauncher() throws Exception {
        // Adds the shell routes used by the launcher and login screens to the running Backend.
        mobi.calrono.backend.ShellRoutes.register(backend);
        // Empties the details that signIn wrote for acc1 before the launcher starts.
        PrefsHelper.putJson(app, "userDetails_acc1", new JSONObject());
        mobi.calrono.app.StartActivity start = Robolectric.buildActivity(mobi.calrono.app.StartActivity.class).setup().get();
        // StartActivity starts the login screen, which is built from that recorded intent.
        mobi.calrono.app.landing.CalronoLoginActivity login = Robolectric.buildActivity(mobi.calrono.app.landing.CalronoLoginActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // Idling commits the login screen's first fragment into login_container.
        shadowOf(Looper.getMainLooper()).idle();
        View number = login.getSupportFragmentManager().findFragmentById(R.id.login_container).getView();
        // The country code field starts a picker, and its answer is handed back as countryJson for
        // India, +91.
        number.findViewById(R.id.countryCode).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("countryJson", "{\"country_code\":\"IN\",\"dialling_code\":\"+91\",\"name\":\"India\"}"));
        ((android.widget.EditText) number.findViewById(R.id.mobileNo)).setText("9876543210");
        tap(number.findViewById(R.id.submitBtn));
        // Each login step replaces the fragment in login_container, so each wait is for the next
        // step's fragment and its view.
        waitFor(() -> loginStep(login) instanceof mobi.calrono.app.login.OtpFragment && loginStep(login).getView() != null);
        View code = loginStep(login).getView();
        ((android.widget.EditText) code.findViewById(R.id.otp)).setText(backend.find("codes", "mobile", "9876543210").get(0).get("code").getAsString());
        tap(code.findViewById(R.id.submitBtn));
        waitFor(() -> loginStep(login) instanceof mobi.calrono.app.login.WelcomeUserFragment && loginStep(login).getView() != null);
        tap(loginStep(login).getView().findViewById(R.id.btn_lets_calrono));
        // The welcome button starts home, and the landing activity is built from that intent.
        return Robolectric.buildActivity(CalronoLandingFragmentActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static androidx.fragment.app.Fragment loginStep(mobi.calrono.app.landing.CalronoLoginActivity login) {
        // The current login step is whichever fragment sits in login_container at that moment.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

    /** A user's tap: the view is on the laid-out screen, with a size, when it is clicked. */
    static void tap(View view) {
        // Idling first applies pending layout and visibility changes before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails, naming the view, when the view is hidden, has zero width or height, or has no
        // visible part on screen. A plain performClick would also click views that a user could
        // not reach.
        assertTrue(view + " is not on screen", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(new android.graphics.Rect()));
        view.performClick();
    }

    /** A finger drawn up the list from near its bottom, through the screen's touch path. */
    static void dragUp(Activity activity, View list) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The drag starts 10 px above the list's bottom edge at its horizontal middle, in window
        // coordinates, because the activity dispatches window events.
        float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() - 10;
        // Event times start at now and step 16 ms per move. Ten moves of 25 px each come to 250 px
        // up by 160 ms, and the up event arrives at 200 ms.
        long t = android.os.SystemClock.uptimeMillis();
        // The events go through the activity, so parent views that intercept touches see the drag
        // just as they would a finger.
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x, y - i * 25, 0));
        }
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, y - 250, 0));
        // Idling afterwards runs the scroll's posted work and any page load it triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fingers drawn up the list until its last row, the footer, is on screen. */
    static void dragToEnd(Activity activity, android.widget.ListView list) {
        // Makes at most four drags, stopping once the last position is visible. A ListView's
        // getCount includes its header and footer views, so the last position is the footer.
        for (int i = 0; i < 4 && list.getLastVisiblePosition() < list.getCount() - 1; i++) dragUp(activity, list);
    }

    /** Taps the feed's first row, the one to write a post, and returns the new post screen's intent. */
    static Intent tapWriteAPost(mobi.calrono.app.newfeeds.FeedsFragment feed) throws InterruptedException {
        // Waits for holder 0, which exists once the feed has bound its rows.
        waitFor(() -> feed.recyclerView.findViewHolderForAdapterPosition(0) != null);
        feed.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(feed.getActivity()).getNextStartedActivity();
    }

    /** Taps the screen's done item (the text in the toolbar menu's action view). */
    static void clickDone(Activity activity) {
        // Idling first lets the menu be created so that action_done is found.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // The done item is an action view, so the text view inside it is clicked rather than the
        // menu item.
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        // Idling afterwards runs the work that the click posted, such as finishing the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writeAPostFromTheHomeFeedInAChannelFoundBySearchAndViewAnImageFullScreen() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Two channels run and followed by u1, so the search's channel list starts with both.
        backend.insert("channels", json("{_id:'ch2',name:'News desk',admins:['u1'],followers_ids:['u1']}"));
        backend.insert("channels", json("{_id:'ch3',name:'Sports',admins:['u1'],followers_ids:['u1']}"));
        mobi.calrono.app.newfeeds.FeedsFragment feed = openHomeFeed();
        Intent newPostIntent = tapWriteAPost(feed);
        NewPost post = Robolectric.buildActivity(NewPost.class, newPostIntent).setup().get();
        // The profile section at the top of the new post screen opens the search screen for
        // choosing where to post.
        post.profileSection.performClick();
        Intent searchIntent = shadowOf(post).getNextStartedActivity();
        GlobalSearchFragmentActivity search = Robolectric.buildActivity(GlobalSearchFragmentActivity.class, searchIntent).setup().get();
        // The first page of the search screen holds the channel list.
        androidx.recyclerview.widget.RecyclerView channels = search.fragments.get(0).getView().findViewById(R.id.list);
        waitFor(() -> channels.getAdapter().getItemCount() == 2);
        search.searchField.setText("news");
        // 250 ms of looper time lets the search run after typing news.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        waitFor(() -> channels.getAdapter().getItemCount() == 1);
        layout(channels);
        // Choosing News desk finishes the search with a result that the test hands to the post
        // screen.
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(search.isFinishing());
        shadowOf(post).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The post screen now names the chosen channel.
        assertEquals("News desk", post.nameText.getText().toString());
        post.postText.setText("Hello news");
        clickDone(post);
        shadowOf(feed.getActivity()).receiveResult(newPostIntent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        // The post is stored with channelId ch2.
        waitFor(() -> backend.find("posts", "channelId", "ch2").size() == 1);
        // The post carries its owner from the signed-in user's record.
        Backend.Request sent = backend.log.stream().filter(r -> r.path.contains("/post")).findFirst().get();
        JsonObject owner = JsonParser.parseString(sent.body.get("data").getAsString()).getAsJsonObject().getAsJsonObject("owner");
        assertEquals("u1", owner.get("_id").getAsString());
        // trim lets a trailing space pass, as with firstName Me and an empty lastName.
        assertEquals("Me", owner.get("name").getAsString().trim());
        // The feed reloads with it, under the row to write a post.
        waitFor(() -> feed.adapter.getItemCount() == 2 && "Hello news".equals(feed.adapter.getFeed(1).getText()));
        assertEquals("Me", feed.adapter.getFeed(1).getOwner().getName());

        backend.insert("users", json("{_id:'u8',name:'Gus',designations:''}"));
        // An absolute url under ApiConfig.BASE_URL, which the viewer must receive unchanged.
        String image = mobi.calrono.app.helpers.ApiConfig.BASE_URL + "files/team.jpg";
        backend.insert("posts", json("{_id:'p12',type:'post',text:'Team photo',owner:{_id:'u8',name:'Gus'},images:['" + image + "']}"));
        FeedHomeActivity wall = openProfile(app, "u8");
        waitFor(() -> wall.feedAdapter != null && wall.feedAdapter.getCount() == 1);
        rowOf(wall.feedList, 0).findViewById(R.id.text).performClick();
        FeedItemDetail detail = Robolectric.buildActivity(FeedItemDetail.class, shadowOf(wall).getNextStartedActivity()).setup().get();
        // The detail screen's recycler holds the post's images, one here.
        waitFor(() -> detail.recycler.getAdapter() != null && detail.recycler.getAdapter().getItemCount() == 1);
        layout(detail.recycler);
        detail.recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent full = shadowOf(detail).getNextStartedActivity();
        FullScreenImageDisply viewer = Robolectric.buildActivity(FullScreenImageDisply.class, full).setup().get();
        // The full screen viewer has a single page, holding the same url.
        assertEquals(1, viewer.viewPager.getAdapter().getCount());
        assertEquals(image, viewer.images.optString(0));

    }

    @Test
    public void findAColleagueOnTheSearchScreensUsersTabAndAChannelOnItsChannelsTab() throws Exception {
        backend.insert("channels", json("{_id:'ch2',name:'News desk',admins:['u2'],followers_ids:['u2']}"));
        backend.insert("channels", json("{_id:'ch3',name:'Sports',admins:['u2'],followers_ids:['u2']}"));
        // The search screen is opened directly, with the action extra search.
        GlobalSearchFragmentActivity search = Robolectric.buildActivity(GlobalSearchFragmentActivity.class,
                new Intent(app, GlobalSearchFragmentActivity.class).putExtra("action", "search")).setup().get();
        // Users is the first tab.
        assertEquals(search.getString(R.string.users), search.tabLayout.getTabAt(0).getText().toString());
        search.searchField.setText("ann");
        // 250 ms of looper time lets the query for ann run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        // The page is looked up by the pager's current item, so the check follows whichever tab is
        // active.
        androidx.recyclerview.widget.RecyclerView people = search.fragments.get(search.viewPager.getCurrentItem()).getView().findViewById(R.id.usersList);
        // usersList is null when the current page is not the users page.
        assertTrue("the Users tab shows no people", people != null);
        waitFor(() -> people.getAdapter().getItemCount() == 1);
        layout(people);
        assertEquals("Ann", ((TextView) people.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName)).getText().toString());

        // Switches to the second tab.
        tap(search.tabLayout.getTabAt(1).view);
        search.searchField.setText("news");
        // Idles 450 ms to cover both the tab switch and the new query.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(450));
        androidx.recyclerview.widget.RecyclerView channels = search.fragments.get(search.viewPager.getCurrentItem()).getView().findViewById(R.id.list);
        waitFor(() -> channels.getAdapter().getItemCount() == 1);
        layout(channels);
        // Only News desk matches news.
        assertEquals("News desk", ((TextView) channels.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channel_name_textView)).getText().toString());
    }

    @Test
    public void editAChannelFromItsScreensSettings() throws Exception {
        backend.insert("channels", json("{_id:'ch1',name:'News',admins:['u1'],followers_ids:['u1'],privacy:'public'}"));
        // The channel screen as a channel post's head opens it, after keeping the post's channel.
        new ChannelStore(app).save(new Channel(new JSONObject().put("_id", "ch1").put("name", "News")));
        // Opens the channel wall directly by channel_id ch1, with an empty status list.
        FeedHomeActivity channel = Robolectric.buildActivity(FeedHomeActivity.class, new Intent(app, FeedHomeActivity.class)
                .putExtra("activity", "channel").putExtra("channel_id", "ch1").putExtra("status", "[]")).setup().get();
        // The settings show once the server's copy says the user runs the channel.
        waitFor(() -> "News".contentEquals(channel.titleView2.getText()) && channel.settingsView.getVisibility() == View.VISIBLE);
        // Me is among the followers, so the unfollow control shows.
        assertEquals(View.VISIBLE, channel.unfollowLayout.getVisibility());
        // One follower, u1.
        assertEquals("1", channel.subtitleView.getText().toString());
        tap(channel.settingsView);
        Intent editIntent = shadowOf(channel).getNextStartedActivity();
        mobi.calrono.app.feedsV2.NewChannelActivity edit = Robolectric.buildActivity(mobi.calrono.app.feedsV2.NewChannelActivity.class, editIntent).setup().get();
        android.widget.EditText name = edit.findViewById(R.id.txt_channelName);
        waitFor(() -> name.getText().toString().equals("News"));
        // The log length is recorded so that the wait below can see the name check's request
        // arrive.
        int before = backend.log.size();
        name.setText("Bread news");
        // 500 ms of looper time lets the check on the typed name run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // No error on the field means the new name was accepted.
        waitFor(() -> backend.log.size() > before && name.getError() == null);
        // The name check is logged as it arrives; its answer is in once the server is quiet.
        mobi.calrono.backend.Backend.awaitQuiet();
        shadowOf(Looper.getMainLooper()).idle();
        // The done text is found anywhere in the window through the decor view.
        edit.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        waitFor(edit::isFinishing);
        // The Backend's channel row now carries the new name.
        assertEquals("Bread news", backend.get("channels", "_id", "ch1").get("name").getAsString());

        shadowOf(channel).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The title changes as soon as the result is delivered, with no wait.
        assertEquals("Bread news", channel.titleView2.getText().toString());

        tap(channel.followersView);
        FollowListActivity followers = Robolectric.buildActivity(FollowListActivity.class, shadowOf(channel).getNextStartedActivity()).setup().get();
        waitFor(() -> followers.followAdapter.getCount() == 1);
        // The only follower is Me.
        assertEquals("Me", followers.followAdapter.items.optJSONObject(0).optString("name"));
    }

    @Test
    public void takeOffAChannelsPictureThenDeleteTheChannelFromItsSettingsClosingItsWall() throws Exception {
        // profile_pic_thumbnail is set so that there is a picture to take off.
        backend.insert("channels", json("{_id:'ch1',name:'News',admins:['u1'],followers_ids:['u1'],profile_pic_thumbnail:'news.png'}"));
        // A post in the channel by Ann, so it shows on her wall and must be gone once the channel
        // is deleted.
        backend.insert("posts", json("{_id:'n1',type:'post',text:'Extra',channelId:'ch1',postedIn:'channel',"
                + "channel:{_id:'ch1',name:'News'},owner:{_id:'u2',name:'Ann'}}"));
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // A colleague's wall, where the channel's name on their post opens the channel's wall.
        FeedHomeActivity colleague = openProfile(app, "u2");
        waitFor(() -> colleague.feedAdapter != null && colleague.feedAdapter.getCount() == 1);
        tap(rowOf(colleague.feedList, 0).findViewById(R.id.head_section));
        // The intent is read together with its request code, because the channel wall is started
        // for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(colleague).getNextStartedActivityForResult();
        FeedHomeActivity channel = Robolectric.buildActivity(FeedHomeActivity.class, opened.intent).setup().get();
        // Settings show because u1 is an admin of the channel.
        waitFor(() -> channel.settingsView.getVisibility() == View.VISIBLE);
        tap(channel.settingsView);
        Intent settings = shadowOf(channel).getNextStartedActivity();
        mobi.calrono.app.feedsV2.NewChannelActivity edit = Robolectric.buildActivity(mobi.calrono.app.feedsV2.NewChannelActivity.class, settings).setup().get();
        waitFor(() -> ((android.widget.EditText) edit.findViewById(R.id.txt_channelName)).getText().toString().equals("News"));

        tap(edit.findViewById(R.id.profilePic));
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The picture tap shows a popup menu, and delete_picture is chosen by calling its
        // listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_picture));
        // The confirmation dialog's button is looked up by the Delete text.
        tap(mobi.calrono.appsv2.ContactJobsTest.button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), edit.getString(R.string.delete)));
        // The thumbnail field is removed from the row, not set to an empty value.
        waitFor(() -> !backend.get("channels", "_id", "ch1").has("profile_pic_thumbnail"));

        // Four drags up the scrolling container two levels above ll_delete bring the delete button
        // on screen, where tap can check it.
        for (int i = 0; i < 4; i++) dragUp(edit, (View) edit.findViewById(R.id.ll_delete).getParent().getParent());
        tap(edit.findViewById(R.id.deleteBtn));
        tap(mobi.calrono.appsv2.ContactJobsTest.button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), edit.getString(R.string.yes)));
        waitFor(edit::isFinishing);
        // Both the channel and its post n1 are gone from the Backend.
        assertTrue(backend.find("channels", "_id", "ch1").isEmpty() && backend.find("posts", "_id", "n1").isEmpty());
        // The deleted channel's wall closes; the colleague's wall beneath it stays open.
        shadowOf(channel).receiveResult(settings, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The channel wall finishes once it gets the delete result.
        assertTrue(channel.isFinishing());
        shadowOf(colleague).receiveResult(opened.intent, shadowOf(channel).getResultCode(), shadowOf(channel).getResultIntent());
        // The channel wall's result does not close the colleague's wall.
        assertFalse(colleague.isFinishing());
    }

    @Test
    public void followAChannelFromItsWall() throws Exception {
        backend.insert("channels", json("{_id:'ch4',name:'Runners',admins:['u2'],followers_ids:['u2']}"));
        // Four posts in ch4 give the wall rows to scroll through.
        for (int i = 1; i <= 4; i++) backend.insert("posts", json("{_id:'r" + i + "',type:'post',text:'Run " + i + "',channelId:'ch4',owner:{_id:'u2',name:'Ann'}}"));
        new ChannelStore(app).save(new Channel(new JSONObject().put("_id", "ch4").put("name", "Runners")));
        FeedHomeActivity channel = Robolectric.buildActivity(FeedHomeActivity.class, new Intent(app, FeedHomeActivity.class)
                .putExtra("activity", "channel").putExtra("channel_id", "ch4").putExtra("status", "[]")).setup().get();
        // There is one follower, u2, and the follow control is visible because u1 does not follow
        // yet.
        waitFor(() -> "1".contentEquals(channel.subtitleView.getText()) && channel.followLayout.getVisibility() == View.VISIBLE);
        tap(channel.followLayout);
        // The count reads 2 right after the tap, with no wait, and the Backend is then polled for
        // the stored list.
        assertEquals("2", channel.subtitleView.getText().toString());
        // u1 is appended after u2.
        waitFor(() -> backend.get("channels", "_id", "ch4").get("followers_ids").toString().equals("[\"u2\",\"u1\"]"));
        assertEquals("[\"u2\",\"u1\"]", backend.get("channels", "_id", "ch4").get("followers_ids").toString());
        dragToEnd(channel, channel.feedList);
        // A negative top margin means the cover has slid up with the scrolled list.
        assertTrue(((android.view.ViewGroup.MarginLayoutParams) channel.imageContainer.getLayoutParams()).topMargin < 0);
        assertEnds(channel.mainView);
    }

    @Test
    public void scrollThePastEventsThenTheUpcomingOnesToTheirEnd() throws Exception {
        // e1 to e6 end in 2099 and e7 to e12 ended in 2020, which splits them between the two
        // tabs.
        for (int i = 1; i <= 12; i++) backend.insert("posts", json("{_id:'e" + i + "',type:'event',name:'Event " + i + "',owner:{_id:'u2',name:'Ann'},"
                + "end_date:'01-01-" + (i <= 6 ? "2099" : "2020") + " 10:00:00'}"));
        Feed1Activity events = Robolectric.buildActivity(Feed1Activity.class, new Intent(app, Feed1Activity.class).putExtra("type", "event")).setup().get();
        // The first page shows six events.
        waitFor(() -> events.feedAdapter.getCount() == 6);
        for (TextView tab : new TextView[]{events.pastTab, events.upcomingTab}) {
            String list = tab == events.pastTab ? "past" : "upcoming";
            // The title section is tapped each round to bring up the tab choice.
            tap(events.titleSection);
            tap(tab);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            // The first id tells the two lists apart: e12 heads past and e6 heads upcoming.
            waitFor(() -> events.feedAdapter.getCount() == 6 && events.feedAdapter.items.optJSONObject(0).optString("_id").equals(list.equals("past") ? "e12" : "e6"));
            // One drag, and then up to four more until the footer shows.
            dragUp(events, events.feedList);
            dragToEnd(events, events.feedList);
            assertEnds(events.mainView);
            // The list still holds six, so the next page added nothing.
            assertEquals(6, events.feedAdapter.getCount());
            // The next page is asked of the tab's own events, once.
            assertEquals(Backend.served(), 1, backend.log.stream().filter(r -> r.method.equals("POST") && r.path.contains("/events/" + list)).count());
        }
    }

    /** A list's footer once the page after its last row is answered: the end line, no network error. */
    static void assertEnds(View footer) throws InterruptedException {
        // Waits for either outcome, so a network error ends the wait at once and fails the next
        // check instead of timing out.
        waitFor(() -> footer.findViewById(R.id.endSection).getVisibility() == View.VISIBLE
                || footer.findViewById(R.id.networkSection).getVisibility() == View.VISIBLE);
        assertTrue(footer.findViewById(R.id.networkSection).getVisibility() != View.VISIBLE);
    }

    @Test
    public void openAGroupsWallFromAColleaguesPostSeeItsMembersAndComeBack() throws Exception {
        // Me, u1, is the group's admin, and Ann is a member.
        backend.insert("groups", json("{_id:'g1',name:'Lunch club',user_id:'u1',admins:['u1'],members:['u1','u2']}"));
        backend.insert("posts", json("{_id:'p3',type:'post',text:'Pizza friday',groupId:'g1',postedIn:'group',"
                + "group:{_id:'g1',name:'Lunch club'},owner:{_id:'u2',name:'Ann'}}"));
        // Ravi posted in the group and is no longer a user.
        backend.insert("posts", json("{_id:'p4',type:'post',text:'Soup monday',groupId:'g1',owner:{_id:'u9',name:'Ravi'}}"));
        // The group's name on Ann's post, on her wall, opens the group's wall.
        FeedHomeActivity colleague = openProfile(app, "u2");
        waitFor(() -> colleague.feedAdapter != null && colleague.feedAdapter.getCount() == 1);
        // The header on a group post opens the group's wall.
        tap(rowOf(colleague.feedList, 0).findViewById(R.id.header));
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(colleague).getNextStartedActivityForResult();
        // The group's wall is built from the intent Ann's wall started for a result.
        FeedHomeActivity group = Robolectric.buildActivity(FeedHomeActivity.class, opened.intent).setup().get();
        waitFor(() -> group.feedAdapter != null && group.feedAdapter.getCount() == 2);
        // The order of the two posts is not fixed here, so Ravi's row is found by its text.
        int ravis = group.feedAdapter.items.optJSONObject(0).optString("text").equals("Soup monday") ? 0 : 1;

        // The group's name, on the bar, opens the group.
        assertEquals("Lunch club", ((TextView) group.titleSection.findViewById(R.id.feed_home_title)).getText().toString());
        // Tapping the title section opens the group's details screen.
        tap(group.titleSection);
        NewGroupActivity info = Robolectric.buildActivity(NewGroupActivity.class, shadowOf(group).getNextStartedActivity()).setup().get();
        waitFor(() -> info.membersAdapter.members.length() == 2);
        assertEquals("Ann", info.membersAdapter.members.optJSONObject(1).optString("name"));
        // Member 0 is the admin, Me, and Ann is second.
        assertTrue(info.membersAdapter.members.optJSONObject(0).optBoolean("admin"));

        // Ravi's wall is refused and closes; the group's wall stays.
        tap(rowOf(group.feedList, ravis).findViewById(R.id.head_section));
        // The intent is read together with its request code, which is handed back below.
        org.robolectric.shadows.ShadowActivity.IntentForResult profile = shadowOf(group).getNextStartedActivityForResult();
        FeedHomeActivity gone = Robolectric.buildActivity(FeedHomeActivity.class, profile.intent).setup().get();
        waitFor(gone::isFinishing);
        // The wall for the missing user shows this toast as it closes.
        assertEquals("This user is no longer here", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The request code is handed in for the same reason given below for Ann's wall.
        shadowOf(group).callOnActivityResult(profile.requestCode, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
        assertFalse(group.isFinishing());

        // Back from the group's wall, Ann's wall stays as it was.
        group.onBackPressed();
        // Robolectric finds a request code by the intent alone, and all walls' intents match, so the code is handed in.
        shadowOf(colleague).callOnActivityResult(opened.requestCode, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        // Ann's wall stays open after the group's result is delivered.
        assertFalse(colleague.isFinishing());
        // Ann's wall title still reads Ann.
        assertEquals("Ann", ((TextView) colleague.findViewById(R.id.feed_home_title)).getText().toString());
    }

    @Test
    public void sendFeedbackFromMore() throws Exception {
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_more);
        shadowOf(Looper.getMainLooper()).idle();
        // requireView throws if the More fragment has no view yet.
        home.getSupportFragmentManager().findFragmentById(R.id.landing_container).requireView().findViewById(R.id.feedback).performClick();
        NewPost feedback = Robolectric.buildActivity(NewPost.class, shadowOf(home).getNextStartedActivity()).setup().get();
        feedback.postText.setText("The map is slow");
        // Pressing done sends the feedback directly, with no result handed on by the test.
        clickDone(feedback);
        waitFor(() -> backend.collection("feedback").size() == 1);
        JsonObject sent = backend.collection("feedback").get(0);
        assertEquals("The map is slow", sent.get("text").getAsString());
        // The type sent is the spinner's default selection.
        assertEquals(feedback.feedbackSpinner.getSelectedItem().toString(), sent.get("feedback_type").getAsString());
    }

    @Test
    public void voteInAPollAndSeeItsResults() throws Exception {
        backend.insert("users", json("{_id:'u5',name:'Dee',designations:''}"));
        // The poll already has one vote, for Pizza, so a vote for Soup leaves 1 of 2 votes on each
        // option, 50%.
        backend.insert("posts", json("{_id:'p2',type:'poll',question:'Lunch?',owner:{_id:'u5',name:'Dee'},can_vote:true,"
                + "time_left:'2 days',total_votes:1,options:[{_id:'o1',text:'Pizza',votes:1},{_id:'o2',text:'Soup',votes:0}]}"));
        FeedHomeActivity wall = openProfile(app, "u5");
        waitFor(() -> wall.feedAdapter != null && wall.feedAdapter.getCount() == 1);
        assertEquals("Lunch?", ((TextView) rowOf(wall.feedList, 0).findViewById(R.id.text)).getText().toString());
        // The feedItem view opens the poll screen.
        rowOf(wall.feedList, 0).findViewById(R.id.feedItem).performClick();
        PollDetailsActivity poll = Robolectric.buildActivity(PollDetailsActivity.class, shadowOf(wall).getNextStartedActivity()).setup().get();
        // Two option rows appear once the poll is loaded.
        waitFor(() -> optionsOf(poll).getChildCount() == 2);
        assertEquals("Lunch?", ((TextView) poll.content.findViewById(R.id.tvTitle)).getText().toString());
        // The multiple-choice label is hidden.
        assertEquals(View.GONE, poll.findViewById(R.id.multiPollLbl).getVisibility());

        // Votes for the second option, Soup.
        optionsOf(poll).getChildAt(1).performClick();
        // total_votes goes from 1 to 2 on the Backend.
        waitFor(() -> backend.get("posts", "_id", "p2").get("total_votes").getAsInt() == 2);
        // The percentages fill in after the answer arrives.
        waitFor(() -> percentOf(poll, 1).length() > 0);
        assertEquals(1, backend.get("posts", "_id", "p2").getAsJsonArray("options").get(1).getAsJsonObject().get("votes").getAsInt());
        assertEquals("50%", percentOf(poll, 0));
        // The voter's own option is prefixed with You.
        assertEquals("You 50%", percentOf(poll, 1));
    }

    /** The option rows, which the poll screen puts right under the poll picture. */
    static android.view.ViewGroup optionsOf(PollDetailsActivity poll) {
        View picture = poll.findViewById(R.id.pollImage);
        android.view.ViewGroup parent = (android.view.ViewGroup) picture.getParent();
        // The rows are the sibling right after the picture; if pollImage were the last child,
        // getChildAt would return null.
        return (android.view.ViewGroup) parent.getChildAt(parent.indexOfChild(picture) + 1);
    }

    private static String percentOf(PollDetailsActivity poll, int option) {
        // Reads the pollProgress text on the given option row.
        return ((TextView) optionsOf(poll).getChildAt(option).findViewById(R.id.pollProgress)).getText().toString();
    }

    static FeedHomeActivity openProfile(Context app, String userId) {
        // data holds only the _id, unlike the wall built with the name in
        // readTheWallAndOnePostsDetail.
        return Robolectric.buildActivity(FeedHomeActivity.class, new Intent(app, FeedHomeActivity.class)
                .putExtra("activity", "profile").putExtra("data", "{\"_id\":\"" + userId + "\"}")).setup().get();
    }

    /** The row the list shows for the adapter position (laid out, so it is attached). */
    static View rowOf(android.widget.ListView list, int position) {
        layout(list);
        // The child index is the header count plus the adapter position minus the first visible
        // position. For example, with one header, first visible 0 and position 1, this gives child
        // 2. The result is null when the row is scrolled off.
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    static void layout(View view) {
        // A fixed exact size of 1080 by 1920 lets a view measure and lay out its children without
        // a window, and makes RecyclerViews create their holders.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    static JsonObject json(String text) {
        // Gson's parseString reads leniently, so the unquoted keys and single quotes in the test
        // data parse. It throws when the text is not a JSON object.
        return JsonParser.parseString(text).getAsJsonObject();
    }

}
