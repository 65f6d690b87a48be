/*
 * Checks the offline sync service's rules by reading the completion broadcasts it sends, each with
 * a status and, for one item, that item's metadata. Each test keeps some app or dropdown fields
 * pending in AppDatabase, starts the service with Robolectric and waits for the expected statuses.
 * The backend fake serves the data and can have a route swapped for a failing one, which
 * restoreRoutes puts back after each test. setUp signs in acc1 and seeds one option each for the
 * cities and states sources.
 */
package mobi.calrono.app.sync;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FeedsV2Routes;
import mobi.calrono.backend.FormsRoutes;
import mobi.calrono.backend.SyncRoutes;

/** The rules of the offline sync: a failed item does not stop the run nor count as synced; a manual sync takes only its list. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncRulesTest {

    private Backend backend;
    private Application context;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(FormsRoutes::register, SyncRoutes::register, FeedsV2Routes::register);
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(context);
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", new JSONObject().put("userId", "u1").put("accountId", "acc1").put("token", "t1"));
        backend.insert("dropdown_options", json("{appId:'cities',name:'Pune'}"));
        backend.insert("dropdown_options", json("{appId:'states',name:'Goa'}"));
    }

    /** Puts back the routes a test replaced with a failing one. */
    @After
    public void restoreRoutes() {
        FormsRoutes.register(backend);
    }

    @Test
    public void aFailedItemIsReportedAndTheRunGoesOnWithoutMarkingASyncTime() throws Exception {
        // Every report search now answers 500, so the app item fails. The dropdown item is fetched
        // through get-dropdown-options and still syncs.
        backend.route("POST", "appsv2/reports/search/", r -> {
            throw new Backend.Fail(500, "search is down");
        });
        keep(field("visits", "app", null), field("city", "dd", "cities"));

        Robolectric.buildService(OfflineAppReportsSyncService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> statuses().contains("failed visits") && statuses().contains("success city"));
        // The pause and the looper idle give any late broadcast time to arrive, so the count below
        // would catch an extra run-level success.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // Started, then one answer for each item, and no "success" for the run as a whole.
        assertEquals(3, statuses().size());
        assertTrue(db.getSourceOptions("city").contains("Pune"));
        assertEquals("", PrefsHelper.getString(context, "offlineAppSyncedTime"));
        // The run's log, uploaded once the queue is empty, counts only the item that synced.
        waitFor(() -> !backend.collection("sync_logs").isEmpty());
        // Of the two items only city synced, so the log's total is 1.
        assertEquals(1, backend.collection("sync_logs").get(0).get("total_synced_reports").getAsInt());
    }

    @Test
    public void aManualSyncTakesOnlyTheListedItems() throws Exception {
        keep(field("district", "dd", "cities"), field("region", "dd", "states"));
        // A manual sync names the fields to run in a JSON array string under "list", each with its
        // id and account; district is left out of it.
        Intent manual = new Intent().putExtra("isManualSync", true)
                .putExtra("list", new JSONArray().put(new JSONObject().put("_id", "region").put("accountId", "acc1")).toString());

        Robolectric.buildService(OfflineAppReportsSyncService.class, manual).create().startCommand(0, 1);
        waitFor(() -> statuses().size() == 2);

        assertEquals(Arrays.asList("Started", "success region"), statuses());
        assertTrue(db.getSourceOptions("region").contains("Goa"));
        // The unlisted field gets no options and stays pending under a key of account and id
        // joined by an underscore, here acc1_district.
        assertEquals(null, db.getSourceOptions("district"));
        assertTrue(db.getPendingReports().containsKey("acc1_district"));
    }

    @Test
    public void aFieldBroadcastToAnIdleServiceStartsItsSync() throws Exception {
        // Nothing is pending on this first start, so the run ends with a bare "success"; the
        // broadcast below then reaches a service that is running but idle.
        Robolectric.buildService(OfflineAppReportsSyncService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> statuses().contains("success"));

        // The broadcast carries the account and the fields to sync as a JSON array string, the way
        // the app's field broadcasts do.
        context.sendBroadcast(new Intent("dd_sync_broadcast").setPackage(context.getPackageName()).putExtra("accountId", "acc1")
                .putExtra("field_dropdown_fields", new JSONArray().put(field("region", "dd", "states")).toString()));
        waitFor(() -> statuses().contains("success region"));

        assertTrue(db.getSourceOptions("region").contains("Goa"));
    }

    @Test
    public void aStartWhileAnItemSyncsStartsNoSecondJob() throws Exception {
        keep(field("district", "dd", "cities"), field("region", "dd", "states"));
        ServiceController<OfflineAppReportsSyncService> service =
                Robolectric.buildService(OfflineAppReportsSyncService.class, new Intent()).create().startCommand(0, 1);
        // The second start is sent only once the first job's dropdown request has reached the
        // server, so it arrives while an item is syncing.
        waitFor(() -> Backend.served().contains("get-dropdown-options"));

        // As the next app-list pull with offline fields starts the service again.
        service.startCommand(0, 2);
        waitFor(() -> !backend.collection("sync_logs").isEmpty());
        Backend.awaitQuiet();
        shadowOf(Looper.getMainLooper()).idle();

        // Each item is fetched and reported once.
        assertEquals(2, Backend.served().split("get-dropdown-options", -1).length - 1);
        // Four broadcasts in all: the start, one for each of the two items and, with both synced,
        // the run's own success.
        assertEquals(4, statuses().size());
    }

    /** As the "dd_sync_broadcast" receiver keeps the fields to sync. */
    private void keep(JSONObject... fields) {
        db.saveFieldDropdowns(Arrays.asList(fields), "acc1");
        db.markFieldDropdownsPending(Arrays.asList(fields), "acc1");
    }

    private static JSONObject field(String id, String type, String source) throws Exception {
        // For app fields the source is null, and org.json's put with a null value removes the key,
        // so those fields carry no source_id.
        return new JSONObject().put("_id", id).put("type", type).put("lbl", id).put("source_id", source).put("source", "app");
    }

    /** The sync_status of each completion broadcast, with the item it names. */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // Robolectric keeps every broadcast the app sent since the test began, in send order, so
        // earlier runs of the same test count too.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if (!"dd_sync_completed_broadcast".equals(sent.getAction())) continue;
            String meta = sent.getStringExtra("metaData");
            // Broadcasts without metaData, such as the start and the run's end, give a bare
            // status, and trim drops the trailing space.
            String id = meta == null ? "" : mobi.calrono.app.helpers.JsonUtils.parseObject(meta).optString("_id");
            statuses.add((sent.getStringExtra("sync_status") + " " + id).trim());
        }
        return statuses;
    }

    /**
     * Parses the seeds' relaxed JSON, with unquoted keys and single quotes, into a Gson object for
     * the backend.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

}
