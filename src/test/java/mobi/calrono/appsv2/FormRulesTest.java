/*
 * Robolectric tests that drive the app's form, search, filter, permission, invoice and workflow
 * screens against an in-process backend, then check both what the screen shows and what the
 * backend logged or stored. Each test seeds apps and records, opens a screen through the shared
 * helpers in FormJobsTest, FieldJobsTest and FormScreenRunner, and acts as a user would. Because
 * network and UI work finish asynchronously, tests idle the paused main looper and use waitFor or
 * Thread.sleep before asserting. setUp must run before any screen is built, since it starts the
 * backend and signs in.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static mobi.calrono.app.WorkJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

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

import java.time.Duration;
import java.util.List;

import mobi.calrono.app.FilterActivity;
import mobi.calrono.app.PermissionGrantActivity;
import mobi.calrono.app.ReportSearchActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FormsRoutes;

/** The rules, branches and error paths the form and report jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    /**
     * A fresh backend per test. Its request log tells which endpoints were called and with what
     * body, and insert/collection seed and read its stored documents. Tests treat the object
     * insert returns as the server's live copy: they edit it to change server state and read it
     * back to see what the server kept.
     */
    private Backend backend;

    /**
     * The backend is started with the form routes registered, then the user is signed in, before
     * the device table is cleared and any activity opens.
     */
    @Before
    public void setUp() throws Exception {
        backend = Backend.start(FormsRoutes::register);
        FormScreenRunner.signIn();
        // The device's record store outlives a test in this JVM: each test starts with none.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
    }

    /** The records and invoice settings a test left on the device do not stay for later tests. */
    @After
    public void forgetDeviceData() {
        // Reports are cleared here as well as in setUp, so a failing test cannot leave records
        // that a later test in the same JVM would list or search.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
        // module_settings is wiped too, so settings one test stored on the device do not carry
        // over into the next test.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("module_settings", null, null);
    }

    /**
     * True once any logged request path ends with "manage-app-data/". That is the request a submit
     * or stage action sends, as the rule test reads its payLoad.stageActions. The negative tests
     * use it after a short sleep to show nothing was sent.
     */
    private boolean posted() {
        return backend.log.stream().anyMatch(r -> r.path.endsWith("manage-app-data/"));
    }

    @Test
    public void aRequiredFieldLeftEmptyStopsTheSubmitAndShowsItsError() throws Exception {
        FormJobsTest.storeApps(FormJobsTest.app("app1", "workflow"));
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = FormJobsTest.openNewRecordForm(activity);
        // The toolbar's menuItemText is the submit control in these form tests.
        activity.findViewById(R.id.menuItemText).performClick();
        // Validation and error display happen on the main looper, so it is drained before reading
        // the error view.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the app's first field. With nothing typed, it is the one that must report the
        // required error.
        TextView error = form.recyclerView.getChildAt(0).findViewById(R.id.errorMsg);
        assertEquals(activity.getString(R.string.field_required), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        // A check that nothing was sent has no event to wait for, so a fixed pause gives any stray
        // background request time to reach the log first.
        Thread.sleep(200);
        assertFalse("nothing is sent", posted());
    }

    @Test
    public void aVisibilityRuleHidesAFieldAndDropsItsValue() throws Exception {
        JSONObject app = FormJobsTest.app("app1", "workflow");
        // The rule reads "hide f_extra when f_name is not VIP". Typing "VIP" makes notEquals
        // false, so the field shows; "Walk-in" makes it true, so show:false hides it.
        JSONObject extra = new JSONObject().put("_id", "f_extra").put("lbl", "Member no").put("type", "text")
                .put("visibilityConditions", new JSONArray().put(new JSONObject()
                        .put("field", new JSONObject().put("_id", "f_name")).put("operator", "notEquals").put("value", "VIP")
                        .put("show", false)));
        // Appended after the app's existing fields, so the extra field becomes adapter item 1 and
        // row 1.
        app.getJSONArray("pages").getJSONObject(0).getJSONArray("fields").put(extra);
        FormJobsTest.storeApps(app);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = FormJobsTest.openNewRecordForm(activity);
        ((EditText) form.recyclerView.getChildAt(0).findViewById(R.id.editText)).setText("VIP");
        shadowOf(Looper.getMainLooper()).idle();
        // The same JSONObject is kept, so its "hidden" flag can be read again after the rule runs
        // a second time.
        JSONObject extraItem = form.adapter.getDataSource().getItems().get(1);
        assertFalse(extraItem.optBoolean("hidden"));
        ((EditText) FieldJobsTest.row(form, 1).findViewById(R.id.editText)).setText("M-42");
        // Typed values land in the current page object under the field's _id.
        assertEquals("M-42", activity.getCurrentPage().optString("f_extra"));

        ((EditText) FieldJobsTest.row(form, 0).findViewById(R.id.editText)).setText("Walk-in");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(extraItem.optBoolean("hidden"));
        // Hiding removes the field's key from the page, not just its view, so a hidden value is
        // not submitted.
        assertFalse("a hidden field keeps no value", activity.getCurrentPage().has("f_extra"));
    }

    @Test
    public void aSubmitTheServerRefusesLeavesTheServerCopyAndKeepsTheEdit() throws Exception {
        FormJobsTest.storeApps(FormJobsTest.app("app1", "workflow"));
        JSONObject node = new JSONObject().put("_id", "n1").put("stageId", "s1").put("status", "open")
                .put("user", new JSONObject().put("_id", "u1")).put("f_name", "Acme");
        JSONObject record = new JSONObject().put("_id", "r1").put("appId", "app1").put("accountId", "acc1").put("sequence", 1)
                .put("status", "open").put("leafNodes", new JSONArray().put("n1")).put("nodes", new JSONObject().put("n1", node));
        // The record is built with org.json and turned into a Gson object through its JSON text,
        // because the backend stores Gson objects.
        JsonObject stored = backend.insert("reports", com.google.gson.JsonParser.parseString(record.toString()).getAsJsonObject());
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = FieldJobsTest.openRecord(activity);
        // The server copy is marked closed after the form has loaded it as open. The later submit
        // is therefore made against a status the server no longer holds.
        stored.addProperty("status", "closed");
        ((EditText) FieldJobsTest.row(form, 0).findViewById(R.id.editText)).setText("Acme Ltd");
        activity.findViewById(R.id.menuItemText).performClick();
        // First wait until the submit has reached the backend. The sleep and idle then let the
        // response come back and be handled on the UI before asserting.
        waitFor(this::posted);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the server keeps its copy", "Acme", stored.getAsJsonObject("nodes").getAsJsonObject("n1").get("f_name").getAsString());
        // A refused submit must not close the form or reset the field. The user's unsaved text is
        // still in the page.
        assertTrue("the form stays open with the edit", form.isVisible());
        assertEquals("Acme Ltd", activity.getCurrentPage().optString("f_name"));
    }

    private ReportSearchActivity openSearch() throws Exception {
        // Opens the online search for app1 with empty filters, linked page p1 and the signed-in
        // account passed as JSON text.
        return Robolectric.buildActivity(ReportSearchActivity.class,
                FormScreenRunner.intent(ReportSearchActivity.class).putExtra("filters", "").putExtra("appId", "app1")
                        .putExtra("app_name", "Visits").putExtra("linked_page", "p1")
                        .putExtra("userDetails", FormScreenRunner.account().toString())).setup().get();
    }

    /**
     * Sets the search text, then advances the main looper clock by 300 ms so that delayed work the
     * text change scheduled runs before returning.
     */
    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.search)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void aSearchWithNoMatchShowsTheEmptyViewAndOnlyTheLastKeystrokeSearches() throws Exception {
        FormJobsTest.storeApps(FormJobsTest.app("app1", "workflow"));
        backend.insert("reports", com.google.gson.JsonParser.parseString(new JSONObject().put("appId", "app1")
                .put("accountId", "acc1").put("f_name", "Acme").put("sequence", 1).toString()).getAsJsonObject());
        ReportSearchActivity search = openSearch();
        RecyclerView results = search.findViewById(R.id.searchList);
        waitFor(() -> results.getAdapter() != null);
        ((EditText) search.findViewById(R.id.search)).setText("zz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        type(search, "zzz");
        // Waits for the search request itself, then sleeps and idles so its empty answer reaches
        // the adapter and empty view.
        waitFor(() -> backend.log.stream().anyMatch(r -> r.path.endsWith("reports/search/")));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one search request reached the server, and it carried the last text, "zzz".
        assertEquals(1, backend.log.stream().filter(r -> r.path.endsWith("reports/search/")).count());
        assertEquals("zzz", backend.log.stream().filter(r -> r.path.endsWith("reports/search/")).findFirst().get().string("search_key"));
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_list_layout).getVisibility());
    }

    @Test
    public void aLandingListPagesOnFromItsLastReport() throws Exception {
        FormJobsTest.storeApps(FormJobsTest.app("app1", "workflow"));
        // 25 reports with sequence 1 to 25. The list's first load is expected to hold 20 of them.
        for (int i = 1; i <= 25; i++) {
            backend.insert("reports", com.google.gson.JsonParser.parseString(new JSONObject().put("appId", "app1")
                    .put("accountId", "acc1").put("f_name", "Visit " + i).put("sequence", i).toString()).getAsJsonObject());
        }
        FormJobsTest.openApp("app1");
        waitFor(() -> FormJobsTest.rowTitles(NavigationState.reportsFragment).size() == 20);
        RecyclerView list = NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview);
        // Scrolling to item 19, the last loaded row, and then a little further is what asks for
        // the next page. The next page must add exactly the remaining 5.
        list.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, 10);
        waitFor(() -> FormJobsTest.rowTitles(NavigationState.reportsFragment).size() == 25);
        List<String> titles = FormJobsTest.rowTitles(NavigationState.reportsFragment);
        assertEquals(25, titles.size());
        // Rows are ordered by sequence from highest to lowest, so the newest visit is on top and
        // Visit 1 is last after both pages are joined.
        assertEquals("Visit 25", titles.get(0));
        assertEquals("Visit 1", titles.get(24));
    }

    @Test
    public void aCancelledFilterLeavesTheListAsItWas() throws Exception {
        FormJobsTest.storeApps(FormJobsTest.app("app1", "workflow"));
        backend.insert("reports", com.google.gson.JsonParser.parseString(new JSONObject().put("appId", "app1")
                .put("accountId", "acc1").put("f_name", "Acme").put("sequence", 1).put("status", "open").toString()).getAsJsonObject());
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        waitFor(() -> FormJobsTest.rowTitles(NavigationState.reportsFragment).size() == 1);
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        // The filter screen is started with the intent the menu click fired, so it sees the same
        // extras the app passed.
        Intent toFilter = shadowOf(activity).getNextStartedActivity();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
        // A change is made before cancelling, so the test shows that the unsaved checkbox state is
        // dropped.
        filter.findViewById(R.id.cbClosed).performClick();
        filter.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
        // Robolectric does not pass a result between separately built activities, so the cancelled
        // result is delivered to the list screen by hand.
        shadowOf(activity).receiveResult(toFilter, Activity.RESULT_CANCELED, shadowOf(filter).getResultIntent());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Only searches whose body carries "filters" count. A plain reload would not break the
        // check, but any filtered search would.
        assertTrue("no filtered search is sent", backend.log.stream()
                .noneMatch(r -> r.path.endsWith("reports/search/") && r.body.has("filters")));
        assertEquals(List.of("Acme"), FormJobsTest.rowTitles(NavigationState.reportsFragment));
    }

    @Test
    public void aPermanentlyDeniedPermissionOffersTheSettings() {
        PermissionGrantActivity screen = Robolectric.buildActivity(PermissionGrantActivity.class,
                FormScreenRunner.intent(PermissionGrantActivity.class)).setup().get();
        screen.findViewById(R.id.btn_allow_permission).performClick();
        // Pressing allow first asks the system for the permission, with request code 987.
        assertEquals("the system asks first", 987, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Cleared so that the next started activity read below can only be the one the dialog's
        // button launches.
        shadowOf(screen).clearNextStartedActivities();
        // A denial is fed straight into the callback with the same request code, which leads the
        // screen to show its settings dialog.
        screen.onRequestPermissionsResult(987, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the app's details page in system settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse("the screen stays until the permission is granted", screen.isFinishing());
        // Back is also ignored, so the user cannot leave this screen without granting the
        // permission.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void rejectingAReviewSendsTheRecordBackToItsFirstStage() throws Exception {
        FormJobsTest.storeApps(FormJobsTest.reviewedApp());
        JsonObject record = FormJobsTest.recordInReview(backend);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = FieldJobsTest.openRecord(activity);
        // The action menu only appears once the record has loaded, so actions are not run on an
        // empty form.
        waitFor(() -> activity.findViewById(R.id.menuItemText) != null);
        // Button 1 of stage 1 in the reviewed app is the reject button. Performing it directly
        // skips the menu and picks that button's rule.
        form.performAction(FormJobsTest.reviewedApp().getJSONArray("stages").getJSONObject(1).getJSONArray("buttons").getJSONObject(1));
        // After rejecting, the record's open node is back at the first stage s1, the record stays
        // open, and the review node n2 is labelled "Rejected".
        waitFor(() -> "s1".equals(FormJobsTest.openNodeStage(record)));
        assertEquals("s1", FormJobsTest.openNodeStage(record));
        assertEquals("open", record.get("status").getAsString());
        assertEquals("Rejected", record.getAsJsonObject("nodes").getAsJsonObject("n2").get("actionLbl").getAsString());
    }

    @Test
    public void aButtonTakesTheFirstRuleWhoseConditionsHold() throws Exception {
        JSONObject app = FormJobsTest.app("app1", "workflow");
        // The first rule sends the record to stage s2 only when f_name contains "Ltd". The second
        // rule has no conditions and closes the record, so it catches everything the first rule
        // rejects.
        JSONObject toReview = new JSONObject().put("_id", "big").put("conditions", new JSONArray().put(new JSONObject()
                        .put("field", new JSONObject().put("_id", "f_name")).put("operator", "contains").put("value", "Ltd")))
                .put("actions", new JSONArray().put(new JSONObject().put("_id", "a-big").put("type", "submit").put("lbl", "To review").put("stage_id", "s2")));
        JSONObject close = new JSONObject().put("_id", "small")
                .put("actions", new JSONArray().put(new JSONObject().put("_id", "a-small").put("type", "close").put("lbl", "Closed")));
        app.getJSONArray("stages").getJSONObject(0).getJSONArray("buttons").getJSONObject(0)
                .put("rules", new JSONArray().put(toReview).put(close));
        FormJobsTest.storeApps(app);

        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = FormJobsTest.openNewRecordForm(activity);
        ((EditText) form.recyclerView.getChildAt(0).findViewById(R.id.editText)).setText("Corner shop");
        activity.findViewById(R.id.menuItemText).performClick();
        waitFor(() -> !backend.collection("reports").isEmpty());
        JsonObject small = backend.collection("reports").get(0);
        assertEquals("no condition met: the rule without conditions closes it", "closed", small.get("status").getAsString());
        // The submit tells the server which rule fired through payLoad.stageActions[0].ruleId.
        assertEquals("small", backend.log.stream().filter(r -> r.path.endsWith("manage-app-data/")).findFirst().get()
                .body.getAsJsonObject("payLoad").getAsJsonArray("stageActions").get(0).getAsJsonObject().get("ruleId").getAsString());

        // A second activity gives a clean new-record form. "Acme Ltd" then meets the first rule,
        // so the second stored report opens at s2.
        AppFieldDisplyActivity again = FormJobsTest.openApp("app1");
        FormPageFragment second = FormJobsTest.openNewRecordForm(again);
        ((EditText) second.recyclerView.getChildAt(0).findViewById(R.id.editText)).setText("Acme Ltd");
        again.findViewById(R.id.menuItemText).performClick();
        waitFor(() -> backend.collection("reports").size() == 2);
        assertEquals("s2", FormJobsTest.openNodeStage(backend.collection("reports").get(1)));
    }

    @Test
    public void anOfflineAppIsSearchedOnTheDevice() throws Exception {
        // A plain "app" with qr_search set; the offline search screen below is used for it.
        FormJobsTest.storeApps(FormJobsTest.app("app2", "app").put("qr_search", true));
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.saveReport("app2", "acc1", new JSONObject().put("_id", "k1").put("appId", "app2").put("f_name", "Kept on device"), "offline");
        db.saveReport("app2", "acc1", new JSONObject().put("_id", "k2").put("appId", "app2").put("f_name", "Other visit"), "offline");
        // k3 also matches "kept" but belongs to account acc2. The search must skip it, because the
        // signed-in account is acc1.
        db.saveReport("app2", "acc2", new JSONObject().put("_id", "k3").put("appId", "app2").put("f_name", "Kept elsewhere"), "offline");
        mobi.calrono.app.OfflineReportSearchActivity search = Robolectric.buildActivity(mobi.calrono.app.OfflineReportSearchActivity.class,
                FormScreenRunner.intent(mobi.calrono.app.OfflineReportSearchActivity.class).putExtra("filters", "").putExtra("appId", "app2")
                        .putExtra("app_name", "Visits").putExtra("linked_page", "p1")
                        .putExtra("userDetails", FormScreenRunner.account().toString())).setup().get();
        RecyclerView results = search.findViewById(R.id.searchList);
        waitFor(() -> results.getAdapter() != null);
        type(search, "kept");
        waitFor(() -> FormJobsTest.titles(results).size() == 1);
        // Of the two records containing "kept", only acc1's k1 is listed, which shows that
        // matching ignores case and is limited to the account.
        assertEquals("only this account's matching record", List.of("Kept on device"), FormJobsTest.titles(results));
        type(search, "other");
        // A new query replaces the previous results rather than adding to them.
        waitFor(() -> FormJobsTest.titles(results).equals(List.of("Other visit")));
        assertEquals("a new query starts from the top", List.of("Other visit"), FormJobsTest.titles(results));
        assertTrue("the server is not asked", backend.log.stream().noneMatch(r -> r.path.endsWith("reports/search/")));
        // The scanner's own job is FormJobsTest's; here its answer comes back to the offline search.
        tap(search.findViewById(R.id.qrScanner));
        Intent scan = shadowOf(search).getNextStartedActivity();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's result is handed back with qrCode "kept", which is run as a search text
        // and brings back k1.
        shadowOf(search).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrCode", "kept"));
        // Same 300 ms advance as type(), so the search the scan result started can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> FormJobsTest.titles(results).equals(List.of("Kept on device")));

        // The close icon empties the search box, and the back button finishes the screen.
        tap(search.findViewById(R.id.ivClose));
        assertEquals("", ((EditText) search.findViewById(R.id.search)).getText().toString());
        tap(search.findViewById(R.id.ivBackButton));
        assertTrue(search.isFinishing());
    }

    @Test
    public void anInvoiceWithOneSellerAddressAndNoEmailsOffersNoPickers() throws Exception {
        // The account's invoice settings have GST at rate 18 and exactly one seller address, and
        // no email list. These two counts are what the screen is expected to react to.
        mobi.calrono.app.helpers.PrefsHelper.putJson(RuntimeEnvironment.getApplication(), "userDetails_acc1",
                FormScreenRunner.account().put("settings", new JSONObject().put("invoice", new JSONObject().put("gst", true).put("gst_rate", 18)
                        .put("fromAddresses", new JSONArray().put(FormJobsTest.address("1 Main st", "KA"))))));
        // The working copy is handed to InvoiceActivity through PendingObjectStore under a random
        // key, passed as workingCopyUUID. The screen reads the amount and customer address from
        // there.
        java.util.UUID copy = java.util.UUID.randomUUID();
        mobi.calrono.app.util.PendingObjectStore.put(copy, new JSONObject().put("amount", "1000")
                .put("addresses", new JSONArray().put(FormJobsTest.address("Customer road", "KA"))));
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, FormScreenRunner.intent(InvoiceActivity.class)
                .putExtra("appId", "app1").putExtra("accountId", "acc1").putExtra("userId", "u1")
                .putExtra("action", new JSONObject().put("type", "generateInvoice").toString())
                .putExtra("workingCopyUUID", copy.toString()).putExtra("nodes", "{}")).setup().get();
        // The scroll view turns visible once the invoice data has loaded, so fields are only read
        // after that.
        waitFor(() -> invoice.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals("1 Main st", ((TextView) invoice.findViewById(R.id.fromAddress)).getText().toString());
        // With a single seller address, the chooser icon is hidden and tapping the address starts
        // no picker.
        assertEquals(View.GONE, invoice.findViewById(R.id.fromAddressIcon).getVisibility());
        invoice.findViewById(R.id.fromAddressHolder).performClick();
        assertEquals("one address: no picker", null, shadowOf(invoice).getNextStartedActivity());
        assertEquals("no emails: the address is typed", View.VISIBLE, invoice.findViewById(R.id.etEmailAddress).getVisibility());
    }

    @Test
    public void aFormulaFieldComputesFromTheFieldsItNamesAsTheUserTypes() throws Exception {
        JSONObject app = FormJobsTest.app("app1", "workflow");
        // Tokens are read in order: price + qty * fee, with field tokens naming fields by _id.
        JSONArray total = new JSONArray()
                .put(new JSONObject().put("type", "field").put("field", new JSONObject().put("_id", "f_price")))
                .put(new JSONObject().put("type", "operator").put("value", "+"))
                .put(new JSONObject().put("type", "field").put("field", new JSONObject().put("_id", "f_qty")))
                .put(new JSONObject().put("type", "operator").put("value", "*"))
                .put(new JSONObject().put("type", "field").put("field", new JSONObject().put("_id", "f_fee")));
        // Rows follow field order. Row 0 is the app's first field, rows 1 to 3 are price, qty and
        // fee, and row 4 is the total.
        app.getJSONArray("pages").getJSONObject(0).getJSONArray("fields")
                .put(new JSONObject().put("_id", "f_price").put("lbl", "Price").put("type", "text").put("number", true).put("maxPrecision", 2))
                .put(new JSONObject().put("_id", "f_qty").put("lbl", "Qty").put("type", "text").put("number", true))
                .put(new JSONObject().put("_id", "f_fee").put("lbl", "Fee").put("type", "text").put("number", true))
                .put(new JSONObject().put("_id", "f_total").put("lbl", "Total").put("type", "formula").put("formula", total));
        FormJobsTest.storeApps(app);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = FormJobsTest.openNewRecordForm(activity);
        ((EditText) FieldJobsTest.row(form, 1).findViewById(R.id.editText)).setText("1.5");
        ((EditText) FieldJobsTest.row(form, 2).findViewById(R.id.editText)).setText("3");
        ((EditText) FieldJobsTest.row(form, 3).findViewById(R.id.editText)).setText("4");
        shadowOf(Looper.getMainLooper()).idle();
        // Traced: 3 * 4 = 12 is done first, then 1.5 + 12 = 13.5, stored in the page as text.
        assertEquals("multiplication binds first: 1.5 + 3 * 4", 13.5,
                Double.parseDouble(activity.getCurrentPage().optString("f_total")), 0.0001);
        // The total's row shows the value with two decimals, "13.50".
        assertEquals("13.50", FieldJobsTest.shown(form, 4, R.id.value));

        ((EditText) FieldJobsTest.row(form, 2).findViewById(R.id.editText)).setText("");
        shadowOf(Looper.getMainLooper()).idle();
        // With qty empty: 1.5 + 0 * 4 = 1.5.
        assertEquals("an emptied field counts as 0", 1.5, Double.parseDouble(activity.getCurrentPage().optString("f_total")), 0.0001);
    }

    @Test
    public void aRequiredCommentLeftEmptyOrTooShortStopsTheAction() throws Exception {
        JSONObject app = FormJobsTest.rejectWithCommentApp();
        // The comment on the first action of stage 1's first button must have at least 10
        // characters.
        app.getJSONArray("stages").getJSONObject(1).getJSONArray("buttons").getJSONObject(0).getJSONArray("rules").getJSONObject(0)
                .getJSONArray("actions").getJSONObject(0).getJSONObject("comment").put("minLength", 10);
        FormJobsTest.storeApps(app);
        // The app is stored on the device and also inserted into the backend, so both hold the
        // changed minLength.
        backend.insert("apps", com.google.gson.JsonParser.parseString(app.toString()).getAsJsonObject());
        FormJobsTest.recordInReview(backend);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FieldJobsTest.openRecord(activity);
        waitFor(() -> activity.findViewById(R.id.menuItemText) != null);
        // On a record in review, the menu item opens the workflow actions screen, tagged
        // "wfActions".
        activity.findViewById(R.id.menuItemText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionsFragment actions = (ActionsFragment) activity.getSupportFragmentManager().findFragmentByTag("wfActions");
        // Waits until its single action page has a view, so its comment field exists.
        waitFor(() -> actions.fragments.size() == 1 && actions.fragments.get(0).getView() != null);
        EditText comment = actions.fragments.get(0).getView().findViewById(R.id.comment);

        // Within the actions screen this menu id confirms the action. With an empty comment, the
        // field shows the required error.
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        assertEquals(activity.getString(R.string.field_required), String.valueOf(comment.getError()));

        // "ok" has 2 characters, under the 10 required, so a toast is shown instead of an error on
        // the field.
        comment.setText("ok");
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        assertEquals("Minimum 10 character required", ShadowToast.getTextOfLatestToast());
        // Same pause as the first test before showing that no action request was sent and the
        // actions screen is still visible.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("nothing is sent", posted());
        assertTrue("the actions screen stays", actions.isVisible());
    }
}
