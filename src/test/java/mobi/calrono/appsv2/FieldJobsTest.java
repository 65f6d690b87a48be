/*
 * Drives the record form end to end under Robolectric. Each test stores an app definition through
 * FormJobsTest.storeApps, usually puts a record into the backend's "reports" collection, then
 * opens the app and taps the record's row to reach the form or its trail of stages. Rows are read
 * and edited through row and shown, and most tests then press the stage button and inspect the
 * request the backend logged for a path ending in "manage-app-data/". The state the tests share is
 * the per-test backend, the device record store that setUp and teardown empty, and the static
 * NavigationState.reportsFragment that the opening helpers read.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FormsRoutes;

/** The field rows of a record form: each shows its stored value and takes input, and the form is read back on submit. */
@RunWith(RobolectricTestRunner.class)
public class FieldJobsTest {

    /**
     * Started afresh in setUp for every test. Tests read its request log and its stored documents
     * to check what the form sent.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Only the form routes are registered here; the webhook test adds WorkRoutes itself before
        // it opens the app.
        backend = Backend.start(FormsRoutes::register);
        FormScreenRunner.signIn();
        // The device's record store outlives a test in this JVM: each test starts with none.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
    }

    @After
    public void forgetDeviceRecords() {
        // Emptying the store again at teardown keeps records this test saved on the device from
        // reaching test classes that share the same database in this JVM.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
    }

    /**
     * The field id doubles as its label. Because JSONObject.put returns the same object, callers
     * chain extra keys such as "repeating" or "linked_page" onto the result.
     */
    static JSONObject field(String id, String type) throws Exception {
        return new JSONObject().put("_id", id).put("lbl", id).put("type", type);
    }

    /** An app whose page p1 holds one field of each kind, with a "Submit" stage button. */
    static JSONObject app() throws Exception {
        // The app comes from FormJobsTest.app, and its first page's fields are replaced. Field
        // order fixes row positions: the tests read text at 0, date at 1, time at 2, dropdown at 3
        // and multi-select at 4.
        JSONObject app = FormJobsTest.app("app1", "workflow");
        app.getJSONArray("pages").getJSONObject(0).put("fields", new JSONArray()
                .put(field("f_name", "text")).put(field("f_date", "date")).put(field("f_time", "time"))
                .put(field("f_dd", "dd")).put(field("f_multi", "multiSelect")));
        return app;
    }

    /** A record on the server, whose open node n1 in stage s1 is the user's. */
    JSONObject storeRecord() throws Exception {
        // Values live on the node, keyed by field id. The dropdown value is an object with an id
        // and a name, and the multi-select value is an array of objects with names.
        JSONObject node = new JSONObject().put("_id", "n1").put("stageId", "s1").put("status", "open")
                .put("user", new JSONObject().put("_id", "u1"))
                .put("f_name", "Acme").put("f_date", "14-12-2026").put("f_time", "14:30")
                .put("f_dd", new JSONObject().put("_id", "o1").put("name", "Gold"))
                .put("f_multi", new JSONArray().put(new JSONObject().put("name", "Red")).put(new JSONObject().put("name", "Blue")));
        // leafNodes names n1 as the record's open tip, and "nodes" maps each node id to its node.
        JSONObject record = new JSONObject().put("_id", "r1").put("appId", "app1").put("sequence", 1).put("status", "open")
                .put("leafNodes", new JSONArray().put("n1")).put("nodes", new JSONObject().put("n1", node));
        // put changes record itself, so the returned object carries accountId too. The object is
        // reparsed with Gson because backend.insert takes a Gson JsonObject.
        backend.insert("reports", com.google.gson.JsonParser.parseString(record.put("accountId", "acc1").toString()).getAsJsonObject());
        return record;
    }

