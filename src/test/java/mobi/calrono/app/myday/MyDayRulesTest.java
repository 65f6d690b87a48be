/*
 * Robolectric tests that drive the My Day landing screen, the on-leave details list and the MIS
 * dashboard against an in-process backend started with MyDayRoutes. Before each test, signIn
 * stores a signed-in account in preferences and seeds a user, a future leave, a quote and a post,
 * so My Day opens with three cards. Each test adds its own records, builds the activity, polls
 * with waitFor until background loads settle, and then reads titles and values off laid-out views.
 * Failures are produced by deleting the user's token on the server, and refreshes by calling the
 * swipe layout's listener directly. Tests check request counts and parameters through backend.log.
 */
package mobi.calrono.app.myday;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static mobi.calrono.app.myday.MyDayJobsTest.card;
import static mobi.calrono.app.myday.MyDayJobsTest.json;
import static mobi.calrono.app.myday.MyDayJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.misdashboard.DashboardActivity;
import mobi.calrono.app.misdashboard.DashboardFilterActivity;
import mobi.calrono.app.misdashboard.DashboardUpdateTask;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.MyDayRoutes;

/** The rules, branches and error paths under the My Day and MIS dashboard jobs. */
@RunWith(RobolectricTestRunner.class)
public class MyDayRulesTest {

