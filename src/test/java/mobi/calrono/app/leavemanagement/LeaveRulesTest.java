/*
 * Robolectric tests drive the leave screens against an in-process backend, with the signed-in user
 * u1 acting as manager of u2. Each test builds activities directly, clicks their views and passes
 * each activity's result back to its launcher by hand with receiveResult. Work that lands
 * asynchronously is awaited with waitFor polling. Checks read toasts, rendered rows, the result
 * Intent extras, the documents stored in the backend and the backend's request log. Because built
 * activities are not started by the system, every test reads the Intent a screen started from its
 * shadow before it builds the next screen from that Intent.
 */
package mobi.calrono.app.leavemanagement;

import static mobi.calrono.app.leavemanagement.LeaveTestSupport.json;
import static mobi.calrono.app.leavemanagement.LeaveTestSupport.leave;
import static mobi.calrono.app.leavemanagement.LeaveTestSupport.row;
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
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;
import mobi.calrono.backend.LeaveRoutes;
import mobi.calrono.backend.ShellRoutes;

/** The rules, branches and error paths the leave jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LeaveRulesTest {

    /**
     * Recreated in setUp for every test. Tests insert documents into its collections, replace
     * single routes and count or inspect its request log.
     */
    private Backend backend;
    /** The Intent home's Apps grid sent for the leave app. */
    private Intent fromHome;
    /**
     * The Robolectric application; string resources are read from it so expected toasts match the
     * app's own text.
     */
    private Context app;
    /**
     * Taken once per test instance. Every seeded or tapped date is an offset from it, so the tests
     * run against the real calendar.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Builds a fresh server and user set, so no document or logged request carries over from
     * another test.
     */
    @Before
    public void setUp() throws Exception {
        // Registers the three route sets, so the leave, feeds and shell requests these screens
        // send can be answered by this one server.
        backend = Backend.start(LeaveRoutes::register, FeedsV2Routes::register, ShellRoutes::register);
        app = RuntimeEnvironment.getApplication();
        // u1 is the signed-in user; its stored record below carries token t1, and u2 names u1 as
        // its manager, which makes u1's team and inbox non-empty.
        LeaveTestSupport.signIn(app, "u1", true);
        backend.insert("users", json("{_id:'u1', name:'Asha Rao', token:'t1'}"));
        backend.insert("users", json("{_id:'u2', name:'Ravi Kumar', manager_id:'u1'}"));
        LeaveTestSupport.leaveProfile(backend);
        // All seven weekdays are workdays, so a date offset from today counts as a working day
        // whatever the real weekday is.
        for (String day : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
            backend.insert("workdays", json("{day:'" + day + "'}"));
        }
    }

    /**
     * A full day needs 1 leave and the type holds 0.5, so the balance check refuses the first
     * pick. The holiday three years ahead is refused for its date.
     */
    @Test
    public void theApplyScreenKeepsALeaveOverTheBalanceOrOutsideTheBusinessYear() throws Exception {
        // available 0.5 lets one half session through but not a full day.
        backend.insert("leave_types", json("{_id:'optional', type:'optional holiday', sub_type:'optional', available:0.5}"));
        optionalHoliday("Lamp Festival", today.plusDays(5));
        optionalHoliday("Far Festival", today.plusYears(3));
        LeaveLandingActivity landing = openLanding();
        // Position 2 of the type picker is expected to be the optional type inserted above.
        ApplyLeaveActivity apply = openApplyWithType(landing, 2);

        pickOptional(apply, "Lamp Festival", "Full day");
        apply.findViewById(R.id.btn_Submit).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("0.5 leave left", ShadowToast.getTextOfLatestToast());
        // A refused submit leaves the form open so the user can change the pick.
        assertFalse(apply.isFinishing());

        // A first half would fit the 0.5 balance, so only the date can cause this refusal.
        pickOptional(apply, "Far Festival", "First half");
        apply.findViewById(R.id.btn_Submit).performClick();
        // Waits for this exact text, because the balance toast from the first submit is still the
        // latest toast until a new one appears.
        waitFor(() -> app.getString(R.string.dates_are_beyond_business_year).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.dates_are_beyond_business_year), ShadowToast.getTextOfLatestToast());
        assertFalse(apply.isFinishing());
    }

    /**
     * Picks a from date and a full-day session, then taps the day before as the to date; the
     * refused date must not replace the range already chosen.
     */
    @Test
    public void aToDateBeforeTheFromDateIsRefusedInTheCalendarAndTheRangeKept() throws Exception {
        // Day 15 keeps both this date and the day before it, the 14th, inside the same month.
        LocalDate from = today.withDayOfMonth(15);
        ApplyLeaveActivity apply = openApplyWithType(openLanding(), 0);
        apply.findViewById(R.id.dateFromRL).performClick();
        LeaveTestSupport.tapDay(apply, from);
        // The session sheet appears once a from date is tapped; its view must exist before a
        // session can be clicked.
        waitFor(() -> apply.getSupportFragmentManager().findFragmentByTag("sessionFrag") != null
                && apply.getSupportFragmentManager().findFragmentByTag("sessionFrag").getView() != null);
        withText(apply.getSupportFragmentManager().findFragmentByTag("sessionFrag").getView(), "Full day").performClick();
        // The back stack empties once the session is chosen and the calendar closes.
        waitFor(() -> apply.getSupportFragmentManager().getBackStackEntryCount() == 0);

        // Cleared so the toast awaited next can only come from the to-date tap.
        ShadowToast.reset();
        apply.findViewById(R.id.dateToRL).performClick();
        LeaveTestSupport.tapDay(apply, from.minusDays(1));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.to_date_is_less_than_from), ShadowToast.getTextOfLatestToast());
        // No session sheet opens for a refused date.
        assertEquals(null, apply.getSupportFragmentManager().findFragmentByTag("sessionFrag"));
        apply.onBackPressed();
        waitFor(() -> apply.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // The to date stays equal to the from date, so the duration still counts that one day.
        assertEquals(from.format(LeaveTestSupport.DAY), apply.getAppliedToDate());
        assertEquals("1", ((TextView) apply.findViewById(R.id.txt_duration)).getText().toString());
    }

    /**
     * The approved casual leave covers days 4 to 6, which includes the holiday on day 5.
     */
    @Test
    public void aLeaveOverlappingOneAlreadyAppliedIsRefusedByTheServerAndTheReasonShown() throws Exception {
        backend.insert("leave_types", json("{_id:'optional', type:'optional holiday', sub_type:'optional', available:2}"));
        optionalHoliday("Lamp Festival", today.plusDays(5));
        backend.insert("leaves", leave("u1", "u9", "casual", today.plusDays(4), today.plusDays(6), 3, "approved"));
        LeaveLandingActivity landing = openLanding();
        ApplyLeaveActivity apply = openApplyWithType(landing, 2);
        pickOptional(apply, "Lamp Festival", "Full day");
        apply.findViewById(R.id.btn_Submit).performClick();
        // The apply screen finishes and hands the leave to the landing. The refusal can only
        // appear after that result is delivered.
        waitFor(apply::isFinishing);

        // Built activities get no results from the system, so the apply screen's result code and
        // Intent are handed to the landing here.
        shadowOf(landing).receiveResult(apply.getIntent(), shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
        waitFor(() -> "Leave already applied on these dates".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Leave already applied on these dates", ShadowToast.getTextOfLatestToast());
        // Only the seeded leave is stored; the overlapping one was not added.
        assertEquals(1, backend.collection("leaves").size());
    }

    @Test
    public void theLeavePreviewOffersCancelWhilePendingWithdrawOnceApprovedAndNothingOnOthersOrClosedLeaves() throws Exception {
        // Each case builds a preview from a leave whose fields come from the helper's arguments;
        // only the status or the owner changes between cases.
        assertEquals("Cancel", cancelButton(leave("u1", "", "casual", today, today, 1, "pending")).getText().toString());
        assertEquals("Withdraw", cancelButton(leave("u1", "", "casual", today, today, 1, "approved")).getText().toString());
        assertEquals(View.GONE, cancelButton(leave("u1", "", "casual", today, today, 1, "rejected")).getVisibility());
        assertEquals(View.GONE, cancelButton(leave("u1", "", "casual", today, today, 1, "canceled")).getVisibility());
        // The leave belongs to u2 with u1 as its manager, and its preview still hides the button
        // even though the viewer is that manager.
        assertEquals(View.GONE, cancelButton(leave("u2", "u1", "casual", today, today, 1, "pending")).getVisibility());
    }

    @Test
    public void withdrawingAnApprovedLeaveGivesItsDaysBackAndAStaleOneIsRefusedWithTheServersReason() throws Exception {
        // The assertions read this object after the cancel, so it must be the document the backend
        // keeps and changes.
        JsonObject approved = backend.insert("leaves", leave("u1", "", "casual", today.plusDays(3), today.plusDays(4), 2, "approved"));
        confirmCancel(approved);
        assertEquals("approved-canceled", approved.get("status").getAsString());
        // 12.0 is the whole casual allowance: the offline test shows 11.0 / 12.0 with one pending
        // day, so the two withdrawn days no longer count.
        assertEquals(12.0, balanceOf("casual"), 0);

        JsonObject pending = backend.insert("leaves", leave("u1", "", "casual", today.plusDays(9), today.plusDays(9), 1, "pending"));
        // seen keeps the version as inserted while the stored leave moves to version 2, so the
        // cancel is sent with an outdated version.
        JsonObject seen = pending.deepCopy();
        pending.addProperty("version", 2);
        Activity preview = confirmCancel(seen);
        assertEquals("This leave was changed, refresh and try again", ShadowToast.getTextOfLatestToast());
        // The stored leave keeps its status, which shows the server refused the change.
        assertEquals("pending", pending.get("status").getAsString());
        // The preview still finishes after the refusal and leaves result code 1.
        assertEquals(1, shadowOf(preview).getResultCode());
    }

    @Test
    public void aManagerMustGiveAReasonToRejectAndTheReasonIsKept() throws Exception {
        JsonObject asked = backend.insert("leaves", leave("u2", "u1", "casual", today.plusDays(2), today.plusDays(2), 1, "pending"));
        // The inbox row shows the requester's name from this field.
        asked.addProperty("name", "Ravi Kumar");
        LeaveLandingActivity landing = openLanding();
        row(withText(landing.findViewById(R.id.landing_container), "Team's Request")).performClick();
        waitFor(() -> landing.findViewById(R.id.rv_managerInbox) != null
                && ((RecyclerView) landing.findViewById(R.id.rv_managerInbox)).getChildCount() == 1);
        RecyclerView inbox = landing.findViewById(R.id.rv_managerInbox);
        inbox.getChildAt(0).performClick();
        waitFor(() -> shadowOf(landing).peekNextStartedActivityForResult() != null);
        Intent actionIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        // The action screen is built from the Intent the inbox row started.
        ManagerLeaveAction action = Robolectric.buildActivity(ManagerLeaveAction.class, actionIntent).setup().get();

        action.findViewById(R.id.btn_reject).performClick();
        // An empty reason is refused before any request is sent, and the screen stays open.
        assertEquals(app.getString(R.string.leave_reason_required), ShadowToast.getTextOfLatestToast());
        assertFalse(action.isFinishing());
        ((EditText) action.findViewById(R.id.reject_reason)).setText("release week");
        action.findViewById(R.id.btn_reject).performClick();
        // The landing receives the rejection as the action screen's result, and the update is sent
        // from there.
        shadowOf(landing).receiveResult(actionIntent, shadowOf(action).getResultCode(), shadowOf(action).getResultIntent());

        // Waits on both the stored status and the inbox text, so the row is known to have been
        // refreshed from the answer.
        waitFor(() -> "rejected".equals(asked.get("status").getAsString()) && texts(inbox).contains("rejected"));
        assertEquals("rejected", asked.get("status").getAsString());
        assertEquals("release week", asked.get("reject_reason").getAsString());
        // The data extra is replaced by an object that holds only an approved status; a leave
        // already approved opens without the approve button.
        assertEquals(View.GONE, Robolectric.buildActivity(ManagerLeaveAction.class,
                new Intent(actionIntent).putExtra("data", new JSONObject().put("status", "approved").toString()))
                .setup().get().findViewById(R.id.btn_approve).getVisibility());
    }

    @Test
    public void aManagersApprovalOfACompOffIsSentAsALeaveUpdateAndClearsTheTeamRequest() throws Exception {
        String worked = today.minusDays(6).format(LeaveTestSupport.DAY);
        // Starts at version 1 with an old last_updated_on. Both are checked after approval to see
        // that the server's answer replaced the row.
        JsonObject compOff = json("{user_id:'u2', manager_id:'u1', name:'Ravi Kumar', status:'pending', version:1,"
                + " compensatory:1, type:{_id:'comp', type:'comp off'}, duration:1, last_updated_on:'01-01-2026 10:00:00'}");
        // The json helper returns an object, so the array is written as field d of a wrapper and
        // then taken out.
        compOff.add("compensatory_dates", json("{d:[{date:'" + worked + "', session:'full'}]}").get("d"));
        compOff.add("applied_from", json("{date:'" + worked + "', half:'full'}"));
        compOff.add("applied_to", json("{date:'" + worked + "', half:'full'}"));
        backend.insert("leaves", compOff);
        // The stored document is read back, because the manager's update changes it in place.
        JsonObject stored = backend.collection("leaves").get(0);
        LeaveLandingActivity landing = openLanding();
        row(withText(landing.findViewById(R.id.landing_container), "Team's Request")).performClick();
        waitFor(() -> landing.findViewById(R.id.rv_managerInbox) != null
                && ((RecyclerView) landing.findViewById(R.id.rv_managerInbox)).getChildCount() == 1);
        RecyclerView inbox = landing.findViewById(R.id.rv_managerInbox);
        // The row text goes into the failure message, so a failed check shows what the row
        // actually held.
        assertTrue(texts(inbox).toString(), texts(inbox).contains("pending"));
        inbox.getChildAt(0).performClick();
        waitFor(() -> shadowOf(landing).peekNextStartedActivityForResult() != null);
        Intent compOffIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        // A comp-off request opens the comp-off screen for review, not the manager action screen.
        ApplyCompOffActivity review = Robolectric.buildActivity(ApplyCompOffActivity.class, compOffIntent).setup().get();
        LeaveTestSupport.tap(review.findViewById(R.id.approve_btn));
        // The review result returns to the landing, which sends it as a leave update.
        shadowOf(landing).receiveResult(compOffIntent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());

        waitFor(() -> "approved".equals(stored.get("status").getAsString()));
        assertEquals("approved", stored.get("status").getAsString());
        // The update moved the version from 1 to 2.
        assertEquals(2, stored.get("version").getAsInt());
        // The inbox row shows the answer without the inbox being opened again.
        waitFor(() -> texts(inbox).contains("approved"));
        // Neither pending nor the old last_updated_on, as the row formats it, remains on the row.
        assertTrue(texts(inbox).toString(), texts(inbox).contains("approved") && !texts(inbox).contains("pending")
                && !texts(inbox).contains("01 Jan 2026, 10:00 AM"));
        // Back returns to the landing list, whose Team's Request count must have dropped to 0 with
        // no request left pending.
        landing.onBackPressed();
        waitFor(() -> withText(landing.findViewById(R.id.landing_container), "Team's Request") != null
                && texts(row(withText(landing.findViewById(R.id.landing_container), "Team's Request"))).contains("0"));
        assertEquals("[Team's Request, 0]", texts(row(withText(landing.findViewById(R.id.landing_container), "Team's Request"))).toString());
    }

    @Test
    public void workedDatesAlreadyClaimedByACompOffAreNotOfferedAgain() throws Exception {
        // Both worked dates are in the past. Only the claimed one is named in an existing comp-off
        // below.
        String claimed = today.minusDays(13).format(LeaveTestSupport.DAY);
        String free = today.minusDays(6).format(LeaveTestSupport.DAY);
        // The claimed date has a full 09:00 to 18:00 log and the free date a 09:00 to 13:00 log,
        // so both would be offered without the claim.
        backend.insert("work_logs", json("{user_id:'u1', date:'" + claimed + "', working_time_display:'09:00 - 18:00'}"));
        backend.insert("work_logs", json("{user_id:'u1', date:'" + free + "', working_time_display:'09:00 - 13:00'}"));
        JsonObject compOff = json("{user_id:'u1', status:'pending', compensatory:1, type:{_id:'comp', type:'comp off'}, duration:1}");
        compOff.add("compensatory_dates", json("{d:[{date:'" + claimed + "', session:'full'}]}").get("d"));
        backend.insert("leaves", compOff);

        // An empty selectedDate means no worked date is preselected.
        CompOffDates dates = Robolectric.buildActivity(CompOffDates.class, new Intent(app, CompOffDates.class)
                .putExtra("leave_type", "{\"_id\":\"comp\",\"sub_type\":\"compensatory\"}").putExtra("selectedDate", "")).setup().get();
        ListView list = dates.findViewById(R.id.compOffDatesList);
        waitFor(() -> list.getChildCount() > 0);
        // One row remains, the free date; the claimed date is filtered out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(free, ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void aCompOffCountsAFullDayAsOneAndAHalfSessionAsAHalf() throws Exception {
        // Two worked days, both full, would give a duration of 2 before the change below.
        JSONArray chosen = new JSONArray()
                .put(new JSONObject().put("date", today.minusDays(6).format(LeaveTestSupport.DAY)).put("session", "full"))
                .put(new JSONObject().put("date", today.minusDays(5).format(LeaveTestSupport.DAY)).put("session", "full"));
        ApplyCompOffActivity compOff = Robolectric.buildActivity(ApplyCompOffActivity.class, new Intent(app, ApplyCompOffActivity.class)
                .putExtra("leave_type", "{\"_id\":\"comp\",\"type\":\"comp off\"}").putExtra("selectedDate", chosen.toString())).setup().get();
        android.widget.LinearLayout rows = compOff.findViewById(R.id.datesList);
        ((Spinner) rows.getChildAt(1).findViewById(R.id.session_spinner)).setSelection(1);
        waitFor(() -> "1.5".equals(((TextView) compOff.findViewById(R.id.duration)).getText().toString()));
        assertEquals("1.5", ((TextView) compOff.findViewById(R.id.duration)).getText().toString());

        androidx.appcompat.widget.Toolbar toolbar = compOff.findViewById(R.id.tool_bar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.leave_filter) != null);
        // The action view of the toolbar's leave_filter item submits the comp-off on this screen.
        toolbar.getMenu().findItem(R.id.leave_filter).getActionView().performClick();
        waitFor(compOff::isFinishing);
        // The screen returns the built leave as JSON in its data extra instead of posting it
        // itself.
        JSONObject sent = new JSONObject(shadowOf(compOff).getResultIntent().getStringExtra("data"));
        assertEquals(1.5, sent.getDouble("duration"), 0);
        // Index 1 is the second worked day, whose session was changed.
        assertEquals("first", sent.getJSONArray("compensatory_dates").getJSONObject(1).getString("session"));
    }

    @Test
    public void offlineTheLeaveHomeShowsTheLastLandingItGotAndAsksTheServerNothing() throws Exception {
        backend.insert("leaves", leave("u1", "", "casual", today.plusDays(3), today.plusDays(3), 1, "pending"));
        // The first, online opening stores the landing data shown later.
        openLanding();
        // Counts the requests made so far, so any request sent offline would show up as a larger
        // count.
        int asked = backend.log.size();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how the app sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Reuses the Intent the home gave during openLanding above.
        LeaveLandingActivity offline = Robolectric.buildActivity(LeaveLandingActivity.class, fromHome).setup().get();
        // 11.0 / 12.0 is the 12-day casual allowance less the one pending day seeded above.
        waitFor(() -> texts(offline.findViewById(R.id.landing_container)).contains("11.0 / 12.0"));
        assertTrue(texts(offline.findViewById(R.id.landing_container)).contains("11.0 / 12.0"));
        assertEquals(app.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(asked, backend.log.size());
    }

    @Test
    public void theTeamInboxStopsItsSpinnerWhenTheServerAnswersWithoutSuccess() throws Exception {
        LeaveLandingActivity landing = openLanding();
        // The route is replaced only after the landing has loaded, so only the inbox request gets
        // the failed answer.
        backend.route("POST", "leave/manager/get-applied-leaves/", r -> json("{success:false, message:'try later'}"));
        row(withText(landing.findViewById(R.id.landing_container), "Team's Request")).performClick();
        // Waits until the inbox request was sent and the spinner has stopped, since the refresh
        // starts with the request.
        waitFor(() -> backend.log.stream().anyMatch(r -> r.path.contains("manager/get-applied-leaves"))
                && !((SwipeRefreshLayout) landing.findViewById(R.id.swipe_container)).isRefreshing());
        assertFalse(((SwipeRefreshLayout) landing.findViewById(R.id.swipe_container)).isRefreshing());
    }

    /**
     * Stores a one-day holiday whose type is marked optional, so it is offered as a date for the
     * optional leave type.
     */
    private void optionalHoliday(String name, LocalDate day) {
        String date = day.format(LeaveTestSupport.DAY);
        backend.insert("holidays", json("{name:'" + name + "', from_date:'" + date + "', to_date:'" + date + "',"
                + " type:[{_id:'o', name:'Optional', is_optional_holiday:true}]}"));
    }

    @Test
    public void theTeamListFetchesItsNextPageAfterTheLastMemberOfTheFirst() throws Exception {
        // 25 members m10 to m34, plus u2, give 26 team members.
        for (int i = 10; i < 35; i++) backend.insert("users", json("{_id:'m" + i + "', name:'Member " + i + "', manager_id:'u1'}"));
        LeaveLandingActivity landing = openLanding();
        row(withText(landing.findViewById(R.id.landing_container), "My Team")).performClick();
        waitFor(() -> landing.findViewById(R.id.rv_team_members) != null
                && ((RecyclerView) landing.findViewById(R.id.rv_team_members)).getAdapter().getItemCount() == 26);
        RecyclerView team = landing.findViewById(R.id.rv_team_members);
        assertEquals(26, team.getAdapter().getItemCount());
        // The second members request starts after m29, the last member the first page returned.
        Backend.Request second = backend.log.stream().filter(r -> r.path.contains("feeds/members")).skip(1).findFirst().get();
        assertEquals("m29", second.string("seq_id"));

        // Position 25 is the last of the 26; Ravi Kumar's row has to come from the next page.
        team.scrollToPosition(25);
        waitFor(() -> withText(team, "Ravi Kumar") != null);
        assertTrue(texts(team).toString(), texts(team).contains("Ravi Kumar"));
    }

    @Test
    public void aTeamMembersLeaveHistoryKeepsOnlyItsOwnPagesWhenTheScreenIsBuiltAgain() throws Exception {
        // A past approved three-day leave of u2 is the one entry the history should show.
        backend.insert("leaves", leave("u2", "u1", "casual", today.minusDays(20), today.minusDays(18), 3, "approved"));
        LeaveLandingActivity landing = openLanding();
        row(withText(landing.findViewById(R.id.landing_container), "My Team")).performClick();
        waitFor(() -> landing.findViewById(R.id.rv_team_members) != null && withText(landing.findViewById(R.id.rv_team_members), "Ravi Kumar") != null);
        row(withText(landing.findViewById(R.id.rv_team_members), "Ravi Kumar")).performClick();
        ActivityController<LeaveFragmentPreviewActivity> history = Robolectric.buildActivity(LeaveFragmentPreviewActivity.class,
                shadowOf(landing).getNextStartedActivity()).setup();
        // Waits until the first build shows that one leave.
        waitFor(() -> leavesShown(history.get()) == 1);

        // The device is turned: the screen is built again and shows the member's leave from its own pages.
        history.recreate();
        LeaveFragmentPreviewActivity screen = history.get();
        waitFor(() -> leavesShown(screen) == 1);
        // One fragment after the rebuild: the history fragment was not added a second time.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        ((RecyclerView) screen.findViewById(R.id.leavesRecyclerView)).getChildAt(0).performClick();
        // Tapping the member's leave opens the cancel-leave screen inside the preview activity.
        assertEquals("cancel_leave_fragment", shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("screen"));
    }

    /**
     * Returns 0 until the list is inflated, so waitFor can poll it before the fragment exists.
     */
    private static int leavesShown(Activity screen) {
        RecyclerView leaves = screen.findViewById(R.id.leavesRecyclerView);
        return leaves == null ? 0 : leaves.getChildCount();
    }

    /**
     * Each call asks the backend for a new home Intent and builds a new landing from it. fromHome
     * is also kept for the offline test.
     */
    private LeaveLandingActivity openLanding() throws Exception {
        fromHome = LeaveTestSupport.leaveFromHome(backend);
        // Checks that the home's Apps entry points at the landing screen itself.
        assertEquals(LeaveLandingActivity.class.getName(), fromHome.getComponent().getClassName());
        LeaveLandingActivity landing = Robolectric.buildActivity(LeaveLandingActivity.class, fromHome).setup().get();
        // Balances arrive asynchronously; callers such as balanceOf read them right after this
        // returns.
        waitFor(() -> landing.getLeaveBalances().length() > 0);
        return landing;
    }

    /**
     * Opens a new landing, so the balance reflects the backend's state at the moment of the call.
     */
    private double balanceOf(String type) throws Exception {
        LeaveLandingActivity landing = openLanding();
        JSONArray balances = landing.getLeaveBalances();
        for (int i = 0; i < balances.length(); i++) {
            if (balances.optJSONObject(i).optString("_id").equals(type)) return balances.optJSONObject(i).optDouble("balance");
        }
        // NaN when the type is absent, which fails any assertEquals against a number.
        return Double.NaN;
    }

    /** The apply screen the landing opens, with the leave type at this place of the balance list chosen. */
    private ApplyLeaveActivity openApplyWithType(LeaveLandingActivity landing, int type) throws Exception {
        // The new-leave button starts the apply screen for a result.
        landing.findViewById(R.id.fabNewLeave).performClick();
        Intent applyIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        ApplyLeaveActivity apply = Robolectric.buildActivity(ApplyLeaveActivity.class, applyIntent).setup().get();
        waitFor(() -> apply.findViewById(R.id.absenceTypeLayout) != null);
        apply.findViewById(R.id.absenceTypeLayout).performClick();
        Intent typesIntent = shadowOf(apply).getNextStartedActivityForResult().intent;
        // The type picker is built from the Intent the apply screen started.
        UserLeaveBalance types = Robolectric.buildActivity(UserLeaveBalance.class, typesIntent).setup().get();
        ListView list = types.findViewById(R.id.rv_applied_leave);
        // The chosen position is used as both the position and the id of the click.
        list.performItemClick(list.getAdapter().getView(type, null, list), type, type);
        // The chosen type returns to the apply screen as the picker's result.
        shadowOf(apply).receiveResult(typesIntent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        return apply;
    }

    /** Picks an optional holiday as the date, then its session, and goes back to the form. */
    @Test
    public void aStatusOnlyFilterKeepsEveryLeaveTypeComesBackCheckedAndClearingItShowsTheWholeInbox() throws Exception {
        // Each leave gets its own name, so the rows can be told apart in the order the inbox lists
        // them.
        backend.insert("leaves", leave("u2", "u1", "casual", today.plusDays(2), today.plusDays(2), 1, "pending")).addProperty("name", "Casual Pending");
        backend.insert("leaves", leave("u2", "u1", "casual", today.minusDays(9), today.minusDays(9), 1, "approved")).addProperty("name", "Casual Approved");
        backend.insert("leaves", leave("u2", "u1", "sick", today.plusDays(4), today.plusDays(4), 1, "pending")).addProperty("name", "Sick Pending");
        LeaveLandingActivity landing = openLanding();
        row(withText(landing.findViewById(R.id.landing_container), "Team's Request")).performClick();
        waitFor(() -> landing.findViewById(R.id.rv_managerInbox) != null
                && ((RecyclerView) landing.findViewById(R.id.rv_managerInbox)).getAdapter().getItemCount() == 3);
        RecyclerView inbox = landing.findViewById(R.id.rv_managerInbox);

        // Checking only Pending leaves every leave type selected.
        filterInbox(landing, "Pending", true);
        waitFor(() -> inbox.getAdapter().getItemCount() == 2);
        // Both pending leaves remain, of either type; the approved one is dropped.
        assertEquals("[Sick Pending, Casual Pending]", names(inbox).toString());

        // The filter reopens with Pending still checked; clearing it brings back all three leaves.
        filterInbox(landing, "Pending", false);
        waitFor(() -> inbox.getAdapter().getItemCount() == 3);
        assertEquals("[Sick Pending, Casual Approved, Casual Pending]", names(inbox).toString());
    }

    /** Opens the inbox filter from the toolbar, expects the box to show checked as !check, sets it and applies. */
    private void filterInbox(LeaveLandingActivity landing, String box, boolean check) throws Exception {
        shadowOf(landing).clickMenuItem(R.id.action_filter);
        Intent filterIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        LeaveFilterActivity filter = Robolectric.buildActivity(LeaveFilterActivity.class, filterIntent).setup().get();
        View boxes = filter.findViewById(R.id.filerUserInbox);
        // The sick box shows that the leave types have loaded into the filter.
        waitFor(() -> withText(boxes, "sick") != null);
        CheckBox checkBox = (CheckBox) withText(boxes, box);
        // The box must show the state left by the previous filter, the opposite of the one being
        // set now.
        assertEquals(!check, checkBox.isChecked());
        checkBox.setChecked(check);
        filter.findViewById(R.id.btn_apply).performClick();
        // The chosen filter returns to the landing as the filter screen's result.
        shadowOf(landing).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    /** The requester names of the list's rows, each row bound as the list binds it. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every position is bound into a new holder instead of read from the list's children,
            // so rows not laid out are read as well.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    /**
     * Picks an optional holiday as the date, then its session, and goes back to the form.
     */
    private void pickOptional(ApplyLeaveActivity apply, String holiday, String session) throws Exception {
        apply.findViewById(R.id.dateFromRL).performClick();
        // With the optional type chosen, the from-date field opens a list of holidays instead of a
        // calendar.
        waitFor(() -> apply.findViewById(R.id.list) != null && withText(apply.findViewById(R.id.list), holiday) != null);
        row(withText(apply.findViewById(R.id.list), holiday)).performClick();
        waitFor(() -> apply.getSupportFragmentManager().findFragmentByTag("sessionFrag") != null
                && apply.getSupportFragmentManager().findFragmentByTag("sessionFrag").getView() != null);
        withText(apply.getSupportFragmentManager().findFragmentByTag("sessionFrag").getView(), session).performClick();
        // Back closes the holiday list once the session is chosen.
        apply.onBackPressed();
        waitFor(() -> apply.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /** The cancel button of the leave preview the applied-leaves list opens for this leave. */
    private Button cancelButton(JsonObject leave) throws Exception {
        return previewOf(leave).findViewById(R.id.btn_cancel);
    }

    /**
     * Builds the preview the way the applied-leaves list opens it: the leave as JSON in data, with
     * a position and the notification flag off.
     */
    private CancelPreviewActivity previewOf(JsonObject leave) throws Exception {
        Intent intent = new Intent(app, CancelPreviewActivity.class).putExtra("data", leave.toString())
                .putExtra("is_notification", false).putExtra("position", 0);
        CancelPreviewActivity preview = Robolectric.buildActivity(CancelPreviewActivity.class, intent).setup().get();
        // Runs the main looper's posted work, so the button's text and visibility are set before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    /** Cancels the leave from its preview, answering yes, and waits for the server's answer. */
    private Activity confirmCancel(JsonObject leave) throws Exception {
        CancelPreviewActivity preview = previewOf(leave);
        // Cleared so a toast seen afterwards comes from this cancel.
        ShadowToast.reset();
        preview.findViewById(R.id.btn_cancel).performClick();
        // Answers yes in the confirmation dialog, which sends the cancel.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.yes)).performClick();
        waitFor(preview::isFinishing);
        // A toast or any request in the backend log ends the wait.
        waitFor(() -> ShadowToast.getLatestToast() != null || backend.log.size() > 0);
        return preview;
    }
}
