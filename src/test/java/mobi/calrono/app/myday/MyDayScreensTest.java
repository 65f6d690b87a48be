/*
 * Each screen is started from a hand-built Intent carrying the extras it reads, and the test
 * checks that it did not finish itself and that its key view was inflated. Before every test,
 * signIn writes a current account id and a user-details entry into shared preferences, because the
 * screens are started on top of that state. The open helper resolves the activity class from the
 * Intent's component name, runs Robolectric's setup lifecycle and drains the main looper before it
 * checks anything. Several checks then use the returned activities' fragment managers to confirm
 * which fragment fills each container.
 */
package mobi.calrono.app.myday;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.misdashboard.DashboardActivity;
import mobi.calrono.app.misdashboard.DashboardFilterActivity;
import mobi.calrono.app.settings.SettingsActivity;
import mobi.calrono.app.settings.reOrderMyDay.OrderFragment;

/** Opens My Day and the screens reached from it with the Intents the app builds. */
@RunWith(RobolectricTestRunner.class)
public class MyDayScreensTest {

    /**
     * Application context used both for the preference writes and as the Intents' context; it is
     * reassigned before each test.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The two entries pair up through acc1: the details are stored under a key ending in the
        // current account id, so changing one without the other leaves them out of step.
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", new JSONObject().put("_id", "u1"));
    }

    @Test
    public void eachScreenOpens() throws Exception {
        // The landing screen must show My Day as the fragment in landing_container without any tab
        // being chosen, which the following assertions confirm.
        CalronoLandingFragmentActivity home = open(new Intent(app, CalronoLandingFragmentActivity.class), R.id.landing_container);
        Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.landing_container);
        assertTrue(tab instanceof CalronoMyDayFragment);
        assertNotNull(tab.requireView().findViewById(R.id.main_recyclerview));

        // A "team update" row of My Day.
        open(new Intent(app, MydayOnLeaveDetails.class).putExtra("_id", "l1").putExtra("type", "leave")
                .putExtra("title", "On leave today"), R.id.list);
        // More > MIS, and a widget's filter.
        open(new Intent(app, DashboardActivity.class), R.id.widgetPager);
        // The widget travels to the filter screen as a JSON string under appData, with its type
        // repeated as a separate extra; the position extras are passed as given.
        JSONObject widget = new JSONObject().put("_id", "w1").put("app_id", "a1").put("type", "table_summary")
                .put("frequency_applicable", true).put("frequency", "monthly");
        open(new Intent(app, DashboardFilterActivity.class).putExtra("appData", widget.toString())
                .putExtra("type", "table_summary").putExtra("viewHolderPosition", 0).putExtra("position", -1),
                R.id.filterContainer);

        // More > Settings, then its one entry: the My Day order.
        SettingsActivity settings = open(new Intent(app, SettingsActivity.class)
                .putExtra("accountDetailsDto", home.accountDetailsDto.toString()), R.id.fragment_container);
        // The settings list is reached as the first child of fragment_container, and clicking its
        // row 0 through performItemClick fires the item listener the way a tap would.
        ListView entries = (ListView) ((ViewGroup) settings.findViewById(R.id.fragment_container)).getChildAt(0);
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        // The click starts a fragment transaction, and draining the looper lets it commit before
        // the container is read again.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment order = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(order instanceof OrderFragment);
        assertNotNull(order.requireView().findViewById(R.id.recyclerView));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent, int keyView) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        // Class.forName rebuilds the target class from the Intent's component name so that one
        // helper serves every screen, and setup drives create, start, resume and visibility in
        // order.
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A screen that calls finish during start-up still comes back from setup, so this check is
        // what catches it.
        assertFalse(name + " closed itself", screen.isFinishing());
        assertNotNull(name + " lacks its key view", screen.findViewById(keyView));
        // The cast is unchecked, so the caller's declared type must match the Intent's component
        // or a ClassCastException appears at the call site.
        return (T) screen;
    }
}