    private Application app;
    private Backend backend;
    /**
     * Formatted with Locale.US in the same yyyy-MM-dd form the seeded leave dates use, so records
     * dated today match regardless of the device locale.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Before
    public void signIn() throws Exception {
        // A new backend with the My Day routes is started before every test, and the tests then
        // seed it through insert.
        backend = Backend.start(MyDayRoutes::register);
        app = RuntimeEnvironment.getApplication();
        // The same account object, keyed to "acc1" and carrying token "t1", is stored as the
        // current user's details and as the only entry in the account list. The user record below
        // holds the same token, and tests break requests by removing it.
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1").put("name", "Asha Rao").put("token", "t1");
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(app, "accountDetails", new JSONArray().put(account));
        // With the leave, quote and post below, this user yields the three cards that openMyDay
        // waits for: My leaves, Quote of the day and Recent posts.
        backend.insert("users", json("_id", "u1", "accountId", "acc1", "token", "t1", "name", "Asha Rao", "designations", "Manager", "bio", "Runs the office", "profile_pic_thumbnail", "asha.png"));
        // A pending leave dated in 2030 stays upcoming whenever the test runs.
        backend.insert("leaves", json("user_id", "u1", "leave_type", "Casual", "status", "pending", "from_date", "2030-01-02", "to_date", "2030-01-02"));
        backend.insert("quotes", json("text", "Well begun is half done"));
        backend.insert("posts", json("text", "Town hall at five"));
    }

    @Test
    public void savedOrderPutsListedCardsInItsOrderAfterTheUnlistedOnes() throws Exception {
        // Saved from the My Day order screen: posts first, then leaves.
        JsonArray fields = new JsonArray();
        fields.add(json("_id", "post", "name", "Recent posts"));
        fields.add(json("_id", "leave", "name", "My leaves"));
        JsonObject saved = new JsonObject();
        saved.add("fields", fields);
        // Quote of the day is absent from the saved fields, so it leads the list, and the two
        // listed cards follow in the saved order. Without a saved order the cards come as My
        // leaves, Quote, Posts, as the refresh test shows.
        backend.insert("myday_order", saved);
        CalronoMyDayFragment myDay = openMyDay();
        assertEquals("[Quote of the day, Recent posts, My leaves]", titles(myDay).toString());
    }

    @Test
    public void aFailedRefreshKeepsTheCardsOnScreenAndStopsTheSpinner() throws Exception {
        CalronoMyDayFragment myDay = openMyDay();
        // The session ends on the server: both My Day requests are refused.
        backend.get("users", "_id", "u1").remove("token");
        // The request count before the pull, so the later check proves the pull reached the server
        // at all.
        int asked = backend.log.size();
        SwipeRefreshLayout swipe = myDay.requireView().findViewById(R.id.swipeContainer);
        // Calling the listener does not turn the spinner on, so it is set by hand here; waiting
        // for it to go off shows that the failure path clears it.
        swipe.setRefreshing(true);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertTrue(backend.log.size() > asked);
        assertEquals("[My leaves, Quote of the day, Recent posts]", titles(myDay).toString());
    }

    @Test
    public void pendingReportsOfEveryWorkflowAppGatherInOneCardNewestFirst() throws Exception {
        backend.insert("workflow_apps", json("_id", "claims", "name", "Expense claims"));
        backend.insert("workflow_apps", json("_id", "orders", "name", "Purchase orders"));
        waiting("claims", "Taxi", "02-01-2030 09:00:00");
        waiting("orders", "Laptops", "04-01-2030 09:00:00");
        waiting("claims", "Hotel", "05-01-2030 18:30:00");

        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        // Reports load per workflow app, so the test waits for the pending-actions model to report
        // that every app has been processed. Checking only the card would race the second app's
        // request.
        waitFor(() -> myDay.adapter.getModelMap() != null && myDay.adapter.getModelMap().get("pending_actions") != null
                && ((mobi.calrono.app.myday.data.models.MyDayPendingActionsModel) myDay.adapter.getModelMap().get("pending_actions")).allWfAppsProcessed);

        // Three pending reports from two apps give a count of 3, and this card is appended after
        // the three seeded ones.
        assertEquals("[My leaves, Quote of the day, Recent posts, Pending actions (3)]", titles(myDay).toString());
        RecyclerView list = myDay.requireView().findViewById(R.id.main_recyclerview);
        // Child 3 is the fourth card, Pending actions.
        RecyclerView reports = list.getChildAt(3).findViewById(R.id.pendingActionsList);
        List<String> shown = new ArrayList<>();
        // One report fills the width; the list is scrolled to each in turn.
        for (int i = 0; i < reports.getAdapter().getItemCount(); i++) {
            // Scrolling, then measuring and laying out, binds the row at position i so
            // findViewByPosition can return it.
            reports.scrollToPosition(i);
            reports.measure(0, 0);
            reports.layout(0, 0, 1000, 400);
            View row = reports.getLayoutManager().findViewByPosition(i);
            shown.add(((TextView) row.findViewById(R.id.app_name)).getText() + ": " + ((TextView) row.findViewById(R.id.field1)).getText());
        }
        // Dates are day-month-year: Hotel (5 Jan) comes before Laptops (4 Jan), which comes before
        // Taxi (2 Jan), regardless of which app each report belongs to.
        assertEquals("[Expense claims: Hotel, Purchase orders: Laptops, Expense claims: Taxi]", shown.toString());
    }

    @Test
    public void aPendingReportWithNoAssignerShowsThePlaceholderPicture() throws Exception {
        backend.insert("workflow_apps", json("_id", "claims", "name", "Expense claims"));
        // Unlike reports built by waiting(), this one has no "by" object, so the assigner label
        // ends empty and the picture falls back to icon_user.
        backend.insert("workflow_reports", json("app_id", "claims", "report_id", "Taxi", "assigned_to", "u1", "status", "pending", "at", "02-01-2030 09:00:00"));

        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        View row = firstReport(card(myDay, "Pending actions (1)"));
        assertEquals("Assigned by: ", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.icon_user, shadowOf(((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPendingReportShowsItsDatesWhereMonthNamesAreShort() throws Exception {
        Locale before = Locale.getDefault();
        // The device is set to Chinese, whose month names are two letters long.
        Locale.setDefault(Locale.CHINA);
        try {
            backend.insert("workflow_apps", json("_id", "claims", "name", "Expense claims"));
            backend.insert("workflow_reports", json("app_id", "claims", "report_id", "Taxi", "assigned_to", "u1", "status", "pending",
                    "at", "02-01-2030 09:00:00", "due_date", "05-01-2031 09:00:00"));
            CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
            CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
            View row = firstReport(card(myDay, "Pending actions (1)"));
            // The day view shows the report's "at" day and month (2 January). The time view shows
            // its due date with the year (5 January 2031), in the locale's short month names.
            assertEquals("2 一月, 5 一月 2031", ((TextView) row.findViewById(R.id.day)).getText() + ", " + ((TextView) row.findViewById(R.id.time)).getText());
        } finally {
            // Restoring the locale in finally keeps the Chinese default from leaking into later
            // tests even when the assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void aRefreshedPendingReportShowsOnlyItsOwnSummaryValues() throws Exception {
        backend.insert("workflow_apps", json("_id", "claims", "name", "Expense claims"));
        // The returned object is kept and edited later to change the stored report, which the
        // refresh step relies on.
        JsonObject hotel = waiting("claims", "Hotel", "05-01-2030 18:30:00");
        // Hotel's second summary value, 900, fills field2. The laptops report has only one value.
        hotel.getAsJsonArray("summary_values").add(json("v", "900"));
        waiting("claims", "Laptops", "04-01-2030 09:00:00");
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        assertEquals("Hotel 900", summaries(firstReport(card(myDay, "Pending actions (2)"))));

        // The hotel claim is decided elsewhere; a pull shows the laptops report in its row.
        hotel.addProperty("status", "approved");
        pull(myDay.requireView().findViewById(R.id.swipeContainer));
        // The trailing space means field2 is now empty. The row that showed "Hotel 900" must not
        // keep the old 900 after the refresh.
        assertEquals("Laptops ", summaries(firstReport(card(myDay, "Pending actions (1)"))));
    }

    /** The first report the pending actions card shows. */
    private static View firstReport(View card) {
        RecyclerView reports = card.findViewById(R.id.pendingActionsList);
        reports.measure(0, 0);
        // A layout pass is needed before getChildAt returns anything; a width of 1000 fits the
        // first report.
        reports.layout(0, 0, 1000, 400);
        return reports.getChildAt(0);
    }

