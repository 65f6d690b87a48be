/*
 * Checks rules of the attendance, member, cart, leaderboard and product screens on Robolectric,
 * each backed by an in-process backend. The rules are unchecking a mark, refusing a blank guest,
 * filtering and paging attendees, ending the spinner on failure, the empty search text, per-group
 * cart totals and the top-three header. Before each test, signIn starts a fresh backend and stores
 * one signed-in account, acc1 with user u1. Tests seed rows with backend.insert, build the screen,
 * and poll with waitFor until the list reaches the expected state, because loads finish
 * asynchronously. The backend's request log counts the requests served, so an unchanged size shows
 * that no request went out.
 */
package mobi.calrono.app;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static mobi.calrono.app.WorkJobsTest.shown;
import static mobi.calrono.app.WorkJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.MemberDirectory.MemberListActivity;
import mobi.calrono.app.eventAttendace.AddUserDialog;
import mobi.calrono.app.eventAttendace.AttendanceStatus;
import mobi.calrono.app.eventAttendace.EventAttendanceActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.inventory.InventoryActivity;
import mobi.calrono.app.leaderboard.LeaderboardDetailsActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;
import mobi.calrono.backend.InventoryRoutes;
import mobi.calrono.backend.WorkRoutes;

/** The rules the small work apps' jobs rest on: attendance marks and guests, searches, cart groups, leader rows. */
@RunWith(RobolectricTestRunner.class)
public class WorkRulesTest {

