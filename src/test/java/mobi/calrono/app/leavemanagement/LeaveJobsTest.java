/*
 * Robolectric tests that drive each leave job through the app's screens against Backend, started
 * with leave, feeds and shell routes, whose collections the tests seed and then read. setUp signs
 * in u1, seeds u1 and a reportee u2 whose manager is u1, and adds a leave profile. Each test
 * follows the same path. It seeds collections, opens the landing through openLanding, and taps
 * through the child screens. Because each child activity is built by hand, its result is handed
 * back to the parent with receiveResult. Each test then checks both the stored documents and what
 * the landing shows.
 */
package mobi.calrono.app.leavemanagement;

import static mobi.calrono.app.leavemanagement.LeaveTestSupport.json;
import static mobi.calrono.app.leavemanagement.LeaveTestSupport.leave;
import static mobi.calrono.app.leavemanagement.LeaveTestSupport.tap;
import static mobi.calrono.app.leavemanagement.LeaveTestSupport.titleReads;
import static mobi.calrono.app.leavemanagement.LeaveTestSupport.texts;
import static mobi.calrono.app.leavemanagement.LeaveTestSupport.waitFor;
import static mobi.calrono.app.leavemanagement.LeaveTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;
import mobi.calrono.backend.LeaveRoutes;
import mobi.calrono.backend.ShellRoutes;