    /** The report's two summary values as shown. */
    private static String summaries(View report) {
        // Joined with a single space, so an empty second field shows as a trailing space, as in
        // "Laptops ".
        return ((TextView) report.findViewById(R.id.field1)).getText() + " " + ((TextView) report.findViewById(R.id.field2)).getText();
    }

    /** A report of a workflow app waiting for the signed-in user. */
    private JsonObject waiting(String appId, String summary, String at) {
        // The summary text doubles as the report_id. The "by" object supplies an assigner name,
        // and the first summary value repeats the summary.
        JsonObject report = json("app_id", appId, "report_id", summary, "assigned_to", "u1", "status", "pending", "at", at);
        report.add("by", json("name", "Ravi Kumar"));
        JsonArray values = new JsonArray();
        values.add(json("v", summary));
        report.add("summary_values", values);
        return backend.insert("workflow_reports", report);
    }

    @Test
    public void onLeaveListPagesOnFromTheServersCursor() throws Exception {
        // 25 members on leave today, more than one page of 20.
        for (int i = 0; i < 25; i++) {
            backend.insert("users", json("_id", "m" + i, "name", "Member " + i));
            backend.insert("leaves", json("user_id", "m" + i, "status", "approved", "from_date", today, "to_date", today));
        }
        MydayOnLeaveDetails details = Robolectric.buildActivity(MydayOnLeaveDetails.class, new Intent(app, MydayOnLeaveDetails.class)
                .putExtra("_id", "on_leave_today").putExtra("type", "leave").putExtra("title", "On leave today")).setup().get();
        RecyclerView list = details.findViewById(R.id.list);
        // The first page holds 20; showing its rows asks for the next page after the cursor, seq_id 20.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("0", backend.log.get(0).string("seq_id"));
        assertEquals("20", backend.log.get(1).string("seq_id"));
        list.measure(0, 0);
        // The 40000-pixel height lays out every row, so child 24 exists and confirms the second
        // page's rows were appended after the first.
        list.layout(0, 0, 1000, 40000);
        assertEquals("Member 24", ((TextView) list.getChildAt(24).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aFailedDashboardRefreshSaysSoAndKeepsTheWidgets() throws Exception {
        backend.insert("records", json("app_id", "orders", "status", "open"));
        // A critical-number widget counting records of app "orders" whose status equals "open";
        // the one record above makes it show 1.
        dashboard(json("_id", "w1", "type", "critical_number", "name", "Open orders", "app_id", "orders", "field", "status", "equals", "open"));
        DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> screen.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        backend.get("users", "_id", "u1").remove("token");
        pull(screen.findViewById(R.id.swipeRefresh));
        // A refused refresh surfaces as a "Network Error" toast, and the widget row from the
        // earlier load stays as it was.
        waitFor(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[Open orders, 1]", shown(screen.findViewById(R.id.recyclerView)).toString());
    }

    @Test
    public void aDashboardWhoseWidgetsWereAllRemovedShowsItsEmptyView() throws Exception {
        // Dashboard d1 is added with an empty widget list.
        dashboard();
        // get() blocks until the removal notice has been applied, so the screen opens on the
        // already-updated dashboard.
        new DashboardUpdateTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject()
                .put("accountId", "acc1").put("action", "widgets_removed").put("dashboard_id", "d1").toString()).get();
        DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> screen.findViewById(R.id.recyclerView) != null && screen.findViewById(R.id.recyclerView).getVisibility() == View.INVISIBLE);
        RecyclerView widgets = screen.findViewById(R.id.recyclerView);
        // The empty view is a sibling found through the list's grandparent and must be visible
        // while the list is invisible with no items.
        assertEquals(View.VISIBLE, ((View) widgets.getParent().getParent()).findViewById(R.id.emptyView).getVisibility());
        assertEquals(0, widgets.getAdapter().getItemCount());
    }

    @Test
    public void aWidgetFilterRecountsItForTheChosenFrequency() throws Exception {
        Calendar day = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Records created today, 10 days ago and 40 days ago. The test expects two of them inside
        // the monthly window and one inside the weekly window.
        for (int age : new int[]{0, 10, 40}) {
            Calendar created = (Calendar) day.clone();
            created.add(Calendar.DATE, -age);
            backend.insert("records", json("app_id", "orders", "status", "open", "created", format.format(created.getTime())));
        }
        JsonObject app = json("_id", "orders", "name", "Orders");
        // The app is given an empty field list; the filter screen requests it from
        // mis/app-fields/orders.
        app.add("fields", new JsonArray());
        backend.insert("apps", app);
        JsonObject widget = json("_id", "w1", "type", "critical_number", "name", "Open orders", "app_id", "orders",
                "field", "status", "equals", "open", "frequency", "monthly");
        widget.addProperty("frequency_applicable", true);
        dashboard(widget);
        DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> screen.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        RecyclerView widgets = screen.findViewById(R.id.recyclerView);
        // The first rows come from the stored dashboard; the screen's own fetch then stores and shows them again.
        java.lang.reflect.Field executor = androidx.arch.core.executor.ArchTaskExecutor.class.getDeclaredField("mDefaultTaskExecutor");
        executor.setAccessible(true);
        java.lang.reflect.Field diskIO = androidx.arch.core.executor.DefaultTaskExecutor.class.getDeclaredField("mDiskIO");
        diskIO.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor io = (java.util.concurrent.ThreadPoolExecutor) diskIO.get(executor.get(androidx.arch.core.executor.ArchTaskExecutor.getInstance()));
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeRefresh);
        int[] quiet = {0};
        // The counter rises only while the spinner is off, the pool is idle with an empty queue
        // and the main looper is idle. Any busy poll resets it to 0, so three quiet polls in a row
        // are needed.
        waitFor(() -> (quiet[0] = !swipe.isRefreshing() && io.getActiveCount() == 0 && io.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) >= 3);
        assertEquals("[Open orders, 2]", shown(widgets).toString());

        // The widget's filter: weekly instead of monthly.
        TextView filterControl = (TextView) find(widgets, R.id.filterBtn);
        assertEquals("Filter", filterControl.getText().toString());
        MyDayJobsTest.tap(filterControl);
        // Tapping the filter starts DashboardFilterActivity for a result, and the test builds that
        // screen from the same intent.
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        DashboardFilterActivity filter = Robolectric.buildActivity(DashboardFilterActivity.class, open).setup().get();
        waitFor(() -> backend.log.get(backend.log.size() - 1).path.contains("mis/app-fields/orders"));
        // Idling the main looper delivers the app-fields response before the frequency control is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        MyDayJobsTest.tap(filter.findViewById(R.id.frequencyLayout));
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.filterList);
        choices.measure(0, 0);
        choices.layout(0, 0, 1000, 2000);
        // Choice 1 of the frequency dialog is weekly.
        choices.getChildAt(1).performClick();
        // The done action is a custom action view, so its text view is clicked instead of the menu
        // item.
        shadowOf(filter).getOptionsMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        assertTrue(filter.isFinishing());
        // The filter's result intent is handed back to the dashboard by hand, under the original
        // request intent.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitFor(() -> shown(widgets).contains("1"));
        assertEquals("[Open orders, 1]", shown(widgets).toString());
        // The recount request is the last one logged and carries the chosen frequency.
        assertEquals("weekly", backend.log.get(backend.log.size() - 1).string("frequency"));
    }

