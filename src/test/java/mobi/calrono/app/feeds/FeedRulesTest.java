/*
 * Robolectric tests that drive the feed screens (comments, likes, follows, polls, groups, events
 * and new posts) against an in-process Backend, then check both what each screen shows and what
 * the server stores. Before each test, signIn starts the Backend with the feed route sets, stores
 * a signed-in account acc1 for user u1 with feed limits of 5 files and 10 MB, and seeds users u1
 * and u2. Most tests build an activity, act on its views, then poll with waitFor, because requests
 * finish off the main thread. Results of child screens are passed back by hand with receiveResult.
 * To prove that nothing was sent, a test compares the size of the Backend's request log before and
 * after an action.
 */
package mobi.calrono.app.feeds;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static mobi.calrono.app.feeds.FeedJobsTest.clickDone;
import static mobi.calrono.app.feeds.FeedJobsTest.json;
import static mobi.calrono.app.feeds.FeedJobsTest.openProfile;
import static mobi.calrono.app.feeds.FeedJobsTest.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;
import mobi.calrono.backend.FeedsRoutes;

/** The rules, branches and error paths the feed jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    /**
     * Application context used for preferences, intents and string lookups; it is set again in
     * signIn before every test.
     */
    private Context app;
    /**
     * Server for the current test: tests seed it with insert, read it back with get and find, and
     * replace single routes with route.
     */
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both the feed routes and their second version are registered, so screens that call
        // either family get answers.
        backend = Backend.start(FeedsRoutes::register, FeedsV2Routes::register);
        // The id acc1 chosen here is the suffix of the userDetails_acc1 entry written next.
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        // The details name u1 with token t1, matching the seeded user, and carry the feed settings
        // later tests lean on: at most 5 files and 10 MB per upload.
        PrefsHelper.putJson(app, "userDetails_acc1",
                new JSONObject().put("accountId", "acc1").put("userId", "u1").put("name", "Me").put("token", "t1")
                        .put("settings", new JSONObject().put("feeds", new JSONObject().put("max_file_count", 5).put("max_upload_size_mb", 10))));
        // u1 is the signed-in user; u2 (Ann) is the second person used by the comment, follow,
        // poll and invite tests.
        backend.insert("users", json("{_id:'u1',name:'Me',designations:'',token:'t1'}"));
        backend.insert("users", json("{_id:'u2',name:'Ann',designations:''}"));
    }

    /** Leaves the server empty for the test classes that follow in this JVM. */
    @After
    public void emptyTheServer() throws Exception {
        // Called with no route registrars, unlike signIn.
        Backend.start();
    }

    @Test
    public void aCommentShowsOnlyOnceTheServerSavedItAndItsCountGoesBackToTheWall() throws Exception {
        backend.insert("users", json("{_id:'u6',name:'Eve',designations:''}"));
        // p6 is open for comments; p7 below carries disabled:true.
        backend.insert("posts", json("{_id:'p6',type:'post',text:'Open',owner:{_id:'u6',name:'Eve'},comment_count:0}"));
        backend.insert("posts", json("{_id:'p7',type:'post',text:'Closed',owner:{_id:'u6',name:'Eve'},comment_count:0,disabled:true}"));
        FeedHomeActivity wall = openProfile(app, "u6");
        // The adapter is null until the wall's first load, so it is checked before its count is
        // read.
        waitFor(() -> wall.feedAdapter != null && wall.feedAdapter.getCount() == 2);

        // The closed post (listed first, newest) refuses the comment: it is not shown.
        FeedCommentsActivity closed = comments("p7");
        closed.commentBox.setText("Hi");
        closed.sendButton.performClick();
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.comment_not_posted)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.comment_not_posted)));
        // Nothing is added to the local list when the server refuses, so it stays at 0 comments.
        assertEquals(0, closed.comments.length());

        // A blank comment is never sent.
        FeedCommentsActivity open = comments("p6");
        // Request count before the tap; an unchanged size afterwards shows the three-space comment
        // was dropped before any request.
        int served = backend.log.size();
        open.commentBox.setText("   ");
        open.sendButton.performClick();
        assertEquals(served, backend.log.size());

        // Row 1 is the open post p6, listed after the newer p7; its footer starts the comments
        // screen, and that intent is read back as the next started activity.
        rowOf(wall.feedList, 1).findViewById(R.id.footer).performClick();
        Intent request = shadowOf(wall).getNextStartedActivity();
        FeedCommentsActivity fromWall = Robolectric.buildActivity(FeedCommentsActivity.class, request).setup().get();
        // Typing only after loading ends keeps the load from racing the send.
        waitFor(() -> fromWall.progressBar.getVisibility() == View.GONE);
        fromWall.commentBox.setText("First!");
        fromWall.sendButton.performClick();
        waitFor(() -> fromWall.comments.length() == 1);
        fromWall.finish();
        // Robolectric does not deliver the result itself, so the comments screen's code and intent
        // are handed to the wall, which moves p6's count from 0 to 1.
        shadowOf(wall).receiveResult(request, shadowOf(fromWall).getResultCode(), shadowOf(fromWall).getResultIntent());
        assertEquals(1, wall.feedAdapter.items.optJSONObject(1).optInt("comment_count"));
        assertEquals(1, backend.get("posts", "_id", "p6").get("comment_count").getAsInt());
    }

    @Test
    public void anUnchangedOrBlankEditKeepsTheEditScreenOpen() throws Exception {
        // The editor receives the stored comment "Hello" as JSON in data, along with its list
        // position.
        Intent intent = new Intent(app, FeedCommentEditActivity.class).putExtra("activity", "comment").putExtra("accountId", "acc1")
                .putExtra("data", "{\"_id\":\"c1\",\"comment\":\"Hello\"}").putExtra("position", 0);
        FeedCommentEditActivity edit = Robolectric.buildActivity(FeedCommentEditActivity.class, intent).setup().get();
        // Done with the text still "Hello" is refused with comment_not_changed, and the screen
        // stays open.
        clickDone(edit);
        assertFalse(edit.isFinishing());
        assertEquals(app.getString(R.string.comment_not_changed), ShadowToast.getTextOfLatestToast());
        // Whitespace alone counts as blank, so done still does not finish the screen.
        edit.commentBox.setText("  ");
        clickDone(edit);
        assertFalse(edit.isFinishing());
        edit.commentBox.setText("Hello again");
        clickDone(edit);
        // Only a changed, non-blank text finishes it, and the result's data JSON carries the new
        // text.
        assertTrue(edit.isFinishing());
        assertEquals("Hello again", new JSONObject(shadowOf(edit).getResultIntent().getStringExtra("data")).optString("comment"));
    }

    @Test
    public void onlyTheAuthorMayEditAComment() throws Exception {
        // p8 is Ann's post, holding one comment by Ann (c8) and one by the signed-in user (c9).
        backend.insert("posts", json("{_id:'p8',type:'post',text:'x',owner:{_id:'u2',name:'Ann'}}"));
        backend.insert("comments", json("{_id:'c8',post:'p8',comment:'Not yours',owner:{_id:'u2',name:'Ann'}}"));
        backend.insert("comments", json("{_id:'c9',post:'p8',comment:'Mine',owner:{_id:'u1',name:'Me'}}"));
        FeedCommentsActivity comments = comments("p8");
        waitFor(() -> comments.comments.length() == 2);
        // Laid out first so that view holders exist for positions 0 and 1.
        FeedJobsTest.layout(comments.commentsList);
        // A long press on Ann's comment c8 must start no edit screen.
        comments.commentsList.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertNull(shadowOf(comments).getNextStartedActivity());
        comments.commentsList.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // A long press on u1's own c9 starts the editor with that comment's JSON in data.
        assertEquals("c9", new JSONObject(shadowOf(comments).getNextStartedActivity().getStringExtra("data")).optString("_id"));
    }

    @Test
    public void aSecondTapUnlikesThePost() throws Exception {
        backend.insert("users", json("{_id:'u7',name:'Fay',designations:''}"));
        // p9 starts liked by u1 with a count of 1, and the matching likes row exists, so the
        // unlike has something to remove.
        backend.insert("posts", json("{_id:'p9',type:'post',text:'Liked',owner:{_id:'u7',name:'Fay'},liked:true,liked_count:1}"));
        backend.insert("likes", json("{post:'p9',user:'u1'}"));
        FeedHomeActivity wall = openProfile(app, "u7");
        waitFor(() -> wall.feedAdapter != null && wall.feedAdapter.getCount() == 1);
        View row = rowOf(wall.feedList, 0);
        row.findViewById(R.id.ivLike).performClick();
        // The like row is removed asynchronously, so the test waits for it before reading counts.
        waitFor(() -> backend.find("likes", "post", "p9").isEmpty());
        assertEquals(0, backend.get("posts", "_id", "p9").get("liked_count").getAsInt());
        // Both the row's label and the adapter item change to 0 and not liked, with no reload of
        // the wall.
        assertEquals("0", ((TextView) row.findViewById(R.id.tvLike)).getText().toString());
        assertFalse(wall.feedAdapter.items.optJSONObject(0).optBoolean("liked"));
    }

    @Test
    public void aPostOrProfileTheServerNoLongerHasClosesItsScreen() throws Exception {
        // No post with the id gone exists on the server.
        FeedItemDetail detail = Robolectric.buildActivity(FeedItemDetail.class, new Intent(app, FeedItemDetail.class)
                .putExtra("_id", "gone").putExtra("source", "user")).setup().get();
        waitFor(detail::isFinishing);
        // Instead of showing an empty post, the detail screen finishes with RESULT_CANCELED and a
        // toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertEquals("This post was deleted", ShadowToast.getTextOfLatestToast());

        // A profile id that no user has ends the same way, with its own toast.
        FeedHomeActivity profile = openProfile(app, "nobody");
        waitFor(profile::isFinishing);
        assertTrue(ShadowToast.showedToast("This user is no longer here"));
    }

    @Test
    public void unfollowingAsksFirstAndFollowingYourselfIsNotOffered() throws Exception {
        // u1 follows u2 and also has a follow row for itself, so the following list holds two
        // rows.
        backend.insert("follows", json("{follower:'u1',followee:'u2'}"));
        backend.insert("follows", json("{follower:'u1',followee:'u1'}"));
        FollowListActivity following = Robolectric.buildActivity(FollowListActivity.class, new Intent(app, FollowListActivity.class)
                .putExtra("activity", "profile").putExtra("user_id", "u1").putExtra("following", true)).setup().get();
        waitFor(() -> following.followAdapter.getCount() == 2);
        // Rows are built straight from the adapter: index 0 is Ann and index 1 is the signed-in
        // user.
        View ann = following.followAdapter.getView(0, null, following.listView);
        View me = following.followAdapter.getView(1, null, following.listView);
        // The signed-in user's own row hides its follow button.
        assertEquals(View.GONE, me.findViewById(R.id.invite).getVisibility());

        // Tapping unfollow on Ann must send nothing before confirmation, shown by an unchanged
        // request log.
        int served = backend.log.size();
        ann.findViewById(R.id.invite).performClick();
        // The 200 ms pause and the looper idle give any request the tap might have started time to
        // reach the server before the log is compared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(served, backend.log.size());
        // Only the confirm dialog's unfollow button removes the follow row.
        clickButton(ShadowDialog.getLatestDialog(), app.getString(R.string.unfollow));
        waitFor(() -> backend.find("follows", "followee", "u2").isEmpty());
        // After the server answers, Ann's adapter item is marked as not followed.
        assertFalse(following.followAdapter.items.optJSONObject(0).optBoolean("following"));
    }

    @Test
    public void aMultipleChoicePollSendsAllChosenOptionsAtOnceAndAClosedPollOnlyShowsResults() throws Exception {
        // p10 is an open multiple-choice poll with three options and no votes; p11 below has
        // expired, with 3 of its 4 votes on Yes.
        backend.insert("posts", json("{_id:'p10',type:'poll',question:'Days?',owner:{_id:'u2',name:'Ann'},can_vote:true,allow_multiple_options:true,"
                + "time_left:'1 day',total_votes:0,options:[{text:'Mon',votes:0},{text:'Tue',votes:0},{text:'Wed',votes:0}]}"));
        backend.insert("posts", json("{_id:'p11',type:'poll',question:'Old?',owner:{_id:'u2',name:'Ann'},can_vote:true,"
                + "time_left:'expired',total_votes:4,options:[{text:'Yes',votes:3},{text:'No',votes:1}]}"));
        PollDetailsActivity poll = openPoll("p10");
        View voteButton = poll.findViewById(R.id.voteBtn);
        ViewGroup options = FeedJobsTest.optionsOf(poll);
        // Choosing one option reveals the vote button instead of voting at once.
        options.getChildAt(0).performClick();
        waitFor(() -> voteButton.getVisibility() == View.VISIBLE);
        FeedJobsTest.optionsOf(poll).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the second choice, all three option rows remain and nothing has been sent yet: the
        // server's total_votes is still 0.
        waitFor(() -> FeedJobsTest.optionsOf(poll).getChildCount() == 3);
        assertEquals(0, backend.find("posts", "_id", "p10").get(0).get("total_votes").getAsInt());
        poll.findViewById(R.id.voteBtn).performClick();
        // A single vote tap sends both choices together: total_votes rises by 1 for the one voter,
        // Mon and Wed each gain a vote with u1 as voter, and Tue stays at 0.
        waitFor(() -> backend.get("posts", "_id", "p10").get("total_votes").getAsInt() == 1);
        assertEquals("[{\"text\":\"Mon\",\"votes\":1,\"voters\":[\"u1\"]},{\"text\":\"Tue\",\"votes\":0},{\"text\":\"Wed\",\"votes\":1,\"voters\":[\"u1\"]}]",
                backend.get("posts", "_id", "p10").get("options").toString());

        PollDetailsActivity closed = openPoll("p11");
        ViewGroup results = FeedJobsTest.optionsOf(closed);
        // The closed poll shows shares: Yes holds 3 of 4 votes, and 3 / 4 = 75%.
        assertEquals("75%", ((TextView) results.getChildAt(0).findViewById(R.id.pollProgress)).getText().toString());
        // Options of the expired poll are disabled, even though can_vote is true.
        assertFalse(results.getChildAt(1).isEnabled());
        // total_votes of 4 is shown as "4 votes".
        assertEquals("4 votes", ((TextView) closed.findViewById(R.id.totalVote)).getText().toString());
    }

    @Test
    public void anEmptyPostABlankGroupNameAndAPrivateEventWithoutInviteesGoNowhere() throws Exception {
        // A new post with no text and no attachments does not finish on done.
        NewPost post = Robolectric.buildActivity(NewPost.class, new Intent(app, NewPost.class)).setup().get();
        clickDone(post);
        assertFalse(post.isFinishing());

        NewGroupActivity group = Robolectric.buildActivity(NewGroupActivity.class,
                new Intent(app, NewGroupActivity.class).putExtra("mode", "create")).setup().get();
        // A name of two spaces counts as missing: no invite screen starts, and the mandatory-name
        // toast shows.
        group.groupNameInput.setText("  ");
        clickDone(group);
        assertNull(shadowOf(group).getNextStartedActivity());
        assertEquals(app.getString(R.string.mandatory_group_name_msg), ShadowToast.getTextOfLatestToast());

        InviteSelectionActivity invite = Robolectric.buildActivity(InviteSelectionActivity.class, new Intent(app, InviteSelectionActivity.class)
                .putExtra("action", "group")).setup().get();
        // The invite list loads its one row; done with nothing picked keeps the screen open.
        waitFor(() -> invite.adapter.getCount() == 1);
        clickDone(invite);
        assertFalse(invite.isFinishing());

        NewEventActivity event = Robolectric.buildActivity(NewEventActivity.class,
                new Intent(app, NewEventActivity.class).putExtra("action", "create")).setup().get();
        event.nameField.setText("Private");
        event.descriptionField.setText("d");
        // Start and end are valid and one hour apart, so the only thing refused is a private event
        // with no invitees.
        event.startDateField.setText("Monday, 04 Jan 2027 09:00 AM");
        event.endDateField.setText("Monday, 04 Jan 2027 10:00 AM");
        event.locationText.setText("Here");
        event.privateRadio.performClick();
        clickDone(event);
        assertFalse(event.isFinishing());
        assertEquals(app.getString(R.string.add_invitees), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDocumentOfAnotherTypeOrPickedTwiceIsNotAttachedAndPostsOverTheUploadSizeStay() throws Exception {
        // Registers the test documents provider, so that picked content uris resolve.
        Robolectric.setupContentProvider(FeedJobsTest.DocumentsApp.class, FeedJobsTest.DocumentsApp.AUTHORITY);
        NewPost post = Robolectric.buildActivity(NewPost.class, new Intent(app, NewPost.class).putExtra("action", "newPost")).setup().get();
        // An .exe file is refused with fileNotSupported, and nothing is added to
        // docCollectionLayout.
        pickDocument(post, FeedJobsTest.DocumentsApp.document("setup.exe"));
        assertEquals(app.getString(R.string.fileNotSupported), ShadowToast.getTextOfLatestToast());
        assertEquals(0, post.docCollectionLayout.getChildCount());

        // The size query is 11 × 1024 × 1024 = 11,534,336 bytes, one MB above the 10 MB
        // max_upload_size_mb stored in signIn.
        android.net.Uri plan = FeedJobsTest.DocumentsApp.document("plan.pdf").buildUpon()
                .appendQueryParameter("size", String.valueOf(11 * 1024 * 1024)).build();
        // Picking the same uri twice adds it only once; the second pick shows file_alread_added.
        pickDocument(post, plan);
        pickDocument(post, plan);
        assertEquals(app.getString(R.string.file_alread_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, post.docCollectionLayout.getChildCount());

        // The oversized file is accepted when picked but blocks posting: done leaves the screen
        // open with a toast that begins with max_upload_limit.
        clickDone(post);
        assertFalse(post.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.max_upload_limit)));
    }

    @Test
    public void aPostWaitsWhileRecordingAndARecordingClosedBeforePostingIsNotSent() throws Exception {
        // RECORD_AUDIO is granted up front, so the record button records without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        NewPost post = Robolectric.buildActivity(NewPost.class, new Intent(app, NewPost.class).putExtra("action", "newPost")).setup().get();
        post.postText.setText("Listen");
        // Opens the voice panel and starts recording; done is refused while recording runs.
        post.voiceRecord.performClick();
        post.recButton.performClick();
        clickDone(post);
        assertFalse(post.isFinishing());

        // Closing the recorder hides audioLayout before the post is sent.
        post.closeButton.performClick();
        assertEquals(View.GONE, post.audioLayout.getVisibility());
        clickDone(post);
        assertTrue(post.isFinishing());
        // The result wraps the post under "data"; a missing audios key means the closed recording
        // was not sent.
        JSONObject sent = new JSONObject(shadowOf(post).getResultIntent().getStringExtra("data")).getJSONObject("data");
        assertFalse(sent.has("audios"));
    }

    /** Taps attach and answers the document picker with the uri. */
    @Test
    public void aNewPostOpenedBeforeTheFeedSettingsCameWaitsForTheSyncAndTakesThem() throws Exception {
        // Shell routes are added so the account sync has a server to answer it.
        mobi.calrono.backend.ShellRoutes.register(backend);
        // The server's account settings allow just one file.
        backend.insert("accounts", json("{_id:'acc1',settings:{feeds:{max_file_count:1,max_upload_size_mb:10}}}"));
        // The local details are rewritten without settings, so the new post opens with no feed
        // limits known.
        PrefsHelper.putJson(app, "userDetails_acc1", new JSONObject().put("accountId", "acc1").put("userId", "u1").put("name", "Me").put("token", "t1"));
        Robolectric.setupContentProvider(FeedJobsTest.DocumentsApp.class, FeedJobsTest.DocumentsApp.AUTHORITY);
        NewPost post = Robolectric.buildActivity(NewPost.class, new Intent(app, NewPost.class).putExtra("action", "newPost")).setup().get();
        // The newest dialog at open is the sync wait, identified by its wait_for_sync message.
        android.app.ProgressDialog wait = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.wait_for_sync), shadowOf(wait).getMessage().toString());
        // Once the sync ends the dialog closes; a single document then attaches within
        // max_file_count 1.
        waitFor(() -> !wait.isShowing());
        pickDocument(post, FeedJobsTest.DocumentsApp.document("plan.pdf"));
        assertEquals(1, post.docCollectionLayout.getChildCount());
    }

    /**
     * The answer goes straight to the activity through receiveResult, without any picker screen;
     * callers check the toast and docCollectionLayout right after.
     */
    private static void pickDocument(NewPost post, android.net.Uri document) {
        post.attachFilesButton.performClick();
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(document));
    }

    @Test
    public void aCloudDocumentTakenOffThePostLosesOnlyItsLocalCopy() throws Exception {
        // DriveApp is registered under the cloud drive's storage authority, so the uri below
        // resolves to it.
        Robolectric.setupContentProvider(DriveApp.class, "com.google.android.apps.docs.storage");
        // called is static and outlives each test, so it is cleared before use.
        DriveApp.called = null;
        android.net.Uri minutes = android.net.Uri.parse("content://com.google.android.apps.docs.storage/document/minutes.pdf");
        // Reading the uri returns the shared test bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(minutes,
                () -> new java.io.ByteArrayInputStream(FeedJobsTest.DocumentsApp.BYTES));
        NewPost post = Robolectric.buildActivity(NewPost.class, new Intent(app, NewPost.class).putExtra("action", "newPost")).setup().get();
        pickDocument(post, minutes);
        // The cloud document is copied in the background; attachmentCount reaches 1 once the copy
        // is done.
        waitFor(() -> post.attachmentCount == 1);
        // The local copy's path is built from the first entry of actualFileNames.
        java.io.File copy = new java.io.File(FileUtils.getFilePath(app, post.actualFileNames.get(0)));
        assertTrue(copy.exists());

        // Removing the attachment empties the layout and deletes the local copy; call is never
        // made on the provider, so called stays null.
        post.docCollectionLayout.getChildAt(0).findViewById(R.id.actionBtn).performClick();
        assertEquals(0, post.docCollectionLayout.getChildCount());
        // The drive is never asked to delete the user's document.
        assertNull(DriveApp.called);
        assertFalse(copy.exists());
    }

    /** A cloud drive's documents; it keeps the last method called on it. */
    public static class DriveApp extends FeedJobsTest.DocumentsApp {
        /**
         * Last method name passed to call, or null while none was; static, so the test reads it
         * without the provider instance.
         */
        static String called;

        /**
         * Records the method and returns no bundle, whatever it is asked.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            called = method;
            return null;
        }
    }

    @Test
    public void aMemberRemovalReachesTheServerAndOneItRefusesIsReported() throws Exception {
        // Eve (u6) is the third member, so a member other than the admin can be removed.
        backend.insert("users", json("{_id:'u6',name:'Eve',designations:''}"));
        backend.insert("groups", json("{_id:'g1',name:'Lunch club',user_id:'u1',admins:['u1'],members:['u1','u2','u6']}"));
        // The local group store lists g1 with u1 as admin and three members before the edit screen
        // opens.
        new GroupStore(app).addGroups(new org.json.JSONArray().put(new JSONObject("{_id:'g1',name:'Lunch club',admin:true,member_count:3}")));
        NewGroupActivity info = Robolectric.buildActivity(NewGroupActivity.class, new Intent(app, NewGroupActivity.class)
                .putExtra("mode", "edit").putExtra("group_id", "g1")).setup().get();
        waitFor(() -> info.membersAdapter.members.length() == 3);
        // Row 2 is the third member; the long press opens a popup menu, whose delete item is fired
        // through its listener.
        rowOf(info.membersList, 2).performLongClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_delete));
        // The server's members drop from 3 to 2, and the adapter follows.
        waitFor(() -> backend.get("groups", "_id", "g1").getAsJsonArray("members").size() == 2);
        assertEquals(2, info.membersAdapter.members.length());

        // From here the remove route fails with 403, so the error path runs.
        backend.route("POST", "feeds/{account}/{user}/remove-members", r -> {
            throw new Backend.Fail(403, "Not an admin");
        });
        rowOf(info.membersList, 1).performLongClick();
        menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_delete));
        // The server's refusal is reported with this toast text.
        waitFor(() -> "Sorry ! The page could not be listed. Kindly refresh".equals(ShadowToast.getTextOfLatestToast()));
        // The older menu's listener reports it with the error toast.
        new CompatMemberMenuListener(info, 0).onMenuItemClick(menu.getMenu().findItem(R.id.item_delete));
        waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNewGroupGoesToTheServerWithItsTemporaryId() throws Exception {
        NewGroupActivity group = Robolectric.buildActivity(NewGroupActivity.class,
                new Intent(app, NewGroupActivity.class).putExtra("mode", "create")).setup().get();
        // A non-blank name lets done open the invite picker.
        group.groupNameInput.setText("Lunch club");
        clickDone(group);
        Intent pick = shadowOf(group).getNextStartedActivity();
        InviteSelectionActivity invite = Robolectric.buildActivity(InviteSelectionActivity.class, pick).setup().get();
        waitFor(() -> invite.adapter.getCount() == 1);
        // Selects the one row on offer before done, so the group has a member.
        invite.listView.performItemClick(rowOf(invite.listView, 0), 0, 0);
        clickDone(invite);
        // The picker's result is handed back by hand, which starts creating the group.
        shadowOf(group).receiveResult(pick, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        waitFor(group::isFinishing);
        assertEquals(1, backend.find("groups", "name", "Lunch club").size());
        // The create request is found by a path ending in /group/; its temp_id begins with temp_.
        Backend.Request sent = backend.log.stream().filter(r -> r.path.endsWith("/group/")).findFirst().get();
        assertTrue(sent.body.get("temp_id").getAsString().startsWith("temp_"));
    }

    @Test
    public void draggingOnWhileTheNextMembersPageLoadsAddsEachMemberOnce() throws Exception {
        // ids starts with u1 and gains m10 through m29: 1 + 20 = 21 members.
        StringBuilder ids = new StringBuilder("'u1'");
        for (int i = 10; i < 30; i++) {
            backend.insert("users", json("{_id:'m" + i + "',name:'M" + i + "',designations:''}"));
            ids.append(",'m").append(i).append("'");
        }
        backend.insert("groups", json("{_id:'g2',name:'Runners',user_id:'u1',admins:['u1'],members:[" + ids + "]}"));
        // The local store says 22 members, one more than the server's list holds at first.
        new GroupStore(app).addGroups(new org.json.JSONArray().put(new JSONObject("{_id:'g2',name:'Runners',admin:true,member_count:22}")));
        // A slow network: the page after the last row, which holds one more member, takes a second to come.
        backend.route("GET", "feeds/{account}/{user}/group/members/{id}/{after}", r -> {
            // The one-second sleep holds the request open while the test drags, so several scrolls
            // can ask for the same page.
            Thread.sleep(1000);
            com.google.gson.JsonObject answer = Backend.ok("members", null);
            // Only after=m29 returns m30; any other after value returns an empty page, still
            // flagged loadOnScroll.
            answer.add("result", r.param("after").equals("m29") ? Backend.array(java.util.List.of(json("{_id:'m30',name:'M30'}"))) : new com.google.gson.JsonArray());
            answer.addProperty("loadOnScroll", true);
            return answer;
        });
        NewGroupActivity info = Robolectric.buildActivity(NewGroupActivity.class, new Intent(app, NewGroupActivity.class)
                .putExtra("mode", "edit").putExtra("group_id", "g2")).setup().get();
        // The first page shows all 21 members.
        waitFor(() -> info.membersAdapter.members.length() == 21);
        // From the top of the list, as the screen opens; a list laid out at its end can't be dragged on to it.
        info.membersList.setSelection(0);
        // Dragging to the end and twice more while the slow page is pending can set off repeated
        // page loads.
        FeedJobsTest.dragToEnd(info, info.membersList);
        FeedJobsTest.dragUp(info, info.membersList);
        FeedJobsTest.dragUp(info, info.membersList);
        waitFor(() -> info.membersAdapter.members.length() > 21);
        // Waits for every request to finish and runs the results they post, so a late duplicate
        // page would show before the count is checked.
        Backend.awaitQuiet();
        shadowOf(Looper.getMainLooper()).idle();
        // 21 members plus m30 added once gives 22.
        assertEquals(22, info.membersAdapter.members.length());
    }

    @Test
    public void updatingANewGroupsPictureOpensTheGalleryOnceAccessIsGranted() throws Exception {
        NewGroupActivity group = Robolectric.buildActivity(NewGroupActivity.class,
                new Intent(app, NewGroupActivity.class).putExtra("mode", "create")).setup().get();
        // Lets work posted on opening run before the picture is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        group.profilePicView.performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Without image access, choosing update picture requests permission with code 180;
        // Robolectric records the request as a started ACTION_REQUEST_PERMISSIONS intent.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.update_picture));
        assertEquals(180, shadowOf(group).getLastRequestedPermission().requestCode);
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(group).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        // The grant is delivered by calling onRequestPermissionsResult directly.
        group.onRequestPermissionsResult(180, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // With access already granted, the gallery opens at once.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.update_picture));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(group).getNextStartedActivity().getAction());
    }

    @Test
    public void anEventEndingBeforeItStartsIsRefusedAndReported() throws Exception {
        Feed1Activity events = Robolectric.buildActivity(Feed1Activity.class, new Intent(app, Feed1Activity.class).putExtra("type", "event")).setup().get();
        // Event data whose end, 09:00, comes before its start, 17:00 on 04-01-2027, aimed at the
        // event url.
        JSONObject backwards = new JSONObject().put("url", mobi.calrono.app.helpers.ApiConfig.baseUrl + "feeds/acc1/u1/event/")
                .put("data", new JSONObject().put("type", "event").put("name", "Backwards").put("owner", new JSONObject().put("_id", "u1").put("name", "Me")).put("privacy", "public")
                        .put("start_date", "04-01-2027 17:00:00").put("end_date", "04-01-2027 09:00:00"));
        // The floating button starts the new-event screen; its intent is then answered with the
        // backwards event as that screen's result.
        events.floatingButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        shadowOf(events).receiveResult(shadowOf(events).getNextStartedActivity(), 2, new Intent().putExtra("data", backwards.toString()));
        // The refusal is shown in a dialog, and no event reaches the server.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backend.find("posts", "type", "event").isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCoverPickedWhileEditingAnEventIsSentWithTheUpdate() throws Exception {
        // e5 is an existing public event owned by u1.
        backend.insert("posts", json("{_id:'e5',type:'event',name:'Picnic',description:'Bring food',start_date:'04-01-2027 09:00:00',"
                + "end_date:'04-01-2027 10:00:00',location:{address:'Park'},privacy:'public',owner:{_id:'u1',name:'Me'}}"));
        NewEventActivity edit = Robolectric.buildActivity(NewEventActivity.class, new Intent(app, NewEventActivity.class)
                .putExtra("action", "edit").putExtra("data", backend.get("posts", "_id", "e5").toString())).setup().get();
        // The cover tap starts an image picker, which is answered with the uri of a 3-byte
        // temporary PNG.
        edit.coverImage.performClick();
        java.io.File cover = java.io.File.createTempFile("cover", ".png");
        java.nio.file.Files.write(cover.toPath(), new byte[]{1, 2, 3});
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(cover)));
        clickDone(edit);
        waitFor(edit::isFinishing);
        // The server's files list holds the cover under images/ with the temp file's name, so the
        // update carried it.
        assertEquals("[\"images/" + cover.getName() + "\"]", backend.get("posts", "_id", "e5").get("files").toString());
    }

    @Test
    public void thePollListAndEachEventTabShowWhatTheServerHolds() throws Exception {
        // p20 is a poll; e1 ends in 2099 (upcoming) and e2 ended in 2020 (past).
        backend.insert("posts", json("{_id:'p20',type:'poll',question:'Q?',owner:{_id:'u2',name:'Ann'},options:[]}"));
        backend.insert("posts", json("{_id:'e1',type:'event',name:'Soon',end_date:'01-01-2099 10:00:00',owner:{_id:'u2',name:'Ann'}}"));
        backend.insert("posts", json("{_id:'e2',type:'event',name:'Done',end_date:'01-01-2020 10:00:00',owner:{_id:'u2',name:'Ann'}}"));
        Feed1Activity polls = Robolectric.buildActivity(Feed1Activity.class, new Intent(app, Feed1Activity.class).putExtra("type", "poll")).setup().get();
        // The poll list shows only the poll.
        waitFor(() -> polls.feedAdapter.getCount() == 1);
        assertEquals("p20", polls.feedAdapter.items.optJSONObject(0).optString("_id"));

        Feed1Activity events = Robolectric.buildActivity(Feed1Activity.class, new Intent(app, Feed1Activity.class).putExtra("type", "event")).setup().get();
        // The event screen opens on upcoming events, showing only e1.
        waitFor(() -> events.feedAdapter.getCount() == 1);
        assertEquals("e1", events.feedAdapter.items.optJSONObject(0).optString("_id"));
        events.pastTab.performClick();
        // Runs 300 ms of main-looper work after the tab tap before waiting for the list.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // Item 0 can be missing while the tab reloads, so it is null-checked before its id is
        // read.
        waitFor(() -> "e2".equals(events.feedAdapter.items.optJSONObject(0) == null ? null : events.feedAdapter.items.optJSONObject(0).optString("_id")));
        assertEquals(1, events.feedAdapter.getCount());
        assertEquals("e2", events.feedAdapter.items.optJSONObject(0).optString("_id"));
    }

    /**
     * Opens the poll's detail screen from the user source and returns only once option rows exist.
     */
    private PollDetailsActivity openPoll(String id) throws InterruptedException {
        PollDetailsActivity poll = Robolectric.buildActivity(PollDetailsActivity.class, new Intent(app, PollDetailsActivity.class)
                .putExtra("_id", id).putExtra("source", "user")).setup().get();
        waitFor(() -> FeedJobsTest.optionsOf(poll).getChildCount() > 0);
        return poll;
    }

    /**
     * Opens a post's comments and returns once the progress bar is gone, that is, after loading.
     */
    private FeedCommentsActivity comments(String postId) throws InterruptedException {
        FeedCommentsActivity comments = Robolectric.buildActivity(FeedCommentsActivity.class, new Intent(app, FeedCommentsActivity.class)
                .putExtra("_id", postId)).setup().get();
        waitFor(() -> comments.progressBar.getVisibility() == View.GONE);
        return comments;
    }

    /**
     * Searches the dialog's views for the text and clicks the first Button; other matches, such as
     * a TextView title, are skipped, and no Button fails the test with an AssertionError.
     */
    private static void clickButton(Dialog dialog, String text) {
        View root = dialog.getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
