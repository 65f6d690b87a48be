/*
 * Runs whole user jobs in the event attendance, leaderboard, member directory and inventory
 * screens against a Backend started before each test with the work, inventory, feeds, shell and
 * forms routes. Each test seeds Backend collections with insert, opens the screen the way the app
 * reaches it (HomeApps.open, an Intent the previous screen started, or a form field's result
 * flow), waits with waitFor until asynchronous loads have arrived, then taps views and checks
 * adapter counts, view texts and the rows the Backend stored. tap and shown require views to be
 * laid out and on screen first, so a test fails where a user could not reach a control. Form,
 * profile and menu steps reuse static helpers from other test classes.
 */
package mobi.calrono.app;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.calrono.app.MemberDirectory.MemberDirectory;
import mobi.calrono.app.MemberDirectory.MemberListActivity;
import mobi.calrono.app.eventAttendace.AddUserDialog;
import mobi.calrono.app.eventAttendace.EventAttendanceActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.inventory.InventoryActivity;
import mobi.calrono.app.landing.HomeApps;
import mobi.calrono.app.leaderboard.LeaderboardActivity;
import mobi.calrono.app.leaderboard.LeaderboardDetailsActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;
import mobi.calrono.backend.FormsRoutes;
import mobi.calrono.backend.InventoryRoutes;
import mobi.calrono.backend.ShellRoutes;
import mobi.calrono.backend.WorkRoutes;