    /**
     * Application context, used to build intents and to write the sign-in preferences.
     */
    private Context context;
    /**
     * Started fresh for every test; tests insert rows into it, replace its routes and read its
     * request log.
     */
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        // Registers the work, inventory and feeds route sets on a new backend before any screen is
        // built.
        backend = Backend.start(WorkRoutes::register, InventoryRoutes::register, FeedsV2Routes::register);
        context = RuntimeEnvironment.getApplication();
        // The user id u1 is reused by the leaderboard test as a row id, so that row is the
        // signed-in user's.
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1").put("name", "Test User");
        // All three preferences are written before any activity is built: acc1 as the current
        // account, its details under a key built from that id, and a list holding it as the only
        // account.
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray().put(account));
    }

    /**
     * Opens one event's attendance screen with a single status, id s1 named Attended.
     * setup().visible() runs the lifecycle to resumed and attaches the window, so the list lays
     * out rows that the tests can read.
     */
    private EventAttendanceActivity attendance(String event) {
        AttendanceStatus attended = new AttendanceStatus();
        attended.setId("s1");
        attended.setName("Attended");
        ArrayList<AttendanceStatus> statuses = new ArrayList<>();
        statuses.add(attended);
        return Robolectric.buildActivity(EventAttendanceActivity.class, new Intent(context, EventAttendanceActivity.class)
                .putExtra("_id", event).putParcelableArrayListExtra("attendance_status", statuses)).setup().visible().get();
    }

    @Test
    public void uncheckingAnAttendanceMarkClearsItAndABlankGuestNameIsRefused() throws Exception {
        // Ann is stored already marked s1, with seq_id set to her own _id; the test later reads
        // the returned row to see her status change.
        JsonObject ann = backend.insert("attendees", row("event_id", "e1", "name", "Ann", "type", "attendees", "status", "s1"));
        ann.addProperty("seq_id", ann.get("_id").getAsString());
        EventAttendanceActivity activity = attendance("e1");
        waitFor(() -> activity.getAdapter().getItemCount() == 1);
        // Only one row is loaded, so position 0 is Ann, and the first child of her status group is
        // the box for s1.
        View first = shown(activity, R.id.list).findViewHolderForAdapterPosition(0).itemView;
        CheckBox box = (CheckBox) ((ViewGroup) first.findViewById(R.id.status)).getChildAt(0);
        assertEquals(true, box.isChecked());
        // Clicking the checked box unchecks it; the wait polls the stored row until its status is
        // the empty string.
        box.performClick();
        waitFor(() -> ann.get("status").getAsString().isEmpty());
        assertEquals("", ann.get("status").getAsString());

        // The done item's action view opens the guest sheet; idling the main looper runs the
        // fragment transaction, so the sheet can be found by its tag new_user.
        shadowOf(activity).getOptionsMenu().findItem(R.id.done).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddUserDialog dialog = (AddUserDialog) activity.getSupportFragmentManager().findFragmentByTag("new_user");
        // A name made only of spaces must count as blank: the enter-name toast, no new request and
        // still one row.
        dialog.getName().setText("   ");
        // Request count before the tap; the same count afterwards means the tap sent nothing.
        int served = backend.log.size();
        dialog.getView().findViewById(R.id.addUser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.enter_user_name), ShadowToast.getTextOfLatestToast());
        assertEquals(served, backend.log.size());
        assertEquals(1, activity.getAdapter().getItemCount());
    }

    @Test
    public void searchingAttendeesReplacesTheListWithTheMatches() throws Exception {
        // Three attendees with no status. The text "an" keeps Ann and Anita regardless of case and
        // drops Bob, leaving 2 rows with Anita second.
        for (String name : new String[]{"Ann", "Bob", "Anita"}) {
            JsonObject stored = backend.insert("attendees", row("event_id", "e1", "name", name, "type", "attendees", "status", ""));
            stored.addProperty("seq_id", stored.get("_id").getAsString());
        }
        EventAttendanceActivity activity = attendance("e1");
        waitFor(() -> activity.getAdapter().getItemCount() == 3);
        // Setting the text alone starts the filter; nothing is submitted.
        activity.getSearchEditText().setText("an");
        waitFor(() -> activity.getAdapter().getItemCount() == 2);
        assertEquals(2, activity.getAdapter().getItemCount());
        assertEquals("Anita", activity.getAdapter().getUsers().get(1).getName());
    }

    @Test
    public void theAddGuestSheetOutlivesARotationAndStillAddsTheGuest() throws Exception {
        // Built without a status list; the guest here needs no status.
        ActivityController<EventAttendanceActivity> controller = Robolectric.buildActivity(EventAttendanceActivity.class,
                new Intent(context, EventAttendanceActivity.class).putExtra("_id", "e1")).setup().visible();
        // The sheet is opened before the rebuild, so its fragment already sits in the manager when
        // the activity is recreated.
        shadowOf(controller.get()).getOptionsMenu().findItem(R.id.done).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as a rotation does. The sheet must be
        // fetched again from the new fragment manager, and its add button must reach the new
        // screen's adapter.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        EventAttendanceActivity activity = controller.get();
        AddUserDialog dialog = (AddUserDialog) activity.getSupportFragmentManager().findFragmentByTag("new_user");
        dialog.getName().setText("Cara Guest");
        dialog.getView().findViewById(R.id.addUser).performClick();
        waitFor(() -> activity.getAdapter().getItemCount() == 1);
        assertEquals("Cara Guest", activity.getAdapter().getUsers().get(0).getName());
        // Exactly one stored attendee with that name, so the guest was sent to the backend once.
        assertEquals(1, backend.find("attendees", "name", "Cara Guest").size());
    }

    @Test
    public void theNextPageOfAttendeesIsAnnouncedAsInsertedRows() throws Exception {
        // Twelve attendees against a first load of ten. The next page brings the last two,
        // announced as one insert starting at 10 with count 2.
        for (int i = 0; i < 12; i++) {
            JsonObject stored = backend.insert("attendees", row("event_id", "e1", "name", "Guest " + i, "type", "attendees", "status", ""));
            stored.addProperty("seq_id", stored.get("_id").getAsString());
        }
        EventAttendanceActivity activity = attendance("e1");
        waitFor(() -> activity.getAdapter().getItemCount() == 10);
        List<int[]> inserted = new ArrayList<>();
        // Registered only after the first page, so it records nothing but what the next page
        // announces.
        activity.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(new int[]{start, count});
            }
        });
        // Scrolling to position 9, the last loaded row, is what brings the next page in this test.
        shown(activity, R.id.list).scrollToPosition(9);
        shown(activity, R.id.list);
        waitFor(() -> activity.getAdapter().getItemCount() == 12);
        assertEquals(1, inserted.size());
        assertEquals(10, inserted.get(0)[0]);
        assertEquals(2, inserted.get(0)[1]);
    }

    @Test
    public void aMemberPageThatFailsOrIsRefusedStopsTheSpinner() throws Exception {
        // An empty answer cannot be read, so the request fails as it does without a network.
        backend.route("POST", "feeds/members/", r -> "");
        MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class, new Intent(context, MemberListActivity.class)
                .putExtra("type", "group").putExtra("_id", "g1").putExtra("name", "Sales")).setup().visible().get();
        waitFor(() -> members.progressBar.getVisibility() == View.GONE);
        assertEquals(View.GONE, members.progressBar.getVisibility());

        // Second case: the route throws a 500 failure, and a new screen must also end with its
        // progress bar gone.
        backend.route("POST", "feeds/members/", r -> {
            throw new Backend.Fail(500, "server down");
        });
        MemberListActivity again = Robolectric.buildActivity(MemberListActivity.class, new Intent(context, MemberListActivity.class)
                .putExtra("type", "group").putExtra("_id", "g1").putExtra("name", "Sales")).setup().visible().get();
        waitFor(() -> again.progressBar.getVisibility() == View.GONE);
        assertEquals(View.GONE, again.progressBar.getVisibility());
    }

    @Test
    public void aMemberSearchWithNoMatchShowsTheEmptySearchText() throws Exception {
        // Group Sales holds a single member, Ann Lee, stored as a user whose _id goes into the
        // group's members array.
        JsonObject sales = row("name", "Sales");
        sales.add("members", new com.google.gson.JsonArray());
        sales.getAsJsonArray("members").add(backend.insert("users", row("name", "Ann Lee", "pic_color", "#3366cc")).get("_id"));
        String group = backend.insert("groups", sales).get("_id").getAsString();
        MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class, new Intent(context, MemberListActivity.class)
                .putExtra("type", "group").putExtra("_id", group).putExtra("name", "Sales")).setup().visible().get();
        RecyclerView list = members.findViewById(ViewIds.rv_member_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The first load ends with its next page's (empty) answer; a user types once the list has loaded.
        waitFor(() -> "all_loaded".equals(members.newMemberListAdapter.getNetworkState()));
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                shadowOf(members).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // "zed" matches no member; passing false types the query without submitting it.
        search.setQuery("zed", false);
        // Moves the main clock 450 ms so that work the typed query posted with a delay can run
        // before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        waitFor(() -> members.findViewById(ViewIds.empty_search_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, members.findViewById(ViewIds.empty_search_text).getVisibility());
    }

    @Test
    public void theCartTotalsEachFilterGroupApartAndDropsProductsWithNoQuantity() throws Exception {
        // The field offers two offline filters, tools then paper, which is the order of the cart's
        // groups asserted below.
        JSONObject field = new JSONObject().put("_id", "f1").put("mode", new JSONArray().put("cart"))
                .put("config", new JSONObject().put("offline_filters", new JSONArray()
                        .put(new JSONObject().put("_id", "tools").put("lbl", "Tools"))
                        .put(new JSONObject().put("_id", "paper").put("lbl", "Paper"))));
        InventoryActivity activity = Robolectric.buildActivity(InventoryActivity.class,
                new Intent(context, InventoryActivity.class).putExtra("field", field.toString())).setup().visible().get();
        // Tools totals 2 x 30 = 60 for the Saw plus 1 x 100 = 100 for the Drill, giving 160; the
        // Pad in paper has quantity 0.
        activity.cart.put(new JSONObject("{\"_id\":\"p1\",\"name\":\"Saw\",\"filterKey\":\"tools\",\"batches\":[{\"quantity\":2,\"sellingCost\":30}]}"));
        activity.cart.put(new JSONObject("{\"_id\":\"p2\",\"name\":\"Drill\",\"filterKey\":\"tools\",\"batches\":[{\"quantity\":1,\"sellingCost\":100}]}"));
        activity.cart.put(new JSONObject("{\"_id\":\"p3\",\"name\":\"Pad\",\"filterKey\":\"paper\",\"batches\":[{\"quantity\":0,\"sellingCost\":4}]}"));
        // The cart list has four rows: the Tools header, Saw, Drill, then the Paper header at
        // position 3. The Pad, with no quantity, is left out.
        activity.openCart(new android.os.Bundle(), true);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView cart = shown(activity, R.id.recycler);
        assertEquals(4, cart.getAdapter().getItemCount());
        View tools = cart.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tools", ((TextView) tools.findViewById(R.id.name)).getText().toString());
        assertEquals("160", ((TextView) tools.findViewById(R.id.price)).getText().toString());
        View paper = cart.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Paper", ((TextView) paper.findViewById(R.id.name)).getText().toString());
        // Paper reads 0.0 items because its only product had no quantity, and p3 is also removed
        // from the cart's items.
        assertEquals("0.0 items", ((TextView) paper.findViewById(R.id.sku)).getText().toString());
        assertFalse(activity.cart.getItems().containsKey("p3"));
    }

    @Test
    public void aLeaderInTheTopThreeGetsNoPinnedRow() throws Exception {
        // Four people ranked 1 to 4 with values 100 down to 97; u1, the signed-in user, is ranked
        // first.
        JSONArray data = new JSONArray();
        String[] ids = {"u1", "u2", "u3", "u4"};
        for (int i = 0; i < ids.length; i++) {
            data.put(new JSONObject().put("_id", ids[i]).put("name", "Person " + i).put("pic_color", "#336699")
                    .put("data", new JSONObject().put("value", 100 - i).put("sNo", i + 1)));
        }
        LeaderboardDetailsActivity details = Robolectric.buildActivity(LeaderboardDetailsActivity.class,
                new Intent(context, LeaderboardDetailsActivity.class).putExtra("data", new JSONObject().put("name", "Sales").put("data", data).toString()))
                .setup().visible().get();
        // With u1 in the top three, the header shows, the list header stays gone, and the first
        // leader's name reads the "you" string instead of Person 0.
        waitFor(() -> details.findViewById(R.id.header).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.listHeader).getVisibility());
        assertEquals(details.getString(R.string.you), ((TextView) details.findViewById(R.id.learder1Name)).getText().toString());
    }

    @Test
    public void searchingProductsSendsTheSearchKeyAndListsTheMatches() throws Exception {
        // Three products for acc1, each with one batch priced 1; "penc" matches only Pencil.
        for (String name : new String[]{"Pen", "Pencil", "Pad"}) {
            JsonObject product = row("accountId", "acc1", "name", name);
            product.add("batches", JsonParser.parseString("[{\"sellingCost\":1}]"));
            backend.insert("products", product);
        }
        InventoryActivity activity = Robolectric.buildActivity(InventoryActivity.class, new Intent(context, InventoryActivity.class)
                .putExtra("field", new JSONObject().put("_id", "f1").put("mode", new JSONArray().put("cart")).toString())).setup().visible().get();
        waitFor(() -> activity.adapter != null && activity.adapter.getItemCount() == 3);
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query; the 800 ms idle lets delayed work run before the list is
        // expected to hold one row.
        search.setQuery("penc", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor(() -> activity.adapter.getItemCount() == 1);
        assertEquals(1, activity.adapter.getItemCount());
        // The last logged request carried the typed text as its searchKey.
        assertEquals("penc", backend.log.get(backend.log.size() - 1).string("searchKey"));
    }
}
