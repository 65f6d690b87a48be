/*
 * Robolectric smoke tests that build real activities and check that each comes up with something
 * on screen. The screens covered are the login activity across its phone, code and welcome
 * fragments, every bottom tab of the landing activity, and a set of standalone activities. Signing
 * in is simulated by writing the current account id and the account JSON into preferences. Each
 * step idles the main looper so posted fragment transactions run before the assertions. The tab
 * and screen loops collect every failure and report them together, so one broken screen does not
 * hide the others.
 */
package mobi.calrono.app.landing;

import mobi.calrono.app.helpcenter.HelpCenterActivity;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.WebLoginSessionsActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.login.CountryCodesListActivity;
import mobi.calrono.app.login.OtpFragment;
import mobi.calrono.app.login.WelcomeUserFragment;

/** Opens the sign-in steps, the screens around them and each bottom tab of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    private Context context;
    private JSONObject account;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The owner's _id equals the account's _id, and accountId "acc1" is the same id that
        // signIn stores as the current account.
        account = new JSONObject().put("_id", "u1").put("accountId", "acc1")
                .put("owner", new JSONObject().put("_id", "u1").put("name", "Asha Rao"));
    }

    /**
     * Writes the two preference entries that make the app treat acc1 as signed in; the details key
     * ends with the same id stored under currentAccountId, so the two values must change together.
     */
    private void signIn() {
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
    }

    @Test
    public void signInStepsOpen() throws Exception {
        CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class).setup().get();
        // Lets the first fragment commit run, so that the container holds a fragment before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(login) instanceof PhoneLoginFragment);

        // Phone and country fields that showOtpFragment receives, as the phone step would pass
        // them.
        Bundle args = new Bundle();
        args.putString("phone", "9876543210");
        args.putString("country_code", "IN");
        args.putString("country_code_no", "+91");
        login.showOtpFragment(args, login.findViewById(R.id.ftView));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(login) instanceof OtpFragment);

        // As LoginResponseHandler does once the code is verified.
        signIn();
        // Set before the welcome fragment is added, so the fragment finds the account already in
        // place when its view is built.
        login.accountDetails = account;
        login.replaceFragment(new WelcomeUserFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(login) instanceof WelcomeUserFragment);
        // A non-null view shows that onCreateView ran and returned a layout, not just that the
        // fragment was attached.
        assertNotNull(shown(login).getView());
    }

    @Test
    public void eachTabOpens() {
        signIn();
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView navigation = home.findViewById(R.id.landing_navigation);
        int[] tabs = {R.id.landing_tab_feeds, R.id.landing_tab_messages, R.id.landing_tab_apps,
                R.id.landing_tab_more, R.id.landing_tab_my_day};
        // Failure messages are gathered per tab instead of failing on the first one.
        List<String> failures = new ArrayList<>();
        for (int tab : tabs) {
            try {
                navigation.setSelectedItemId(tab);
                shadowOf(Looper.getMainLooper()).idle();
                Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
                assertNotNull(fragment);
                assertNotNull(fragment.getView());
            } catch (Throwable e) {
                e.printStackTrace();
                // The menu item's title labels the failure, so the final message names the tab,
                // not a resource id.
                failures.add(navigation.getMenu().findItem(tab).getTitle() + ": " + e);
            }
        }
        // The failures joined one per line become the assertion message, so the report shows every
        // broken tab at once.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void otherScreensOpen() throws Exception {
        signIn();
        // A random key under which the suggestion data is parked; SuggestionActivity receives only
        // the key, through the suggestionsDataUUID extra.
        UUID suggestions = UUID.randomUUID();
        PendingObjectStore.put(suggestions, new JSONObject()
                .put("users", new JSONArray().put(new JSONObject().put("_id", "u2").put("name", "Ravi Kumar")))
                .put("channels", new JSONArray().put(new JSONObject().put("_id", "c1").put("name", "General"))));
        // LinkedHashMap keeps insertion order, so screens open and failures are reported in the
        // listed order.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        screens.put(CountryCodesListActivity.class, new Intent(context, CountryCodesListActivity.class));
        screens.put(SuggestionActivity.class, new Intent(context, SuggestionActivity.class)
                .putExtra("accountDetailsDto", account.toString())
                .putExtra("suggestionsDataUUID", suggestions.toString()));
        screens.put(CalronoAboutActivity.class, new Intent(context, CalronoAboutActivity.class));
        screens.put(HelpCenterActivity.class, new Intent(context, HelpCenterActivity.class));
        screens.put(WebLoginSessionsActivity.class, new Intent(context, WebLoginSessionsActivity.class));
        List<String> failures = new ArrayList<>();
        for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet()) {
            try {
                Activity activity = Robolectric.buildActivity(screen.getKey(), screen.getValue()).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                // An activity that calls finish while being set up is counted as not opening.
                assertFalse(screen.getKey().getSimpleName() + " closed itself", activity.isFinishing());
                // android.R.id.content is the frame that setContentView fills, so having no
                // children means the activity set no layout.
                ViewGroup content = activity.findViewById(android.R.id.content);
                assertTrue(screen.getKey().getSimpleName() + " shows nothing", content.getChildCount() > 0);
            } catch (Throwable e) {
                e.printStackTrace();
                failures.add(screen.getKey().getSimpleName() + ": " + e);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /**
     * The fragment currently in the login container, which the sign-in steps replace one after
     * another.
     */
    private static Fragment shown(CalronoLoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }
}
