/*
 * The shared setup and tools of the feeds v2 tests. Before each test, signIn starts the Backend
 * with FeedsV2Routes, inserts users Ann (u1, with a token), Bob (u2) and Cara (u3), and stores u1
 * as the signed-in account acc1. Seeding helpers insert channels, groups, events and posts and
 * return the stored records, whose _id the tests read. waitUntil polls a condition while idling
 * the main looper, because Backend replies come back on other threads. The view helpers lay out
 * lists, read what is shown and reach menus and buttons.
 */
package mobi.calrono.app.feedsV2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;

/** The signed-in user, the server's data and the waits and looks the feeds v2 tests share. */
public abstract class FeedsV2TestBase {

    Context app;
    Backend backend;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new Backend is started for each test, so records and the request log do not carry over
        // between tests.
        backend = Backend.start(FeedsV2Routes::register);
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        // Only Ann, the signed-in user, gets a token.
        user("u1", "Ann").addProperty("token", "t1");
        user("u2", "Bob");
        user("u3", "Cara");
        // The app's stored user details point at u1 under account acc1.
        PrefsHelper.putJson(app, "userDetails_acc1", new JSONObject().put("accountId", "acc1").put("userId", "u1")
                .put("name", "Ann").put("token", "t1"));
    }

    JsonObject user(String id, String name) {
        // Every user belongs to account acc1 and has the same colour and an empty thumbnail.
        JsonObject user = new JsonObject();
        user.addProperty("_id", id);
        user.addProperty("name", name);
        user.addProperty("accountId", "acc1");
        user.addProperty("pic_color", "#3366cc");
        user.addProperty("profile_pic_thumbnail", "");
        return backend.insert("users", user);
    }

    /** A text post by the user, the seq_id giving its place on the wall. */
    JsonObject post(String text, String by, int seqId) {
        JsonObject post = new JsonObject();
        post.addProperty("type", "post");
        post.addProperty("text", text);
        // seq_id is stored as a string; by must name a user that is already inserted, because the
        // author's name is copied from the users record.
        post.addProperty("seq_id", String.valueOf(seqId));
        post.addProperty("createdAt", "14-12-2026 10:0" + seqId + ":00");
        post.addProperty("postedIn", "wall");
        JsonObject user = new JsonObject();
        user.addProperty("_id", by);
        user.addProperty("name", backend.get("users", "_id", by).get("name").getAsString());
        post.add("user", user);
        return backend.insert("posts", post);
    }

    /**
     * Needs at least one follower: the last one is made the sole admin, so channel("Runners",
     * "u1", "u2") has admin u2, and an empty list throws ArrayIndexOutOfBoundsException.
     */
    JsonObject channel(String name, String... followers) {
        JsonObject channel = new JsonObject();
        channel.addProperty("name", name);
        channel.add("followers_ids", ids(followers));
        channel.add("admins", ids(followers[followers.length - 1]));
        channel.addProperty("privacy", "public");
        return backend.insert("channels", channel);
    }

    /**
     * Needs at least one member: the first is made the sole admin, and join_type is always
     * direct_join.
     */
    JsonObject group(String name, String type, String... members) {
        JsonObject group = new JsonObject();
        group.addProperty("name", name);
        group.addProperty("group_type", type);
        group.addProperty("join_type", "direct_join");
        group.add("members", ids(members));
        group.add("admins", ids(members[0]));
        return backend.insert("groups", group);
    }

    JsonObject event(String name, int inDays) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss", java.util.Locale.US);
        // Starts inDays × 86,400,000 ms from now, with the multiply done in long, and ends
        // 7,200,000 ms (two hours) later, formatted in the default time zone. For example, inDays
        // 2 gives a start 172,800,000 ms ahead.
        long start = System.currentTimeMillis() + inDays * 86_400_000L;
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        event.addProperty("type", "event");
        event.addProperty("start_date", format.format(new java.util.Date(start)));
        event.addProperty("end_date", format.format(new java.util.Date(start + 7_200_000L)));
        JsonObject owner = new JsonObject();
        owner.addProperty("_id", "u2");
        owner.addProperty("name", "Bob");
        event.add("user", owner);
        JsonObject location = new JsonObject();
        location.addProperty("name", "Park");
        location.addProperty("address", "1 Main St");
        event.add("location", location);
        // Each event is owned by Bob, is set in Park, and starts with only u2 going.
        event.add("going", ids("u2"));
        return backend.insert("events", event);
    }

    static JsonArray ids(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    /**
     * Opens the group's more menu and calls its listener directly with the item whose title equals
     * label; it fails the test when no item has that title.
     */
    void chooseFromMoreMenu(GroupsDetailActivity screen, String label) {
        shadowOf(screen).clickMenuItem(R.id.menu_item_more);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(label)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError(label + " is not in the menu");
    }

    List<RecyclerView> eventLists(EventsListActivity screen) {
        List<RecyclerView> lists = new ArrayList<>();
        // Fragments without a view are skipped, so the result holds one list per shown fragment,
        // in the fragment manager's order.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null) lists.add(fragment.getView().findViewById(R.id.eventList));
        }
        return lists;
    }

    /** Types into a field as a user would, then lets the name check's 400 ms pause and its answer pass. */
    void type(android.app.Activity screen, int id, String text) throws InterruptedException {
        EditText field = screen.findViewById(id);
        field.setText(text);
        // Counts the logged requests first, so the wait below ends only once the check's request
        // has arrived.
        int before = backend.log.size();
        // Advances the looper clock by 500 ms, past the 400 ms pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> backend.log.size() > before);
        // The short sleep and idle let the reply that came back on another thread reach the field.
        Thread.sleep(100);
        idle();
    }

    String sent(String path) {
        StringBuilder out = new StringBuilder();
        // Concatenates, in log order, the bodies of every logged request whose path contains path;
        // the result is "" when none match. The match is by substring, so a prefix also matches
        // longer paths.
        synchronized (backend) {
            for (Backend.Request request : backend.log) {
                if (request.path.contains(path)) out.append(request.body);
            }
        }
        return out.toString();
    }

    /** Home's More tab: taps its entry and builds the screen the entry opens. */
    <T extends android.app.Activity> T openFromMore(int entry, Class<T> screen) {
        mobi.calrono.app.landing.CalronoLandingFragmentActivity home =
                Robolectric.buildActivity(mobi.calrono.app.landing.CalronoLandingFragmentActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.landing_navigation))
                .setSelectedItemId(R.id.landing_tab_more);
        idle();
        home.getSupportFragmentManager().findFragmentById(R.id.landing_container).requireView().findViewById(entry).performClick();
        Intent open = nextStarted(home);
        // Fails the test when the entry opens a screen other than the one asked for.
        org.junit.Assert.assertEquals(screen.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(screen, open).setup().get();
    }

    static Intent nextStarted(android.app.Activity screen) {
        // Takes the next Intent from the screen's queue of started activities, so each call
        // returns a later one.
        return shadowOf(screen).getNextStartedActivity();
    }

    static RecyclerView lay(RecyclerView list) {
        // Measures and lays out the list at exactly 1000 × 2000 px so that it creates its row
        // views; the tests also use this to reach the end of a short list, which asks for the next
        // page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static String name(View row) {
        // Reads the row's tvName text.
        return ((TextView) row.findViewById(R.id.tvName)).getText().toString();
    }

    static String shown(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // substring(3) drops the leading " | ", so the texts "Solo" and "Admin" give "Solo |
        // Admin", and a view with no text gives "".
        return out.length() == 0 ? "" : out.substring(3);
    }

    /**
     * Walks visible views depth-first and records non-empty text, leaving out Buttons and the
     * whole subtree of any view that is not VISIBLE.
     */
    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Brings the view into sight as a user scrolls to it, then taps it (shown, sized, on screen). */
    static void tap(View view) {
        // Idles first so that pending layout has run before the view's size is read.
        shadowOf(Looper.getMainLooper()).idle();
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        mobi.calrono.app.WorkJobsTest.tap(view);
    }

    /** The Done of a screen's toolbar. */
    static View done(android.app.Activity screen) {
        return screen.getWindow().getDecorView().findViewById(R.id.menuItemText);
    }

    /** The view inside root that shows the text. */
    static View withText(View root, String text) {
        // Searches depth-first, root included, and returns the first TextView whose text equals
        // text, or null.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with 25 ms sleeps, about 10 s, and does not throw on timeout, so
        // the assertion that follows reports the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // The final idle applies anything posted by the last check.
        idle();
    }
}
