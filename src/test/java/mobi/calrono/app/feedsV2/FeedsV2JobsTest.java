/*
 * Drives whole user journeys through the channels, groups, events, my feeds, search and saved
 * videos screens under Robolectric. It checks both what each screen shows and what ends up in the
 * backend object inherited from FeedsV2TestBase. Each test seeds records with the base helpers
 * channel, group, post, event and user, then opens a screen either from the More menu or with a
 * built Intent. It waits on the main looper until lists fill before reading rows. Navigation is
 * followed by taking the next started Intent and building the target activity from it, and picker
 * results are handed back with receiveResult.
 */
package mobi.calrono.app.feedsV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.app.feedsV2.downloadedVideo.DownloadedVideoActivity;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.appsv2.files.CalronoFiles;

/** The jobs of the channels, groups, events, my feeds, search and saved videos screens, one test each. */
@RunWith(RobolectricTestRunner.class)
public class FeedsV2JobsTest extends FeedsV2TestBase {

    @Test
    public void downloadedVideosListPlayAndDelete() throws Exception {
        // The saved-videos list reads its files from this directory; mkdirs makes sure the
        // directory exists before the files are created.
        File dir = new CalronoFiles().getVideosDir(app);
        dir.mkdirs();
        File first = new File(dir, "a.mp4");
        File second = new File(dir, "b.mp4");
        // createNewFile returns false when the file already exists, so the assertion also fails if
        // an earlier run left files behind.
        assertTrue(first.createNewFile() && second.createNewFile());
        DownloadedVideoActivity screen = openFromMore(R.id.savedVideos, DownloadedVideoActivity.class);
        RecyclerView list = screen.findViewById(R.id.videosList);
        // Measuring and laying out the list by hand gives it bounds. Only then does it bind rows,
        // so findViewHolderForAdapterPosition can return one.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // One row per file: a.mp4 and b.mp4 give 2.
        assertEquals(2, list.getAdapter().getItemCount());
        // While rows are present, the empty-state image stays gone.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_empty).getVisibility());

        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        row.itemView.findViewById(R.id.btn_playVideo).performClick();
        // The play button starts FullScreenPlayer. Its uri extra names the file to play.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), started.getComponent().getClassName());
        String played = started.getStringExtra("uri");
        // The played file's name equals the name shown in row 0, which ties that row to the file
        // it plays.
        assertEquals(new File(played).getName(), ((TextView) row.itemView.findViewById(R.id.savedVideoName)).getText().toString());

        // Delete asks for confirmation first. Pressing the positive button of the latest dialog
        // confirms it, and idling lets the removal and the list update finish.
        row.itemView.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The file is removed from disk, and the adapter drops from 2 rows to 1.
        assertFalse(new File(played).exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void channelsListCreateAndOneChannelsFeedAndFollowers() throws Exception {
        // Runners is seeded with u1 and u2, and Cooks with u2 alone. The list is expected to hold
        // only Runners.
        channel("Runners", "u1", "u2");
        channel("Cooks", "u2");
        ChannelListActivity list = openFromMore(R.id.channels, ChannelListActivity.class);
        RecyclerView grid = list.findViewById(R.id.list);
        // Rows arrive asynchronously, so the test waits for exactly one before reading it.
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        // shown joins the row's texts with " | ". Two followers give the plural form.
        assertEquals("Runners | 2 followers", shown(lay(grid).getChildAt(0)));

        // The toolbar's first menu item is New channel. It is fired through the menu rather than
        // by clicking a view.
        android.view.Menu actions = ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.tool_bar)).getMenu();
        assertEquals("New channel", actions.getItem(0).getTitle().toString());
        actions.performIdentifierAction(actions.getItem(0).getItemId(), 0);
        // Builds the create screen from the Intent the list just started.
        NewChannelActivity create = Robolectric.buildActivity(NewChannelActivity.class, nextStarted(list)).setup().get();
        type(create, R.id.txt_channelName, "Bakers");
        // The done action is looked up from the window's decor view because it sits in the
        // screen's bar, outside the content layout.
        create.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        waitUntil(create::isFinishing);
        // The saved channel is found by name in the backend. Its admins array holds only u1.
        JsonObject stored = backend.find("channels", "name", "Bakers").get(0);
        assertEquals("[\"u1\"]", stored.get("admins").toString());
        // After saving, the create screen starts ChannelDetailsActivity and passes the new
        // channel's _id.
        Intent details = nextStarted(create);
        assertEquals(ChannelDetailsActivity.class.getName(), details.getComponent().getClassName());
        String id = stored.get("_id").getAsString();
        assertEquals(id, details.getStringExtra("_id"));

        // Only this post is given the new channel's id. The channel's feed should therefore list
        // it and not the post seeded next.
        post("Fresh loaves at nine", "u1", 1).addProperty("channelId", id);
        post("Elsewhere", "u2", 2);
        ChannelDetailsActivity channel = Robolectric.buildActivity(ChannelDetailsActivity.class, details).setup().get();
        TextView followers = channel.findViewById(R.id.tv_followers);
        // The follower text is filled in after the channel loads, so the test waits for it to
        // become non-empty.
        waitUntil(() -> followers.getText().length() > 0);
        assertEquals("Bakers", ((TextView) channel.findViewById(R.id.tv_name)).getText().toString());
        // With a single follower, the singular form "1 follower" is shown.
        assertEquals("1 follower", followers.getText().toString());
        RecyclerView posts = channel.findViewById(R.id.recyclerView);
        // The feed's adapter may not exist yet, so the wait checks for null before counting the
        // one expected post.
        waitUntil(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 1);
        assertEquals("Fresh loaves at nine", ((TextView) lay(posts).getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void anAdminEditsAnOrganizationChannelsDescriptionFromItsWallAndItStaysOrganizationOnly() throws Exception {
        // Registers the feeds routes on this test's backend, which this edit flow uses.
        mobi.calrono.backend.FeedsRoutes.register(backend);
        // Adds the org_channel permission to the user details already stored, keeping the other
        // fields.
        PrefsHelper.putJson(app, "userDetails_acc1", PrefsHelper.getJson(app, "userDetails_acc1")
                .put("permissions", new org.json.JSONArray().put("org_channel")));
        JsonObject news = channel("News", "u1");
        // Marks the seeded channel as organization-only. The last assertion checks that the edit
        // keeps this value.
        news.addProperty("privacy", "organization");
        String id = news.get("_id").getAsString();
        // The channel's wall as a channel post's head opens it, after keeping the post's channel.
        new mobi.calrono.app.feeds.ChannelStore(app).save(new mobi.calrono.app.feeds.Channel(new JSONObject().put("_id", id).put("name", "News")));
        // Opens the wall as FeedHomeActivity in channel mode with this channel's id, the same
        // extras the feeds screen test uses.
        mobi.calrono.app.feeds.FeedHomeActivity wall = Robolectric.buildActivity(mobi.calrono.app.feeds.FeedHomeActivity.class,
                new Intent(app, mobi.calrono.app.feeds.FeedHomeActivity.class).putExtra("activity", "channel")
                        .putExtra("channel_id", id).putExtra("status", "[]")).setup().get();
        View settings = wall.findViewById(R.id.tvSettings);
        // The settings link becomes visible only after the wall has loaded what it needs, so the
        // test waits for that before tapping.
        waitUntil(() -> settings.getVisibility() == View.VISIBLE);
        tap(settings);
        NewChannelActivity edit = Robolectric.buildActivity(NewChannelActivity.class, nextStarted(wall)).setup().get();
        // The edit form fills its fields asynchronously. Waiting for the name News shows the form
        // has loaded, so the description change is not overwritten.
        waitUntil(() -> ((EditText) edit.findViewById(R.id.txt_channelName)).getText().toString().equals("News"));
        ((EditText) edit.findViewById(R.id.description)).setText("Company news");
        tap(done(edit));
        waitUntil(edit::isFinishing);
        // The backend holds the new description, and privacy is still organization after the save.
        assertEquals("Company news", backend.get("channels", "_id", id).get("description").getAsString());
        assertEquals("organization", backend.get("channels", "_id", id).get("privacy").getAsString());
    }

    @Test
    public void searchAWordFromTheFeedsTabInAllPeopleAndPostsThenOpenAChannelAndAPerson() throws Exception {
        // Picasso.get() takes its context from this provider, so it is set up before any screen is
        // built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Seeds one matching person, two posts of which only the first contains "bake", a channel
        // Bakers and a group Bake club.
        user("u4", "Ravi Baker");
        post("Bake sale on Friday", "u2", 1);
        post("Lunch at noon", "u2", 2);
        String bakers = channel("Bakers", "u1").get("_id").getAsString();
        group("Bake club", "open", "u1");
        // Starts from the landing screen and selects its feeds tab, whose toolbar carries the
        // Search action. idle lets the tab's content attach.
        mobi.calrono.app.landing.CalronoLandingFragmentActivity home =
                Robolectric.buildActivity(mobi.calrono.app.landing.CalronoLandingFragmentActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.landing_navigation))
                .setSelectedItemId(R.id.landing_tab_feeds);
        idle();
        tap(withText(home.findViewById(R.id.landing_toolbar), "Search"));
        CalronoSearchActivity search = Robolectric.buildActivity(CalronoSearchActivity.class, nextStarted(home)).setup().get();
        // Types "bake" and waits out the search box's pause so the query is sent.
        typeSearch(search, "bake");
        RecyclerView all = search.feedFragment.getView().findViewById(R.id.recycler_view);
        // Eight rows: a People header and Ravi Baker, a Posts header and the bake-sale post, a
        // Channels header and Bakers, and a Groups header and Bake club. Lunch at noon does not
        // match.
        waitUntil(() -> all.getAdapter().getItemCount() == 8);
        assertEquals("People | Ravi Baker | Posts | B | Bob | 14-12-2026 10:01:00 | Bake sale on Friday | 0 | 0 | Channels | Bakers | Groups | Bake club",
                shown(lay(all)));

        com.google.android.material.tabs.TabLayout tabs = search.findViewById(R.id.tab);
        // Tab 1 is People, and tab 2 below is Posts. Each of these tabs holds only its own kind of
        // match.
        tap(tabs.getTabAt(1).view);
        RecyclerView people = search.globalSearchFragment.getView().findViewById(R.id.usersList);
        waitUntil(() -> people.getAdapter().getItemCount() == 1);
        assertEquals("Ravi Baker", name(lay(people).getChildAt(0)));
        tap(tabs.getTabAt(2).view);
        RecyclerView posts = search.postFragment.getView().findViewById(R.id.recyclerView);
        waitUntil(() -> posts.getAdapter().getItemCount() == 1);
        assertEquals("Bake sale on Friday", ((TextView) lay(posts).getChildAt(0).findViewById(R.id.text)).getText().toString());

        tap(tabs.getTabAt(0).view);
        // Back on the All tab, the list is laid out again and scrolled so the Bakers row exists as
        // a view before it is found by its text.
        all.requestLayout();
        all.scrollToPosition(5);
        idle();
        // The tap goes to the text's parent, the row, which carries the click.
        tap((View) withText(all, "Bakers").getParent());
        Intent open = nextStarted(search);
        assertEquals(ChannelDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The opened channel screen receives Bakers' id as _id.
        assertEquals(bakers, open.getStringExtra("_id"));

        tap(tabs.getTabAt(1).view);
        // The page slides in as frames are drawn, which Robolectric leaves to the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll lets the pager settle on the People page so its first row can be tapped.
        search.viewPager.computeScroll();
        tap(people.getChildAt(0));
        Intent profile = nextStarted(search);
        assertEquals(mobi.calrono.appsv2.UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the person's id, u4, as _id.
        assertEquals("u4", profile.getStringExtra("_id"));
    }

    /** Types into the search box of the screen's bar, then lets its pause pass. */
    static void typeSearch(android.app.Activity screen, String word) {
        // The search box lives in the window's bar, so it is looked up from the decor view.
        EditText box = screen.getWindow().getDecorView().findViewById(R.id.search_src_text);
        // Tapping first gives the box focus, as a user would, before the text is set.
        tap(box);
        box.setText(word);
        // 500 ms of looper time lets the search box's delayed search run before the caller reads
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void thePollsTabOfASearchTurnedWithTheScreenFindsTheWordSearchedNext() throws Exception {
        // Two polls are seeded with Yes and No options. Only "Bake off?" contains the word bake.
        for (String question : new String[]{"Bake off?", "Lunch?"}) {
            JsonObject poll = post(question, "u2", 1);
            poll.addProperty("type", "poll");
            poll.addProperty("question", question);
            poll.add("options", JsonParser.parseString("[{_id:'o1',text:'Yes'},{_id:'o2',text:'No'}]"));
        }
        // Action search opens the full search screen with its tabs.
        org.robolectric.android.controller.ActivityController<CalronoSearchActivity> screen = Robolectric.buildActivity(CalronoSearchActivity.class,
                new Intent(app, CalronoSearchActivity.class).putExtra("action", "search")).setup();
        // recreate() rebuilds the screen as a configuration change would. The test then checks
        // that the rebuilt Polls tab still receives and runs a search.
        screen.recreate();
        // Tab index 4 is Polls.
        tap(((com.google.android.material.tabs.TabLayout) screen.get().findViewById(R.id.tab)).getTabAt(4).view);
        // The Polls fragment is found by type among the manager's fragments, because its position
        // there is not fixed after recreation.
        mobi.calrono.appsv2.PollFeedFragment polls = (mobi.calrono.appsv2.PollFeedFragment) screen.get().getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof mobi.calrono.appsv2.PollFeedFragment).findFirst().get();
        RecyclerView list = polls.requireView().findViewById(R.id.recyclerView);
        // Before any word is searched, both polls are listed.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // The word reaches the turned Polls tab as the search screen hands it one.
        polls.feedsViewModel.searchQuery.postValue("bake");
        // The wait needs two things: a request under feeds/search/ that carried bake, and the list
        // narrowed from 2 polls to 1.
        waitUntil(() -> sent("feeds/search/").contains("bake") && list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void thePeopleTabOfASearchTurnedWithTheScreenFindsTheWordSearchedNext() throws Exception {
        user("u4", "Ravi Baker");
        org.robolectric.android.controller.ActivityController<CalronoSearchActivity> screen = Robolectric.buildActivity(CalronoSearchActivity.class,
                new Intent(app, CalronoSearchActivity.class).putExtra("action", "search")).setup();
        screen.recreate();
        // The turned screen keeps every tab alive. The People tab is read without being selected, as selecting it
        // there fails on the screen's own People list, one never shown.
        UsersFragment people = (UsersFragment) screen.get().getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof UsersFragment).findFirst().get();
        RecyclerView list = people.requireView().findViewById(R.id.usersList);
        // Four people are listed before any word is searched, and bake should leave only Ravi
        // Baker.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // The word reaches the turned People tab as the search screen hands it one.
        people.searchQuery.setValue("bake");
        people.viewModel.dataSourceFactory.dataSource.invalidate();
        // As with polls, the search request must carry the word, and the list must narrow to one
        // person.
        waitUntil(() -> sent("feeds/search/").contains("bake") && list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ravi Baker", name(lay(list).getChildAt(0)));
    }

    @Test
    public void searchTheChannelsFollowedFromMoreChannels() throws Exception {
        // Rowers and Runners are seeded with u1 and Row boats with u2. The search list is expected
        // to hold 2 channels before typing and only Rowers after "row".
        channel("Rowers", "u1");
        channel("Runners", "u1");
        channel("Row boats", "u2");
        ChannelListActivity list = openFromMore(R.id.channels, ChannelListActivity.class);
        // The channel list's toolbar Search action starts CalronoSingleSearchActivity.
        tap(withText(list.findViewById(R.id.tool_bar), "Search"));
        CalronoSingleSearchActivity search = Robolectric.buildActivity(CalronoSingleSearchActivity.class, nextStarted(list)).setup().get();
        RecyclerView grid = search.findViewById(R.id.list);
        waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        typeSearch(search, "row");
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        // Splitting on " | " keeps the first text shown in the row, the channel name.
        assertEquals("Rowers", shown(lay(grid).getChildAt(0)).split(" \\| ")[0]);
    }

    @Test
    public void groupsCreateDetailWithMembersAndAdminsJoinAndLeave() throws Exception {
        // Starting from the groups list, its add button opens the group form.
        GroupsListActivity groups = openFromMore(R.id.groups, GroupsListActivity.class);
        groups.findViewById(R.id.fab_btn).performClick();
        NewGroupActiviy create = Robolectric.buildActivity(NewGroupActiviy.class, nextStarted(groups)).setup().get();
        ((EditText) create.findViewById(R.id.groupName)).setText("Climbers");
        // Chooses open, direct join and the everyone option before the first done press.
        create.findViewById(R.id.rbOpen).performClick();
        create.findViewById(R.id.direct_join).performClick();
        create.findViewById(R.id.rbEveryone).performClick();
        // The first done press moves the form on to choosing people rather than saving, so the
        // members list appears next.
        create.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        idle();
        RecyclerView people = create.findViewById(R.id.usersList);
        // Two people are offered, with Bob first. Tapping him adds u2 beside the creator.
        waitUntil(() -> people.getAdapter() != null && people.getAdapter().getItemCount() == 2);
        assertEquals("Bob", name(lay(people).getChildAt(0)));
        people.getChildAt(0).performClick();
        // The second done press saves the group, and the form finishes.
        create.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        waitUntil(create::isFinishing);
        JsonObject climbers = backend.find("groups", "name", "Climbers").get(0);
        // Members are stored as u1 then u2, and only u1 is an admin.
        assertEquals("[\"u1\",\"u2\"]", climbers.get("members").toString());
        assertEquals("[\"u1\"]", climbers.get("admins").toString());
        // After saving, the form opens GroupsFeedsActivity for the new group's _id.
        Intent feed = nextStarted(create);
        assertEquals(GroupsFeedsActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(climbers.get("_id").getAsString(), feed.getStringExtra("_id"));
        // A post from u2 is tied to the new group through groupId.
        post("First climb on Sunday", "u2", 1).addProperty("groupId", climbers.get("_id").getAsString());
        GroupsFeedsActivity groupFeed = Robolectric.buildActivity(GroupsFeedsActivity.class, feed).setup().get();
        RecyclerView groupPosts = groupFeed.findViewById(R.id.recyclerView);
        // An admin's group feed starts with the row to write a post.
        waitUntil(() -> groupPosts.getAdapter() != null && groupPosts.getAdapter().getItemCount() == 2);
        // Row 1 holds the post because row 0 is the row for writing a post.
        assertEquals("First climb on Sunday", ((TextView) lay(groupPosts).getChildAt(1).findViewById(R.id.text)).getText().toString());

        GroupsDetailActivity detail = Robolectric.buildActivity(GroupsDetailActivity.class,
                new Intent(app, GroupsDetailActivity.class).putExtra("_id", feed.getStringExtra("_id"))).setup().get();
        // membersFragment and its view are created later than the screen, so each is checked for
        // null before its list is read.
        waitUntil(() -> detail.membersFragment != null && detail.membersFragment.getView() != null
                && ((RecyclerView) detail.membersFragment.getView().findViewById(R.id.usersList)).getAdapter().getItemCount() == 2);
        assertEquals("2 members", ((TextView) detail.findViewById(R.id.tv_members_count)).getText().toString());
        // The admin badge is visible because the signed-in user created the group.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_admin).getVisibility());
        RecyclerView memberList = lay(detail.membersFragment.getView().findViewById(R.id.usersList));
        assertEquals("Ann", name(memberList.getChildAt(0)));
        assertEquals("Bob", name(memberList.getChildAt(1)));

        // Hikers is open and has u2 as its only member, so its detail shows "1 member".
        JsonObject hikers = group("Hikers", "open", "u2");
        String id = hikers.get("_id").getAsString();
        GroupsDetailActivity screen = Robolectric.buildActivity(GroupsDetailActivity.class,
                new Intent(app, GroupsDetailActivity.class).putExtra("_id", id)).setup().get();
        TextView members = screen.findViewById(R.id.tv_members_count);
        waitUntil(() -> members.getText().toString().equals("1 member"));
        assertEquals("Hikers", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());

        // Join comes from the screen's overflow menu. u1 is appended after u2, and the count turns
        // to 2 members.
        chooseFromMoreMenu(screen, "Join");
        waitUntil(() -> members.getText().toString().equals("2 members"));
        assertEquals("2 members", members.getText().toString());
        assertEquals("[\"u2\",\"u1\"]", backend.get("groups", "_id", id).get("members").toString());

        // Exiting asks for confirmation. Once it is confirmed, the screen finishes and only u2
        // remains a member.
        chooseFromMoreMenu(screen, "Exit from group");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals("[\"u2\"]", backend.get("groups", "_id", id).get("members").toString());

        // "My groups" holds only the group the user is in; the one left shows under explore.
        GroupsListActivity lists = Robolectric.buildActivity(GroupsListActivity.class).setup().get();
        // The list's fragments are read by position: index 0 holds the user's groups and index 1
        // holds explore.
        GroupListFragment mine = (GroupListFragment) lists.getSupportFragmentManager().getFragments().get(0);
        GroupListFragment explore = (GroupListFragment) lists.getSupportFragmentManager().getFragments().get(1);
        // Each list must hold one group: Climbers, which the user created, and Hikers, which the
        // user left.
        waitUntil(() -> mine.adapter.getItemCount() == 1 && explore.adapter.getItemCount() == 1);
        assertEquals("Climbers", mine.adapter.getCurrentList().get(0).getName());
        assertEquals("Hikers", explore.adapter.getCurrentList().get(0).getName());
    }

    @Test
    public void eventsCreateListDetailAndAnswerGoing() throws Exception {
        // Seeds a channel pinned with sport and music. The tag picker later shows two tags, and
        // the second one, music, is chosen.
        channel("Runners", "u1").add("pins", ids("sport", "music"));
        // Turns on attendance in the stored user's feeds event settings before the form opens. The
        // mark-attendance switch is used later.
        PrefsHelper.putJson(app, "userDetails_acc1", PrefsHelper.getJson(app, "userDetails_acc1").put("settings", new JSONObject()
                .put("feeds", new JSONObject().put("event_conf", new JSONObject().put("attendance_enabled", true)))));
        EventsListActivity events = openFromMore(R.id.events, EventsListActivity.class);
        events.findViewById(R.id.fab_btn).performClick();
        NewEventActivity create = Robolectric.buildActivity(NewEventActivity.class, nextStarted(events)).setup().get();
        ((EditText) create.findViewById(R.id.eventName)).setText("Bake sale");
        ((EditText) create.findViewById(R.id.eventDescription)).setText("Cakes for the school");
        // With location permission granted, tapping the location field starts a map screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        create.findViewById(R.id.eventLocation).performClick();
        Intent map = nextStarted(create);
        // The map's answer is handed back with result code 1 and a JSON place: Hall, 2 School Rd,
        // at latitude 1.5 and longitude 2.5.
        shadowOf(create).receiveResult(map, 1, new Intent().putExtra("data", new JSONObject().put("name", "Hall")
                .put("location", "2 School Rd").put("latitude", 1.5).put("longitude", 2.5).toString()));
        tap(create.findViewById(R.id.txt_lbltag));
        Intent pickTags = nextStarted(create);
        assertEquals(mobi.calrono.app.CalronoTagsActivity.class.getName(), pickTags.getComponent().getClassName());
        mobi.calrono.app.CalronoTagsActivity tags = Robolectric.buildActivity(mobi.calrono.app.CalronoTagsActivity.class, pickTags).setup().get();
        RecyclerView tagList = tags.findViewById(R.id.tagsList);
        // Two tag rows are expected, sport and music.
        waitUntil(() -> tagList.getChildCount() == 2);
        tap(tagList.getChildAt(1).findViewById(R.id.tagTxt));
        tap(done(tags));
        // The picker's own result Intent is fed back to the form, so what it returned is what the
        // form receives.
        shadowOf(create).receiveResult(pickTags, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        // Only the picked tag, music, shows in the form.
        assertEquals("music", shown(create.findViewById(R.id.tagsHolder)));

        tap(create.findViewById(R.id.switch_mark_attendance));
        // The add icon opens a people picker for attendance owners. Bob is first and is picked.
        tap(create.findViewById(R.id.iv_add));
        Intent pickOwners = nextStarted(create);
        UserSelectionActivity owners = Robolectric.buildActivity(UserSelectionActivity.class, pickOwners).setup().get();
        RecyclerView people = owners.findViewById(R.id.usersList);
        waitUntil(() -> people.getChildCount() == 2);
        assertEquals("Bob", name(people.getChildAt(0)));
        tap(people.getChildAt(0));
        tap(done(owners));
        shadowOf(create).receiveResult(pickOwners, Activity.RESULT_OK, shadowOf(owners).getResultIntent());
        // The two owners read apart: the second name starts clear of the first.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup ownerRows = create.findViewById(R.id.user_list);
        View me = ownerRows.getChildAt(0).findViewById(R.id.tv_label), bob = ownerRows.getChildAt(1).findViewById(R.id.tv_label);
        int[] meAt = new int[2], bobAt = new int[2];
        me.getLocationInWindow(meAt);
        bob.getLocationInWindow(bobAt);
        assertEquals("Bob", ((TextView) bob).getText().toString());
        // The check passes when Bob's label sits lower than the first label, or starts at least 8
        // px past the first label's right edge.
        assertTrue(bobAt[1] > meAt[1] || bobAt[0] >= meAt[0] + me.getWidth() + 8);
        create.getWindow().getDecorView().findViewById(R.id.menuItemText).performClick();
        waitUntil(create::isFinishing);
        // The saved event is owned by u1, stores the address from the map result, and has pins set
        // to music.
        JsonObject made = backend.find("events", "name", "Bake sale").get(0);
        assertEquals("u1", made.getAsJsonObject("user").get("_id").getAsString());
        assertEquals("2 School Rd", made.getAsJsonObject("location").get("address").getAsString());
        assertEquals("[\"music\"]", made.get("pins").toString());
        // Bob, u2, is the second attendance owner, at index 1, after the entry at index 0.
        assertEquals("u2", made.getAsJsonArray("attendance_owners").get(1).getAsJsonObject().get("_id").getAsString());
        // Saving opens EventDetailsActivity with the new event's _id.
        Intent opened = nextStarted(create);
        assertEquals(EventDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(made.get("_id").getAsString(), opened.getStringExtra("_id"));

        // Picnic is seeded with 2 and Old party with -2. The first list must then hold Bake sale
        // and Picnic, and the second only Old party.
        event("Picnic", 2);
        event("Old party", -2);
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        waitUntil(() -> eventLists(list).size() == 2 && eventLists(list).get(0).getAdapter().getItemCount() == 2
                && eventLists(list).get(1).getAdapter().getItemCount() == 1);
        RecyclerView upcoming = lay(eventLists(list).get(0));
        assertEquals(2, upcoming.getAdapter().getItemCount());
        assertTrue(shown(lay(eventLists(list).get(1)).getChildAt(0)).contains("Old party"));
        // Row order in the first list is not assumed. Picnic is taken from whichever of the two
        // rows shows it.
        View picnic = shown(upcoming.getChildAt(0)).contains("Picnic") ? upcoming.getChildAt(0) : upcoming.getChildAt(1);
        assertTrue(shown(picnic).contains("Picnic"));

        picnic.performClick();
        Intent open = nextStarted(list);
        EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class, open).setup().get();
        TextView name = screen.findViewById(R.id.eventName);
        waitUntil(() -> name.getText().toString().equals("Picnic"));
        assertEquals("Picnic", name.getText().toString());

        // The status control opens a popup menu. Its listener is called with the going item
        // directly instead of by a tap on the menu.
        screen.findViewById(R.id.ll_status).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.going));
        String eventId = open.getStringExtra("_id");
        waitUntil(() -> backend.get("events", "_id", eventId).has("going")
                && backend.get("events", "_id", eventId).get("going").toString().contains("u1"));
        // going ends as u2 then u1, so u1 is appended after the attendee already there.
        assertEquals("[\"u2\",\"u1\"]", backend.get("events", "_id", eventId).get("going").toString());
        waitUntil(() -> ((TextView) screen.findViewById(R.id.action)).getText().toString().equals("Going"));
        assertEquals("Going", ((TextView) screen.findViewById(R.id.action)).getText().toString());
    }

    @Test
    public void checkInAtAnEventFromItsDetailWithTheDevicesFix() throws Exception {
        // Standup is seeded with 0 and a location of 12.97, 77.59. It already lists u1 as going
        // and has a public Meeting event type. The stored user is also marked as a manager.
        JsonObject standup = event("Standup", 0);
        standup.getAsJsonObject("location").addProperty("latitude", 12.97);
        standup.getAsJsonObject("location").addProperty("longitude", 77.59);
        standup.getAsJsonArray("going").add("u1");
        standup.add("event_type", JsonParser.parseString("{\"_id\":\"t1\",\"name\":\"Meeting\",\"type\":\"public\"}"));
        PrefsHelper.putJson(app, "userDetails_acc1", PrefsHelper.getJson(app, "userDetails_acc1").put("isManager", "1"));
        EventsListActivity list = openFromMore(R.id.events, EventsListActivity.class);
        waitUntil(() -> eventLists(list).size() == 2 && eventLists(list).get(0).getAdapter().getItemCount() == 1);
        lay(eventLists(list).get(0)).getChildAt(0).performClick();
        EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class, nextStarted(list)).setup().get();
        View checkin = screen.findViewById(R.id.checkin_btn);
        // The check-in button is visible for this event and user.
        waitUntil(() -> checkin.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, checkin.getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        checkin.performClick();
        // Fused location (Play services) can't run here: the fix goes to the screen's listener as
        // GeoFenceLocator's location callback hands it on.
        android.location.Location fix = new android.location.Location("fused");
        // The fix lies within 0.0001 degree of the event's coordinates in both directions.
        fix.setLatitude(12.9701);
        fix.setLongitude(77.5901);
        // GeoFenceLocator keeps the listener in a private field, so reflection reads it to reach
        // the screen's GeoFenceListener.
        java.lang.reflect.Field listener = mobi.calrono.app.systemapps.attendance.GeoFenceLocator.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((mobi.calrono.appsv2.GeoFenceListener) listener.get(screen.geoFenceLocator)).onLocationChanged(fix);
        String id = standup.get("_id").getAsString();
        waitUntil(() -> backend.get("events", "_id", id).has("checkins"));
        // The first check-in records u1 and the fix's latitude, 12.9701, within 0.00001.
        JsonObject done = backend.get("events", "_id", id).getAsJsonArray("checkins").get(0).getAsJsonObject();
        assertEquals("u1", done.get("user").getAsString());
        assertEquals(12.9701, done.get("latitude").getAsDouble(), 0.00001);

        // The going row opens the checked-in users list, which should show one person.
        tap(screen.findViewById(R.id.ll_are_going));
        EventUsersCheckinActivity checkedIn = Robolectric.buildActivity(EventUsersCheckinActivity.class, nextStarted(screen)).setup().get();
        RecyclerView people = checkedIn.findViewById(R.id.usersList);
        waitUntil(() -> people.getChildCount() == 1);
        assertEquals("Ann", name(people.getChildAt(0)));
    }

    @Test
    public void aGuestSeesNoInviteOnSomeoneElsesEvent() throws Exception {
        // The event is seeded without changing its owner. In the owner test below, user _id is set
        // to u1 and invite appears.
        event("Picnic", 2);
        EventsListActivity list = openFromMore(R.id.events, EventsListActivity.class);
        waitUntil(() -> eventLists(list).size() == 2 && eventLists(list).get(0).getAdapter().getItemCount() == 1);
        lay(eventLists(list).get(0)).getChildAt(0).performClick();
        EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class, nextStarted(list)).setup().get();
        TextView name = screen.findViewById(R.id.eventName);
        waitUntil(() -> name.getText().toString().equals("Picnic"));
        // isShown is false when the view or any of its parents is not visible.
        assertFalse(screen.findViewById(R.id.invite).isShown());
    }

    @Test
    public void anEventsOwnerInvitesPeopleAndSeesItsPhotos() throws Exception {
        JsonObject picnic = event("Picnic", 2);
        // Making u1 the owner is the one change from the guest test above.
        picnic.getAsJsonObject("user").addProperty("_id", "u1");
        String id = picnic.get("_id").getAsString();
        JsonObject photo = post("Our spot", "u2", 1);
        // A post with two image links is tied to the event through eventId, so its Photos tab
        // should show 2 images.
        photo.addProperty("eventId", id);
        photo.add("images", ids("http://127.0.0.1:9/a.jpg", "http://127.0.0.1:9/b.jpg"));
        EventsListActivity list = openFromMore(R.id.events, EventsListActivity.class);
        waitUntil(() -> eventLists(list).size() == 2 && eventLists(list).get(0).getAdapter().getItemCount() == 1);
        lay(eventLists(list).get(0)).getChildAt(0).performClick();
        EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class, nextStarted(list)).setup().get();
        View invite = screen.findViewById(R.id.invite);
        waitUntil(() -> invite.getVisibility() == View.VISIBLE);
        tap(invite);
        Intent pickPeople = nextStarted(screen);
        UserSelectionActivity pick = Robolectric.buildActivity(UserSelectionActivity.class, pickPeople).setup().get();
        RecyclerView people = pick.findViewById(R.id.usersList);
        waitUntil(() -> people.getChildCount() == 2);
        // Cara is the second person offered and is picked. The invited list becomes just u3.
        assertEquals("Cara", name(people.getChildAt(1)));
        tap(people.getChildAt(1));
        tap(done(pick));
        shadowOf(screen).receiveResult(pickPeople, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        waitUntil(() -> backend.get("events", "_id", id).has("invited"));
        assertEquals("[\"u3\"]", backend.get("events", "_id", id).get("invited").toString());

        // The event detail's tabs have the id tabLayout, while the group detail below uses tab.
        RecyclerView grid = photos(screen, R.id.tabLayout);
        waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void aGroupsAdminRenamesItChangesAndDeletesItsPictureAndSeesItsPhotos() throws Exception {
        // Hikers has u1 and u2 as members, and everyone may post in it.
        JsonObject hikers = group("Hikers", "open", "u1", "u2");
        hikers.addProperty("feed_create_scope", "everyone");
        String id = hikers.get("_id").getAsString();
        JsonObject photo = post("Summit", "u2", 1);
        photo.addProperty("groupId", id);
        photo.add("images", ids("http://127.0.0.1:9/a.jpg"));
        GroupsListActivity groups = openFromMore(R.id.groups, GroupsListActivity.class);
        // The first fragment of the groups list shows the user's own groups, and Hikers is
        // expected as its only row.
        RecyclerView mine = groups.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.list);
        waitUntil(() -> mine.getChildCount() == 1);
        tap(mine.getChildAt(0));
        GroupsDetailActivity screen = Robolectric.buildActivity(GroupsDetailActivity.class, nextStarted(groups)).setup().get();
        TextView name = screen.findViewById(R.id.tv_name);
        waitUntil(() -> name.getText().toString().equals("Hikers"));

        // Edit comes from the overflow menu and opens the group form already filled with the
        // group.
        chooseFromMoreMenu(screen, "Edit");
        Intent edit = nextStarted(screen);
        NewGroupActiviy form = Robolectric.buildActivity(NewGroupActiviy.class, edit).setup().get();
        EditText groupName = form.findViewById(R.id.groupName);
        // Waiting for the name to load keeps the change from being overwritten when the form fills
        // in.
        waitUntil(() -> groupName.getText().toString().equals("Hikers"));
        groupName.setText("Hill walkers");
        tap(done(form));
        waitUntil(form::isFinishing);
        assertEquals("Hill walkers", backend.get("groups", "_id", id).get("name").getAsString());

        // Image-read permission is granted before the picture is changed.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        tap(screen.findViewById(R.id.profilePic));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.update_picture));
        // The picker answers with a content uri. The next started screen is the cropper, whose
        // answer carries the cropped file uri.
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/1")));
        android.net.Uri cropped = android.net.Uri.parse("file:///cache/hikers.jpg");
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK, new Intent().putExtra(
                com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT, new com.theartofdev.edmodo.cropper.CropImage.ActivityResult(cropped, null)));
        waitUntil(() -> backend.get("groups", "_id", id).has("profile_pic_original"));
        // The group's profile_pic_original is stored as the cropped uri's string form.
        assertEquals(cropped.toString(), backend.get("groups", "_id", id).get("profile_pic_original").getAsString());

        tap(screen.findViewById(R.id.profilePic));
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Delete picture asks for confirmation, and the dialog's Delete button is tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_picture));
        tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));
        // Both the original and the thumbnail picture fields are removed from the group.
        waitUntil(() -> !backend.get("groups", "_id", id).has("profile_pic_original"));
        assertFalse(backend.get("groups", "_id", id).has("profile_pic_thumbnail"));

        // The group's Photos tab shows the one image from the seeded post.
        RecyclerView grid = photos(screen, R.id.tab);
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    /** Taps the screen's third tab, Photos, and returns its grid. */
    static RecyclerView photos(androidx.fragment.app.FragmentActivity screen, int tabs) {
        // Index 2 is the third tab.
        tap(((com.google.android.material.tabs.TabLayout) screen.findViewById(tabs)).getTabAt(2).view);
        // The grid comes from the first attached ProfileImagesFragment, found by type. get()
        // throws if there is none.
        return screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProfileImagesFragment).findFirst().get().requireView().findViewById(R.id.imageList);
    }

    @Test
    public void aNewEventsPrivateChoiceSitsBesidePublic() throws Exception {
        // Feed1Activity with type event is the events list that the add button works from.
        mobi.calrono.app.feeds.Feed1Activity events = Robolectric.buildActivity(mobi.calrono.app.feeds.Feed1Activity.class,
                new Intent(app, mobi.calrono.app.feeds.Feed1Activity.class).putExtra("type", "event")).setup().get();
        tap(events.findViewById(R.id.fab_btn));
        // 300 ms of looper time lets the tap start the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        mobi.calrono.app.feeds.NewEventActivity create = Robolectric.buildActivity(mobi.calrono.app.feeds.NewEventActivity.class,
                nextStarted(events)).setup().get();
        android.widget.RadioButton choice = create.findViewById(R.id.rdPrivate);
        tap(choice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Tapping the private choice checks it and shows the invite section.
        assertTrue(choice.isChecked());
        assertEquals(View.VISIBLE, create.findViewById(R.id.inviteLayout).getVisibility());
    }

    @Test
    public void searchChannelsAndGroupsToPickOneAndPeopleByName() throws Exception {
        channel("Rowers", "u1");
        channel("Runners", "u1");
        channel("Cooks", "u1", "u2");
        group("Rowing club", "open", "u1");
        group("Hikers", "open", "u1");
        group("Row boats", "open", "u2");
        // Action select opens the search screen to pick one channel or group.
        CalronoSearchActivity search = Robolectric.buildActivity(CalronoSearchActivity.class,
                new Intent(app, CalronoSearchActivity.class).putExtra("action", "select")).setup().get();
        RecyclerView channels = search.channelListFragment.getView().findViewById(R.id.list);
        RecyclerView groups = search.groupListFragment.getView().findViewById(R.id.list);
        // Two of the three seeded channels and two of the three seeded groups are expected before
        // typing.
        waitUntil(() -> channels.getAdapter().getItemCount() == 2 && groups.getAdapter().getItemCount() == 2);
        assertEquals(2, channels.getAdapter().getItemCount());

        // Typing "row" and running 300 ms of looper time leaves Rowers and Rowing club.
        search.searchEditText.setText("row");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(() -> channels.getAdapter().getItemCount() == 1 && groups.getAdapter().getItemCount() == 1);
        assertEquals("Rowers", shown(lay(channels).getChildAt(0)).split(" \\| ")[0]);
        assertEquals("Rowing club", shown(lay(groups).getChildAt(0)).split(" \\| ")[0]);
        // In select mode, tapping a channel finishes the screen at once.
        channels.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        // The result code is 1, and the result carries the chosen channel's _id.
        assertEquals(1, shadowOf(search).getResultCode());
        assertEquals(backend.find("channels", "name", "Rowers").get(0).get("_id").getAsString(),
                shadowOf(search).getResultIntent().getStringExtra("_id"));

        // Type users opens the single search screen for people.
        CalronoSingleSearchActivity people = Robolectric.buildActivity(CalronoSingleSearchActivity.class,
                new Intent(app, CalronoSingleSearchActivity.class).putExtra("type", "users")).setup().get();
        RecyclerView found = people.findViewById(R.id.usersList);
        // Three people are listed before typing.
        waitUntil(() -> found.getAdapter().getItemCount() == 3);
        // "bo" and 500 ms of looper time leave only Bob.
        people.searchEditText.setText("bo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> found.getAdapter().getItemCount() == 1);
        assertEquals("Bob", name(lay(found).getChildAt(0)));
    }

    @Test
    public void myFeedsListTheWallNewestFirstAndATextPostOpensItsDetail() throws Exception {
        // Welcome is seeded with 2 and Hello all with 1. Welcome is expected at the top of the
        // wall.
        post("Hello all", "u2", 1);
        String welcome = post("Welcome", "u1", 2).get("_id").getAsString();
        MyFeedsActivity screen = openFromMore(R.id.myFeeds, MyFeedsActivity.class);
        RecyclerView wall = screen.findViewById(R.id.recyclerView);
        waitUntil(() -> wall.getAdapter() != null && wall.getAdapter().getItemCount() == 2);
        // The wall is laid out so its rows exist as child views before they are read by index.
        lay(wall);
        assertEquals("Welcome", ((TextView) wall.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("Hello all", ((TextView) wall.getChildAt(1).findViewById(R.id.text)).getText().toString());
        // Tapping a text post's text opens FeedItemDetail with that post's _id.
        wall.getChildAt(0).findViewById(R.id.text).performClick();
        Intent detail = nextStarted(screen);
        assertEquals(FeedItemDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(welcome, detail.getStringExtra("_id"));
    }
}
