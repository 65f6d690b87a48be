package mobi.calrono.app.leavemanagement;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.HomeApps;
import mobi.calrono.backend.Backend;

/** What the leave tests share: the signed-in account, the server's leave setup, waiting and reading the screen. */
final class LeaveTestSupport {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private LeaveTestSupport() {
    }

    /** Stores the account the way LoginResponseHandler stores a signed-in account, and returns it. */
    static JSONObject signIn(Context app, String userId, boolean manager) throws Exception {
        JSONObject user = new JSONObject().put("_id", userId).put("userId", userId).put("accountId", "acc1")
                .put("isManager", manager ? "1" : "0").put("token", "t1");
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", user);
        PrefsHelper.putArrayPref(app, "accountDetails", new JSONArray().put(user));
        return user;
    }

    /** The account's leave profile (this year and the next as business year) and its casual and comp-off types. */
    static void leaveProfile(Backend backend) {
        int year = LocalDate.now().getYear();
        backend.insert("leave_profiles", json("{_id:'lp1', version:1, from:'01-01-" + year + "', to:'31-12-" + (year + 1) + "'}"));
        backend.insert("leave_types", json("{_id:'casual', type:'casual', available:12}"));
        backend.insert("leave_types", json("{_id:'comp', type:'comp off', sub_type:'compensatory'}"));
    }

    /** A leave as the server keeps it, over whole days. */
    static JsonObject leave(String user, String manager, String type, LocalDate from, LocalDate to, double days, String status) {
        JsonObject leave = json("{user_id:'" + user + "', manager_id:'" + manager + "', version:1, status:'" + status
                + "', type:{_id:'" + type + "', type:'" + type + "'}, duration:" + days + ", leave_reason:'trip',"
                + " last_updated_on:'01-01-2026 10:00:00'}");
        leave.add("applied_from", json("{date:'" + from.format(DAY) + "', half:'full'}"));
        leave.add("applied_to", json("{date:'" + to.format(DAY) + "', half:'full'}"));
        return leave;
    }

    /**
     * The Intent home's Apps grid sends for the account's leave app, an app of type "leaves" that
     * the server holds in the account's list.
     */
    static Intent leaveFromHome(Backend backend) throws Exception {
        backend.insert("apps", json("{_id:'leave', accountId:'acc1', appname:'Leave', type:'leaves'}"));
        Intent open = HomeApps.open("Leave");
        // Home's own toasts (its sync) are not the leave screens'.
        org.robolectric.shadows.ShadowToast.reset();
        return open;
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds; its clock moves on
     * with real time, so the screens' short postDelayed steps run too.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view as a user does: it must show on the screen, with a size. */
    static void tap(View view) {
        assertTrue(view + " is not shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    /** Whether the text colour reads on the toolbar: the toolbar is painted and the text stands out from it. */
    static boolean readsOn(Toolbar toolbar, int textColor) {
        return toolbar.getBackground() instanceof ColorDrawable
                && ColorUtils.calculateContrast(textColor, ((ColorDrawable) toolbar.getBackground()).getColor()) >= 3;
    }

    /** Whether the toolbar's title reads on it. */
    static boolean titleReads(Toolbar toolbar) {
        TextView title = (TextView) withText(toolbar, toolbar.getTitle().toString());
        return title != null && title.isShown() && readsOn(toolbar, title.getCurrentTextColor());
    }

    /** Every text shown under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** The first view under root showing exactly this text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (the child of a RecyclerView or ListView) holding the view. */
    static View row(View view) {
        View row = view;
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
                && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the day in the month the apply screen's calendar shows. */
    static void tapDay(ApplyLeaveActivity apply, LocalDate day) throws InterruptedException {
        waitFor(() -> apply.getSupportFragmentManager().findFragmentByTag("caldroidFrag") != null);
        tapDay((CaldroidFragment) apply.getSupportFragmentManager().findFragmentByTag("caldroidFrag"), day);
    }

    /** Taps the day in the month the calendar shows. */
    static void tapDay(CaldroidFragment calendar, LocalDate day) throws InterruptedException {
        waitFor(() -> calendarPage(calendar) != null && calendarPage(calendar).getGridView() != null);
        DateGridFragment page = calendarPage(calendar);
        GridView grid = page.getGridView();
        int cell = page.getGridAdapter().getDatetimeList().indexOf(new DateTime(day + " 00:00:00.000000000"));
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
    }

    private static DateGridFragment calendarPage(CaldroidFragment calendar) {
        if (calendar == null || calendar.getDateViewPager() == null) return null;
        return calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES);
    }
}
