/*
 * Robolectric tests that drive the channel, group, event, people and tags screens against the
 * in-process Backend that FeedsV2TestBase starts, then check toasts, stored records, the request
 * log and what the screens show. Each test seeds records with the base helpers, builds an activity
 * and polls with waitUntil, because replies arrive on background threads and reach views only when
 * the main looper is idled. Some tests replace a route with backend.route to make the server fail
 * or hold a page back. The helpers at the end open a group or event screen and reach its menus,
 * gear items, dialog buttons and stored status.
 */
package mobi.calrono.app.feedsV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.calrono.app.fair_exports.R;

/** The rules, branches and refusals the channel, group and event jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedsV2RulesTest extends FeedsV2TestBase {

    @Test
    public void aTakenChannelNameIsMarkedAndNeverSent() throws Exception {
        // u2 is the only follower and so also the admin; the signed-in u1 types a name that
        // differs from the stored one only in case and a trailing space, and the field must still
        // be marked taken.
        channel("Runners", "u2");
        NewChannelActivity create = Robolectric.buildActivity(NewChannelActivity.class).setup().get();
        type(create, R.id.txt_channelName, "runners ");
        assertEquals("Name already exist", ((EditText) create.findViewById(R.id.txt_channelName)).getError().toString());
        create.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        idle();
        assertEquals("A channel with this name already exists", ShadowToast.getTextOfLatestToast());
        // An empty string means no logged request path contained this text, so Done sent no create
        // request and the screen stays open.
        assertEquals("", sent("feeds//channel/"));
        assertFalse(create.isFinishing());
    }

    @Test
    public void aFollowerUnfollowsAfterConfirmingButTheOnlyAdminCannot() throws Exception {
        // The last follower is made admin, so u1 is the sole admin of Solo but only a follower of
        // Runners (admin u2).
        String solo = channel("Solo", "u1").get("_id").getAsString();
        String runners = channel("Runners", "u1", "u2").get("_id").getAsString();
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.list);
        waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        lay(grid);
        // The grid's order is not fixed, so each card is picked by the text it shows.
        View soloCard = shown(grid.getChildAt(0)).startsWith("Solo") ? grid.getChildAt(0) : grid.getChildAt(1);
        View runnersCard = soloCard == grid.getChildAt(0) ? grid.getChildAt(1) : grid.getChildAt(0);

        // The sole admin is refused with a toast and no follow request is logged, before any
        // dialog is shown.
        soloCard.findViewById(R.id.channel_following).performClick();
        idle();
        assertEquals(list.getString(R.string.unfollow_one_admin), ShadowToast.getTextOfLatestToast());
        assertEquals("", sent("feeds/channel/" + solo + "/follow/"));

        // A plain follower is asked to confirm, and only the dialog's Unfollow button sends the
        // request; afterwards u1 leaves Runners' followers and the card leaves the list.
        runnersCard.findViewById(R.id.channel_following).performClick();
        click(ShadowDialog.getLatestDialog(), list.getString(R.string.unfollow));
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals("[\"u2\"]", backend.get("channels", "_id", runners).get("followers_ids").toString());
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(shown(lay(grid).getChildAt(0)).startsWith("Solo"));
    }

    @Test
    public void aLongChannelListIsFetchedPageByPageUntilTheServerHasNoMore() throws Exception {
        // Zero-padded names make the 25 channels sort and read as "Channel 01" to "Channel 25".
        for (int i = 1; i <= 25; i++) channel(String.format("Channel %02d", i), "u1", "u2");
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.list);
        // The first page holds 20 of the 25 channels.
        waitUntil(() -> grid.getAdapter().getItemCount() == 20);
        lay(grid);
        // Laying out the grid reaches its end, which asks for offset 20 and gets the last 5; one
        // more request at offset 25 returns nothing, and paging stops there, so exactly three
        // offsets are logged.
        waitUntil(() -> grid.getAdapter().getItemCount() == 25 && offsetsSent().size() == 3);
        assertEquals(25, grid.getAdapter().getItemCount());
        assertEquals("[0, 20, 25]", offsetsSent().toString());
    }

    /**
     * Collects the offset field of each logged channel-list request, in log order, holding the
     * backend's lock while it reads the log.
     */
    java.util.List<String> offsetsSent() {
        java.util.List<String> offsets = new java.util.ArrayList<>();
        synchronized (backend) {
            for (mobi.calrono.backend.Backend.Request request : backend.log) {
                if (request.path.contains("feeds/channels/")) offsets.add(request.string("offset"));
            }
        }
        return offsets;
    }

    @Test
    public void aChannelWallPulledWhileItsNextPageIsOnTheWayShowsEachPostOnceNewestFirst() throws Exception {
        String id = channel("Bakers", "u1").get("_id").getAsString();
        java.util.List<JsonObject> wall = new java.util.ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            JsonObject post = post("Post " + i, "u2", i);
            post.addProperty("channelId", id);
            // Inserting each post at index 0 leaves the wall newest first: Post 7 down to Post 1.
            wall.add(0, post);
        }
        // asked is released when the server receives a next-page request; answer is released by
        // the test to let that page go out.
        java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        // The channel's wall, five posts a page, newest first; a page after the first waits until the test lets it go.
        backend.route("POST", "feeds/profile-data/", r -> {
            // Without seq_id the page starts at the top, which serves both the first load and the
            // pull. With it, the page starts after the post whose _id equals seq_id: if that is
            // Post 3 at index 4, start is 5 and the page is Post 2 and Post 1. A seq_id matching
            // no post leaves start at 0.
            int start = 0;
            String after = r.string("seq_id");
            if (after != null) {
                asked.countDown();
                answer.await(10, java.util.concurrent.TimeUnit.SECONDS);
                for (int i = 0; i < wall.size(); i++) {
                    if (after.equals(wall.get(i).get("_id").getAsString())) start = i + 1;
                }
            }
            JsonObject page = mobi.calrono.backend.Backend.ok("posts", null);
            // subList is clamped to the wall's size, so the last page can hold fewer than five
            // posts.
            page.add("result", mobi.calrono.backend.Backend.array(wall.subList(start, Math.min(start + 5, wall.size()))));
            return page;
        });
        ChannelDetailsActivity channel = Robolectric.buildActivity(ChannelDetailsActivity.class,
                new Intent(app, ChannelDetailsActivity.class).putExtra("_id", id)).setup().get();
        RecyclerView posts = channel.findViewById(R.id.recyclerView);
        // The adapter is set after the first reply, so the wait also checks it is non-null.
        waitUntil(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 5);
        // Reaching the end of the first page asks for the next one, which the server holds.
        lay(posts);
        waitUntil(() -> asked.getCount() == 0);
        // The pull: the spinner calls its listener when its animation ends, which Robolectric doesn't draw.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = channel.findViewById(R.id.swipe_refresh_layout);
        // The listener field is read by reflection so that onRefresh can be called directly while
        // the next page is still held.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Releasing the held page only after the pull has started makes the two replies overlap.
        answer.countDown();
        waitUntil(() -> posts.getAdapter().getItemCount() == 7 && !pull.isRefreshing());
        // Lets late replies land and be posted to the main looper before the list is read, so a
        // duplicate would still show up.
        mobi.calrono.backend.Backend.awaitQuiet();
        Thread.sleep(100);
        idle();
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (mobi.calrono.app.feedsV2.models.Feeds feed : ((mobi.calrono.app.newfeeds.FeedsAdapter) posts.getAdapter()).getCurrentList()) {
            shown.add(feed.getText());
        }
        // Seven posts, each once and newest first, even though the pull and the held page both
        // returned overlapping posts.
        assertEquals("[Post 7, Post 6, Post 5, Post 4, Post 3, Post 2, Post 1]", shown.toString());
    }

    @Test
    public void aPeopleListTheServerFailsToSendShowsTheFailureNotAnEmptyList() throws Exception {
        // Every people-list request fails with a 500.
        backend.route("POST", "feeds/members/", r -> {
            throw new mobi.calrono.backend.Backend.Fail(500, "down");
        });
        CalronoSingleSearchActivity people = Robolectric.buildActivity(CalronoSingleSearchActivity.class,
                new Intent(app, CalronoSingleSearchActivity.class).putExtra("type", "users")).setup().get();
        // The fragment's load state becomes "error", and the empty view stays GONE so the failure
        // is not shown as an empty list.
        waitUntil(() -> "error".equals(people.usersFragment.viewModel.loadState.getValue()));
        assertEquals("error", people.usersFragment.viewModel.loadState.getValue());
        assertEquals(View.GONE, people.usersFragment.requireView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void tagsTheServerFailsToSendStopTheSpinner() throws Exception {
        backend.route("POST", "feeds/tags/", r -> {
            throw new mobi.calrono.backend.Backend.Fail(500, "down");
        });
        mobi.calrono.app.CalronoTagsActivity tags = Robolectric.buildActivity(mobi.calrono.app.CalronoTagsActivity.class).setup().get();
        View loader = tags.findViewById(R.id.loader);
        // Waits for the tags request to be logged first, so the loader check is made only after
        // the screen has asked.
        waitUntil(() -> !sent("feeds/tags/").isEmpty());
        mobi.calrono.backend.Backend.awaitQuiet();
        waitUntil(() -> loader.getVisibility() == View.GONE);
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void aGroupFeedOpenedFromANotificationSaysSoWhenTheServerFailsToSendTheGroup() throws Exception {
        // The group exists, but every fetch of it fails with a 500.
        String id = group("Hikers", "open", "u1").get("_id").getAsString();
        backend.route("GET", "feeds/group/{id}/", r -> {
            throw new mobi.calrono.backend.Backend.Fail(500, "down");
        });
        Robolectric.buildActivity(GroupsFeedsActivity.class, new Intent(app, GroupsFeedsActivity.class)
                .putExtra("notification", true).putExtra("notification_data", "{\"group_id\":\"" + id + "\"}")).setup();
        waitUntil(() -> !sent("feeds/group/" + id).isEmpty());
        mobi.calrono.backend.Backend.awaitQuiet();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The screen shows the app's generic error string as a toast.
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkInsTheServerFailsToSendStopTheSpinner() throws Exception {
        backend.route("POST", "feeds/event/checkin/users/", r -> {
            throw new mobi.calrono.backend.Backend.Fail(500, "down");
        });
        // Before the screen opens, u1 is added to going, the event gets a public event type, and
        // the stored user gets isManager "1"; the test then waits for the going row to become
        // visible.
        JsonObject standup = event("Standup", 0);
        standup.getAsJsonArray("going").add("u1");
        standup.add("event_type", com.google.gson.JsonParser.parseString("{\"_id\":\"t1\",\"name\":\"Meeting\",\"type\":\"public\"}"));
        // JSONObject.put returns the same object, so the stored user details are written back with
        // the extra field.
        mobi.calrono.app.helpers.PrefsHelper.putJson(app, "userDetails_acc1", mobi.calrono.app.helpers.PrefsHelper.getJson(app, "userDetails_acc1").put("isManager", "1"));
        String id = standup.get("_id").getAsString();
        EventDetailsActivity event = Robolectric.buildActivity(EventDetailsActivity.class,
                new Intent(app, EventDetailsActivity.class).putExtra("_id", id).putExtra("source", "normal_post")).setup().get();
        waitUntil(() -> event.findViewById(R.id.ll_are_going).getVisibility() == View.VISIBLE);
        tap(event.findViewById(R.id.ll_are_going));
        // Tapping the going row starts the check-in list, which is built from the Intent that the
        // details screen started.
        EventUsersCheckinActivity checkedIn = Robolectric.buildActivity(EventUsersCheckinActivity.class, nextStarted(event)).setup().get();
        View loader = checkedIn.findViewById(R.id.loader);
        waitUntil(() -> !sent("feeds/event/checkin/users/").isEmpty());
        mobi.calrono.backend.Backend.awaitQuiet();
        waitUntil(() -> loader.getVisibility() == View.GONE);
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void anAdminAddingPeopleInvitesThemToAnOpenGroupAndAddsThemToAClosedOne() throws Exception {
        // Both groups have u1 as sole member and admin; they differ only in type.
        String open = group("Hikers", "open", "u1").get("_id").getAsString();
        String closed = group("Chess", "close", "u1").get("_id").getAsString();
        addBob(open);
        // In the open group, Bob is only invited, and the members list still holds just u1.
        waitUntil(() -> backend.get("groups", "_id", open).has("invited"));
        assertEquals("[\"u2\"]", backend.get("groups", "_id", open).get("invited").toString());
        assertEquals("[\"u1\"]", backend.get("groups", "_id", open).get("members").toString());
        // In the closed group, Bob is added directly, and the screen's member count rises to two.
        TextView members = addBob(closed).findViewById(R.id.tv_members_count);
        waitUntil(() -> members.getText().toString().equals("2 members"));
        assertEquals("2 members", members.getText().toString());
        assertEquals("[\"u1\",\"u2\"]", backend.get("groups", "_id", closed).get("members").toString());
    }

    /** Picks Bob, the first of the people not yet in the group, with the group's Add Members item. */
    GroupsDetailActivity addBob(String groupId) throws InterruptedException {
        GroupsDetailActivity screen = open(groupId);
        chooseFromMoreMenu(screen, "Add Members");
        // Takes the picker Intent that the Add Members item started.
        Intent pick = nextStarted(screen);
        UserSelectionActivity picker = Robolectric.buildActivity(UserSelectionActivity.class, pick).setup().get();
        RecyclerView people = picker.findViewById(R.id.usersList);
        // The picker lists the two people who are not members, Bob (u2) and Cara (u3); u1 is left
        // out as a member.
        waitUntil(() -> people.getAdapter().getItemCount() == 2);
        assertEquals("Bob", name(lay(people).getChildAt(0)));
        people.getChildAt(0).performClick();
        // Done on the picker's toolbar returns the choice and finishes the picker.
        picker.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        assertTrue(picker.isFinishing());
        // The two activities are built separately, so the picker's result is handed to the group
        // screen by hand.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return screen;
    }

    @Test
    public void theLastAdminCannotLeaveAndSeesTheServersReason() throws Exception {
        // u1 is the first member and so the only admin; u2 is a plain member.
        String id = group("Hikers", "open", "u1", "u2").get("_id").getAsString();
        GroupsDetailActivity screen = open(id);
        chooseFromMoreMenu(screen, "Exit from group");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server refuses, and its message is shown as a toast; the screen stays open and both
        // members remain.
        waitUntil(() -> "Make another member admin before leaving".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Make another member admin before leaving", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("[\"u1\",\"u2\"]", backend.get("groups", "_id", id).get("members").toString());
    }

    @Test
    public void joiningAClosedGroupOnlyRequestsAndTheMenuStopsOfferingJoin() throws Exception {
        // u2 is the sole member and admin, so the signed-in u1 is an outsider here.
        String id = group("Chess", "close", "u2").get("_id").getAsString();
        GroupsDetailActivity screen = open(id);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_org).getVisibility());
        chooseFromMoreMenu(screen, "Join");
        // Joining a closed group only records a request: u1 goes into requested, members is
        // unchanged and the count stays "1 member".
        waitUntil(() -> "requested".equals(screen.group.getJoin_status()));
        assertEquals("[\"u1\"]", backend.get("groups", "_id", id).get("requested").toString());
        assertEquals("[\"u2\"]", backend.get("groups", "_id", id).get("members").toString());
        assertEquals("1 member", ((TextView) screen.findViewById(R.id.tv_members_count)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.menu_item_more);
        // Once the request is pending, the more menu offers nothing, Join included.
        assertEquals(0, org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }

    @Test
    public void aNewGroupNeedsATypeBeforeMembersArePicked() throws Exception {
        // Only a name is entered, so the first Done stops at the missing group type.
        NewGroupActiviy create = Robolectric.buildActivity(NewGroupActiviy.class).setup().get();
        ((EditText) create.findViewById(R.id.groupName)).setText("Climbers");
        create.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        idle();
        assertEquals("Select group type", ShadowToast.getTextOfLatestToast());
        // No member picker is opened while a rule fails.
        assertNull(create.getSupportFragmentManager().findFragmentByTag("member_picker"));
        // With a type chosen, Done stops next at the missing join policy.
        create.findViewById(R.id.rbOpen).performClick();
        create.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        idle();
        assertEquals("Select join policy", ShadowToast.getTextOfLatestToast());
        assertNull(create.getSupportFragmentManager().findFragmentByTag("member_picker"));
    }

    @Test
    public void goingToAFullEventPutsTheUserOnTheWaitingList() throws Exception {
        // The seeded event already has u2 going, so a limit of one seat makes it full.
        JsonObject event = event("Concert", 2);
        event.addProperty("seat_limit_enabled", true);
        event.addProperty("seat_limit", 1);
        String id = event.get("_id").getAsString();
        EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class,
                new Intent(app, EventDetailsActivity.class).putExtra("_id", id).putExtra("source", "normal_post")).setup().get();
        TextView name = screen.findViewById(R.id.eventName);
        waitUntil(() -> name.getText().toString().equals("Concert"));
        answer(screen, R.id.going);
        TextView waitlist = screen.findViewById(R.id.waitlist);
        waitUntil(() -> waitlist.getVisibility() == View.VISIBLE);
        // u1 goes onto the waiting list, not into going, and the screen shows the count.
        assertEquals("Waiting list: 1", waitlist.getText().toString());
        assertEquals("[\"u1\"]", backend.get("events", "_id", id).get("waiting").toString());
        assertEquals("[\"u2\"]", backend.get("events", "_id", id).get("going").toString());
    }

    @Test
    public void twoQuickAnswersEndWithTheRowTheLabelAndTheServerAtTheLast() throws Exception {
        String id = event("Picnic", 2).get("_id").getAsString();
        EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class,
                new Intent(app, EventDetailsActivity.class).putExtra("_id", id).putExtra("source", "normal_post")).setup().get();
        TextView action = screen.findViewById(R.id.action);
        waitUntil(() -> screen.feeds != null);
        // Answers Maybe first; the loop below then polls up to 400 × 25 ms, about 10 s, for the
        // server's record.
        answer(screen, R.id.maybe);
        // The second answer comes once the server has the first, before the screen has shown it.
        for (int i = 0; i < 400 && !backend.get("events", "_id", id).has("maybe"); i++) Thread.sleep(25);
        answer(screen, R.id.notGoing);
        // All three must settle on the second answer: the server's lists, the status in the local
        // database and the screen's label.
        waitUntil(() -> backend.get("events", "_id", id).toString().contains("\"ngoing\":[\"u1\"]")
                && "ngoing".equals(storedStatus(id)) && action.getText().toString().equals("Not going"));
        assertEquals("[]", backend.get("events", "_id", id).get("maybe").toString());
        assertEquals("[\"u1\"]", backend.get("events", "_id", id).get("ngoing").toString());
        assertEquals("ngoing", storedStatus(id));
        assertEquals("Not going", action.getText().toString());
    }

    @Test
    public void theOwnerCancelsAnEventFromItsGearAndThenDeletesIt() throws Exception {
        // Adds FeedsRoutes to the Backend alongside the routes the base registered, for the
        // requests this test needs.
        mobi.calrono.backend.FeedsRoutes.register(backend);
        JsonObject event = event("Picnic", 2);
        // The owner is set to u1 so that the signed-in user's gear offers cancel and delete.
        event.getAsJsonObject("user").addProperty("_id", "u1");
        String id = event.get("_id").getAsString();
        fromGear(openFromEvents(), "Cancel event");
        waitUntil(() -> backend.get("events", "_id", id).has("canceled"));
        assertTrue(backend.get("events", "_id", id).get("canceled").getAsBoolean());

        // The event is opened again from the list so that the screen loads the canceled copy.
        EventDetailsActivity again = openFromEvents();
        waitUntil(() -> again.feeds.getCanceled());
        assertTrue(again.feeds.getCanceled());
        fromGear(again, "Delete");
        // After the delete, the screen finishes and the server no longer has the event.
        waitUntil(again::isFinishing);
        assertTrue(backend.find("events", "_id", id).isEmpty());
    }

    /** More > Events, the one upcoming event's detail, shown once the server's copy is in. */
    EventDetailsActivity openFromEvents() throws InterruptedException {
        EventsListActivity list = openFromMore(R.id.events, EventsListActivity.class);
        // The screen holds two event lists, and only the first gets the one event, which starts in
        // two days.
        waitUntil(() -> eventLists(list).size() == 2 && eventLists(list).get(0).getAdapter().getItemCount() == 1);
        mobi.calrono.app.WorkJobsTest.tap(eventLists(list).get(0).getChildAt(0));
        EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class, nextStarted(list)).setup().get();
        // Waits for both the loaded event and the gear, since fromGear taps the gear next.
        waitUntil(() -> screen.feeds != null && screen.findViewById(R.id.setting).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The event's gear, and the item of that title in its settings. */
    void fromGear(EventDetailsActivity screen, String item) throws InterruptedException {
        // Tapping the gear opens a dialog whose list rows carry the settings' titles.
        mobi.calrono.app.WorkJobsTest.tap(screen.findViewById(R.id.setting));
        idle();
        android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(item)) {
                // The row, shown and on screen, reaches the dialog as the list's item click.
                mobi.calrono.app.WorkJobsTest.tap(items.getChildAt(i));
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails the test when no row shows the title.
        throw new AssertionError(item + " is not in the settings");
    }

    /**
     * Reads the status column for the event from the app's Room database, or returns null when
     * there is no row; the try-with-resources statement closes the cursor.
     */
    String storedStatus(String eventId) {
        try (android.database.Cursor row = mobi.calrono.app.room.CalronoDBTools.getInstance(app).getOpenHelper()
                .getReadableDatabase().query("SELECT status FROM events WHERE id = ?", new Object[]{eventId})) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void anEventWithoutAPlaceIsRefusedBeforeSending() throws Exception {
        // Name and description are filled in but no place is, so Done must refuse with a toast,
        // send nothing to the create path and keep the screen open.
        NewEventActivity create = Robolectric.buildActivity(NewEventActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.eventName)).setText("Bake sale");
        ((EditText) create.findViewById(R.id.eventDescription)).setText("Cakes");
        create.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        idle();
        assertEquals("Location field required", ShadowToast.getTextOfLatestToast());
        assertEquals("", sent("feeds/event/create/"));
        assertFalse(create.isFinishing());
    }

    GroupsDetailActivity open(String groupId) throws InterruptedException {
        GroupsDetailActivity screen = Robolectric.buildActivity(GroupsDetailActivity.class,
                new Intent(app, GroupsDetailActivity.class).putExtra("_id", groupId)).setup().get();
        TextView name = screen.findViewById(R.id.tv_name);
        // A non-empty name shows that the group's details have arrived from the server.
        waitUntil(() -> name.getText().length() > 0);
        return screen;
    }

    /**
     * Clicks the dialog button that shows the text, and fails the test when there is none.
     */
    static void click(android.app.Dialog dialog, String text) {
        View button = find(dialog.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no " + text + " button");
        button.performClick();
    }

    /**
     * Searches depth-first, starting at view, and returns the first Button whose text equals text,
     * or null.
     */
    static View find(View view, String text) {
        if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void answer(EventDetailsActivity screen, int item) {
        // Tapping the status row opens a popup menu, and its listener is called directly with the
        // menu item of that id.
        screen.findViewById(R.id.ll_status).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