    /** Opens the app and taps the record's row in its list; returns the record form that opens. */
    static FormPageFragment openRecord(AppFieldDisplyActivity activity) throws Exception {
        // Waits until the reports list shows exactly one row, the stored record, before tapping
        // it. A tap on an empty list would find no child.
        waitFor(() -> FormJobsTest.rowTitles(NavigationState.reportsFragment).size() == 1);
        RecyclerView list = NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview);
        // Child 0 is the only row, the one the wait above checked.
        list.getChildAt(0).performClick();
        // The form is attached asynchronously under the tag "appPage", so the lookup waits until
        // that tag resolves.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") != null);
        FormPageFragment form = (FormPageFragment) activity.getSupportFragmentManager().findFragmentByTag("appPage");
        // Waits for the adapter and at least one laid-out row, so that row and shown find a bound
        // holder.
        waitFor(() -> form.adapter != null && form.recyclerView.getChildCount() > 0);
        return form;
    }

    /** Taps the app's one record and returns its trail once the trail's steps are bound. */
    static WorkflowNodeFragment openTrail(AppFieldDisplyActivity activity) throws Exception {
        // Same list wait and tap as openRecord, but the result here is the record's trail rather
        // than its form.
        waitFor(() -> FormJobsTest.rowTitles(NavigationState.reportsFragment).size() == 1);
        ((RecyclerView) NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        // "appPage" may briefly hold a different fragment, so the wait checks the type and not
        // just presence.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") instanceof WorkflowNodeFragment);
        WorkflowNodeFragment trail = (WorkflowNodeFragment) activity.getSupportFragmentManager().findFragmentByTag("appPage");
        // The trail's step adapter is set after the fragment attaches. Returning before that would
        // give tests a null nodeAdapter.
        waitFor(() -> trail.nodeAdapter != null);
        return trail;
    }

    /**
     * RecyclerView binds only rows near the viewport. Scrolling, then idling the main looper to
     * run layout, makes a holder exist for the position. Without it
     * findViewHolderForAdapterPosition returns null and the next dereference throws.
     */
    public static View row(FormPageFragment form, int position) {
        form.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return form.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The cast to TextView also covers EditText rows, since EditText extends TextView.
     */
    public static String shown(FormPageFragment form, int position, int viewId) {
        return ((TextView) row(form, position).findViewById(viewId)).getText().toString();
    }

    @Test
    public void eachFieldRowShowsItsValueAndTakesInput() throws Exception {
        FormJobsTest.storeApps(app());
        storeRecord();
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);

        // The text row shows its stored string in its edit box, while the other kinds show theirs
        // in a separate value view.
        assertEquals("Acme", shown(form, 0, R.id.editText));
        assertEquals("14-12-2026", shown(form, 1, R.id.value));
        // A stored 24-hour time appears in 12-hour form with AM/PM.
        assertEquals("02:30 PM", shown(form, 2, R.id.value));
        assertEquals("Gold", shown(form, 3, R.id.value));
        // Multi-select names are joined with a comma and a space, in stored order.
        assertEquals("Red, Blue", shown(form, 4, R.id.value));

        ((EditText) row(form, 0).findViewById(R.id.editText)).setText("Acme Ltd");
        // Clearing the dropdown row; the next two assertions read the activity's current page
        // without idling, so both the typed text and the clear reach it at once.
        row(form, 3).findViewById(R.id.clearButton).performClick();
        assertEquals("Acme Ltd", activity.getCurrentPage().optString("f_name"));
        // Clearing removes the key from the page entirely rather than storing an empty value.
        assertTrue("a cleared dropdown leaves no value", !activity.getCurrentPage().has("f_dd"));
        // The row is rebound after the clear and shows empty text.
        assertEquals("", shown(form, 3, R.id.value));
    }

    @Test
    public void aFilledFormIsReadBackIntoTheSubmittedRecord() throws Exception {
        FormJobsTest.storeApps(app());
        storeRecord();
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        ((EditText) row(form, 0).findViewById(R.id.editText)).setText("Acme Ltd");

        // menuItemText is the page's stage button, which here submits the record.
        activity.findViewById(R.id.menuItemText).performClick();
        waitFor(() -> backend.log.stream().anyMatch(r -> r.path.endsWith("manage-app-data/")));
        // findFirst takes the earliest matching request. payLoad holds the node's values together
        // with the record id.
        JsonObject sent = backend.log.stream().filter(r -> r.path.endsWith("manage-app-data/")).findFirst().get().body.getAsJsonObject("payLoad");
        assertEquals("r1", sent.get("_id").getAsString());
        assertEquals("Acme Ltd", sent.get("f_name").getAsString());
        // The untouched date and time go back in their stored forms, not in the 12-hour form the
        // time row displays.
        assertEquals("14-12-2026", sent.get("f_date").getAsString());
        assertEquals("14:30", sent.get("f_time").getAsString());
        assertEquals("Gold", sent.getAsJsonObject("f_dd").get("name").getAsString());
        assertEquals(2, sent.getAsJsonArray("f_multi").size());
        // The server route wrote the submitted value into the stored record, not just into the
        // log.
        assertEquals("Acme Ltd", backend.get("reports", "_id", "r1").get("f_name").getAsString());
    }

    /** The app with page p1 holding just these fields. */
    public static JSONObject appWith(JSONObject... fields) throws Exception {
        JSONObject app = FormJobsTest.app("app1", "workflow");
        // List.of throws a NullPointerException if any field passed is null, before the array is
        // built.
        app.getJSONArray("pages").getJSONObject(0).put("fields", new JSONArray(java.util.List.of(fields)));
        return app;
    }

    /** The record r1 on the server, its open node n1 (stage s1, the user's) holding these values. */
    void storeRecord(JSONObject values) throws Exception {
        // Copying values through toString keeps the caller's object unchanged by the puts that
        // follow. Any _id, stageId, status or user key in values is overwritten by them.
        JSONObject node = new JSONObject(values.toString()).put("_id", "n1").put("stageId", "s1").put("status", "open")
                .put("user", new JSONObject().put("_id", "u1"));
        JSONObject record = new JSONObject().put("_id", "r1").put("appId", "app1").put("sequence", 1).put("status", "open")
                .put("accountId", "acc1").put("leafNodes", new JSONArray().put("n1")).put("nodes", new JSONObject().put("n1", node));
        // Unlike the no-argument overload, this version returns nothing and sets accountId before
        // serializing.
        backend.insert("reports", com.google.gson.JsonParser.parseString(record.toString()).getAsJsonObject());
    }

    /** Taps the row and lets its 300 ms delay pass; returns what it started for a result. */
    public static org.robolectric.shadows.ShadowActivity.IntentForResult tapRow(AppFieldDisplyActivity activity, FormPageFragment form, int position) {
        row(form, position).performClick();
        // Idling 400 ms covers the row's 300 ms delay. A shorter idle would leave nothing started,
        // and the call below would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Robolectric records activities started for a result instead of launching them, so the
        // caller gets the intent to inspect or answer.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Taps the stage button and returns the record the server was sent (payLoad) with the request's file parts. */
    Backend.Request submit(AppFieldDisplyActivity activity) throws Exception {
        // Reaches the logged request exactly as aFilledFormIsReadBackIntoTheSubmittedRecord does.
        // A test that submits twice would get the first request from this.
        activity.findViewById(R.id.menuItemText).performClick();
        waitFor(() -> backend.log.stream().anyMatch(r -> r.path.endsWith("manage-app-data/")));
        return backend.log.stream().filter(r -> r.path.endsWith("manage-app-data/")).findFirst().get();
    }

    @Test
    public void aRecordFetchesAnEarlierStagesValueAndAFieldsWebhookFillsAnother() throws Exception {
        // Registers the extra routes that the data fetch and the webhook call need, before the app
        // opens.
        mobi.calrono.backend.WorkRoutes.register(backend);
        // f_lead is marked for fetching from stage s0. As the later assertions show, the rows are
        // 0 for the fetched value, 1 for f_name and 2 for f_ref, so f_lead takes no row of its
        // own.
        FormJobsTest.storeApps(appWith(field("f_fetch", "dataFetch").put("api_fetch", true),
                field("f_lead", "text").put("api_fetch", true).put("stage_id", "s0"),
                field("f_name", "text").put("webhook", "w1"), field("f_ref", "text")));
        storeRecord(new JSONObject().put("f_name", "Acme"));
        // A closed node at stage s0 holding f_lead is added under the record's nodes. This is the
        // value the fetch brings into row 0.
        backend.get("reports", "_id", "r1").getAsJsonObject("nodes").add("n0", com.google.gson.JsonParser.parseString(
                "{_id:'n0',stageId:'s0',status:'closed',f_lead:'Web form',modified_on:'10-12-2026 09:00:00'}"));
        // Webhook w1 maps f_ref to whatever f_name holds, so typing into f_name should fill f_ref.
        backend.insert("webhooks", com.google.gson.JsonParser.parseString("{_id:'w1',appId:'app1',values:{f_ref:'f_name'}}").getAsJsonObject());
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        // The fetch replaces items flagged api_fetch in the adapter's data source. Waiting until
        // none remain means the fetched value has been bound.
        waitFor(() -> form.adapter.getDataSource().getItems().stream().noneMatch(item -> item.optBoolean("api_fetch")));
        assertEquals("Web form", shown(form, 0, R.id.field2));

        ((EditText) row(form, 1).findViewById(R.id.editText)).setText("Acme Ltd");
        // The webhook answer arrives asynchronously, so the test polls the current page for f_ref
        // instead of asserting at once.
        waitFor(() -> "Acme Ltd".equals(activity.getCurrentPage().optString("f_ref")));
        assertEquals("Acme Ltd", shown(form, 2, R.id.editText));
        mobi.calrono.app.WorkJobsTest.tap(activity.findViewById(R.id.menuItemText));
        // Submitting is asynchronous as well, so the test waits for the server record to gain
        // f_ref.
        waitFor(() -> backend.get("reports", "_id", "r1").has("f_ref"));
        assertEquals("Acme Ltd", backend.get("reports", "_id", "r1").get("f_ref").getAsString());
    }

    @Test
    public void aLocationRowShowsItsPlaceAndTakesTheMapPickersAnswer() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_loc", "location")));
        // A stored location holds lat and lon as strings, with an address that the row displays.
        storeRecord(new JSONObject().put("f_loc", new JSONObject().put("lat", "12.9").put("lon", "77.6").put("address", "MG Road")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        assertEquals("MG Road", shown(form, 0, R.id.value));

        // The map picker (Google Maps) can't run here: its answer is sent back as FeedMapActivity.returnSelectedLocation builds it.
        org.robolectric.shadows.ShadowActivity.IntentForResult toMap = tapRow(activity, form, 0);
        assertEquals(FeedMapActivity.class.getName(), toMap.intent.getComponent().getClassName());
        // The picker is started with the current address under the "location" key of its JSON
        // extra.
        assertEquals("MG Road", new JSONObject(toMap.intent.getStringExtra("location")).getString("location"));
        // The reply echoes the request's fieldId and field extras so the form can match it to the
        // row. Its data uses location, latitude and longitude, which the form stores as address,
        // lat and lon.
        Intent picked = new Intent().putExtra("fieldId", toMap.intent.getStringExtra("fieldId")).putExtra("field", toMap.intent.getStringExtra("field"))
                .putExtra("data", new JSONObject().put("location", "Brigade Road").put("latitude", 12.97).put("longitude", 77.61).toString());
        // 1 is passed as the result code, not Activity.RESULT_OK, which is -1.
        shadowOf(activity).receiveResult(toMap.intent, 1, picked);
        assertEquals("Brigade Road", shown(form, 0, R.id.value));

        JsonObject sent = submit(activity).body.getAsJsonObject("payLoad").getAsJsonObject("f_loc");
        assertEquals("Brigade Road", sent.get("address").getAsString());
        // The picked latitude, a double, is read back as the string "12.97".
        assertEquals("12.97", sent.get("lat").getAsString());
    }

    @Test
    public void aMediaRowCountsItsFilesAndUploadsTheOnesAdded() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_media", "media")));
        // The stored entry is a remote file given by url and type.
        storeRecord(new JSONObject().put("f_media", new JSONArray().put(new JSONObject().put("url", "http://files/site.jpg").put("type", "image"))));
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        assertEquals("1 file attached", shown(form, 0, R.id.value));

        org.robolectric.shadows.ShadowActivity.IntentForResult toMedia = tapRow(activity, form, 0);
        // The form's started intent is replayed into a real MediaFieldActivity, because
        // Robolectric does not launch it.
        MediaFieldActivity media = Robolectric.buildActivity(MediaFieldActivity.class, toMedia.intent).setup().get();
        media.findViewById(R.id.addMedia).performClick();
        Intent toPicker = shadowOf(media).getNextStartedActivity();
        File notes = File.createTempFile("notes", ".txt");
        Files.writeString(notes.toPath(), "site notes");
        // The picker's answer is a file Uri pointing at the temporary file written above.
        shadowOf(media).receiveResult(toPicker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        media.findViewById(R.id.doneMedia).performClick();
        // The media screen's own result code and intent are handed back to the form, as the system
        // would deliver them.
        shadowOf(activity).receiveResult(toMedia.intent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
        // The stored file plus the added one makes 2, so the count moves from the singular to the
        // plural form.
        assertEquals("2 files attached", shown(form, 0, R.id.value));

        Backend.Request sent = submit(activity);
        assertEquals(2, sent.body.getAsJsonObject("payLoad").getAsJsonArray("f_media").size());
        // Only the newly added file travels as a multipart file part. The stored one stays in the
        // payload as its url entry.
        assertEquals("the added file is uploaded as a part", java.util.List.of(notes.getName()), new java.util.ArrayList<>(sent.files.values()));
    }

    @Test
    public void aRepeatingSectionSummarisesItsEntriesAndTakesANewOneFromItsSubForm() throws Exception {
        // linked_page names the page each entry is filled on, here the page p3 defined below.
        JSONObject items = field("f_items", "repeating").put("linked_page", "p3").put("app_id", "app1");
        JSONObject app = appWith(items);
        JSONObject qty = field("f_qty", "text");
        // p3 labels each entry's summary with f_item and defines a left monitor whose formula
        // takes the f_qty field across entries.
        app.getJSONArray("pages").put(new JSONObject().put("_id", "p3").put("name", "Item")
                .put("fields", new JSONArray().put(field("f_item", "text")).put(qty))
                .put("summary_fields_objs", new JSONObject().put("leftTopLbl", field("f_item", "text")))
                .put("monitors", new JSONObject().put("left", new JSONObject().put("_id", "m_qty").put("lbl", "Total qty")
                        .put("formula", new JSONArray().put(new JSONObject().put("type", "field").put("field", qty))))));
        FormJobsTest.storeApps(app);
        storeRecord(new JSONObject().put("f_items", new JSONArray().put(new JSONObject().put("f_item", "Bolts").put("f_qty", "2"))));
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        View section = row(form, 0);
        RecyclerView entries = section.findViewById(R.id.rv);
        assertEquals(1, entries.getAdapter().getItemCount());
        assertEquals("Bolts", ((TextView) entries.getChildAt(0).findViewById(R.id.leftTopLbl)).getText().toString());
        assertEquals("Total qty", ((TextView) section.findViewById(R.id.lblLeft)).getText().toString());
        // With one stored entry whose quantity is "2", the monitor shows 2.
        assertEquals("2", ((TextView) section.findViewById(R.id.valLeft)).getText().toString());

        section.findViewById(R.id.addBtn).performClick();
        // The add button opens the sub-form after a delay, which the 400 ms idle covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The sub-form replaces the record form under the same "appPage" tag, hence the identity
        // check that follows.
        FormPageFragment entry = (FormPageFragment) activity.getSupportFragmentManager().findFragmentByTag("appPage");
        assertTrue("the sub-form opens", entry != form);
        // Waiting for more than one item ensures both p3 fields have rows before they are typed
        // into.
        waitFor(() -> entry.adapter != null && entry.recyclerView.getAdapter().getItemCount() > 1);
        ((EditText) row(entry, 0).findViewById(R.id.editText)).setText("Nuts");
        ((EditText) row(entry, 1).findViewById(R.id.editText)).setText("3");
        ViewGroup bottomMenu = entry.getView().findViewById(R.id.bottomMenu);
        // The bottom menu's first child saves the entry and returns to the record form, which the
        // wait below confirms.
        bottomMenu.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") == form);

        section = row(form, 0);
        entries = section.findViewById(R.id.rv);
        assertEquals(2, entries.getAdapter().getItemCount());
        // The new entry's "3" plus the stored "2" gives a total of 5, so string quantities are
        // summed as numbers.
        assertEquals("5", ((TextView) section.findViewById(R.id.valLeft)).getText().toString());
        JsonArray sent = submit(activity).body.getAsJsonObject("payLoad").getAsJsonArray("f_items");
        assertEquals(2, sent.size());
        // The new entry is appended after the stored one.
        assertEquals("Nuts", sent.get(1).getAsJsonObject().get("f_item").getAsString());
    }

    @Test
    public void aRecordSentBackShowsTheReviewersCommentAboveItsFields() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_name", "text")));
        // Node n1 is closed at stage s2 with a reject action that sends the record back to stage
        // s1 and carries the comment shown later.
        JSONObject review = new JSONObject().put("_id", "n1").put("stageId", "s2").put("status", "closed").put("date", "14-12-2026 10:00:00")
                .put("user", new JSONObject().put("_id", "u2").put("name", "Rita Reviewer"))
                .put("stageActions", new JSONArray().put(new JSONObject().put("_id", "act1").put("type", "reject").put("lbl", "Rejected")
                        .put("stage_id", "s1").put("comment", "Fix the address")));
        // n2 reopens stage s1 for user u1. Its parents and sourceStageActionId link it to n1's
        // action act1.
        JSONObject again = new JSONObject().put("_id", "n2").put("stageId", "s1").put("status", "open").put("f_name", "Acme")
                .put("user", new JSONObject().put("_id", "u1")).put("parents", new JSONArray().put("n1")).put("sourceStageActionId", "act1");
        JSONObject record = new JSONObject().put("_id", "r1").put("appId", "app1").put("accountId", "acc1").put("sequence", 1).put("status", "open")
                .put("leafNodes", new JSONArray().put("n2")).put("nodes", new JSONObject().put("n1", review).put("n2", again));
        backend.insert("reports", com.google.gson.JsonParser.parseString(record.toString()).getAsJsonObject());
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);

        // The comment row takes position 0 and pushes the field down to position 1.
        assertEquals("Fix the address", shown(form, 0, R.id.comment));
        assertEquals("Rita Reviewer", shown(form, 0, R.id.name));
        assertEquals("Acme", shown(form, 1, R.id.editText));
    }

    /** The device's contacts: contact 7, "Asha Rao", whose phone is 080 2222 3333. */
    public static class DeviceContacts extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query path starting with "/data/phones" is the phone lookup, and args[0] is the
            // contact id. Any other id gives an empty cursor, and a null args array throws.
            if (uri.getPath().startsWith("/data/phones")) {
                android.database.MatrixCursor phones = new android.database.MatrixCursor(new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER});
                if ("7".equals(args[0])) phones.addRow(new Object[]{"080 2222 3333"});
                return phones;
            }
            // Any other Uri, whatever its selection, returns the single contact row with id and
            // display name.
            android.database.MatrixCursor contact = new android.database.MatrixCursor(new String[]{
                    android.provider.ContactsContract.Contacts._ID, android.provider.ContactsContract.Contacts.DISPLAY_NAME});
            contact.addRow(new Object[]{"7", "Asha Rao"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any Uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhoneListShowsItsNumbersAndImportsOneFromTheDevicesContacts() throws Exception {
        // A text field flagged both repeating and phone is shown as a list of numbers.
        FormJobsTest.storeApps(appWith(field("f_phone", "text").put("repeating", true).put("phone", true)));
        // The stored value wraps the numbers in a "data" array.
        storeRecord(new JSONObject().put("f_phone", new JSONObject().put("data", new JSONArray().put("98450 11111"))));
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        RecyclerView numbers = row(form, 0).findViewById(R.id.rv_repeating);
        assertEquals("98450 11111", ((EditText) numbers.getChildAt(0).findViewById(R.id.editText)).getText().toString());

        // The import control starts a pick for a result. The action is checked below.
        row(form, 0).findViewById(R.id.importContact).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult toContacts = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, toContacts.intent.getAction());
        shadowOf(activity).receiveResult(toContacts.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, "7")));
        // The contact lookup completes asynchronously; the second row appearing marks the number
        // being appended.
        waitFor(() -> ((RecyclerView) row(form, 0).findViewById(R.id.rv_repeating)).getChildCount() == 2);
        numbers = row(form, 0).findViewById(R.id.rv_repeating);
        assertEquals("080 2222 3333", ((EditText) numbers.getChildAt(1).findViewById(R.id.editText)).getText().toString());

        JsonArray sent = submit(activity).body.getAsJsonObject("payLoad").getAsJsonObject("f_phone").getAsJsonArray("data");
        assertEquals(2, sent.size());
        // The imported number follows the stored one at index 1.
        assertEquals("080 2222 3333", sent.get(1).getAsString());
    }

    /** A phone list stored without its "data" array takes a number imported from the device's contacts into the record sent. */
    @Test
    public void aPhoneListStoredWithoutNumbersImportsOneFromTheDevicesContacts() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_phone", "text").put("repeating", true).put("phone", true)));
        // f_phone is stored as an empty object, with no "data" key at all.
        storeRecord(new JSONObject().put("f_phone", new JSONObject()));
        Robolectric.setupContentProvider(DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);

        row(form, 0).findViewById(R.id.importContact).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult toContacts = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(toContacts.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, "7")));
        // One row means the imported number was added even though there was no list to append to.
        waitFor(() -> ((RecyclerView) row(form, 0).findViewById(R.id.rv_repeating)).getChildCount() == 1);

        JsonObject sent = submit(activity).body.getAsJsonObject("payLoad").getAsJsonObject("f_phone");
        // Comparing the serialized text checks that data is an array holding exactly the one
        // number.
        assertEquals("[\"080 2222 3333\"]", String.valueOf(sent.get("data")));
    }

    @Test
    public void aStageOfTheTrailShowsTheCommentLeftWithItsAction() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_name", "text")));
        // n1 is a closed stage whose submit action carries the comment the stage view should show.
        JSONObject visit = new JSONObject().put("_id", "n1").put("stageId", "s1").put("status", "closed").put("actionLbl", "Submitted")
                .put("user", new JSONObject().put("_id", "u1")).put("f_name", "Acme")
                .put("stageActions", new JSONArray().put(new JSONObject().put("_id", "a1").put("action", "submit").put("lbl", "Submitted")
                        .put("stage_id", "s1").put("comment", "Checked on site")));
        // n2 is the open stage that follows n1 and is the record's only leaf.
        JSONObject review = new JSONObject().put("_id", "n2").put("stageId", "s2").put("status", "open").put("parent", "n1")
                .put("user", new JSONObject().put("_id", "u2"));
        JSONObject record = new JSONObject().put("_id", "r1").put("appId", "app1").put("accountId", "acc1").put("sequence", 1).put("status", "open")
                .put("leafNodes", new JSONArray().put("n2")).put("nodes", new JSONObject().put("n1", visit).put("n2", review));
        backend.insert("reports", com.google.gson.JsonParser.parseString(record.toString()).getAsJsonObject());
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        WorkflowNodeFragment trail = openTrail(activity);
        int stage = -1;
        // Finds the display position of n1. If several entries match, the last one wins. If n1 is
        // missing the position stays -1, no holder is found, and the click below throws.
        for (int i = 0; i < trail.displayNodes.size(); i++) if (trail.displayNodes.get(i).optString("_id").equals("n1")) stage = i;
        RecyclerView stages = trail.getView().findViewById(R.id.recyclerView);
        stages.scrollToPosition(stage);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a stage opens its values under the "reportViewPage" tag.
        stages.findViewHolderForAdapterPosition(stage).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView shown = activity.getSupportFragmentManager().findFragmentByTag("reportViewPage").getView().findViewById(R.id.recyclerView);
        waitFor(() -> shown.getChildCount() > 0);
        // The action's comment is shown in the first row of the stage view.
        assertEquals("Checked on site", ((TextView) shown.getChildAt(0).findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void aDataFetchRowOpensEachFetchedNodesUserAndValues() throws Exception {
        // The data fetch reads nodes at source stage s0 and shows f_place under the label Place.
        FormJobsTest.storeApps(appWith(field("f_visits", "dataFetch").put("source_id", "s0")
                .put("display_fields", new JSONArray().put(field("f_place", "text").put("lbl", "Place")))));
        // The open node's parents, n0 and n9, are the nodes the fetch row lists.
        storeRecord(new JSONObject().put("parents", new JSONArray().put("n0").put("n9")));
        JsonObject nodes = backend.get("reports", "_id", "r1").getAsJsonObject("nodes");
        nodes.add("n0", com.google.gson.JsonParser.parseString("{_id:'n0',stageId:'s0',status:'closed',f_place:'Depot',user:{_id:'u3',name:'Ann Field'}}"));
        nodes.add("n9", com.google.gson.JsonParser.parseString("{_id:'n9',stageId:'s0',status:'closed',f_place:'Market',user:{_id:'u4',name:'Bo Site'}}"));
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        // The first node's row comes with the users row; the rest open from "+ 1 more".
        assertEquals("Ann Field", shown(form, 0, R.id.tvName));
        // Rows 0 and 1 belong to the first node. Two parents minus the one shown leaves the "+ 1
        // more" text at row 2.
        assertEquals("+ 1 more", shown(form, 2, R.id.text));

        mobi.calrono.app.WorkJobsTest.tap(row(form, 2));
        shadowOf(Looper.getMainLooper()).idle();
        // The details open under the "dfDetail" tag.
        RecyclerView details = ((DataFetchDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("dfDetail")).recyclerView;
        // Two nodes, each with a user row and a value row, give 4 rows.
        waitFor(() -> details.getChildCount() == 4);
        assertEquals("Ann Field", ((TextView) details.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("Depot", ((TextView) details.getChildAt(1).findViewById(R.id.field2)).getText().toString());
        assertEquals("Bo Site", ((TextView) details.getChildAt(2).findViewById(R.id.tvName)).getText().toString());
        assertEquals("Market", ((TextView) details.getChildAt(3).findViewById(R.id.field2)).getText().toString());
    }

    @Test
    public void aTrailStepThatGroupsActionsShowsATabPerActionWithItsUsers() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_name", "text")));
        // n1's action a1 goes to n2 and n3, and its combo groups them by outcome: the Approved
        // action covers n2 and the Rejected action covers n3.
        backend.insert("reports", com.google.gson.JsonParser.parseString("{_id:'r1',appId:'app1',accountId:'acc1',sequence:1,status:'open',leafNodes:['n2','n3'],nodes:{"
                + "n1:{_id:'n1',stageId:'s1',status:'closed',sNo:1,user:{_id:'u1',name:'Test User'},stageActions:[{_id:'a1',buttonLbl:'Send for review',to:['n2','n3'],"
                + "combo:{actions:[{lbl:'Approved',count:1,nodes:['n2']},{lbl:'Rejected',count:1,nodes:['n3']}]}}]},"
                + "n2:{_id:'n2',stageId:'s2',status:'open',sNo:2,parents:['n1'],actionLbl:'Approved',user:{_id:'u3',name:'Ann Field'}},"
                + "n3:{_id:'n3',stageId:'s2',status:'open',sNo:3,parents:['n1'],actionLbl:'Rejected',user:{_id:'u4',name:'Bo Site'}}}}").getAsJsonObject());
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        WorkflowNodeFragment trail = openTrail(activity);
        RecyclerView steps = trail.getView().findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 is the first step, n1, whose grouped action opens the details fragment.
        mobi.calrono.app.WorkJobsTest.tap(steps.findViewHolderForAdapterPosition(0).itemView);
        shadowOf(Looper.getMainLooper()).idle();

        ConflictDetailsFragment grouped = (ConflictDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("conflictDetailsPage");
        com.google.android.material.tabs.TabLayout tabs = grouped.getView().findViewById(R.id.tabLayout);
        // The toolbar takes its title from the action's button label.
        assertEquals("Send for review", activity.getToolbar().getToolbar().getTitle().toString());
        // One tab appears per combo action, in their stored order.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Approved", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.TVLbl)).getText().toString());
        assertEquals("Rejected", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.TVLbl)).getText().toString());
        // The first tab's list shows the users of that action's nodes, here only n2's.
        RecyclerView users = grouped.tabs.get(0).getView().findViewById(R.id.recyclerView);
        waitFor(() -> users.getChildCount() == 1);
        assertEquals("Ann Field", ((TextView) users.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aCountSummaryShowsHowManyEntriesItsSectionHolds() throws Exception {
        // summary_type "count" makes the row show how many entries the section holds.
        JSONObject app = appWith(field("f_items", "repeating").put("linked_page", "p3").put("app_id", "app1").put("summary_type", "count"));
        app.getJSONArray("pages").put(new JSONObject().put("_id", "p3").put("name", "Item").put("fields", new JSONArray().put(field("f_item", "text"))));
        FormJobsTest.storeApps(app);
        storeRecord(new JSONObject().put("f_items", new JSONArray().put(new JSONObject().put("f_item", "Bolts")).put(new JSONObject().put("f_item", "Nuts"))));
        FormPageFragment form = openRecord(FormJobsTest.openApp("app1"));
        // Two stored entries show as "2".
        assertEquals("2", shown(form, 0, R.id.field2));
    }

    @Test
    public void aCurrentLocationRowTakesTheDevicesFixOnANewRecord() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_here", "location").put("locationType", "currentLocation")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location services are switched on alongside the permissions granted above.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        // A new record rather than a stored one, so the location row starts empty and takes the
        // device position.
        FormPageFragment form = FormJobsTest.openNewRecordForm(activity);

        // Fused location (Play services) can't run here: its fix is handed to the form as GeoFenceLocator hands it on.
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(12.97);
        fix.setLongitude(77.61);
        // The location is passed straight to the form's callback.
        form.onLocationReceived(fix);
        waitFor(() -> activity.getCurrentPage().has("f_here"));
        // Without an address, the row shows the coordinates, latitude before longitude.
        assertEquals("Coordinates: 12.97, 77.61", shown(form, 0, R.id.value));

        JsonObject sent = submit(activity).body.getAsJsonObject("payLoad").getAsJsonObject("f_here");
        // Coordinates are sent as numbers, compared here within a small tolerance.
        assertEquals(12.97, sent.get("lat").getAsDouble(), 0.0001);
        assertEquals(77.61, sent.get("lon").getAsDouble(), 0.0001);
    }

    @Test
    public void aPhoneListKeepsAnEntryTypedOverAndDropsOneCleared() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_phone", "text").put("repeating", true).put("phone", true)));
        // Two stored numbers, one for each entry row.
        storeRecord(new JSONObject().put("f_phone", new JSONObject().put("data", new JSONArray().put("111").put("222"))));
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        RecyclerView numbers = row(form, 0).findViewById(R.id.rv_repeating);
        EditText second = numbers.getChildAt(1).findViewById(R.id.editText);
        second.requestFocus();
        second.setText("333");
        // Clearing entry 0 moves the typed-over entry to position 0. The assertions check that the
        // typed text moved with it instead of the stored "222".
        numbers.getChildAt(0).findViewById(R.id.clearButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        numbers = row(form, 0).findViewById(R.id.rv_repeating);
        // Clearing removes the entry row rather than leaving it empty.
        assertEquals(1, numbers.getAdapter().getItemCount());
        assertEquals("333", ((EditText) numbers.getChildAt(0).findViewById(R.id.editText)).getText().toString());
        JsonArray sent = submit(activity).body.getAsJsonObject("payLoad").getAsJsonObject("f_phone").getAsJsonArray("data");
        assertEquals(1, sent.size());
        assertEquals("333", sent.get(0).getAsString());
    }

    @Test
    public void aTableOfPlacesShowsEachEntryAndTakesTheMapPickersAnswerIntoIt() throws Exception {
        FormJobsTest.storeApps(appWith(field("f_sites", "location").put("repeating", true)));
        // A repeating location stores its places in a "data" array of lat, lon and address
        // objects.
        storeRecord(new JSONObject().put("f_sites", new JSONObject().put("data", new JSONArray()
                .put(new JSONObject().put("lat", "12.9").put("lon", "77.6").put("address", "MG Road")))));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        assertEquals("MG Road", shown(form, 0, R.id.value));

        org.robolectric.shadows.ShadowActivity.IntentForResult toMap = tapRow(activity, form, 0);
        assertEquals(FeedMapActivity.class.getName(), toMap.intent.getComponent().getClassName());
        Intent picked = new Intent().putExtra("fieldId", toMap.intent.getStringExtra("fieldId")).putExtra("field", toMap.intent.getStringExtra("field"))
                .putExtra("data", new JSONObject().put("location", "Brigade Road").put("latitude", 12.97).put("longitude", 77.61).toString());
        // As in the single location test, 1 is passed as the result code and the fieldId and field
        // extras are echoed back.
        shadowOf(activity).receiveResult(toMap.intent, 1, picked);
        assertEquals("Brigade Road", shown(form, 0, R.id.value));

        JsonArray sent = submit(activity).body.getAsJsonObject("payLoad").getAsJsonObject("f_sites").getAsJsonArray("data");
        // The picked place replaced the entry at position 0 instead of being added, so the count
        // stays 1.
        assertEquals(1, sent.size());
        assertEquals("Brigade Road", sent.get(0).getAsJsonObject().get("address").getAsString());
    }

    @Test
    public void aTableShowsARowPerStoredEntryAndTakesAnEditedAndANewEntryFromItsPage() throws Exception {
        // A repeating composite field is shown as a table of entry rows whose entries are filled
        // on page p3.
        JSONObject app = appWith(field("f_tbl", "composite").put("lbl", "Parts").put("repeating", true).put("linked_page", "p3"));
        app.getJSONArray("pages").put(new JSONObject().put("_id", "p3").put("name", "Part").put("fields", new JSONArray().put(field("f_part", "text"))));
        FormJobsTest.storeApps(app);
        storeRecord(new JSONObject().put("f_tbl", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("f_part", "Bolts")))));
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        FormPageFragment form = openRecord(activity);
        // The presence of a clear button is how an entry row is told apart from the table's other
        // rows.
        assertTrue("the stored entry has its row", row(form, 0).findViewById(R.id.clearButton) != null);
        assertEquals("Parts", shown(form, 0, R.id.lbl));

        // The stored entry's row opens its page on the entry; it is typed over and kept with Done.
        FormPageFragment entry = openEntry(activity, form, 0);
        assertEquals("Bolts", ((EditText) row(entry, 0).findViewById(R.id.editText)).getText().toString());
        ((EditText) row(entry, 0).findViewById(R.id.editText)).setText("Bolts M8");
        done(activity, form);

        // The table's add control adds an entry row above itself, below the stored one; the new entry is filled on its page.
        row(form, 1).findViewById(R.id.container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the new entry has its row", row(form, 1).findViewById(R.id.clearButton) != null);
        entry = openEntry(activity, form, 1);
        ((EditText) row(entry, 0).findViewById(R.id.editText)).setText("Nuts");
        done(activity, form);

        JsonArray sent = submit(activity).body.getAsJsonObject("payLoad").getAsJsonObject("f_tbl").getAsJsonArray("data");
        assertEquals(2, sent.size());
        // The edited stored entry keeps its position ahead of the new one.
        assertEquals("Bolts M8", sent.get(0).getAsJsonObject().get("f_part").getAsString());
        assertEquals("Nuts", sent.get(1).getAsJsonObject().get("f_part").getAsString());
    }

    static FormPageFragment openEntry(AppFieldDisplyActivity activity, FormPageFragment form, int position) throws Exception {
        // An entry row opens its page after a delay, which the 400 ms idle covers.
        row(form, position).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        FormPageFragment entry = (FormPageFragment) activity.getSupportFragmentManager().findFragmentByTag("appPage");
        // The page must be a different fragment from the table's form; otherwise the tap opened
        // nothing.
        assertTrue("the entry's page opens", entry != form);
        waitFor(() -> entry.adapter != null && entry.recyclerView.getChildCount() > 0);
        return entry;
    }

    static void done(AppFieldDisplyActivity activity, FormPageFragment form) throws Exception {
        // Done is pressed through the activity's options menu item.
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        shadowOf(Looper.getMainLooper()).idle();
        // Returning the form under "appPage" shows the entry page has closed and the entry has
        // been kept.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") == form);
    }
}
