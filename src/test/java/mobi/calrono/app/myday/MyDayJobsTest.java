/*
 * Drives the home screen's My Day tab, its More tab, the on-leave details screen and the MIS
 * dashboard under Robolectric, against a Backend that each test seeds with insert. The @Before
 * method starts the backend with the My Day, shell and forms routes, stores the signed-in account
 * in preferences and seeds three users and two leaves for today; each test adds its own records,
 * builds the landing activity and waits with waitFor for the adapter's models or a card to appear.
 * Cards are found by laying the RecyclerView out at a large fixed size and reading titles and item
 * rows. Started activities are read from the shadow application or activity, and some are then
 * built from those Intents to follow the flow onward.
 */
package mobi.calrono.app.myday;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.HomeApps;
import mobi.calrono.app.leaderboard.LeaderboardActivity;
import mobi.calrono.app.misdashboard.DashboardActivity;
import mobi.calrono.app.systemapps.messaging.MessagesInbox;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsRoutes;
import mobi.calrono.backend.FormsRoutes;
import mobi.calrono.backend.MyDayRoutes;
import mobi.calrono.backend.ShellRoutes;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

/** The My Day and MIS dashboard jobs, driven through the app against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyDayJobsTest {

    /**
     * Both are set again in signIn before every test, so each test starts with a freshly started
     * backend.
     */
    private Application app;
    private Backend backend;
    /**
     * Formatted once per test instance in the default time zone; it is the date of the seeded
     * leaves and joinings, and the value the on-leave details row is expected to show.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Before
    public void signIn() throws Exception {
        // Only these three route sets answer at first; tests that need feeds register FeedsRoutes
        // themselves before the screen that calls them.
        backend = Backend.start(MyDayRoutes::register, ShellRoutes::register, FormsRoutes::register);
        app = RuntimeEnvironment.getApplication();
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1").put("name", "Asha Rao").put("token", "t1");
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(app, "accountDetails", new JSONArray().put(account));
        // substring(4) keeps the -MM-dd part of today, so the birthday falls on today's month and
        // day in another year and Asha is expected on the Birthdays card.
        JsonObject asha = json("_id", "u1", "accountId", "acc1", "token", "t1", "name", "Asha Rao", "birthday", "1990" + today.substring(4));
        // Added separately because json only stores string values, while this flag is a boolean.
        asha.addProperty("attendance", true);
        backend.insert("users", asha);
        // Ravi joined today and is expected under New members; the user who joined years ago is
        // not.
        backend.insert("users", json("_id", "u2", "name", "Ravi Kumar", "designations", "Engineer", "joined", today));
        backend.insert("users", json("_id", "u3", "name", "Old Hand", "joined", "2020-01-01"));
        // Only the approved leave is expected to count: Team updates reads On leave today 1 and
        // the details screen lists Ravi alone, although the pending leave is also for today.
        backend.insert("leaves", json("user_id", "u2", "status", "approved", "from_date", today, "to_date", today, "session", "full"));
        backend.insert("leaves", json("user_id", "u3", "status", "pending", "from_date", today, "to_date", today, "session", "full"));
    }

    @Test
    public void myDayShowsTheDaysCardsAndTheyOpenTheirAreas() throws Exception {
        // A leave of the signed-in user, which the My leaves card shows as type, from and to
        // dates, and status.
        backend.insert("leaves", json("user_id", "u1", "leave_type", "Casual", "status", "pending", "from_date", "2030-01-02", "to_date", "2030-01-03"));
        backend.insert("quotes", json("text", "Well begun is half done", "by", "Aristotle"));
        backend.insert("posts", json("text", "Town hall at five"));

        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        // Eight is the number of cards in the expected list below; waiting for that count keeps
        // the check from running while models are still arriving.
        waitFor(() -> myDay.adapter.models != null && myDay.adapter.models.size() == 8);
        RecyclerView list = myDay.requireView().findViewById(R.id.main_recyclerview);
        // Laying the list out far taller than any screen makes the RecyclerView create a child for
        // every card, so the loop can read them all.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        List<String> titles = new ArrayList<>();
        View attendance = null;
        View onLeaveRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            String title = ((TextView) card.findViewById(R.id.cardTitle)).getText().toString();
            titles.add(title + ": " + rows(card));
            if (title.equals("Attendance")) attendance = card;
            // The first item row of Team updates is the on-leave row tapped at the end.
            if (title.equals("Team updates")) onLeaveRow = ((ViewGroup) card.findViewById(R.id.cardItems)).getChildAt(0);
        }
        // No profile fields are set here, so the profile card reads 0%.
        assertEquals("[Attendance: [], My leaves: [Casual  2030-01-02 - 2030-01-03  pending], Team updates: [On leave today  1],"
                + " Quote of the day: [Well begun is half done, - Aristotle], Birthdays: [Asha Rao], New members: [Ravi Kumar],"
                + " Recent posts: [Town hall at five], Complete your profile: [Your profile is 0% complete]]", titles.toString());

        attendance.performClick();
        // getNextStartedActivity takes the Intent off the queue, so the next call returns the
        // activity the on-leave row starts.
        assertEquals(AttendanceMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        onLeaveRow.performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(MydayOnLeaveDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("on_leave_today", details.getStringExtra("_id"));
    }

    @Test
    public void onTheLastDayOfAHolidayMyDayLeavesOutTheAttendanceCard() throws Exception {
        // Holiday dates use the dd-MM-yyyy form the leave area caches, unlike the yyyy-MM-dd today
        // field.
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        long dayMs = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        // The account's holiday, as the leave area caches it, ends today; the user last logged out before it.
        JSONObject harvest = new JSONObject().put("name", "Harvest").put("from_date", day.format(new Date(now - 2 * dayMs))).put("to_date", day.format(new Date(now)));
        PrefsHelper.putString(app, "holidayProfiles_acc1", new JSONArray().put(new JSONObject().put("_id", "hp1").put("holidays", new JSONArray().put(harvest))).toString());
        String before = day.format(new Date(now - 3 * dayMs));
        // The last login and logout are on one day, three days ago, before the holiday began.
        AppDatabase.getInstance(app).saveBreakups(new JSONArray().put(new JSONObject().put("action", "login").put("action_time", before + " 09:00:00.000"))
                .put(new JSONObject().put("action", "logout").put("action_time", before + " 18:00:00.000")), "acc1", true);

        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        // Waits until the cards are laid out; the titles are then read straight from the list, and
        // the expected list has no Attendance card.
        card(myDay, "Birthdays");
        RecyclerView list = myDay.requireView().findViewById(R.id.main_recyclerview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cardTitle)).getText().toString());
        assertEquals("[Team updates, Birthdays, New members, Complete your profile]", titles.toString());
    }

    @Test
    public void theProfileCardShowsHowCompleteYourProfileIsAndOpensIt() throws Exception {
        // Gives u1 one profile field before My Day loads; with that field the card reads 33%.
        backend.get("users", "_id", "u1").addProperty("bio", "Runs the office");
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        View card = card(myDay, "Complete your profile");
        assertEquals("[Your profile is 33% complete]", rows(card).toString());
        tap(card);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(mobi.calrono.appsv2.UserProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("u1", open.getStringExtra("_id"));

        // Your own profile stores your profile row; My Day's next load reads it for the card.
        FeedsRoutes.register(backend);
        Robolectric.buildActivity(mobi.calrono.appsv2.UserProfileActivity.class, open).setup();
        // Followers are set once the profile screen has stored the feeds row for u1, which the
        // second My Day load reads.
        waitFor(() -> CalronoDBTools.getInstance(app).feedsDao().getByUserId("u1").getFollowers() != null);
        home.finish();
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The previous handler is kept so it can be put back once the second load has been
        // checked.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on any thread during the second load are collected instead of going to the
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        CalronoLandingFragmentActivity again = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        card = card((CalronoMyDayFragment) again.getSupportFragmentManager().findFragmentById(R.id.landing_container), "Complete your profile");
        assertEquals("[Your profile is 33% complete]", rows(card).toString());
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Compared as a string so a failure prints every exception that was collected.
        assertEquals("[]", thrown.toString());
    }

    @Test
    public void myDayShowsTheOfflineRecordsCardForAnAccountWithOfflineApps() throws Exception {
        // An app of type app for the account; with it the model map gains an offline_sync entry
        // and the Offline records card appears.
        backend.insert("apps", json("_id", "visits", "appname", "Field visits", "accountId", "acc1", "type", "app"));
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        waitFor(() -> myDay.adapter.getModelMap() != null && myDay.adapter.getModelMap().get("offline_sync") != null);
        View card = card(myDay, "Offline records");
        assertEquals("[" + app.getString(R.string.myday_offline_sync) + "]", rows(card).toString());
    }

    @Test
    public void pendingActionsCardListsTheReportsWaitingForTheUserAndOpensThem() throws Exception {
        // Two reports in the same workflow app: rep7 is assigned to the signed-in user, rep8 to
        // someone else, so the card is expected to count one.
        backend.insert("workflow_apps", json("_id", "claims", "name", "Expense claims"));
        JsonObject taxi = json("app_id", "claims", "report_id", "rep7", "assigned_to", "u1", "status", "pending", "at", "02-01-2030 09:00:00");
        taxi.add("by", json("name", "Ravi Kumar"));
        taxi.add("summary_values", com.google.gson.JsonParser.parseString("[{v:'Taxi'},{v:'450'}]"));
        backend.insert("workflow_reports", taxi);
        backend.insert("workflow_reports", json("app_id", "claims", "report_id", "rep8", "assigned_to", "u3", "status", "pending", "at", "03-01-2030 09:00:00"));

        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        // allWfAppsProcessed is awaited so the count in the title is the final one, not one taken
        // while apps are still being read.
        waitFor(() -> myDay.adapter.getModelMap() != null && myDay.adapter.getModelMap().get("pending_actions") != null
                && ((mobi.calrono.app.myday.data.models.MyDayPendingActionsModel) myDay.adapter.getModelMap().get("pending_actions")).allWfAppsProcessed);
        RecyclerView list = myDay.requireView().findViewById(R.id.main_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        View card = null;
        // The card is found by its inner list, since its title carries the count and would not
        // match a fixed text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.pendingActionsList) != null) card = list.getChildAt(i);
        }
        assertEquals("Pending actions (1)", ((TextView) card.findViewById(R.id.cardTitle)).getText().toString());
        RecyclerView reports = card.findViewById(R.id.pendingActionsList);
        reports.measure(0, 0);
        // The inner list is laid out on its own so its report rows exist as children.
        reports.layout(0, 0, 1000, 400);
        assertEquals(1, reports.getChildCount());
        View report = reports.getChildAt(0);
        assertEquals("Expense claims", ((TextView) report.findViewById(R.id.app_name)).getText().toString());
        // field1 and field2 show the two summary values in order, and name shows who assigned the
        // report.
        assertEquals("Taxi 450 Assigned by: Ravi Kumar", ((TextView) report.findViewById(R.id.field1)).getText() + " "
                + ((TextView) report.findViewById(R.id.field2)).getText() + " " + ((TextView) report.findViewById(R.id.name)).getText());

        // The report section opens that report, passing its id, the workflow app code and the
        // account as JSON in notification_data.
        report.findViewById(R.id.ll_reportSection).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppFieldDisplyActivity.class.getName(), opened.getComponent().getClassName());
        JSONObject payload = new JSONObject(opened.getStringExtra("notification_data"));
        assertEquals("rep7 workflow acc1", payload.getString("_id") + " " + payload.getString("app_code") + " " + payload.getString("accountId"));
        // The app name section opens the app itself, identified by its appId extra.
        report.findViewById(R.id.ll_appNameSection).performClick();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppFieldDisplyActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("claims", opened.getStringExtra("appId"));
    }

    @Test
    public void theShortcutsCardShowsTheAccountsAppsInTheAppsSheetAndOneOpensItsArea() throws Exception {
        // Inserted before Expenses, yet the card below lists Expenses first, so the order shown is
        // not the order the server holds.
        backend.insert("apps", json("_id", "lb", "accountId", "acc1", "appname", "Leaderboard", "type", "leaderboard"));
        backend.insert("apps", json("_id", "a1", "accountId", "acc1", "appname", "Expenses"));
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        // pull brings the account's apps to the device; the wait that follows holds until both are
        // stored.
        HomeApps.pull(home);
        waitFor(() -> AppDatabase.getInstance(app).getApps("acc1").length() == 2);
        // Selecting the My Day tab again returns the fragment that now shows in the landing
        // container.
        CalronoMyDayFragment myDay = myDayTab(home);
        waitFor(() -> myDay.adapter.getModelMap() != null && myDay.adapter.getModelMap().get("shortcut") != null);
        View card = card(myDay, "Shortcuts");
        assertEquals("[Expenses, Leaderboard]", rows(card).toString());

        // A tap on the card title opens the apps sheet under the tag apps; idling lets the
        // fragment transaction run.
        card.findViewById(R.id.cardTitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppsBottomSheetFragment sheet = (AppsBottomSheetFragment) home.getSupportFragmentManager().findFragmentByTag("apps");
        assertEquals("Shortcuts", ((TextView) sheet.requireView().findViewById(R.id.titleText)).getText().toString());
        RecyclerView apps = sheet.requireView().findViewById(R.id.appsRecyclerView);
        apps.measure(0, 0);
        apps.layout(0, 0, 1000, 1000);
        // Position 1 of the sheet is Leaderboard, the same order as on the card.
        View leaderboard = apps.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Leaderboard", ((TextView) leaderboard.findViewById(R.id.appName)).getText().toString());
        leaderboard.performClick();
        // The sheet starts the area from the activity, so its Intent is read from the activity's
        // shadow rather than the application's.
        assertEquals(LeaderboardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClaimOfTheReimbursementCardIsApprovedAndTheCardShowsItsNewStatus() throws Exception {
        backend.insert("apps", claimsApp());
        // Only c1 is assigned to the signed-in user; c2 is assigned to u3, and the card is
        // expected to show c1 alone.
        backend.insert("reimbursements", json("_id", "c1", "app_id", "claims", "assigned_to", "u1", "name", "Taxi", "amount", "450", "status", "pending"));
        backend.insert("reimbursements", json("_id", "c2", "app_id", "claims", "assigned_to", "u3", "name", "Hotel", "amount", "900", "status", "pending"));
        // The claim as the device holds it: one pending step by its claimant.
        JSONObject step = new JSONObject().put("_id", "c1").put("stageId", "s1").put("status", "pending").put("name", "Taxi").put("amount", "450")
                .put("user", new JSONObject().put("_id", "u3").put("firstname", "Old")).put("modified_on", "02-01-2030 09:00:00");
        // The device copy of claim c1: a report whose only leaf node is the pending step c1 under
        // stage s1, stored with the online flag.
        AppDatabase.getInstance(app).updateReport("claims", "acc1", new JSONObject().put("_id", "c1").put("app_id", "claims").put("status", "pending")
                .put("leafNodes", new JSONArray().put("c1")).put("nodes", new JSONObject().put("c1", step)), "online");
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        HomeApps.pull(home);
        CalronoMyDayFragment myDay = myDayTab(home);
        waitFor(() -> myDay.adapter.getModelMap() != null && myDay.adapter.getModelMap().get("reimbursements") != null);
        View claim = ((ViewGroup) card(myDay, "Claims to approve").findViewById(R.id.cardItems)).getChildAt(0);
        assertEquals("Taxi  450  pending", ((TextView) claim).getText().toString());

        RecyclerView cards = myDay.requireView().findViewById(R.id.main_recyclerview);
        // The item row sits inside cardItems inside the card, so two parents up is the card and
        // its adapter position can be read.
        int at = cards.getChildAdapterPosition((View) claim.getParent().getParent());
        cards.scrollToPosition(at);
        shadowOf(Looper.getMainLooper()).idle();
        // After scrolling the card may be bound to another view, so its first item row is looked
        // up again.
        claim = ((ViewGroup) cards.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.cardItems)).getChildAt(0);
        // tap needs the row shown and sized, which is why the card was scrolled into view first.
        tap(claim);
        // The claim screen is started for a result, so its Intent comes from the activity's result
        // queue.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        AppFieldDisplyActivity claimScreen = Robolectric.buildActivity(AppFieldDisplyActivity.class, opened.intent).setup().get();
        waitFor(() -> claimScreen.findViewById(R.id.approve_btn) != null);
        tap(claimScreen.findViewById(R.id.approve_btn));
        // The approval is done once the server's copy of c1 reads Approved.
        waitFor(() -> backend.get("reimbursements", "_id", "c1").get("status").getAsString().equals("Approved"));

        // The claim screen's result is handed back to home by hand, and the card then shows the
        // new status of c1.
        shadowOf(home).receiveResult(opened.intent, shadowOf(claimScreen).getResultCode(), shadowOf(claimScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Taxi  450  Approved]", rows(card(myDay, "Claims to approve")).toString());
    }

    /** The account's claims app: a claim's step shows its item and amount for the manager to decide on. */
    private static JsonObject claimsApp() {
        // The page's field ids, name and amount, match the keys of the claim's step, and both the
        // app and its one stage link to that page.
        return com.google.gson.JsonParser.parseString("{_id:'claims',accountId:'acc1',appname:'Expense claims',type:'workflow',"
                + "app_code:'reimbursements',open_last_stage:true,linked_page:'p1',"
                + "pages:[{_id:'p1',name:'Claim',fields:[{_id:'name',lbl:'Item',type:'text'},{_id:'amount',lbl:'Amount',type:'text'}]}],"
                + "stages:[{_id:'s1',lbl:'Approval',linked_page:'p1'}],filters:[]}").getAsJsonObject();
    }

    /**
     * The extras match those the on-leave row of My Day sends: the on_leave_today id, a leave type
     * and the row's title.
     */
    @Test
    public void onLeaveDetailsListsWhoIsOnLeaveToday() throws Exception {
        // As the team update row of My Day opens it.
        MydayOnLeaveDetails details = Robolectric.buildActivity(MydayOnLeaveDetails.class, new Intent(app, MydayOnLeaveDetails.class)
                .putExtra("_id", "on_leave_today").putExtra("type", "leave").putExtra("title", "On leave today")).setup().get();
        RecyclerView list = details.findViewById(R.id.list);
        // One row is expected: Ravi's approved leave today; the pending leave of the third user is
        // left out.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals("Ravi Kumar", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // A one-day leave shows a single date, in the same yyyy-MM-dd form as today.
        assertEquals(today, ((TextView) row.findViewById(R.id.leaveDates)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void moreTabShowsTheProfileAndOpensMessagesAndTheMisDashboardOnceOneExists() throws Exception {
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        // The profile name comes from the signed-in account stored in signIn.
        View first = moreTab(home);
        assertEquals("Asha Rao", ((TextView) first.findViewById(R.id.profileName)).getText().toString());
        // No dashboard is held yet, so the MIS entry must end up hidden.
        waitFor(() -> first.findViewById(R.id.mis).getVisibility() == View.GONE);

        // A dashboard is shared with the user: once the app syncs, the MIS entry appears and opens it.
        salesDashboard(home);
        // The More view is fetched again after the sync rather than reusing the first one.
        View more = moreTab(home);
        waitFor(() -> more.findViewById(R.id.mis).getVisibility() == View.VISIBLE);
        tap(more.findViewById(R.id.mis));
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        more.findViewById(R.id.messages).performClick();
        Intent messages = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesInbox.class.getName(), messages.getComponent().getClassName());
        // Messages receives the account as JSON in accountDetailsDto; only its accountId is
        // checked.
        assertEquals("acc1", new JSONObject(messages.getStringExtra("accountDetailsDto")).getString("accountId"));
    }

    @Test
    public void misDashboardShowsItsWidgetsWorkedOutFromTheRecordsAndRefreshes() throws Exception {
        // Two open orders, in North and South, and one closed order in North: the open-orders
        // number counts 2 while the region graph groups all three, giving North 2 and South 1.
        backend.insert("records", json("app_id", "orders", "status", "open", "region", "North"));
        backend.insert("records", json("app_id", "orders", "status", "open", "region", "South"));
        backend.insert("records", json("app_id", "orders", "status", "closed", "region", "North"));
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        salesDashboard(home);
        View more = moreTab(home);
        waitFor(() -> more.findViewById(R.id.mis).getVisibility() == View.VISIBLE);
        tap(more.findViewById(R.id.mis));
        // Built from the Intent the MIS entry started, so the dashboard opens as it does from the
        // More tab.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> dashboard.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) dashboard.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        RecyclerView widgets = dashboard.findViewById(R.id.recyclerView);
        SwipeRefreshLayout swipe = dashboard.findViewById(R.id.swipeRefresh);
        // The values may come from the sync's copy while the screen's own load still spins; a pull
        // during that spin starts no refresh, so the user pulls once the spinner is gone.
        waitFor(() -> !swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();
        // Both the toolbar and the widget list must be visible and have a size once the spinner
        // has stopped.
        for (View part : new View[]{dashboard.findViewById(R.id.toolbar), widgets}) {
            assertTrue(part + " is shown", part.isShown() && part.getWidth() > 0 && part.getHeight() > 0);
        }
        assertEquals("[Open orders, 2, Orders by region, North: 2, South: 1]", shown(widgets).toString());

        // Another order opens; a pull on the list asks the server again.
        backend.insert("records", json("app_id", "orders", "status", "open", "region", "East"));
        // The pull must land on the refresh layout that directly hosts the widget list.
        assertEquals(swipe, widgets.getParent());
        pullDown(swipe);
        waitFor(() -> shown(widgets).contains("3"));
        assertEquals("[Open orders, 3, Orders by region, North: 2, South: 1, East: 1]", shown(widgets).toString());
    }

    /** A tap on a control the user sees: shown, with size, once the screen is laid out. */
    static void tap(View control) {
        // Idling first lets pending layout passes run, so size and visibility reflect the screen
        // as the user would see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(control + " is shown", control.isShown());
        assertTrue(control + " has size", control.getWidth() > 0 && control.getHeight() > 0);
        control.performClick();
    }

    /** A finger drawn down the view from its top, as a pull to refresh. */
    static void pullDown(SwipeRefreshLayout view) {
        assertFalse("no refresh runs before the pull", view.isRefreshing());
        long at = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The gesture starts 5 px below the top at the horizontal middle; ten moves 16 ms apart
        // each go 50 px lower, and the release at 200 ms is 500 px down.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at + i * 16, android.view.MotionEvent.ACTION_MOVE, x, 5 + i * 50, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at + 200, android.view.MotionEvent.ACTION_UP, x, 505, 0));
        assertTrue("the pull starts a refresh", view.isRefreshing());
        // The refresh is asked for once the spinner's animation ends, on a frame Robolectric does not draw.
        try {
            // The spinner is taken to be the child that is not the list; if several are, the last
            // one is kept.
            View spinner = null;
            for (int i = 0; i < view.getChildCount(); i++) {
                if (!(view.getChildAt(i) instanceof RecyclerView)) spinner = view.getChildAt(i);
            }
            // onAnimationEnd is looked up on the spinner's own class and called directly, standing
            // in for the end of the animation frame; a missing method becomes an AssertionError.
            java.lang.reflect.Method ended = spinner.getClass().getMethod("onAnimationEnd");
            ended.setAccessible(true);
            ended.invoke(spinner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new dashboard the server holds for the account, brought to the device by the app's sync. */
    private void salesDashboard(CalronoLandingFragmentActivity home) throws Exception {
        // w1 counts the orders records whose status equals open; w2 groups the orders records by
        // region.
        JsonObject dashboard = json("_id", "d1", "accountId", "acc1", "name", "Sales");
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        list.add(json("_id", "w1", "type", "critical_number", "name", "Open orders", "app_id", "orders", "field", "status", "equals", "open"));
        list.add(json("_id", "w2", "type", "graph", "name", "Orders by region", "app_id", "orders", "group_by", "region"));
        dashboard.add("widgets", list);
        backend.insert("dashboards", dashboard);
        // The sync brings the dashboard to the device, which is what makes the MIS entry appear.
        HomeApps.pull(home);
    }

    private static View moreTab(CalronoLandingFragmentActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_more);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.landing_container).requireView();
    }

    private static CalronoMyDayFragment myDayTab(CalronoLandingFragmentActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_my_day);
        shadowOf(Looper.getMainLooper()).idle();
        return (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
    }

    /** The My Day card with the title, laid out once it shows. */
    static View card(CalronoMyDayFragment myDay, String title) throws InterruptedException {
        RecyclerView list = myDay.requireView().findViewById(R.id.main_recyclerview);
        // A one-slot array lets the lambda hand back the card it found.
        View[] found = new View[1];
        // Layout is redone on every poll because cards keep arriving while My Day loads; if two
        // cards share the title the later one is kept, and null is returned if none ever matches.
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView cardTitle = list.getChildAt(i).findViewById(R.id.cardTitle);
                if (cardTitle != null && cardTitle.getText().toString().equals(title)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The widget texts on screen: each card's name, then its value or its graph points as "label: value". */
    static List<String> shown(RecyclerView widgets) {
        // The outer list is laid out at 1000 by 4000 so every widget card has a view before its
        // texts are read.
        widgets.measure(0, 0);
        widgets.layout(0, 0, 1000, 4000);
        List<String> texts = new ArrayList<>();
        collect(widgets, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof RecyclerView) {
            // Nested lists, such as a graph's points, are measured exactly 1000 wide and at most
            // 2000 high, then laid out so their rows exist as children.
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 1000, 2000);
        }
        if (view.getId() == R.id.widgetName || view.getId() == R.id.widgetValue) {
            // A value holding several lines yields one entry per line, so a graph value of North:
            // 2 over South: 1 gives two entries.
            texts.addAll(java.util.Arrays.asList(((TextView) view).getText().toString().split("\n")));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static List<String> rows(View card) {
        List<String> rows = new ArrayList<>();
        // A card without cardItems gives an empty list; every item row is expected to be a
        // TextView.
        ViewGroup items = card.findViewById(R.id.cardItems);
        for (int i = 0; items != null && i < items.getChildCount(); i++) rows.add(((TextView) items.getChildAt(i)).getText().toString());
        return rows;
    }

    static JsonObject json(String... pairs) {
        JsonObject object = new JsonObject();
        // Arguments alternate key then value and need an even count; an odd count reads past the
        // end of the array on its last key.
        for (int i = 0; i < pairs.length; i += 2) object.addProperty(pairs[i], pairs[i + 1]);
        return object;
    }

}
