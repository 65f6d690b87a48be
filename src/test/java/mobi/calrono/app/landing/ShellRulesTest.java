/*
 * Robolectric tests of the refusals, fallbacks and skips behind sign-in, SSO, signup, the app
 * sync, suggestions, the My Day order and the leave sync. Each test seeds the in-process Backend,
 * drives a screen, then checks both what the user sees (error text, toasts, dialogs, which
 * fragment is shown) and what reached or stayed out of the server, through backend.log and the
 * collections. Some tests replace a route with one that throws Backend.Fail; restoreRoutes
 * re-registers the shell routes after every test. Several tests skip earlier steps by writing
 * preferences with signIn, calling showOtpFragment or replaceFragment directly, or running a
 * SyncTask through sync(), which waits for onPostExecute.
 */
package mobi.calrono.app.landing;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpcenter.HelpCenterActivity;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.login.OtpFragment;
import mobi.calrono.app.login.WelcomeUserFragment;
import mobi.calrono.app.sso.SSORedirectActivity;
import mobi.calrono.app.sync.SyncTask;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.LeaveRoutes;
import mobi.calrono.backend.ShellRoutes;

/** The rules under sign-in, the app list, suggestions and the leave sync: refusals, fallbacks and skips. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    /**
     * Reset by setUp before each test; tests read its log of requests to prove a request was or
     * was not sent.
     */
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(ShellRoutes::register, LeaveRoutes::register);
        context = RuntimeEnvironment.getApplication();
        // The user's email has the domain the SSO tests map and matches the email of the seeded
        // SSO token, so an SSO return finds this user.
        backend.insert("users", json("{_id:'u1',name:'Asha Rao',mobile:'9876543210',country_code:'IN',accountId:'acc1',token:'t1',email:'asha@acme.test'}"));
    }

    /** Puts back the routes a test replaced with a failing one. */
    @After
    public void restoreRoutes() {
        ShellRoutes.register(backend);
    }

    @Test
    public void theNumberEntryChecksTheNumberAndCountryAndReportsUnknownNumbers() throws Exception {
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = shown(login).getView();
        TextView error = root.findViewById(R.id.errorMsg);
        ((EditText) root.findViewById(R.id.mobileNo)).setText("not a number");
        // A value that is not digits is refused as an invalid number before the country is looked
        // at.
        root.findViewById(R.id.submitBtn).performClick();
        // Asserted right after the click with no wait, so this check runs on the main thread
        // without a request.
        assertEquals("Invalid number", error.getText().toString());

        ((EditText) root.findViewById(R.id.mobileNo)).setText("9000000000");
        root.findViewById(R.id.submitBtn).performClick();
        // A well-formed number with no country chosen gets the country error instead.
        assertEquals("Invalid country code", error.getText().toString());
        // Neither refusal reached the server: no code was stored for the number.
        assertTrue(backend.find("codes", "mobile", "9000000000").isEmpty());

        // Picks India through the picker's result, after which the same number is sent.
        root.findViewById(R.id.countryCode).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("countryJson", "{\"country_code\":\"IN\",\"dialling_code\":\"+91\"}"));
        root.findViewById(R.id.submitBtn).performClick();
        // 9000000000 matches no user, so the server's refusal shows as a dialog, the number step
        // stays shown and no code is stored.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(login) instanceof PhoneLoginFragment);
        assertTrue(backend.collection("codes").isEmpty());
    }

    @Test
    public void ssoOpensTheSignInPageOfTheEmailDomainOrShowsWhyNot() throws Exception {
        // Maps the test domain to its sign-in page for the SSO lookup.
        backend.insert("sso", json("{domain:'acme.test',url:'https://login.acme.test/authorize'}"));
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = shown(login).getView();
        ((android.widget.CompoundButton) root.findViewById(R.id.switchBtn)).setChecked(true);
        EditText email = root.findViewById(R.id.email);
        // Text without an @ is refused with a toast before any SSO request; the log check below
        // proves none was sent.
        email.setText("asha at acme");
        root.findViewById(R.id.submitBtn).performClick();
        assertEquals("Invalid SSO email", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.log.stream().noneMatch(r -> r.path.contains("sso")));

        // A domain with no SSO entry is sent to the server, which answers with the error shown
        // inside the form.
        email.setText("asha@other.test");
        root.findViewById(R.id.submitBtn).performClick();
        TextView error = root.findViewById(R.id.errorMsg);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("SSO is not set up for this email", error.getText().toString());

        email.setText("asha@acme.test");
        // A mapped domain opens the provider's page in the browser with the email added as the
        // login_hint query parameter.
        root.findViewById(R.id.submitBtn).performClick();
        Intent[] browser = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(login).getNextStartedActivity();
            // Other started Intents are skipped until an ACTION_VIEW one appears.
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) browser[0] = started;
            return browser[0] != null;
        });
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals("https://login.acme.test/authorize?login_hint=asha@acme.test", browser[0].getDataString());
    }

    @Test
    public void onlyAPageOfTheServerCanFinishASignup() throws Exception {
        // With signup enabled by this mission entry, the login screen shows the signup link once
        // the reply arrives.
        backend.insert("missions", json("{type:'signup',mission:{is_signup_enabled:true}}"));
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View signup = shown(login).getView().findViewById(R.id.signup);
        waitFor(() -> signup.getVisibility() == View.VISIBLE);
        signup.performClick();
        // Signup opens a web page screen at the server's signup path under ApiConfig.baseUrl.
        HelpCenterActivity page = Robolectric.buildActivity(HelpCenterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webView);
        assertEquals(ApiConfig.baseUrl + "signup/", web.getUrl());
        // The signup page's script calls the bridge; the page itself runs in the device's web view.
        Object bridge = shadowOf(web).getJavascriptInterface("CalronoApp");
        Method finished = bridge.getClass().getMethod("onSignupComplete", String.class);
        // setAccessible allows the reflective call even when the bridge's class is not public.
        finished.setAccessible(true);

        // The shadow records the loaded URL without fetching it, so the bridge sees a page outside
        // the server.
        web.loadUrl("https://elsewhere.test/join/");
        finished.invoke(bridge, "{\"token\":\"made-up\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The call from the outside page is ignored and the screen stays open.
        assertFalse("a linked outside site can't finish the signup", page.isFinishing());

        // A URL under the server's base URL, from which the same call is accepted.
        web.loadUrl(ApiConfig.baseUrl + "signup/done/");
        finished.invoke(bridge, "{\"token\":\"s-1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // The JSON the page passed comes back unchanged as the SelfServiceLoginParams result
        // extra.
        assertEquals("{\"token\":\"s-1\"}", shadowOf(page).getResultIntent().getStringExtra("SelfServiceLoginParams"));
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndStays() throws Exception {
        // Stores a code for the number so 000000 is a wrong code rather than a missing one.
        backend.insert("codes", json("{mobile:'9876543210',digits:'6',code:'482913'}"));
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("phone", "9876543210");
        args.putString("country_code", "IN");
        // Shows the code step directly with the phone and country arguments, skipping the number
        // step.
        login.showOtpFragment(args, null);
        shadowOf(Looper.getMainLooper()).idle();
        View step = shown(login).getView();
        ((EditText) step.findViewById(R.id.otp)).setText("000000");
        step.findViewById(R.id.submitBtn).performClick();
        TextView error = step.findViewById(R.id.errorMsg);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The code is not right", error.getText().toString());
        assertTrue(shown(login) instanceof OtpFragment);
        // The wrong code leaves no account recorded as current in preferences.
        assertEquals("", PrefsHelper.getString(context, "currentAccountId"));
    }

    @Test
    public void theSsoReturnSignsInAndARefusedTokenStartsOver() throws Exception {
        // The only accepted SSO token, tied to the seeded user's email.
        backend.insert("sso_tokens", json("{token:'sso-1',email:'asha@acme.test'}"));
        // This token is not in sso_tokens, so the server refuses it: a toast, the number step
        // again and no current account.
        CalronoLoginActivity login = ssoReturn("calrono://sso?token=expired&type=saml");
        waitFor(() -> "Setup failed, please log in again".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(login) instanceof PhoneLoginFragment);
        assertEquals("", PrefsHelper.getString(context, "currentAccountId"));

        // The accepted token signs in and ends on the welcome step with the user's name.
        CalronoLoginActivity signedIn = ssoReturn("calrono://sso?token=sso-1&type=saml");
        waitFor(() -> shown(signedIn) instanceof WelcomeUserFragment && shown(signedIn).getView() != null);
        assertEquals("Asha Rao", ((TextView) shown(signedIn).getView().findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void theSsoSignInGoesOnWhenTheScreenIsRecreatedWhileItIsPending() throws Exception {
        backend.insert("sso_tokens", json("{token:'sso-1',email:'asha@acme.test'}"));
        org.robolectric.android.controller.ActivityController<CalronoLoginActivity> login;
        // Holding the stand-in's lock keeps the replies back until the screen is recreated (a rotation).
        synchronized (backend) {
            login = Robolectric.buildActivity(CalronoLoginActivity.class, new Intent(context, CalronoLoginActivity.class)
                    .putExtra("isSSO", true).putExtra("token", "sso-1").putExtra("type", "saml")).setup();
            // Recreating while the lock holds the replies makes the first activity instance go
            // away with its requests still pending.
            login.recreate();
        }
        // After recreate, get() returns the new instance, which must still reach the welcome step.
        CalronoLoginActivity shownNow = login.get();
        waitFor(() -> shown(shownNow) instanceof WelcomeUserFragment && shown(shownNow).getView() != null);
        assertEquals("Asha Rao", ((TextView) shown(shownNow).getView().findViewById(R.id.username)).getText().toString());
    }

    /** The identity provider's redirect, as the browser hands it to the app the manifest routes it to. */
    private CalronoLoginActivity ssoReturn(String uri) {
        // Built as a browser redirect (VIEW plus BROWSABLE) and resolved by the package manager,
        // so the manifest's intent filter picks the activity.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = context.getPackageManager().resolveActivity(redirect, 0);
        // Makes the resolved Intent explicit so Robolectric can build that activity.
        redirect.setClassName(context, target.activityInfo.name);
        Activity sso = Robolectric.buildActivity(SSORedirectActivity.class, redirect).setup().get();
        // The redirect screen finishes at once after starting the login screen with the token.
        assertTrue(sso.isFinishing());
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class, shadowOf(sso).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    @Test
    public void aFirstSignInWithNothingToSuggestGoesStraightHome() throws Exception {
        // setUp seeded no other acc1 user, so there is nobody to suggest.
        JSONObject account = signIn().put("first_login", "1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class).setup().get();
        login.accountDetails = account;
        login.replaceFragment(new WelcomeUserFragment());
        shadowOf(Looper.getMainLooper()).idle();
        shown(login).getView().findViewById(R.id.btn_lets_calrono).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(login).getNextStartedActivity();
            if (started != null && started.getComponent() != null) next[0] = started;
            return next[0] != null;
        });
        // With nothing to suggest the next screen is home, and first_login is set back to "0" in
        // the stored details.
        assertEquals(CalronoLandingFragmentActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("0", PrefsHelper.getJson(context, "userDetails_acc1").optString("first_login"));
    }

    @Test
    public void aNewSyncReplacesTheAppsAndAFailedOneKeepsThem() throws Exception {
        signIn();
        backend.insert("apps", json("{_id:'a1',accountId:'acc1',appname:'Expenses',pages:[]}"));
        backend.insert("apps", json("{_id:'a2',accountId:'acc1',appname:'Visits',pages:[]}"));
        // The first sync stores both apps; a2 is then removed on the server before the second.
        sync();
        backend.remove("apps", "_id", "a2");
        sync();
        // One app after the second sync shows a sync replaces the stored list rather than merging
        // into it.
        assertEquals(1, CalronoLandingFragmentActivity.loadAppList(null, context, "acc1").size());
        // The apps are not kept inside the user details in preferences.
        assertTrue(PrefsHelper.getJson(context, "userDetails_acc1").optJSONArray("apps") == null);

        // Makes the sync route fail with 500; restoreRoutes puts the working route back after the
        // test.
        backend.route("POST", "calrono/sync/", r -> {
            throw new Backend.Fail(500, "down");
        });
        sync();
        // The failed sync keeps the list the last good sync stored.
        assertEquals("Expenses", CalronoLandingFragmentActivity.loadAppList(null, context, "acc1").get(0).optString("appname"));

        // An app the account no longer holds does not open.
        AppFieldDisplyActivity gone = Robolectric.buildActivity(AppFieldDisplyActivity.class,
                new Intent(context, AppFieldDisplyActivity.class).putExtra("appId", "a2")).setup().get();
        // a2 is gone from the stored apps, so the screen finishes and toasts instead of opening.
        assertTrue(gone.isFinishing());
        assertEquals("App page not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingTheAppListOfflineStopsTheSpinnerAndSyncsNothing() throws Exception {
        signIn();
        // Apps already stored, so opening home starts no sync of its own.
        AppDatabase.getInstance(context).saveApps(new JSONArray().put(new JSONObject().put("_id", "a1").put("name", "Expenses")), "acc1");
        // With apps already stored, opening home starts no sync, so any sync request in the log
        // would come from the pull.
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.landing_navigation))
                .setSelectedItemId(R.id.landing_tab_apps);
        shadowOf(Looper.getMainLooper()).idle();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network makes the app treat the pull as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh_layout);
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Gives any background work time to run, then idles to run what it posted to the main
        // thread.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The spinner is turned off and no sync request reached the server.
        assertFalse(refresh.isRefreshing());
        assertTrue(backend.log.stream().noneMatch(r -> r.path.contains("calrono/sync")));
    }

    @Test
    public void theLeaveSyncRunsOnlyForCachedProfilesAndOncePerDay() throws Exception {
        signIn();
        // Two accounts, but only acc1 has a cached leave profile, so only acc1 is synced.
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray()
                .put(new JSONObject().put("accountId", "acc1").put("userId", "u1"))
                .put(new JSONObject().put("accountId", "acc2").put("userId", "u5")));
        PrefsHelper.putArrayPref(context, "leaveProfiles_acc1", new JSONArray().put(new JSONObject().put("_id", "lp1").put("version", "2")));
        backend.insert("leave_types", json("{_id:'casual',type:'Casual',available:12}"));
        backend.insert("leaves", json("{_id:'L1',user_id:'u1',type:{_id:'casual',type:'Casual'},duration:2,status:'approved'}"));
        Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup();
        waitFor(() -> AppDatabase.getInstance(context).getAppliedLeaves().length() == 1);
        // One applied-leaves request, and it carries the cached profile's _id lp1 as profile_id.
        assertEquals(1, backend.log.stream().filter(r -> r.path.contains("get-applied-leaves")).count());
        assertEquals("lp1", backend.log.stream().filter(r -> r.path.contains("get-applied-leaves")).findFirst().get().body.get("profile_id").getAsString());

        // A second landing screen on the same day; after the wait the request count is still 1.
        Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backend.log.stream().filter(r -> r.path.contains("get-applied-leaves")).count());
    }

    @Test
    public void aRefusedOrderIsNotKeptAndDoneComesBack() throws Exception {
        signIn();
        String stored = "[{\"_id\":\"l\",\"name\":\"Leave\"},{\"_id\":\"t\",\"name\":\"Tasks\"}]";
        mobi.calrono.app.room.CalronoDBTools.getInstance(context).myDayDao().insert(new mobi.calrono.app.myday.MyDayEntity("acc1", stored));
        // Makes saving the order fail with 500.
        backend.route("POST", "myday/order/", r -> {
            throw new Backend.Fail(500, "down");
        });
        mobi.calrono.app.settings.SettingsActivity settings = Robolectric.buildActivity(mobi.calrono.app.settings.SettingsActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) settings.findViewById(R.id.fragment_container)).getChildAt(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment order = settings.getSupportFragmentManager().getFragments().get(0);
        androidx.appcompat.widget.Toolbar toolbar = order.getView().findViewById(R.id.toolbar);
        order.getView().findViewById(R.id.done_tv).performClick();
        waitFor(() -> "Something went wrong on the server".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the Done item is visible again, the stored order is unchanged and
        // settings stays open.
        assertTrue(toolbar.getMenu().getItem(0).isVisible());
        assertEquals(stored, mobi.calrono.app.room.CalronoDBTools.getInstance(context).myDayDao().getValues("acc1").get(0));
        assertFalse(settings.isFinishing());
    }

    /**
     * Runs one SyncTask directly, and a subclass flags completion in onPostExecute so waitFor can
     * poll it; the arguments are the sync parameter and the cached resources of all accounts.
     */
    private void sync() throws Exception {
        boolean[] done = new boolean[1];
        new SyncTask(context, 1, new JSONObject()) {
            @Override
            protected void onPostExecute(Boolean updated) {
                super.onPostExecute(updated);
                done[0] = true;
            }
        }.execute(mobi.calrono.app.helpers.ApiConfig.SYNC_PARAM,
                mobi.calrono.app.gcm.registration.GcmRegistry.retrieveCachedResourcesOfAllAccounts(context).toString());
        waitFor(() -> done[0]);
    }

    /**
     * Unlike the jobs test's version, name is at the top level and there is no owner object.
     */
    private JSONObject signIn() throws Exception {
        JSONObject account = new JSONObject().put("_id", "u1").put("accountId", "acc1").put("userId", "u1").put("token", "t1")
                .put("name", "Asha Rao");
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        return account;
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * The fragment currently in login_container.
     */
    private static Fragment shown(CalronoLoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

}