/** Each job of the leave area, once, through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeaveJobsTest {

    private Backend backend;
    private Context app;
    /**
     * Captured once per test instance, so every seeded date and every expected date in a test
     * comes from the same day.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(LeaveRoutes::register, FeedsV2Routes::register, ShellRoutes::register);
        app = RuntimeEnvironment.getApplication();
        // Signs u1 in as the app user; every leave the tests apply for or cancel belongs to u1.
        LeaveTestSupport.signIn(app, "u1", true);
        backend.insert("users", json("{_id:'u1', name:'Asha Rao', token:'t1'}"));
        // manager_id u1 makes u2 a reportee of the signed-in user, which the inbox, top-takers and
        // team tests rely on.
        backend.insert("users", json("{_id:'u2', name:'Ravi Kumar', manager_id:'u1', designations:'Engineer'}"));
        LeaveTestSupport.leaveProfile(backend);
    }

    /**
     * Builds the landing from the intent that the home screen would fire, after asserting that
     * this intent targets LeaveLandingActivity. It returns only once balances have loaded, so
     * callers can read getLeaveBalances at once.
     */
    private LeaveLandingActivity openLanding() throws Exception {
        Intent fromHome = LeaveTestSupport.leaveFromHome(backend);
        assertEquals(LeaveLandingActivity.class.getName(), fromHome.getComponent().getClassName());
        LeaveLandingActivity landing = Robolectric.buildActivity(LeaveLandingActivity.class, fromHome).setup().get();
        waitFor(() -> landing.getLeaveBalances().length() > 0);
        return landing;
    }

    @Test
    public void theLeaveHomeShowsBalancesRequestsAndUpcomingHolidays() throws Exception {
        // A pending two-day casual leave of u1; the landing counts it against the balance, so
        // casual shows 12 - 2 = 10.0 of 12.0.
        backend.insert("leaves", leave("u1", "", "casual", today.plusDays(3), today.plusDays(4), 2, "pending"));
        // u2's approved leave sits with manager u1, so it feeds the Team's Request side and leaves
        // u1's balance alone.
        backend.insert("leaves", leave("u2", "u1", "casual", today, today, 1, "approved"));
        // A holiday ten days ahead must be listed, while the one ten days back at 225 must not be
        // (checked at 235).
        backend.insert("holidays", json("{name:'Harvest Day', from_date:'" + today.plusDays(10).format(LeaveTestSupport.DAY) + "'}"));
        backend.insert("holidays", json("{name:'Old Day', from_date:'" + today.minusDays(10).format(LeaveTestSupport.DAY) + "'}"));

        LeaveLandingActivity landing = openLanding();
        View content = landing.findViewById(R.id.landing_container);
        // Waits for both the holidays and the balances, since the two parts of the landing can
        // load at different times.
        waitFor(() -> texts(content).contains("Harvest Day") && texts(content).contains("10.0 / 12.0"));

        assertTrue(titleReads(landing.findViewById(R.id.tool_bar)));
        List<String> shown = texts(content);
        assertTrue(shown.toString(), shown.contains("Casual") && shown.contains("10.0 / 12.0"));
        assertTrue(shown.toString(), shown.contains("My Request") && shown.contains("Team's Request"));
        assertTrue(shown.toString(), !shown.contains("Old Day"));
        // The landing scrolls, and each part shows once scrolled to.
        assertTrue(scrolledIntoView(withText(content, "10.0 / 12.0")));
        assertTrue(scrolledIntoView(withText(content, "Harvest Day")));
    }

    /** Scrolls the landing to the view and tells whether the view then shows on the screen. */
    private static boolean scrolledIntoView(View view) {
        // Walks up from the view, adding each ancestor's top, until it reaches the scroll view's
        // direct child. The total is the view's offset inside the scrolled content, and the view
        // must lie inside a NestedScrollView.
        View child = view;
        int top = 0;
        while (!(child.getParent() instanceof androidx.core.widget.NestedScrollView)) {
            top += child.getTop();
            child = (View) child.getParent();
        }
        ((androidx.core.widget.NestedScrollView) child.getParent()).scrollTo(0, top);
        // Lets the scroll lay out before visibility is measured.
        shadowOf(Looper.getMainLooper()).idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        // getGlobalVisibleRect is true when any part of the view is visible, so the height check
        // also requires the whole height to show. For example, a 40 px view cut in half gives a
        // height of 20 and returns false.
        return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }
    @Test
    public void applyForLeaveOverADateRangeBySession() throws Exception {
        // From tomorrow to three days ahead, which is three calendar days.
        LocalDate from = today.plusDays(1), to = today.plusDays(3);
        LeaveLandingActivity landing = openLanding();
        tap(addMenuItem(landing, "New leave"));
        // The landing starts the apply screen for a result; the same intent is needed later to
        // hand the result back.
        Intent applyIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        ApplyLeaveActivity apply = Robolectric.buildActivity(ApplyLeaveActivity.class, applyIntent).setup().get();
        // The form is ready only once the leave-type row exists and shows.
        waitFor(() -> apply.findViewById(R.id.absenceTypeLayout) != null && apply.findViewById(R.id.absenceTypeLayout).isShown());
        assertTrue(titleReads(apply.findViewById(R.id.tool_bar)));

        // The leave type, from the balances the landing handed over.
        tap(apply.findViewById(R.id.absenceTypeLayout));
        Intent typesIntent = shadowOf(apply).getNextStartedActivityForResult().intent;
        UserLeaveBalance types = Robolectric.buildActivity(UserLeaveBalance.class, typesIntent).setup().get();
        ListView list = types.findViewById(R.id.rv_applied_leave);
        // Picks the first balance row; the stored type checked at 285 is casual, so that row is
        // the casual balance.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Hands the chosen type back to the apply screen, as the system would on return.
        shadowOf(apply).receiveResult(typesIntent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());

        // From a full day to the first half of a day two days later, each picked in the calendar.
        tap(apply.findViewById(R.id.dateFromRL));
        pickInCalendar(apply, from, "Full day");
        tap(apply.findViewById(R.id.dateToRL));
        pickInCalendar(apply, to, "First half");
        // A full first day (1), a full middle day (1) and the first half of the last day (0.5)
        // give 1 + 1 + 0.5 = 2.5.
        assertEquals("2.5", ((TextView) apply.findViewById(R.id.txt_duration)).getText().toString());
        ((EditText) apply.findViewById(R.id.note)).setText("family trip");
        tap(apply.findViewById(R.id.btn_Submit));
        // The apply screen closes itself once the backend accepts the leave.
        waitFor(apply::isFinishing);

        shadowOf(landing).receiveResult(applyIntent, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
        // The landing reloads balances after the result arrives; a value below 12 shows that the
        // new leave was counted.
        waitFor(() -> landing.getLeaveBalances().optJSONObject(0).optDouble("balance") < 12);
        JsonObject stored = backend.collection("leaves").get(0);
        // The stored fields are joined into one line, so a single mismatch message shows every
        // field at once.
        assertEquals("pending casual " + from.format(LeaveTestSupport.DAY) + " full " + to.format(LeaveTestSupport.DAY) + " first 2.5 family trip",
                String.join(" ", stored.get("status").getAsString(), stored.getAsJsonObject("type").get("_id").getAsString(),
                        stored.getAsJsonObject("applied_from").get("date").getAsString(), stored.getAsJsonObject("applied_from").get("half").getAsString(),
                        stored.getAsJsonObject("applied_to").get("date").getAsString(), stored.getAsJsonObject("applied_to").get("half").getAsString(),
                        stored.get("duration").getAsString(), stored.get("leave_reason").getAsString()));
        // 12 - 2.5 = 9.5, the casual balance once the new pending leave is counted.
        assertEquals(9.5, landing.getLeaveBalances().optJSONObject(0).optDouble("balance"), 0);
    }

    @Test
    public void applyForCompensatoryOffOnWorkedDates() throws Exception {
        // A past working day with logged hours, which makes it a date eligible for comp off.
        String worked = today.minusDays(6).format(LeaveTestSupport.DAY);
        backend.insert("work_logs", json("{user_id:'u1', date:'" + worked + "', working_time_display:'09:00 - 18:00'}"));
        // u2 also worked that day; the list waits for exactly one row (310), so only u1's own log
        // is offered.
        backend.insert("work_logs", json("{user_id:'u2', date:'" + worked + "', working_time_display:'10:00 - 14:00'}"));
        LeaveLandingActivity landing = openLanding();
        tap(addMenuItem(landing, "New comp off"));
        Intent compOffIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        ApplyCompOffActivity compOff = Robolectric.buildActivity(ApplyCompOffActivity.class, compOffIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The applicant's own form has no approve or reject.
        assertFalse(compOff.findViewById(R.id.approve_btn).isShown() || compOff.findViewById(R.id.reject_btn).isShown());

        tap(compOff.findViewById(R.id.dateSelectSection));
        Intent datesIntent = shadowOf(compOff).getNextStartedActivityForResult().intent;
        CompOffDates dates = Robolectric.buildActivity(CompOffDates.class, datesIntent).setup().get();
        ListView list = dates.findViewById(R.id.compOffDatesList);
        // Exactly one row, for u1's single worked day.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Clicking the row should tick its checkbox; the wait confirms the selection before Done.
        waitFor(() -> ((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
        menuAction(dates, R.id.action_done).performClick();
        shadowOf(compOff).receiveResult(datesIntent, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());

        ((EditText) compOff.findViewById(R.id.note)).setText("release weekend");
        // The comp-off screen's submit is the action view of the leave_filter toolbar item, a
        // TextView.
        TextView submit = (TextView) menuAction(compOff, R.id.leave_filter);
        // Checks with readsOn that the submit label's text color reads against the toolbar.
        assertTrue(LeaveTestSupport.readsOn(compOff.findViewById(R.id.tool_bar), submit.getCurrentTextColor()));
        tap(submit);
        waitFor(compOff::isFinishing);
        shadowOf(landing).receiveResult(compOffIntent, shadowOf(compOff).getResultCode(), shadowOf(compOff).getResultIntent());

        // The leave is stored asynchronously after submit, so the test waits for it before
        // reading.
        waitFor(() -> !backend.collection("leaves").isEmpty());
        JsonObject stored = backend.collection("leaves").get(0);
        assertEquals("pending", stored.get("status").getAsString());
        // Marked as compensatory, with type comp, the one worked date and a duration of 1.0 day.
        assertEquals(1, stored.get("compensatory").getAsInt());
        assertEquals("comp", stored.getAsJsonObject("type").get("_id").getAsString());
        assertEquals(worked, stored.getAsJsonArray("compensatory_dates").get(0).getAsJsonObject().get("date").getAsString());
        assertEquals(1, stored.getAsJsonArray("compensatory_dates").size());
        assertEquals(1.0, stored.get("duration").getAsDouble(), 0);
        assertEquals("release weekend", stored.get("leave_reason").getAsString());
    }

    @Test
    public void applyForCompensatoryOffOnDatesChosenInTheCalendar() throws Exception {
        // The comp-off type lets the user name the days worked.
        backend.get("leave_types", "_id", "comp").addProperty("custom_date_allowed", true);
        // The first and second day of the current month, picked in the calendar instead of taken
        // from work logs.
        LocalDate first = today.withDayOfMonth(1), second = today.withDayOfMonth(2);
        LeaveLandingActivity landing = openLanding();
        landing.findViewById(R.id.fabNewCompOff).performClick();
        Intent compOffIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        ApplyCompOffActivity compOff = Robolectric.buildActivity(ApplyCompOffActivity.class, compOffIntent).setup().get();
        compOff.findViewById(R.id.dateSelectSection).performClick();
        Intent datesIntent = shadowOf(compOff).getNextStartedActivityForResult().intent;
        CompOffDates dates = Robolectric.buildActivity(CompOffDates.class, datesIntent).setup().get();
        // The dates screen finishes loading before Select dates is tapped.
        waitFor(() -> dates.findViewById(R.id.progress).getVisibility() == View.GONE);

        // "Select dates" opens the calendar, where the two days are tapped.
        dates.findViewById(R.id.select_dates_sec).performClick();
        Intent pickIntent = shadowOf(dates).getNextStartedActivityForResult().intent;
        DateMultiselectActivity picker = Robolectric.buildActivity(DateMultiselectActivity.class, pickIntent).setup().get();
        // Each tap adds a day to the multiselect calendar; both days return together on Done.
        LeaveTestSupport.tapDay(picker.calendar, first);
        LeaveTestSupport.tapDay(picker.calendar, second);
        menuAction(picker, R.id.action_done).performClick();
        waitFor(picker::isFinishing);
        shadowOf(dates).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ListView list = dates.findViewById(R.id.compOffDatesList);
        // Two rows, one for each picked day, appear once the picker's result is handled.
        waitFor(() -> list.getChildCount() == 2);
        menuAction(dates, R.id.action_done).performClick();
        shadowOf(compOff).receiveResult(datesIntent, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());

        ((EditText) compOff.findViewById(R.id.note)).setText("client visit");
        menuAction(compOff, R.id.leave_filter).performClick();
        waitFor(compOff::isFinishing);
        shadowOf(landing).receiveResult(compOffIntent, shadowOf(compOff).getResultCode(), shadowOf(compOff).getResultIntent());

        waitFor(() -> !backend.collection("leaves").isEmpty());
        JsonObject stored = backend.collection("leaves").get(0);
        // Each date is paired with its custom_date flag; a set compares them without depending on
        // order.
        java.util.Set<String> claimed = new java.util.HashSet<>();
        for (com.google.gson.JsonElement date : stored.getAsJsonArray("compensatory_dates")) {
            claimed.add(date.getAsJsonObject().get("date").getAsString() + " " + date.getAsJsonObject().get("custom_date").getAsInt());
        }
        // Both picked days are stored, each with custom_date 1.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(first.format(LeaveTestSupport.DAY) + " 1",
                second.format(LeaveTestSupport.DAY) + " 1")), claimed);
        assertEquals("client visit", stored.get("leave_reason").getAsString());
    }

    @Test
    public void cancelAnAppliedLeave() throws Exception {
        // insert returns the stored document, and the later assertions read its status and version
        // from it.
        JsonObject applied = backend.insert("leaves", leave("u1", "", "casual", today.plusDays(7), today.plusDays(8), 2, "pending"));
        LeaveLandingActivity landing = openLanding();
        // 12 - 2 = 10, because the pending two days already count against the balance.
        assertEquals(10.0, landing.getLeaveBalances().optJSONObject(0).optDouble("balance"), 0);
        View content = landing.findViewById(R.id.landing_container);
        // Opens the list of u1's own requests, which holds the single seeded leave.
        LeaveTestSupport.row(withText(content, "My Request")).performClick();
        waitFor(() -> landing.findViewById(R.id.leavesRecyclerView) != null
                && ((RecyclerView) landing.findViewById(R.id.leavesRecyclerView)).getChildCount() == 1);
        ((RecyclerView) landing.findViewById(R.id.leavesRecyclerView)).getChildAt(0).performClick();
        Intent previewIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        CancelPreviewActivity preview = Robolectric.buildActivity(CancelPreviewActivity.class, previewIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        preview.findViewById(R.id.btn_cancel).performClick();
        // Taps Yes in the confirm dialog that the cancel button opens.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.yes)).performClick();
        waitFor(preview::isFinishing);
        assertEquals("canceled", applied.get("status").getAsString());
        // After the cancel the version reads 2.
        assertEquals(2, applied.get("version").getAsInt());

        shadowOf(landing).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // With the two pending days released, the casual balance goes back to 10 + 2 = 12.
        waitFor(() -> landing.getLeaveBalances().optJSONObject(0).optDouble("balance") == 12);
        assertEquals(12.0, landing.getLeaveBalances().optJSONObject(0).optDouble("balance"), 0);
    }

    @Test
    public void aManagerApprovesAReporteesLeaveFromTheInbox() throws Exception {
        // Pending leave of u2 under manager u1; the name field is what the inbox row is expected
        // to show.
        JsonObject asked = backend.insert("leaves", leave("u2", "u1", "casual", today.plusDays(2), today.plusDays(2), 1, "pending"));
        asked.addProperty("name", "Ravi Kumar");
        // A leave under another manager, which must stay out of u1's inbox (checked at 413).
        backend.insert("leaves", leave("u9", "someone else", "casual", today.plusDays(2), today.plusDays(2), 1, "pending"));
        LeaveLandingActivity landing = openLanding();
        LeaveTestSupport.row(withText(landing.findViewById(R.id.landing_container), "Team's Request")).performClick();
        waitFor(() -> landing.findViewById(R.id.rv_managerInbox) != null
                && ((RecyclerView) landing.findViewById(R.id.rv_managerInbox)).getChildCount() > 0);
        RecyclerView inbox = landing.findViewById(R.id.rv_managerInbox);
        assertEquals(1, inbox.getChildCount());
        assertTrue(texts(inbox).contains("Ravi Kumar"));

        inbox.getChildAt(0).performClick();
        // The click may start the action screen only after further loading, so the test waits for
        // the pending intent.
        waitFor(() -> shadowOf(landing).peekNextStartedActivityForResult() != null);
        Intent actionIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        ManagerLeaveAction action = Robolectric.buildActivity(ManagerLeaveAction.class, actionIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titleReads(action.findViewById(R.id.tool_bar)));
        tap(action.findViewById(R.id.btn_approve));
        // Returning the action screen's result makes the landing refresh the inbox, where the row
        // then shows approved.
        shadowOf(landing).receiveResult(actionIntent, shadowOf(action).getResultCode(), shadowOf(action).getResultIntent());

        waitFor(() -> texts(inbox).contains("approved"));
        assertEquals("approved", asked.get("status").getAsString());
        assertEquals(2, asked.get("version").getAsInt());
        assertTrue(texts(inbox).toString(), texts(inbox).contains("approved"));
    }

    @Test
    public void aManagerFiltersTheInboxByLeaveTypeAndStatus() throws Exception {
        // Three leaves of u2 under u1, each named after its type and status so the rows tell them
        // apart: casual pending, casual approved, and sick pending.
        backend.insert("leaves", leave("u2", "u1", "casual", today.plusDays(2), today.plusDays(2), 1, "pending")).addProperty("name", "Casual Pending");
        backend.insert("leaves", leave("u2", "u1", "casual", today.minusDays(9), today.minusDays(9), 1, "approved")).addProperty("name", "Casual Approved");
        backend.insert("leaves", leave("u2", "u1", "sick", today.plusDays(4), today.plusDays(4), 1, "pending")).addProperty("name", "Sick Pending");
        LeaveLandingActivity landing = openLanding();
        LeaveTestSupport.row(withText(landing.findViewById(R.id.landing_container), "Team's Request")).performClick();
        waitFor(() -> landing.findViewById(R.id.rv_managerInbox) != null
                && ((RecyclerView) landing.findViewById(R.id.rv_managerInbox)).getChildCount() == 3);
        RecyclerView inbox = landing.findViewById(R.id.rv_managerInbox);

        shadowOf(landing).clickMenuItem(R.id.action_filter);
        Intent filterIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        LeaveFilterActivity filter = Robolectric.buildActivity(LeaveFilterActivity.class, filterIntent).setup().get();
        View boxes = filter.findViewById(R.id.filerUserInbox);
        // The type checkboxes come from loaded data; waiting for "sick" shows that they are there.
        waitFor(() -> withText(boxes, "sick") != null);
        ((CheckBox) withText(boxes, "casual")).setChecked(true);
        ((CheckBox) withText(boxes, "Pending")).setChecked(true);
        // With casual and Pending both ticked, only the casual pending leave matches both, so one
        // row remains.
        filter.findViewById(R.id.btn_apply).performClick();
        shadowOf(landing).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitFor(() -> inbox.getChildCount() == 1);

        assertEquals(1, inbox.getChildCount());
        assertTrue(texts(inbox).toString(), texts(inbox).contains("Casual Pending"));
    }

    @Test
    public void topLeaveTakersAndATeamMembersLeaveHistory() throws Exception {
        // A second reportee, so the top-takers and team lists each have two people.
        backend.insert("users", json("{_id:'u3', name:'Mira Shah', manager_id:'u1'}"));
        // Approved leaves add up per person to Ravi 3 days and Mira 1 day; Mira's rejected leave
        // at 462 is not counted in those totals.
        backend.insert("leaves", leave("u2", "u1", "casual", today.minusDays(20), today.minusDays(18), 3, "approved"));
        backend.insert("leaves", leave("u3", "u1", "casual", today.minusDays(30), today.minusDays(30), 1, "approved"));
        backend.insert("leaves", leave("u3", "u1", "casual", today.plusDays(30), today.plusDays(30), 1, "rejected"));
        LeaveLandingActivity landing = openLanding();

        // The landing's card of top leave takers opens their list.
        waitFor(() -> withText(landing.findViewById(R.id.landing_container), "Top Leave Takers") != null);
        LeaveTestSupport.row(withText(landing.findViewById(R.id.landing_container), "Top Leave Takers")).performClick();
        waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
        Activity takers = Robolectric.buildActivity(LeaveFragmentPreviewActivity.class, shadowOf(landing).getNextStartedActivity()).setup().get();
        waitFor(() -> takers.findViewById(R.id.rv_leave_takers) != null
                && ((RecyclerView) takers.findViewById(R.id.rv_leave_takers)).getChildCount() == 2);
        // The exact order puts the taker with more days first, with "day" in the singular for 1.
        assertEquals("[Ravi Kumar, 3 days, Mira Shah, 1 day]", texts(takers.findViewById(R.id.rv_leave_takers)).toString());

        // A member's history opens from the team list, as the My Team card shows it.
        LeaveTestSupport.row(withText(landing.findViewById(R.id.landing_container), "My Team")).performClick();
        waitFor(() -> landing.findViewById(R.id.rv_team_members) != null
                && ((RecyclerView) landing.findViewById(R.id.rv_team_members)).getChildCount() == 2);
        RecyclerView team = landing.findViewById(R.id.rv_team_members);
        // Mira has no designation, so her second text is empty; Ravi shows Engineer.
        assertEquals("[Mira Shah, , Ravi Kumar, Engineer]", texts(team).toString());
        LeaveTestSupport.row(withText(team, "Mira Shah")).performClick();
        Intent historyIntent = shadowOf(landing).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(LeaveFragmentPreviewActivity.class, historyIntent).setup().get();
        // Waits on the adapter's item count, which holds all of the member's leaves whether or not
        // their rows are laid out.
        waitFor(() -> history.findViewById(R.id.leavesRecyclerView) != null
                && ((RecyclerView) history.findViewById(R.id.leavesRecyclerView)).getAdapter().getItemCount() == 2);
        RecyclerView leaves = history.findViewById(R.id.leavesRecyclerView);
        assertEquals(2, leaves.getAdapter().getItemCount());
        List<String> shown = new java.util.ArrayList<>();
        // Each row is created and bound by hand, so both leaves are checked however many rows are
        // on screen.
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder row = leaves.getAdapter().createViewHolder(leaves, leaves.getAdapter().getItemViewType(i));
            leaves.getAdapter().bindViewHolder(row, i);
            shown.addAll(texts(row.itemView));
            // Neither leave is a comp off.
            assertEquals(View.GONE, row.itemView.findViewById(R.id.comboTag).getVisibility());
        }
        // Labels come from DialogUtils, so the check follows whatever wording the app shows for
        // each status.
        assertTrue(shown.toString(), shown.contains(DialogUtils.getStatusLabel("approved")));
        assertTrue(shown.toString(), shown.contains(DialogUtils.getStatusLabel("rejected")));
    }

    /** Opens the landing's add menu with its button, and returns the item that shows the label once shown. */
    private static View addMenuItem(LeaveLandingActivity landing, String label) throws InterruptedException {
        // The third-party floating action menu holds a toggle button and the labelled items.
        com.github.clans.fab.FloatingActionMenu menu = landing.findViewById(R.id.fabMenu);
        View button = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // The toggle is the FloatingActionButton child with no id; if several match, the last
            // one found is kept.
            if (child instanceof com.github.clans.fab.FloatingActionButton && child.getId() == View.NO_ID) button = child;
        }
        tap(button);
        // Items appear only after the menu expands, so the wait needs the label both present and
        // shown.
        waitFor(() -> withText(menu, label) != null && withText(menu, label).isShown());
        return withText(menu, label);
    }

    /** The action view of a toolbar menu item, once the menu is built. */
    private static View menuAction(Activity activity, int item) throws InterruptedException {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // The toolbar menu is inflated after setup, so the item may not exist yet.
        waitFor(() -> toolbar.getMenu().findItem(item) != null);
        return toolbar.getMenu().findItem(item).getActionView();
    }

    /** Taps the day in the calendar the apply screen shows, then the session, and waits for the form. */
    private static void pickInCalendar(ApplyLeaveActivity apply, LocalDate day, String session) throws InterruptedException {
        // Tapping a day opens the session choice as the sessionFrag fragment.
        LeaveTestSupport.tapDay(apply, day);
        waitFor(() -> sessionPicker(apply) != null);
        withText(sessionPicker(apply), session).performClick();
        // An empty back stack means the session picker has closed and the form shows the chosen
        // day.
        waitFor(() -> apply.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /**
     * The session picker's view, or null while the sessionFrag fragment has not been added.
     */
    private static View sessionPicker(ApplyLeaveActivity apply) {
        androidx.fragment.app.Fragment picker = apply.getSupportFragmentManager().findFragmentByTag("sessionFrag");
        return picker == null ? null : picker.getView();
    }
}