/** The small work apps' jobs, each through its screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkJobsTest {

    private Context context;
    /**
     * Started anew in signIn for each test; the tests seed and read its collections and request
     * log through it.
     */
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        // The Backend starts before the account is stored, so it is running before any screen
        // sends a request.
        backend = Backend.start(WorkRoutes::register, InventoryRoutes::register, FeedsV2Routes::register, ShellRoutes::register, FormsRoutes::register);
        context = RuntimeEnvironment.getApplication();
        // One account object is stored three ways: as the current account id, as the user details
        // under "userDetails_acc1", and as the only entry of the accountDetails array.
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1").put("name", "Test User");
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray().put(account));
    }

    /**
     * Reads alternating key and value arguments; Number values are stored as JSON numbers and
     * every other value is cast to String. For example row("name", "Ann", "value", 300) gives
     * {"name":"Ann","value":300}. An odd argument count throws ArrayIndexOutOfBoundsException, and
     * a value that is neither a Number nor a String throws ClassCastException.
     */
    static JsonObject row(Object... pairs) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) row.addProperty((String) pairs[i], (Number) pairs[i + 1]);
            else row.addProperty((String) pairs[i], (String) pairs[i + 1]);
        }
        return row;
    }

    /** Taps the view as a user can: shown, with size and on Robolectric's phone screen (320x470dp). */
    public static void tap(View view) {
        // Advancing the looper 100 ms first runs pending layout and posted work, so the size and
        // position checks see the view as it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("not shown", view.isShown());
        assertTrue("no size", view.getWidth() > 0 && view.getHeight() > 0);
        // getGlobalVisibleRect is false when no part of the view falls inside the visible window,
        // which catches a view scrolled or laid out off screen.
        assertTrue("off screen", view.getGlobalVisibleRect(new Rect()));
        view.performClick();
    }

    /** The list as laid out on the screen. */
    static RecyclerView shown(Activity activity, int id) {
        // findViewHolderForAdapterPosition returns null for rows not yet bound, so callers go
        // through this layout pass before reading holders, and call it again after scrolling.
        RecyclerView list = activity.findViewById(id);
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    /**
     * Stores the attendee with an empty status and copies the generated _id into seq_id. The
     * returned object is the one the test later reads the status from, and it expects the app's
     * update to appear there.
     */
    JsonObject attendee(String event, String name) {
        JsonObject stored = backend.insert("attendees", row("event_id", event, "name", name, "type", "attendees", "status", ""));
        stored.addProperty("seq_id", stored.get("_id").getAsString());
        return stored;
    }

    /**
     * Event e1 has Ann and Bob, while the third attendee belongs to e2, so the list must show
     * exactly two. Marking Ann must store the status id "s1" on her row, and a guest added through
     * the dialog must appear first and be stored with type "participants".
     */
    @Test
    public void eventAttendanceListsAttendeesMarksOneAndAddsAGuest() throws Exception {
        JsonObject ann = attendee("e1", "Ann");
        attendee("e1", "Bob");
        attendee("e2", "Other event");
        // Gson's JsonParser reads this relaxed JSON with single quotes and unquoted keys; the
        // event app's _id "e1" ties it to the attendees seeded above.
        backend.insert("apps", com.google.gson.JsonParser.parseString(
                "{_id:'e1',accountId:'acc1',appname:'Town hall',type:'event_attendance',attendance_statuses:[{_id:'s1',name:'Attended'}]}").getAsJsonObject());
        // HomeApps.open finds the stored app by its name and must resolve this app to the
        // attendance screen.
        Intent intent = HomeApps.open("Town hall");
        assertEquals(EventAttendanceActivity.class.getName(), intent.getComponent().getClassName());
        EventAttendanceActivity activity = Robolectric.buildActivity(EventAttendanceActivity.class, intent).setup().visible().get();
        // Waiting on the adapter count before shown() makes sure the rows have loaded, not just
        // the layout.
        waitFor(() -> activity.getAdapter().getItemCount() == 2);
        RecyclerView list = shown(activity, R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann", ((TextView) first.findViewById(R.id.name)).getText().toString());

        // The status container holds a CheckBox for the app's single attendance status, labelled
        // with its name "Attended".
        CheckBox box = (CheckBox) ((ViewGroup) first.findViewById(R.id.status)).getChildAt(0);
        assertEquals("Attended", box.getText().toString());
        tap(box);
        // The waiter polls Ann's stored row until the status id "s1" is written, which shows the
        // tap reached the Backend.
        waitFor(() -> "s1".equals(ann.get("status").getAsString()));
        assertEquals("s1", ann.get("status").getAsString());

        // The add button is the action view of the options menu item with id done.
        View add = shadowOf(activity).getOptionsMenu().findItem(R.id.done).getActionView();
        tap(add);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog opened by the tap is found by its fragment tag "new_user".
        AddUserDialog dialog = (AddUserDialog) activity.getSupportFragmentManager().findFragmentByTag("new_user");
        dialog.getName().setText("Cara Guest");
        tap(dialog.getView().findViewById(R.id.addUser));
        waitFor(() -> activity.getAdapter().getItemCount() == 3);
        // The new guest is at position 0, so additions go to the head of the list.
        assertEquals("Cara Guest", activity.getAdapter().getUsers().get(0).getName());
        assertEquals(1, backend.find("attendees", "name", "Cara Guest").size());
        assertEquals("participants", backend.find("attendees", "name", "Cara Guest").get(0).get("type").getAsString());
    }

    /**
     * Of two boards only "Sales" belongs to acc1, so the grid must show one card. Its entries have
     * values 300, 900, 500 and 100, and the card must name Bob, the entry with the highest value
     * (900), as does the first place on the details screen.
     */
    @Test
    public void leaderboardRanksEntriesAndOpensOneBoardsDetails() throws Exception {
        String board = backend.insert("leaderboards", row("accountId", "acc1", "name", "Sales")).get("_id").getAsString();
        backend.insert("leaderboards", row("accountId", "acc2", "name", "Other account"));
        backend.insert("leaderboardEntries", row("boardId", board, "userId", "u2", "name", "Ann", "pic_color", "#336699", "value", 300));
        backend.insert("leaderboardEntries", row("boardId", board, "userId", "u3", "name", "Bob", "pic_color", "#336699", "value", 900));
        backend.insert("leaderboardEntries", row("boardId", board, "userId", "u4", "name", "Cara", "pic_color", "#336699", "value", 500));
        backend.insert("leaderboardEntries", row("boardId", board, "userId", "u1", "name", "Test User", "pic_color", "#336699", "value", 100));

        backend.insert("apps", row("_id", "lb", "accountId", "acc1", "appname", "Leaderboard", "type", "leaderboard"));
        Intent open = HomeApps.open("Leaderboard");
        assertEquals(LeaderboardActivity.class.getName(), open.getComponent().getClassName());
        LeaderboardActivity activity = Robolectric.buildActivity(LeaderboardActivity.class, open).setup().visible().get();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.gridView)).getAdapter() != null);
        RecyclerView grid = shown(activity, R.id.gridView);
        assertEquals(1, grid.getAdapter().getItemCount());
        View card = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sales", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("Bob", ((TextView) card.findViewById(R.id.name)).getText().toString());

        // Tapping the card must start LeaderboardDetailsActivity; Robolectric only records the
        // Intent, so the test starts that activity itself.
        tap(card);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeaderboardDetailsActivity.class.getName(), details.getComponent().getClassName());
        LeaderboardDetailsActivity detailsScreen = Robolectric.buildActivity(LeaderboardDetailsActivity.class, details).setup().visible().get();
        // The header turning visible marks the end of the details load.
        waitFor(() -> detailsScreen.findViewById(R.id.header).getVisibility() == View.VISIBLE);
        assertEquals("Bob", ((TextView) detailsScreen.findViewById(R.id.learder1Name)).getText().toString());
        assertEquals(View.VISIBLE, detailsScreen.findViewById(R.id.listHeader).getVisibility());
    }
    /**
     * Sales lists three member ids; only Dana joined within the last days (three days ago, in the
     * dd-MM-yyyy form the rows use), and the others in 2019. Support has no members. The directory
     * must show two sections: new members at position 0 holding only Dana, and group cards at
     * position 1 holding two cards, where the Sales card shows its member count 3.
     */
    @Test
    public void memberDirectoryShowsNewMembersAndGroupCardsAndSearchesAGroupsMembers() throws Exception {
        JsonObject sales = row("name", "Sales", "background_color", "#336699");
        sales.add("members", new com.google.gson.JsonArray());
        sales.getAsJsonArray("members").add(backend.insert("users", row("name", "Dana New", "pic_color", "#3366cc", "doj", java.time.LocalDate.now().minusDays(3).format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")))).get("_id"));
        sales.getAsJsonArray("members").add(backend.insert("users", row("name", "Ann Old", "pic_color", "#3366cc", "doj", "10-01-2019")).get("_id"));
        sales.getAsJsonArray("members").add(backend.insert("users", row("name", "Bob Old", "pic_color", "#3366cc", "doj", "10-02-2019")).get("_id"));
        backend.insert("groups", sales);
        backend.insert("groups", row("name", "Support", "background_color", "#996633"));

        MemberDirectory directory = Robolectric.buildActivity(MemberDirectory.class, new Intent(context, MemberDirectory.class))
                .setup().visible().get();
        waitFor(() -> ((RecyclerView) directory.findViewById(ViewIds.rv_member_directory)).getAdapter().getItemCount() == 2);
        RecyclerView sections = shown(directory, ViewIds.rv_member_directory);
        RecyclerView newMembers = sections.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.rv_new_members);
        assertEquals(1, newMembers.getAdapter().getItemCount());
        // Section 1 may not be bound after the first layout, so the test scrolls to it and lays
        // out again before reading its holder.
        sections.scrollToPosition(1);
        sections = shown(directory, ViewIds.rv_member_directory);
        RecyclerView cards = sections.findViewHolderForAdapterPosition(1).itemView.findViewById(ViewIds.rv_memberstat);
        assertEquals(2, cards.getAdapter().getItemCount());
        View salesCard = cards.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("3", ((TextView) salesCard.findViewById(ViewIds.memberStatValue)).getText().toString());

        // Tapping the Sales card must open MemberListActivity, which loads that group's three
        // members.
        tap(salesCard);
        Intent opened = shadowOf(directory).getNextStartedActivity();
        assertEquals(MemberListActivity.class.getName(), opened.getComponent().getClassName());
        MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class, opened).setup().visible().get();
        RecyclerView list = members.findViewById(ViewIds.rv_member_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());

        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                shadowOf(members).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Tapping the search icon expands the SearchView before the query is set; setQuery with
        // false only changes the text and does not submit.
        tap(members.findViewById(R.id.action_search));
        search.setQuery("old", false);
        // Advancing the clock 450 ms runs any delayed work posted by the query change before the
        // test waits for the narrowed list.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(450));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // Only "Ann Old" and "Bob Old" contain "old", and the last request the Backend logged must
        // carry that text as searchKey.
        assertEquals("old", backend.log.get(backend.log.size() - 1).string("searchKey"));
    }
    @Test
    public void aNewMemberInTheDirectoryOpensTheirProfile() throws Exception {
        // Feed routes and the user u2 come from NewFeedsJobsTest; setting u2's join date two days
        // back makes u2 a new member, so u2 is the first entry in the new members row.
        mobi.calrono.backend.FeedsRoutes.register(backend);
        mobi.calrono.app.newfeeds.NewFeedsJobsTest.ravi(backend);
        backend.get("users", "_id", "u2").addProperty("doj", java.time.LocalDate.now().minusDays(2).format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        MemberDirectory directory = Robolectric.buildActivity(MemberDirectory.class, new Intent(context, MemberDirectory.class))
                .setup().visible().get();
        waitFor(() -> ((RecyclerView) directory.findViewById(ViewIds.rv_member_directory)).getAdapter().getItemCount() > 0);
        RecyclerView newMembers = shown(directory, ViewIds.rv_member_directory).findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.rv_new_members);
        tap(newMembers.findViewHolderForAdapterPosition(0).itemView);
        mobi.calrono.appsv2.UserProfileActivity profile = mobi.calrono.app.newfeeds.NewFeedsJobsTest.profile(shadowOf(directory).getNextStartedActivity());
        // The profile's texts are listed in screen order, as NewFeedsJobsTest.texts collects them.
        assertEquals("[Ravi Kumar, Engineer, Builds the app, City, Pune, Hobbies, Chess]", mobi.calrono.app.newfeeds.NewFeedsJobsTest.texts(profile).toString());
    }

    /**
     * The two acc1 products Pen and Pad are listed, and the acc2 product is not. Pen is tapped
     * twice and Pad once, so the cart label shows 2 distinct products. The cart header shows 25 =
     * 10.5 × 2 + 4 × 1, the selling costs, with quantity 3. The form and the saved report show 19,
     * which equals the purchase costs 8 × 2 + 3 × 1.
     */
    @Test
    public void anInventoryFieldTakesTheCartOfProductsFromTheServerIntoTheRecord() throws Exception {
        JsonObject pen = row("accountId", "acc1", "name", "Pen", "sku", "P1");
        pen.add("batches", com.google.gson.JsonParser.parseString("[{\"_id\":\"b1\",\"sellingCost\":10.5,\"purchaseCost\":8,\"stock\":40}]"));
        JsonObject pad = row("accountId", "acc1", "name", "Pad", "sku", "P2");
        pad.add("batches", com.google.gson.JsonParser.parseString("[{\"_id\":\"b2\",\"sellingCost\":4,\"purchaseCost\":3,\"stock\":9}]"));
        backend.insert("products", pen);
        backend.insert("products", pad);
        backend.insert("products", row("accountId", "acc2", "name", "Other account's"));
        // A supplyChain field in "sale" and "cart" mode; tapping its row in a new record form
        // starts InventoryActivity for a result.
        JSONObject field = new JSONObject().put("_id", "f1").put("lbl", "Stock").put("type", "supplyChain")
                .put("mode", new JSONArray().put("sale").put("cart"));
        mobi.calrono.appsv2.FormJobsTest.storeApps(mobi.calrono.appsv2.FieldJobsTest.appWith(field));
        mobi.calrono.appsv2.AppFieldDisplyActivity app = mobi.calrono.appsv2.FormJobsTest.openApp("app1");
        mobi.calrono.appsv2.fieldviews.FormPageFragment form = mobi.calrono.appsv2.FormJobsTest.openNewRecordForm(app);
        // tapRow returns the Intent that was started for a result; the test builds
        // InventoryActivity from it, because Robolectric only records the start.
        org.robolectric.shadows.ShadowActivity.IntentForResult toStock = mobi.calrono.appsv2.FieldJobsTest.tapRow(app, form, 0);
        InventoryActivity activity = Robolectric.buildActivity(InventoryActivity.class, toStock.intent).setup().visible().get();
        waitFor(() -> activity.adapter != null && activity.adapter.getItemCount() == 2);
        RecyclerView products = shown(activity, R.id.recyclerView);
        assertEquals(2, products.getAdapter().getItemCount());
        assertEquals("10.5", ((TextView) products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.price)).getText().toString());
        tap(products.findViewHolderForAdapterPosition(0).itemView);
        tap(products.findViewHolderForAdapterPosition(0).itemView);
        tap(products.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("2", activity.cartLabel.getText().toString());

        tap(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_cart).getActionView());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cart = shown(activity, R.id.recycler);
        // Three rows: a summary header at position 0, then one row per distinct product.
        assertEquals(3, cart.getAdapter().getItemCount());
        View header = cart.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("25", ((TextView) header.findViewById(R.id.price)).getText().toString());
        assertEquals("3.0", ((TextView) header.findViewById(R.id.quantity)).getText().toString());
        assertEquals("2.0 items", ((TextView) header.findViewById(R.id.sku)).getText().toString());

        tap(activity.findViewById(R.id.done));
        // Robolectric does not return results between activities, so the cart's result code and
        // Intent are handed to the form's activity by hand.
        shadowOf(app).receiveResult(toStock.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals("3", mobi.calrono.appsv2.FieldJobsTest.shown(form, 0, R.id.totalQuantity));
        assertEquals("19.00", mobi.calrono.appsv2.FieldJobsTest.shown(form, 0, R.id.totalAmount));

        // Saving the record must send a report whose f1 value holds the cart totals and both
        // products.
        tap(app.findViewById(R.id.menuItemText));
        waitFor(() -> !backend.collection("reports").isEmpty());
        JsonObject stock = backend.collection("reports").get(0).getAsJsonObject("f1");
        assertEquals(3, stock.get("quantity").getAsInt());
        assertEquals(19, stock.get("total").getAsInt());
        assertEquals(19, stock.get("subTotal").getAsInt());
        assertEquals(2, stock.getAsJsonArray("products").size());
    }
    /**
     * The only acc1 filter is Brand; the three acc1 products have brands Acme, Zen and Acme, so
     * the options list must hold the two distinct brands, with Zen second. Picking Zen must narrow
     * the product list from 3 to Pad alone.
     */
    @Test
    public void aProductListsFilterOffersTheProductsBrandsAndNarrowsTheListToThePickedOne() throws Exception {
        backend.insert("product_filters", row("accountId", "acc1", "lbl", "Brand", "field_code", "brand"));
        for (String[] product : new String[][]{{"Pen", "Acme"}, {"Pad", "Zen"}, {"Ink", "Acme"}}) {
            JsonObject stored = row("accountId", "acc1", "name", product[0], "sku", product[0], "brand", product[1]);
            stored.add("batches", com.google.gson.JsonParser.parseString("[{\"_id\":\"b1\",\"sellingCost\":4,\"stock\":9}]"));
            backend.insert("products", stored);
        }
        backend.insert("products", row("accountId", "acc2", "name", "Other account's", "brand", "Other"));
        mobi.calrono.appsv2.FormJobsTest.storeApps(mobi.calrono.appsv2.FieldJobsTest.appWith(new JSONObject().put("_id", "f1")
                .put("lbl", "Stock").put("type", "supplyChain").put("mode", new JSONArray().put("sale").put("cart"))));
        mobi.calrono.appsv2.AppFieldDisplyActivity app = mobi.calrono.appsv2.FormJobsTest.openApp("app1");
        mobi.calrono.appsv2.fieldviews.FormPageFragment form = mobi.calrono.appsv2.FormJobsTest.openNewRecordForm(app);
        InventoryActivity activity = Robolectric.buildActivity(InventoryActivity.class,
                mobi.calrono.appsv2.FieldJobsTest.tapRow(app, form, 0).intent).setup().visible().get();
        waitFor(() -> activity.adapter != null && activity.adapter.getItemCount() == 3);

        // The Filter menu item starts InventoryFilterActivity for a result, which the test starts
        // from the recorded Intent.
        mobi.calrono.appsv2.ContactJobsTest.tapMenuItem(activity.findViewById(R.id.toolbar), "Filter");
        org.robolectric.shadows.ShadowActivity.IntentForResult toFilter = shadowOf(activity).getNextStartedActivityForResult();
        mobi.calrono.app.inventory.InventoryFilterActivity filter = Robolectric.buildActivity(
                mobi.calrono.app.inventory.InventoryFilterActivity.class, toFilter.intent).setup().visible().get();
        // isBusy must be false, so the check runs only after the filter screen has finished
        // loading its options.
        waitFor(() -> !filter.isBusy() && ((RecyclerView) filter.findViewById(R.id.optionList)).getAdapter().getItemCount() == 2);
        RecyclerView options = shown(filter, R.id.optionList);
        assertEquals("Brand", ((TextView) shown(filter, R.id.headerList).getChildAt(0).findViewById(R.id.lbl)).getText().toString());
        // getChildAt counts laid-out child views, not adapter positions; with two short rows both
        // are on screen, so child 1 is the second option.
        assertEquals("Zen", ((TextView) options.getChildAt(1).findViewById(R.id.lbl)).getText().toString());
        tap(options.getChildAt(1));
        tap(filter.findViewById(R.id.done));
        // As in the cart test, the filter's result is handed back to InventoryActivity by hand,
        // and that result must trigger the narrowed reload.
        shadowOf(activity).receiveResult(toFilter.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        waitFor(() -> activity.adapter.getItemCount() == 1);
        RecyclerView products = shown(activity, R.id.recyclerView);
        assertEquals("Pad", ((TextView) products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
    }

    /**
     * Two transactions belong to order o1 and one to o2. The list must show three rows: an order
     * header at position 0, named from the order object, and the two o1 sales. Tapping Sale 1 must
     * replace the list with three rows, the third being Ink, the second item of the Kit bundle.
     */
    @Test
    public void inventoryListsAnOrdersTransactionsAndShowsOnesDetailsWithItsBundleItems() throws Exception {
        JsonObject sale = row("accountId", "acc1", "orderId", "o1", "name", "Sale 1", "status", "done", "total", 30);
        sale.add("products", com.google.gson.JsonParser.parseString("[{\"_id\":\"p1\",\"name\":\"Pen\",\"batches\":[{\"quantity\":2,\"sellingCost\":5}]},"
                + "{\"_id\":\"k1\",\"name\":\"Kit\",\"type\":\"bundle\",\"items\":[{\"_id\":\"p2\",\"name\":\"Pad\"},{\"_id\":\"p3\",\"name\":\"Ink\"}]}]"));
        backend.insert("transactions", sale);
        backend.insert("transactions", row("accountId", "acc1", "orderId", "o1", "name", "Sale 2", "status", "open", "total", 12));
        backend.insert("transactions", row("accountId", "acc1", "orderId", "o2", "name", "Other order's"));
        java.util.UUID order = java.util.UUID.randomUUID();
        // The order object is put in PendingObjectStore under a random UUID, and only the UUID
        // travels as the sccUUID extra; the screen reads the order back by that key, so "Order 7"
        // shows in the header row.
        mobi.calrono.app.util.PendingObjectStore.put(order, new JSONObject().put("_id", "o1").put("name", "Order 7"));
        JSONObject field = new JSONObject().put("_id", "f1").put("mode", new JSONArray().put("sale"));
        InventoryActivity activity = Robolectric.buildActivity(InventoryActivity.class, new Intent(context, InventoryActivity.class)
                .putExtra("field", field.toString()).putExtra("sccUUID", order.toString())).setup().visible().get();
        waitFor(() -> activity.inventoryAdapter != null && activity.inventoryAdapter.getItemCount() == 3);
        RecyclerView transactions = shown(activity, R.id.recyclerView);
        assertEquals(3, transactions.getAdapter().getItemCount());
        assertEquals("Order 7", ((TextView) transactions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sku)).getText().toString());
        View first = transactions.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Sale 1", ((TextView) first.findViewById(R.id.name)).getText().toString());

        tap(first);
        // The details replace the rows of the same RecyclerView, so the list is laid out again
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView details = shown(activity, R.id.recyclerView);
        assertEquals(3, details.getAdapter().getItemCount());
        assertEquals("Ink", ((TextView) details.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.name)).getText().toString());
    }
}