    /**
     * A depth-first search that checks the view itself, then each child subtree in order. It
     * returns the first view with the id, or null if none matches.
     */
    private static View find(View view, int id) {
        if (view.getId() == id) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A dashboard "d1" with these widgets, added through the app's "widgets added" notice. */
    private void dashboard(JsonObject... widgets) throws Exception {
        JsonObject dashboard = json("_id", "d1", "name", "Sales");
        JsonArray list = new JsonArray();
        for (JsonObject widget : widgets) list.add(widget);
        dashboard.add("widgets", list);
        backend.insert("dashboards", dashboard);
        // get() waits for the "widgets added" notice to be handled, so dashboard d1 is stored
        // before any test opens the screen.
        new DashboardUpdateTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject()
                .put("accountId", "acc1").put("action", "widgets_added").put("dashboard_id", "d1").put("dashboard_name", "Sales").toString())
                .get();
    }

    private CalronoMyDayFragment openMyDay() throws Exception {
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        CalronoMyDayFragment myDay = (CalronoMyDayFragment) home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        // Exactly three models means the three cards seeded in signIn have loaded.
        waitFor(() -> myDay.adapter.models != null && myDay.adapter.models.size() == 3);
        return myDay;
    }

    /** What a pull-down on the list does: the layout's refresh listener runs. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is a private field of SwipeRefreshLayout. Calling it skips the touch
        // gesture and does not set the refreshing state itself.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static List<String> titles(CalronoMyDayFragment myDay) {
        RecyclerView list = myDay.requireView().findViewById(R.id.main_recyclerview);
        list.measure(0, 0);
        // The 20000-pixel height lays out every card, so the children are read in display order.
        list.layout(0, 0, 1000, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cardTitle)).getText().toString());
        }
        return titles;
    }
}
