/*
 * Robolectric tests that walk the app's main jobs end to end against an in-process Backend that
 * setUp starts with the shell and leave routes before each test. Each test seeds backend
 * collections, preferences or the local database, builds an activity, and passes the Intent one
 * screen started to the builder of the next screen, so the flow follows what the app itself
 * launched. Replies come back off the main thread, so results are awaited with waitFor polling,
 * while shadowOf(Looper.getMainLooper()).idle() runs posted main-thread work such as fragment
 * commits. The signIn helper writes the current account and its user details straight into
 * preferences so most tests can skip the code steps; tap, top, text and count read the laid-out
 * view tree the way a user sees it.
 */
package mobi.calrono.app.landing;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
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

import java.lang.reflect.Field;

import mobi.calrono.app.StartActivity;
import mobi.calrono.app.WebLoginSessionsActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.feedsV2.EventsListActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.login.OtpFragment;
import mobi.calrono.app.login.WelcomeUserFragment;
import mobi.calrono.app.myday.MyDayEntity;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.settings.SettingsActivity;
import mobi.calrono.app.settings.reOrderMyDay.OrderFragment;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;
import mobi.calrono.backend.LeaveRoutes;
import mobi.calrono.backend.ShellRoutes;

/** The shell's jobs: sign-in, the home screen's apps and suggestions, the My Day order, the leave sync. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Seeded with insert, then read back through find, collection and log to check what the app
     * sent or stored on the server side.
     */
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The feed routes are left out here; only the first test registers them, because it alone
        // opens the events list.
        backend = Backend.start(ShellRoutes::register, LeaveRoutes::register);
        context = RuntimeEnvironment.getApplication();
        // The single seeded user in account acc1; its mobile is the number typed at sign-in, and
        // its _id and token match what signIn() writes to preferences.
        backend.insert("users", json("{_id:'u1',name:'Asha Rao',mobile:'9876543210',country_code:'IN',accountId:'acc1',token:'t1'}"));
    }

    @Test
    public void signInFromTheLauncherWithTheCodeSentToTheNumberAndSeeTheAccountsAppsAndEvents() throws Exception {
        // Inserted before sign-in so the first sync after login finds exactly one app for acc1,
        // which the later grid count of 1 depends on.
        backend.insert("apps", json("{_id:'a1',accountId:'acc1',appname:'Expenses',pages:[]}"));
        FeedsV2Routes.register(backend);
        backend.insert("events", json("{name:'Picnic',type:'event',start_date:'01-01-2099 10:00:00',end_date:'01-01-2099 12:00:00',"
                + "user:{_id:'u1',name:'Asha Rao'},going:['u1']}"));
        // The launcher screen's next started Intent builds the login activity, so the test uses
        // whichever screen the launcher chose rather than naming it.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // Lets the first login fragment commit, so shown(login) has a view to search.
        shadowOf(Looper.getMainLooper()).idle();
        View root = shown(login).getView();
        assertFalse("the email field waits for the SSO switch", root.findViewById(R.id.email).isShown());
        tap(root.findViewById(R.id.countryCode));
        // Answers the country picker the tap opened as the picker would, with India's JSON; the
        // rules test shows that a number without a chosen country is refused.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("countryJson", "{\"country_code\":\"IN\",\"dialling_code\":\"+91\",\"name\":\"India\"}"));
        EditText mobile = root.findViewById(R.id.mobileNo);
        tap(mobile);
        mobile.setText("9876543210");
        View next = root.findViewById(R.id.submitBtn);
        // Compares window y positions from top(), so the check is about layout on screen, not
        // about the order of views in the tree.
        assertTrue("Next follows the number", top(next) > top(mobile));
        tap(next);
        // The code request is asynchronous; this waits until the OTP step is both the shown
        // fragment and has created its view, since its controls are read next.
        waitFor(() -> shown(login) instanceof OtpFragment && shown(login).getView() != null);

        // No code typed: refused as a wrong code is.
        View step = shown(login).getView();
        // An empty code is submitted first; the refusal text checked below is the same one a wrong
        // code gets in the rules test.
        tap(step.findViewById(R.id.submitBtn));
        TextView refusal = step.findViewById(R.id.errorMsg);
        waitFor(() -> refusal.getVisibility() == View.VISIBLE);
        assertEquals("The code is not right", refusal.getText().toString());

        // The code as the SMS carries it.
        ((EditText) step.findViewById(R.id.otp)).setText(backend.find("codes", "mobile", "9876543210").get(0).get("code").getAsString());
        // The code filled in just before is read from the backend's codes collection, where the
        // code request stored it under this mobile.
        tap(step.findViewById(R.id.submitBtn));
        // A right code swaps in the welcome fragment; the view check avoids reading the username
        // before onCreateView has run.
        waitFor(() -> shown(login) instanceof WelcomeUserFragment && shown(login).getView() != null);
        assertEquals("Asha Rao", ((TextView) shown(login).getView().findViewById(R.id.username)).getText().toString());

        shown(login).getView().findViewById(R.id.btn_lets_calrono).performClick();
        // The landing screen is built from the Intent the welcome button started, so it starts
        // with whatever extras sign-in passed on.
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_apps);
        // Runs the tab switch so the Apps fragment is attached and starts loading the account's
        // apps.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.gridView);
        // Polls until the grid adapter holds the one synced app; the adapter items are JSONObjects
        // read by their appname field.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Expenses", ((JSONObject) grid.getAdapter().getItem(0)).optString("appname"));

        // The events of More, asked with the token the sign-in stored.
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_more);
        shadowOf(Looper.getMainLooper()).idle();
        // The More tab's fragment lives in landing_container; requireView fails if that fragment
        // has no view yet, which the idle above prevents.
        tap(home.getSupportFragmentManager().findFragmentById(R.id.landing_container).requireView().findViewById(R.id.events));
        EventsListActivity events = Robolectric.buildActivity(EventsListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The list shows the event only after the feed request, which has to carry the token
        // stored during sign-in, succeeds.
        waitFor(() -> text(events).contains("Picnic"));
    }

    @Test
    public void homeScreenSyncsTheAccountAppsAndOpensOne() throws Exception {
        // Writes the signed-in account to preferences instead of going through the code steps.
        signIn();
        // Visits is inserted before Expenses yet Expenses is expected at position 0, so the grid
        // order does not follow insertion order.
        backend.insert("apps", json("{_id:'a2',accountId:'acc1',appname:'Visits',desc:'Field visits',pages:[]}"));
        backend.insert("apps", json("{_id:'a1',accountId:'acc1',appname:'Expenses',desc:'Claims and bills',categories:[{name:'Security'},{name:'Stores'}],pages:[]}"));
        // Belongs to acc2, so the expected count of 2 checks that only the signed-in account's
        // apps are synced.
        backend.insert("apps", json("{_id:'a3',accountId:'acc2',appname:'Other account app'}"));
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        // HomeApps.pull switches to the Apps tab and fires the pull-to-refresh listener, waiting
        // until the spinner stops.
        HomeApps.pull(home);
        GridView grid = home.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Expenses", ((JSONObject) grid.getAdapter().getItem(0)).optString("appname"));

        // Builds the first item's view through the adapter and clicks it, which starts the app's
        // screen; the started Intent is read from the home shadow.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        AppFieldDisplyActivity app = Robolectric.buildActivity(AppFieldDisplyActivity.class, open).setup().get();
        // The screen stays open because the app is held locally; the rules test shows an appId the
        // account no longer holds finishes it.
        assertFalse(app.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Expenses", String.valueOf(app.toolbar.getTitle()));
        com.google.android.material.tabs.TabLayout tabs = app.findViewById(R.id.tab);
        // Tab index 3 is the one whose content shows the description and categories.
        tap(tabs.getTabAt(3).view);
        waitFor(() -> text(app).contains("Claims and bills"));
        // collect() ends each TextView's text with a newline, so "Description\nClaims and bills"
        // means the label's TextView comes right before the value's.
        assertTrue("the label comes before its value", text(app).contains("Description\nClaims and bills"));
        android.view.ViewGroup categories = app.findViewById(R.id.category);
        // Passes when the second category sits either to the right of the first or below it, so
        // the two chips never overlap in either layout direction.
        assertTrue("the categories stand apart", categories.getChildAt(1).getLeft() > categories.getChildAt(0).getRight()
                || categories.getChildAt(1).getTop() > categories.getChildAt(0).getBottom());
    }

    @Test
    public void firstSignInSuggestsColleaguesAndFollowsThem() throws Exception {
        // A colleague in acc1; the next user is in acc2, so a suggestion count of 1 shows only
        // same-account colleagues are offered.
        backend.insert("users", json("{_id:'u2',name:'Ravi Kumar',mobile:'1',country_code:'IN',accountId:'acc1',token:'t2'}"));
        backend.insert("users", json("{_id:'u3',name:'Other Org',mobile:'2',country_code:'IN',accountId:'acc2',token:'t3'}"));
        // first_login "1" marks the account's first sign-in; it is written to preferences so the
        // welcome screen reads the same value.
        JSONObject account = signIn().put("first_login", "1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class).setup().get();
        // Sets the account and shows the welcome fragment directly, skipping the number and code
        // steps.
        login.accountDetails = account;
        login.replaceFragment(new WelcomeUserFragment());
        shadowOf(Looper.getMainLooper()).idle();
        shown(login).getView().findViewById(R.id.btn_lets_calrono).performClick();
        Intent[] next = new Intent[1];
        // The first started Intent may have no component; the loop keeps polling until an explicit
        // one appears and keeps that one.
        waitFor(() -> {
            Intent started = shadowOf(login).getNextStartedActivity();
            if (started != null && started.getComponent() != null) next[0] = started;
            return next[0] != null;
        });
        assertEquals(SuggestionActivity.class.getName(), next[0].getComponent().getClassName());

        SuggestionActivity suggestions = Robolectric.buildActivity(SuggestionActivity.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the acc1 colleague is listed; the signed-in user and the acc2 user are left out.
        assertEquals(1, suggestions.usersAdapter.getCount());
        suggestions.findViewById(R.id.bottomLayout).performClick();
        // The follow is stored under the key "follower>followed", here u1 following u2.
        waitFor(() -> !backend.find("follows", "key", "u1>u2").isEmpty());
    }

    @Test
    public void reorderTheMyDayCards() throws Exception {
        signIn();
        // Three cards in the stored order Shortcuts, Leave, Tasks; only Shortcuts has type
        // "shortcut".
        CalronoDBTools.getInstance(context).myDayDao().insert(new MyDayEntity("acc1",
                "[{\"_id\":\"s\",\"name\":\"Shortcuts\",\"type\":\"shortcut\"},{\"_id\":\"l\",\"name\":\"Leave\"},{\"_id\":\"t\",\"name\":\"Tasks\"}]"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) settings.findViewById(R.id.fragment_container)).getChildAt(0);
        // The first settings row opens the My Day order fragment in fragment_container.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        OrderFragment order = (OrderFragment) settings.getSupportFragmentManager().getFragments().get(0);
        RecyclerView cards = order.getView().findViewById(R.id.recyclerView);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 800);
        // ItemTouchHelper keeps its callback in the private mCallback field; calling its onMove
        // directly stands in for a drag between positions 0 and 1.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper helper = null;
        // The helper attaches itself as an item decoration, so it is found by scanning the
        // decorations.
        for (int i = 0; i < cards.getItemDecorationCount(); i++) {
            if (cards.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) cards.getItemDecorationAt(i);
        }
        ((ItemTouchHelper.Callback) callback.get(helper)).onMove(cards,
                cards.findViewHolderForAdapterPosition(0), cards.findViewHolderForAdapterPosition(1));
        // Done saves the new order both to the server and to the local My Day row.
        order.getView().findViewById(R.id.done_tv).performClick();
        waitFor(() -> !backend.collection("myday_order").isEmpty());
        // The local row changes only after the server reply, so this polls until Tasks is stored
        // before Leave.
        waitFor(() -> CalronoDBTools.getInstance(context).myDayDao().getValues("acc1").get(0).contains("\"t\",\"name\":\"Tasks\"},{\"_id\":\"l\""));
        // Shortcuts stays first and only Leave and Tasks swap, so adapter positions 0 and 1 were
        // Leave and Tasks; each sent card keeps only _id and name, without type.
        assertEquals("[{\"_id\":\"s\",\"name\":\"Shortcuts\"},{\"_id\":\"t\",\"name\":\"Tasks\"},{\"_id\":\"l\",\"name\":\"Leave\"}]",
                backend.collection("myday_order").get(0).get("fields").toString());
    }

    @Test
    public void seeTheWebSessionsFromMore() throws Exception {
        signIn();
        // A session of the signed-in user; the next one belongs to u2 and must not appear.
        backend.insert("web_sessions", json("{user:'u1',device:'Chrome on Windows',login_time:'15 Dec 2026, 09:30'}"));
        backend.insert("web_sessions", json("{user:'u2',device:'Firefox on Linux',login_time:'14 Dec 2026, 18:00'}"));
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_more);
        shadowOf(Looper.getMainLooper()).idle();
        tap(home.getSupportFragmentManager().findFragmentById(R.id.landing_container).requireView().findViewById(R.id.webSessions));
        Activity sessions = Robolectric.buildActivity(WebLoginSessionsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Device and login time are adjacent TextViews, so collect() joins them with a newline.
        waitFor(() -> text(sessions).contains("Chrome on Windows\n15 Dec 2026, 09:30"));
        assertFalse(text(sessions).contains("Firefox"));
        androidx.appcompat.widget.Toolbar bar = sessions.findViewById(R.id.tool_bar);
        assertEquals("Web sessions", bar.getTitle().toString());
        // The toolbar has a navigation icon, the back control.
        assertTrue(bar.getNavigationIcon() != null);
    }

    @Test
    public void theLandingScreenSyncsTheUsersLeaves() throws Exception {
        signIn();
        // The account list and a cached leave profile for acc1 are needed for the landing screen
        // to run the leave sync; the rules test shows an account with no cached profile is
        // skipped.
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray().put(new JSONObject().put("accountId", "acc1").put("userId", "u1")));
        PrefsHelper.putArrayPref(context, "leaveProfiles_acc1", new JSONArray().put(new JSONObject().put("_id", "lp1").put("version", "2")));
        backend.insert("leave_types", json("{_id:'casual',type:'Casual',available:12}"));
        // L1 is the signed-in user's approved 2-day leave; L2 belongs to u2 and must not reach the
        // inbox.
        backend.insert("leaves", json("{_id:'L1',user_id:'u1',type:{_id:'casual',type:'Casual'},duration:2,status:'approved'}"));
        backend.insert("leaves", json("{_id:'L2',user_id:'u2',type:{_id:'casual',type:'Casual'},duration:1,status:'pending'}"));
        // Only setup is needed; the landing screen starts the leave sync by itself.
        Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup();
        // Polls until the sync has written any applied leaves, then reads both tables.
        waitFor(() -> AppDatabase.getInstance(context).getAppliedLeaves().length() > 0);
        // The user's own leaves go to the account's leave inbox, the balances to the applied leaves.
        JSONArray inbox = AppDatabase.getInstance(context).getLeaveRequests("acc1");
        assertEquals(1, inbox.length());
        assertEquals("L1", inbox.getJSONObject(0).optString("_id"));
        JSONArray balances = AppDatabase.getInstance(context).getAppliedLeaves();
        assertEquals(1, balances.length());
        // Balance 10 is the Casual type's 12 available days minus the 2 days of L1.
        assertEquals(10, balances.getJSONObject(0).optInt("balance"));
    }

    @Test
    public void theNetworkReceiverWarnsOnceWhileOffline() throws Exception {
        signIn();
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_messages);
        shadowOf(Looper.getMainLooper()).idle();
        // The current network info is kept so it can be put back; a null active network is what
        // the receiver treats as offline.
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The connectivity broadcast wakes the app's network receiver while the Messages tab is
        // shown.
        context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // count() finds the warning text exactly once across all TextViews on screen.
        assertEquals(1, count(text(home), "No network connection"));

        // A second offline broadcast must not add another warning.
        context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(text(home), "No network connection"));

        // Back online, the next loss of network warns again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Going back online resets the receiver, so a later loss warns again; nothing is asserted
        // after this.
        context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a control the user sees: shown, with size, once the screen is laid out. */
    static void tap(View control) {
        // Idles first so pending layout and fragment work run before the visibility and size
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(control + " is shown", control.isShown());
        assertTrue(control + " has size", control.getWidth() > 0 && control.getHeight() > 0);
        control.performClick();
    }

    /**
     * getLocationInWindow fills {x, y}; only y is returned.
     */
    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /**
     * Pattern.quote makes part literal and limit -1 keeps trailing empty pieces, so "a X b X"
     * split on "X" gives 3 pieces and a count of 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * The account JSON nests the user as owner; the rules test's version puts name at the top
     * level instead.
     */
    private JSONObject signIn() throws Exception {
        JSONObject account = new JSONObject().put("_id", "u1").put("accountId", "acc1").put("userId", "u1").put("token", "t1")
                .put("owner", new JSONObject().put("_id", "u1").put("name", "Asha Rao"));
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        return account;
    }

    /**
     * Gson's parseString reads leniently, which accepts the single-quoted, unquoted-key JSON the
     * tests write.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * The fragment currently in login_container; it changes as sign-in moves from step to step.
     */
    private static Fragment shown(CalronoLoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

    /**
     * All text on screen in tree order, each TextView's text followed by a newline; buttons and
     * edit fields count because they are TextViews.
     */
    private static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Depth-first over the children in index order; the same text appears once per TextView that
     * holds it.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }
}
