/*
 * Runs the offline sync service against an in-process backend with forms, sync, feeds and shell
 * routes. It checks that reports of a pending offline app and options of a pending dropdown land
 * in the local AppDatabase. The second test reaches the service the way a user does: opening the
 * apps tab and pulling to refresh starts it. Robolectric only records that start, so the test then
 * builds the service from the recorded intent. setUp stores account acc1 and its token in
 * preferences.
 */
package mobi.calrono.app.sync;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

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

import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;
import mobi.calrono.backend.FormsRoutes;
import mobi.calrono.backend.ShellRoutes;
import mobi.calrono.backend.SyncRoutes;

/** The offline sync: the apps and dropdowns kept for offline use are fetched from the server into the local store. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncJobsTest {

    /**
     * Started in each setUp; tests seed its collections and read back what the app sent or was
     * served.
     */
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(FormsRoutes::register, SyncRoutes::register, FeedsV2Routes::register, ShellRoutes::register);
        context = RuntimeEnvironment.getApplication();
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", new JSONObject().put("userId", "u1").put("accountId", "acc1").put("token", "t1"));
    }

    @Test
    public void pendingAppsAndDropdownsAreFetchedIntoTheLocalStore() throws Exception {
        // Three reports of acc1 in the visits app and three options of the cities source give a
        // count and an order to check: City 3 must come back last.
        for (int i = 1; i <= 3; i++) {
            backend.insert("reports", json("{_id:'r" + i + "',appId:'visits',accountId:'acc1',sequence:" + i + ",status:'open',name:'Visit " + i + "'}"));
            backend.insert("dropdown_options", json("{appId:'cities',name:'City " + i + "'}"));
        }
        // A report of another account in the same app; the sync must leave it out, which the null
        // read below checks.
        backend.insert("reports", json("{_id:'r9',appId:'visits',accountId:'acc2',sequence:9,status:'open'}"));
        // As the "dd_sync_broadcast" receiver keeps the fields to sync.
        List<JSONObject> fields = Arrays.asList(
                new JSONObject("{\"_id\":\"visits\",\"type\":\"app\",\"lbl\":\"Visits\"}"),
                new JSONObject("{\"_id\":\"city\",\"type\":\"dd\",\"lbl\":\"City\",\"source_id\":\"cities\",\"source\":\"app\"}"));
        AppDatabase db = AppDatabase.getInstance(context);
        // Saving keeps the field definitions, and marking them pending queues them for the
        // service. getPendingReports must be empty once a run has taken every queued item.
        db.saveFieldDropdowns(fields, "acc1");
        db.markFieldDropdownsPending(fields, "acc1");

        Robolectric.buildService(OfflineAppReportsSyncService.class, new Intent()).create().startCommand(0, 1);
        // The service works off the test thread; its sync log is uploaded once the queue is empty,
        // so the checks below wait for it.
        waitFor(() -> !backend.collection("sync_logs").isEmpty());

        assertTrue(db.getPendingReports().isEmpty());
        for (int i = 1; i <= 3; i++) {
            assertEquals("Visit " + i, db.loadReport(false, "visits", "acc1", "r" + i, null).optString("name"));
        }
        assertEquals(null, db.loadReport(false, "visits", "acc1", "r9", null));
        // The options are stored under the field's id, city, not under its source, cities.
        JSONArray options = new JSONArray(db.getSourceOptions("city"));
        assertEquals(3, options.length());
        assertEquals("City 3", options.getJSONObject(2).optString("name"));
        // A run in which every item synced writes a sync time to preferences; the rules test shows
        // that a failed item leaves none.
        assertTrue(PrefsHelper.getString(context, "offlineAppSyncedTime").length() > 0);
    }

    @Test
    public void theAppListsSyncFetchesTheRecordsOfTheAccountsOfflineApps() throws Exception {
        // Two apps of acc1, of which visits carries type app and claims carries none; only the
        // records of visits end up stored, as the last assertion shows.
        backend.insert("apps", json("{_id:'visits',accountId:'acc1',name:'Visits',type:'app',pages:[]}"));
        backend.insert("apps", json("{_id:'claims',accountId:'acc1',name:'Claims',pages:[]}"));
        backend.insert("reports", json("{_id:'r1',appId:'visits',accountId:'acc1',sequence:1,status:'open',name:'Visit 1'}"));
        backend.insert("reports", json("{_id:'r2',appId:'claims',accountId:'acc1',sequence:2,status:'open',name:'Claim 1'}"));
        mobi.calrono.app.landing.CalronoLandingFragmentActivity home =
                Robolectric.buildActivity(mobi.calrono.app.landing.CalronoLandingFragmentActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(mobi.calrono.app.fair_exports.R.id.landing_navigation))
                .setSelectedItemId(mobi.calrono.app.fair_exports.R.id.landing_tab_apps);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = home.findViewById(mobi.calrono.app.fair_exports.R.id.swipe_refresh_layout);
        // The listener the screen registered is read from the layout's private field and called
        // directly, standing for the user's pull-to-refresh gesture.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();

        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedService() != null);
        // The start's sync and the pull's both answer before the service starts, so neither one's
        // broadcast reaches the service between its create and its start command.
        waitFor(() -> Backend.served().split("/calrono/sync/", -1).length > 2);
        // Once the second sync answer is served, waiting for the backend to go quiet and idling
        // the main looper lets every reply and broadcast settle before the service is built.
        Backend.awaitQuiet();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = app.getNextStartedService();
        assertEquals(OfflineAppReportsSyncService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service without running it, so the recorded intent is
        // handed to a service built and started here.
        Robolectric.buildService(OfflineAppReportsSyncService.class, started).create().startCommand(0, 1);
        AppDatabase db = AppDatabase.getInstance(context);
        waitFor(() -> db.loadReport(false, "visits", "acc1", "r1", null) != null && db.getPendingReports().isEmpty());

        assertEquals("Visit 1", db.loadReport(false, "visits", "acc1", "r1", null).optString("name"));
        assertEquals(null, db.loadReport(false, "claims", "acc1", "r2", null));
    }

    /**
     * Parses the relaxed JSON of the seeds, with unquoted keys and single quotes, which Gson's
     * JsonParser accepts, into a Gson object for the backend.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

}
