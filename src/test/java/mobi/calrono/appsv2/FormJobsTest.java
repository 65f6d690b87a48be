/*
 * Drives an app's record screens end to end under Robolectric against an in-process Backend: each
 * test seeds backend collections and the device database with apps, records, users and account
 * settings, opens activities from the intents the previous screen started, taps views, and asserts
 * on both the screens and what the backend stored or logged. Robolectric does not launch started
 * activities itself, so each test builds the next activity from the started intent and hands its
 * result back to the caller with receiveResult. Screens load through background and posted work,
 * so tests poll with waitFor and advance the main looper instead of expecting results right after
 * a tap. The backend is restarted per test, while the device's report table is emptied before and
 * after each test because the database singleton outlives a test.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static mobi.calrono.app.WorkJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.FilterActivity;
import mobi.calrono.app.PickItemListActivity;
import mobi.calrono.app.UserSearchActivity;
import mobi.calrono.app.ReportSearchActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FormsRoutes;
import mobi.calrono.backend.SyncRoutes;

/** The jobs of an app's forms and reports, driven through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

    /**
     * Started anew in setUp for each test. Tests seed its collections, add routes, and read its
     * request log. insert returns the stored document itself, so a test that keeps it sees the
     * app's later calls change it (status, comments_count, nodes) and can change it to alter what
     * the server serves next.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Only the form and sync routes are registered here; the invoice tests add the shell
        // routes themselves once their data is in place.
        backend = Backend.start(FormsRoutes::register, SyncRoutes::register);
        // Signing in comes before any activity is built, so every screen in the test starts with
        // the account in place.
        FormScreenRunner.signIn();
        // The device's record store outlives a test in this JVM: each test starts with none.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
    }

    /** The records and invoice settings a test left on the device do not stay for later tests. */
    @After
    public void forgetDeviceData() {
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
        // module_settings is cleared only here and not in setUp, so settings synced in one test
        // cannot leak into the next test's invoice screen.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("module_settings", null, null);
    }

    /**
     * An app whose linked page p1 has a required text field "f_name" shown as each row's title. Its
     * first stage s1 (page p1) has a "Submit" button that moves the record to stage s2 (page p2).
     */
    static JSONObject app(String id, String type) throws Exception {
        // f_name is the key serverReport writes each record's name under, and summary_fields_objs
        // below maps that id to leftTopLbl, the value rowTitles and titles read back as a row's
        // title.
        JSONObject name = new JSONObject().put("_id", "f_name").put("lbl", "Name").put("type", "text").put("required", true);
        // One rule with one submit action: stage_id s2 is where the record moves, and the action's
        // lbl "Submitted" is the label the workflow test later finds on the first node of the
        // trail.
        JSONObject submit = new JSONObject().put("_id", "b1").put("lbl", "Submit").put("rules", new JSONArray()
                .put(new JSONObject().put("_id", "r1").put("actions", new JSONArray()
                        .put(new JSONObject().put("_id", "a1").put("type", "submit").put("lbl", "Submitted").put("stage_id", "s2")))));
        // type picks how the app's list is loaded: the online/offline test shows a "workflow" app
        // asked of the server and an "app" app read only from the device. Stage s2 links page p2,
        // which reviewedApp adds when a test needs it.
        return new JSONObject().put("_id", id).put("appname", "Visits").put("type", type).put("linked_page", "p1")
                .put("pages", new JSONArray().put(new JSONObject().put("_id", "p1").put("name", "Visit")
                        .put("fields", new JSONArray().put(name))
                        .put("summary_fields_objs", new JSONObject().put("leftTopLbl", new JSONObject().put("_id", "f_name")))))
                .put("stages", new JSONArray()
                        .put(new JSONObject().put("_id", "s1").put("lbl", "Visit").put("linked_page", "p1")
                                .put("buttons", new JSONArray().put(submit)))
                        .put(new JSONObject().put("_id", "s2").put("lbl", "Review").put("linked_page", "p2")))
                .put("filters", new JSONArray());
    }

    @Test
    public void scansACodeFromTheSearchScreenAndFindsItsRecord() throws Exception {
        // qr_search is set on the stored app, and the test then taps the search screen's qrScanner
        // view to start scanning.
        storeApps(app("app1", "workflow").put("qr_search", true));
        // Only the second record's name contains the text the scanned code carries, so a single
        // matching row shows that the scan reached the search.
        serverReport("Acme visit", 1);
        serverReport("AS-200 saw", 2);
        // The search screen is built from the same extras searchVisits uses: no filters, app1 with
        // its name and linked page, and the signed-in account as JSON.
        ReportSearchActivity search = Robolectric.buildActivity(ReportSearchActivity.class,
                FormScreenRunner.intent(ReportSearchActivity.class).putExtra("filters", "").putExtra("appId", "app1")
                        .putExtra("app_name", "Visits").putExtra("linked_page", "p1")
                        .putExtra("userDetails", FormScreenRunner.account().toString())).setup().get();
        RecyclerView results = search.findViewById(R.id.searchList);
        // The results adapter is set after the screen starts, so the test waits for it before
        // reading rows through titles.
        waitFor(() -> results.getAdapter() != null);

        // The camera and the CAMERA permission are set before the scanner activity is built, since
        // it binds its analysis to the camera while starting.
        addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        tap(search.findViewById(R.id.qrScanner));
        // The tap only records the scanner's intent; the test builds the scanner activity from it.
        Intent scan = shadowOf(search).getNextStartedActivity();
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan).setup().get();
        // Advancing the main looper by 100 ms lets the camera binding's posted steps run before
        // the analyzer is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> boundAnalyzer() != null);
        // A one-element array, so the frame helper can record from inside that the frame was
        // closed; the assertion below checks the analyzer closed the frame it was handed.
        boolean[] closed = new boolean[1];
        // The frame carries a QR code of the text "AS-200", the same text as the second record's
        // name.
        boundAnalyzer().analyze(ToolJobsTest.frame(ToolJobsTest.qrCode("AS-200"), closed));
        // Reading a code finishes the scanner, which sets the result the search screen receives
        // next.
        waitFor(scanner::isFinishing);

        // The scanner's own result code and intent are delivered to the search screen under the
        // intent that started it.
        shadowOf(search).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the result, the scanned text goes into the search box and the search runs; 300 ms
        // of looper time plus the poll wait for the single matching row.
        waitFor(() -> titles(results).size() == 1);
        assertTrue(closed[0]);
        assertEquals("AS-200", ((EditText) search.findViewById(R.id.search)).getText().toString());
        assertEquals(List.of("AS-200 saw"), titles(results));

        // ivClose empties the search box, and ivBackButton then finishes the search screen.
        tap(search.findViewById(R.id.ivClose));
        assertEquals("", ((EditText) search.findViewById(R.id.search)).getText().toString());
        tap(search.findViewById(R.id.ivBackButton));
        assertTrue(search.isFinishing());
    }

    /** The device's back camera, as its camera service describes it. */
    static void addBackCamera() {
        // The characteristics set below are what the camera library reads when it chooses and
        // configures a camera: back-facing lens, LIMITED hardware level, sensor orientation 90, a
        // one-entry capabilities array, and every output format offered only at 320x240.
        android.hardware.camera2.CameraCharacteristics camera = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics described = shadowOf(camera);
        described.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
        described.set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        described.set(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, 90);
        described.set(android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        described.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(android.graphics.ImageFormat.YUV_420_888, new android.util.Size(320, 240))
                .addOutputSize(android.graphics.ImageFormat.PRIVATE, new android.util.Size(320, 240))
                .addOutputSize(33 /* BLOB, the JPEG stream */, new android.util.Size(320, 240)).build());
        // Registering it under id "0" with the shadowed CameraManager makes the camera service
        // list this one camera.
        shadowOf((android.hardware.camera2.CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CAMERA_SERVICE)).addCamera("0", camera);
    }

    /** The analyzer of the image analysis the open screen bound to the camera, which the camera hands its frames. */
    static androidx.camera.core.ImageAnalysis.Analyzer boundAnalyzer() {
        try {
            // getInstance returns a future and get blocks until the provider is ready. Any
            // failure, including one from the reflection in the overload, becomes an
            // AssertionError, so the method can be called inside waitFor lambdas without declaring
            // checked exceptions.
            return boundAnalyzer(androidx.camera.lifecycle.ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Follows the provider's private fields, lifecycleCameraProvider then
     * lifecycleCameraRepository, and calls its private getLifecycleCameras to list each bound
     * camera. The first ImageAnalysis use case found wins, and the analyzer the screen set is read
     * from its wrapper's mSubscribedAnalyzer. This ties the helper to the camera library's private
     * member names. Returns null while nothing is bound yet, which is why callers poll it with
     * waitFor.
     */
    private static androidx.camera.core.ImageAnalysis.Analyzer boundAnalyzer(Object provider) throws Exception {
        Object cameras = field(field(provider, "lifecycleCameraProvider"), "lifecycleCameraRepository");
        java.lang.reflect.Method all = cameras.getClass().getDeclaredMethod("getLifecycleCameras");
        all.setAccessible(true);
        for (Object camera : (java.util.Collection<?>) all.invoke(cameras)) {
            for (androidx.camera.core.UseCase useCase : ((androidx.camera.lifecycle.LifecycleCamera) camera).getUseCases()) {
                if (useCase instanceof androidx.camera.core.ImageAnalysis) {
                    return (androidx.camera.core.ImageAnalysis.Analyzer) field(field(useCase, "mImageAnalysisAbstractAnalyzer"), "mSubscribedAnalyzer");
                }
            }
        }
        // No camera bound, or none with an image analysis use case yet.
        return null;
    }

    /**
     * Walks from the object's runtime class up through each superclass because getDeclaredField
     * only sees fields declared on that exact class. The first class that declares the name wins,
     * so a subclass field hides a same-named one higher up. setAccessible lets private fields be
     * read.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        // Reached only when no class in the chain declares the name; the exception carries that
        // name.
        throw new NoSuchFieldException(name);
    }

    /**
     * Saves the apps to the device database under account acc1, the account every record in these
     * tests uses. List.of throws on a null element, so every argument must be an app.
     */
    public static void storeApps(JSONObject... apps) {
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).saveApps(new JSONArray(List.of(apps)), "acc1");
    }

    JsonObject serverReport(String name, int sequence) {
        // Records default to status "open", the status the "Open" counter and the open/closed
        // filter look at.
        return serverReport(name, sequence, "open");
    }

    /**
     * Stores the record on the backend for app1 in account acc1, with its name under f_name (the
     * field app() shows as a row's title) and its sequence. The stored document is returned, so
     * callers add report_user_id or record_version to it afterwards and the backend serves the
     * changed values. Lists show higher sequences first: with sequences 1 and 2, the sequence-2
     * record is row 0.
     */
    JsonObject serverReport(String name, int sequence, String status) {
        JsonObject report = new JsonObject();
        report.addProperty("appId", "app1");
        report.addProperty("accountId", "acc1");
        report.addProperty("f_name", name);
        report.addProperty("sequence", sequence);
        report.addProperty("status", status);
        return backend.insert("reports", report);
    }

    /** The stored app with that id, opened from home's Apps tab. */
    public static AppFieldDisplyActivity openApp(String id) throws Exception {
        // Home is built fresh each time and switched to its Apps tab. Idling the main looper runs
        // the tab switch's posted work before the grid is looked up.
        mobi.calrono.app.landing.CalronoLandingFragmentActivity home =
                Robolectric.buildActivity(mobi.calrono.app.landing.CalronoLandingFragmentActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.landing_navigation))
                .setSelectedItemId(R.id.landing_tab_apps);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.GridView grid = home.findViewById(R.id.gridView);
        // A one-element array because the lambda can only capture effectively final locals. It
        // holds the grid position of the app, -1 until found. Each poll rescans the whole adapter,
        // so if an id repeats, the last position holding it wins.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((JSONObject) grid.getAdapter().getItem(i)).optString("_id").equals(id)) at[0] = i;
            }
            return at[0] >= 0;
        });
        // performClick on the view the adapter builds for that position fires that view's click
        // listener, which starts the app screen; the test builds AppFieldDisplyActivity from that
        // started intent.
        grid.getAdapter().getView(at[0], null, grid).performClick();
        return Robolectric.buildActivity(AppFieldDisplyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    long searches() {
        // Counts every logged request whose path ends with reports/search/, across all apps and in
        // the order received.
        return backend.log.stream().filter(r -> r.path.endsWith("reports/search/")).count();
    }

    /**
     * The method and path of each logged request in order, put only into assertion messages so a
     * failing test shows which calls the app made.
     */
    String paths() {
        List<String> paths = new ArrayList<>();
        for (Backend.Request request : backend.log) paths.add(request.method + " " + request.path);
        return paths.toString();
    }

    /** The titles of the report list's rows, top to bottom (the leftTopLbl each row binds). */
    static List<String> rowTitles(AppLandingFragment landing) {
        List<String> titles = new ArrayList<>();
        // An empty list, rather than a failure, while the landing fragment, its list helper or its
        // items are not yet set, so waitFor can poll it from the moment the app opens.
        if (landing == null || landing.listHelper == null || landing.listHelper.items == null) return titles;
        // optString gives an empty title for a row with no leftTopLbl, so such rows still count
        // toward the size.
        for (JSONObject row : landing.listHelper.items) titles.add(row.optString("leftTopLbl"));
        return titles;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void aPhoneShowsSeveralRecordsOfTheList() throws Exception {
        storeApps(app("app1", "workflow"));
        // Eight records, more than the test needs to fit on one screen.
        for (int i = 1; i <= 8; i++) serverReport("Visit " + i, i);
        openApp("app1");
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 8);
        RecyclerView list = NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview);
        // Idling lays out the list's children, so their bottoms and the list's height are final.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        // A row counts only if its bottom edge lies within the list's height, so a row cut off at
        // the bottom does not count; at least five whole rows must fit.
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).getBottom() <= list.getHeight()) shown++;
        assertTrue(shown + " whole rows on a phone", shown >= 5);
    }

    @Test
    public void opensAnAppAndListsItsReportsOnlineAndOffline() throws Exception {
        // app1 is a workflow app, whose list is asked of the server; app2 is an "app" app, whose
        // list must come only from the device.
        storeApps(app("app1", "workflow"), app("app2", "app"));
        serverReport("Older visit", 1);
        serverReport("Newest visit", 2);
        AppFieldDisplyActivity online = openApp("app1");
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 2);
        // Sequence 2 is listed above sequence 1: the newest record first.
        assertEquals(List.of("Newest visit", "Older visit"), rowTitles(NavigationState.reportsFragment));
        RecyclerView list = NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview);
        // Checks the bound row view as well as the data, so leftTopLbl reaches the row's TextView.
        assertEquals("Newest visit", ((TextView) list.getChildAt(0).findViewById(R.id.leftTopLbl)).getText().toString());
        // Finishing the first app screen before opening the second keeps
        // NavigationState.reportsFragment from pointing at app1's list.
        online.finish();

        // Saved only on the device for app2 with the "offline" argument; the backend holds no app2
        // records, so a listed row can only come from the device.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).saveReport("app2", "acc1",
                new JSONObject().put("_id", "local1").put("f_name", "Kept on device").put("sequence", 1), "offline");
        openApp("app2");
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 1);
        assertEquals(List.of("Kept on device"), rowTitles(NavigationState.reportsFragment));
        assertEquals("an offline app's list is not asked of the server: " + paths(), 0,
                backend.log.stream().filter(r -> r.path.endsWith("reports/search/") && "app2".equals(r.string("appId"))).count());
    }

    /** Long-presses the list's row, picks Delete and confirms. */
    static void deleteRow(RecyclerView list, int position) {
        // The long-press opens a popup menu; Robolectric keeps the latest one, and its click
        // listener is called directly with the delete item, as a tap on that item would.
        list.getChildAt(position).performLongClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete));
        ArrayList<View> ok = new ArrayList<>();
        // The confirmation dialog is reached through the static DialogUtils.dialog;
        // findViewsWithText collects the views whose text is "OK", and the first is tapped.
        mobi.calrono.app.feeds.DialogUtils.dialog.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        tap(ok.get(0));
    }

    @Test
    public void deletesARecordFromTheListUnlessItChangedOnTheServer() throws Exception {
        storeApps(app("app1", "workflow"));
        JsonObject changed = serverReport("Changed visit", 1);
        // Both records are made the signed-in user's: u1 is the user id the submit test finds
        // stored on a new record.
        changed.addProperty("report_user_id", "u1");
        serverReport("Acme visit", 2).addProperty("report_user_id", "u1");
        openApp("app1");
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 2);
        RecyclerView list = NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview);
        // Row 0 is the sequence-2 record, so after the delete only the sequence-1 record remains,
        // both in the list and on the backend.
        deleteRow(list, 0);
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 1);
        assertEquals(List.of("Changed visit"), rowTitles(NavigationState.reportsFragment));
        assertEquals("the server no longer holds it", 1, backend.collection("reports").size());

        // Someone saved it meanwhile: the server keeps it and the row comes back.
        changed.addProperty("record_version", 2);
        // The kept document is changed on the backend before the second delete, so the server now
        // sees a record_version the device did not send.
        deleteRow(list, 0);
        // Right after confirming, the row is only marked delete_status "temporary" while the
        // server is asked; when the server keeps the record, the mark goes and the row stays.
        assertEquals("temporary", NavigationState.reportsFragment.listHelper.items.get(0).optString("delete_status"));
        waitFor(() -> !NavigationState.reportsFragment.listHelper.items.get(0).has("delete_status"));
        assertEquals(List.of("Changed visit"), rowTitles(NavigationState.reportsFragment));
        assertEquals(1, backend.collection("reports").size());
    }

    @Test
    public void readsAndWritesARecordsCommentsFromItsTrail() throws Exception {
        storeApps(reviewedApp());
        // The signed-in user's own record on the backend; its name is the author the new comment
        // shows below.
        backend.insert("users", com.google.gson.JsonParser.parseString("{_id:'u1',accountId:'acc1',name:'Test User',token:'t1'}").getAsJsonObject());
        JsonObject record = recordInReview(backend);
        // With the open node held by u2 and not the signed-in u1, tapping the row opens the
        // record's trail, a WorkflowNodeFragment, as the wait below expects.
        record.getAsJsonObject("nodes").getAsJsonObject("n2").getAsJsonObject("user").addProperty("_id", "u2");
        // One existing comment on r1, by u2, which the comments screen must list first.
        backend.insert("report_comments", com.google.gson.JsonParser.parseString("{report:'r1',comment:'Call first',owner:{_id:'u2',name:'Ravi'}}").getAsJsonObject());
        AppFieldDisplyActivity activity = openApp("app1");
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 1);
        ((RecyclerView) NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") instanceof WorkflowNodeFragment);
        // Idling lets the activity build its options menu before the comment item's action view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View commentIcon = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_comment).getActionView();
        tap(commentIcon);
        // The comments screen is started for a result, so its finish can return the new count to
        // the record screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult toComments = shadowOf(activity).getNextStartedActivityForResult();
        mobi.calrono.app.feeds.FeedCommentsActivity comments = Robolectric.buildActivity(mobi.calrono.app.feeds.FeedCommentsActivity.class,
                toComments.intent).setup().get();
        assertEquals("Comments", String.valueOf(((androidx.appcompat.widget.Toolbar) comments.findViewById(R.id.tool_bar)).getTitle()));
        RecyclerView list = comments.findViewById(R.id.commentsList);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Call first", ((TextView) list.getChildAt(0).findViewById(R.id.commentText)).getText().toString());

        ((EditText) comments.findViewById(R.id.commentBox)).setText("Called, visit on Monday");
        tap(comments.findViewById(R.id.sendButton));
        // Sending posts a second comment for r1; the backend's report_comments then holds two.
        waitFor(() -> backend.find("report_comments", "report", "r1").size() == 2);
        // Index 1 is the comment just sent; its owner comes from the signed-in user, u1.
        JsonObject mine = backend.find("report_comments", "report", "r1").get(1);
        assertEquals("u1", mine.getAsJsonObject("owner").get("_id").getAsString());
        // The backend also raises the record's comments_count, read here from the kept document.
        assertEquals(2, record.get("comments_count").getAsInt());
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Test User", ((TextView) list.getChildAt(1).findViewById(R.id.commentAuthor)).getText().toString());

        // Long-pressing the user's own comment starts the edit screen with that comment.
        list.getChildAt(1).performLongClick();
        Intent toEdit = shadowOf(comments).getNextStartedActivity();
        mobi.calrono.app.feeds.FeedCommentEditActivity edit = Robolectric.buildActivity(mobi.calrono.app.feeds.FeedCommentEditActivity.class, toEdit).setup().get();
        ((EditText) edit.findViewById(R.id.commentBox)).setText("Called, visit on Tuesday");
        // menuItemText on the edit screen saves; its result is then handed back to the comments
        // screen, which refreshes the row.
        tap(edit.findViewById(R.id.menuItemText));
        shadowOf(comments).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The edit reaches the stored comment itself, not only the row on screen.
        waitFor(() -> mine.get("comment").getAsString().endsWith("Tuesday"));
        waitFor(() -> ((TextView) list.getChildAt(1).findViewById(R.id.commentText)).getText().toString().equals("Called, visit on Tuesday"));

        comments.finish();
        // The comments screen's result goes back to the record screen, whose comment icon badge
        // then shows the count of 2.
        shadowOf(activity).receiveResult(toComments.intent, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("the badge counts them", "2", ((TextView) commentIcon.findViewById(R.id.lbl)).getText().toString());
    }

    /** Opens the app's landing list and taps the add button; returns the record form it opens. */
    public static FormPageFragment openNewRecordForm(AppFieldDisplyActivity activity) throws Exception {
        // The landing list is created after the app screen starts, so the test waits until its
        // view exists before tapping the add button.
        waitFor(() -> NavigationState.reportsFragment != null && NavigationState.reportsFragment.getView() != null);
        tap(NavigationState.reportsFragment.getView().findViewById(R.id.fab_btn));
        shadowOf(Looper.getMainLooper()).idle();
        // The form fragment is added under the tag "appPage".
        FormPageFragment form = (FormPageFragment) activity.getSupportFragmentManager().findFragmentByTag("appPage");
        // Waits for the adapter and at least one bound row, so callers can read row 0 (the name
        // field) at once.
        waitFor(() -> form.adapter != null && form.recyclerView.getChildCount() > 0);
        return form;
    }

    @Test
    public void fillsARecordFormAndSubmitsIt() throws Exception {
        storeApps(app("app1", "workflow"));
        AppFieldDisplyActivity activity = openApp("app1");
        FormPageFragment form = openNewRecordForm(activity);
        ((EditText) form.recyclerView.getChildAt(0).findViewById(R.id.editText)).setText("Acme visit");
        assertTrue("no error banner on a record without errors", !form.getView().findViewById(R.id.tv_view).isShown());
        // menuItemText is the stage's button shown on the toolbar, here "Submit".
        activity.findViewById(R.id.menuItemText).performClick();
        waitFor(() -> !backend.collection("reports").isEmpty());
        // The message gathers the request log, the page stack and the form's items, so a failure
        // shows where the save stopped.
        assertTrue("nothing stored: " + paths() + " stack " + activity.pageStack + " items " + form.adapter.getDataSource().getItems(), !backend.collection("reports").isEmpty());
        JsonObject stored = backend.collection("reports").get(0);
        assertEquals("Acme visit", stored.get("f_name").getAsString());
        assertEquals("app1", stored.get("appId").getAsString());
        // The new record is owned by u1, the signed-in user.
        assertEquals("u1", stored.get("report_user_id").getAsString());
        // The saved record is also written to the device database under its server id, shortly
        // after the server call.
        waitFor(() -> AppDatabase.getInstance(RuntimeEnvironment.getApplication())
                .loadReport(false, "app1", "acc1", stored.get("_id").getAsString(), null) != null);
        assertEquals("Acme visit", AppDatabase.getInstance(RuntimeEnvironment.getApplication())
                .loadReport(false, "app1", "acc1", stored.get("_id").getAsString(), null).optString("f_name"));
        // The form has gone back to the list, which shows the record once, as the server saved it.
        assertTrue("the form stays open", activity.getSupportFragmentManager().findFragmentByTag("appPage") == null);
        // The list's first, empty page, asked for as the app opened, may land after the record is saved.
        waitFor(() -> !NavigationState.reportsFragment.listHelper.items.isEmpty()
                && NavigationState.reportsFragment.listHelper.items.get(0).optString("_id").equals(stored.get("_id").getAsString()));
        // One row, with the name typed in the form.
        assertEquals(List.of("Acme visit"), rowTitles(NavigationState.reportsFragment));
        // The submit stored exactly one record on the backend.
        assertEquals(1, backend.collection("reports").size());
    }

    /**
     * The app with, after the name: a number, a date, a dropdown of its own options, a multi-select of
     * a source app's records the server lists, a formula (twice the number) and a member number that
     * a rule hides unless the name is "VIP".
     */
    static JSONObject everyKindApp() throws Exception {
        // A text field flagged as a number: its typed value is what the formula below multiplies.
        JSONObject qty = new JSONObject().put("_id", "f_qty").put("lbl", "Qty").put("type", "text").put("number", true);
        JSONObject app = app("app1", "workflow");
        // Fields are appended after the name, so row positions are 0 name, 1 qty, 2 date, 3 grade,
        // 4 colours, 5 total, 6 member; the test below addresses rows by these positions. The
        // formula is qty * 2, so qty 3 gives 6. The member rule hides the field (show false) while
        // the name does not equal "VIP".
        app.getJSONArray("pages").getJSONObject(0).getJSONArray("fields").put(qty)
                .put(new JSONObject().put("_id", "f_date").put("lbl", "Visit date").put("type", "date"))
                .put(new JSONObject().put("_id", "f_grade").put("lbl", "Grade").put("type", "dd").put("options", new JSONArray()
                        .put(new JSONObject().put("_id", "o1").put("name", "Gold")).put(new JSONObject().put("_id", "o2").put("name", "Silver"))))
                .put(new JSONObject().put("_id", "f_colours").put("lbl", "Colours").put("type", "multiSelect")
                        .put("source", "app").put("source_id", "colours"))
                .put(new JSONObject().put("_id", "f_total").put("lbl", "Total").put("type", "formula").put("formula", new JSONArray()
                        .put(new JSONObject().put("type", "field").put("field", qty))
                        .put(new JSONObject().put("type", "operator").put("value", "*"))
                        .put(new JSONObject().put("type", "number").put("value", "2"))))
                .put(new JSONObject().put("_id", "f_member").put("lbl", "Member no").put("type", "text")
                        .put("visibilityConditions", new JSONArray().put(new JSONObject().put("field", new JSONObject().put("_id", "f_name"))
                                .put("operator", "notEquals").put("value", "VIP").put("show", false))));
        return app;
    }

    /**
     * Idling the main looper after setting the text lets work the form posts in response, such as
     * rules and formulas, run before the caller checks visibility or values.
     */
    static void type(FormPageFragment form, int position, String text) {
        ((EditText) FieldJobsTest.row(form, position).findViewById(R.id.editText)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewRecordTakesEachKindOfFieldAndTheServerGetsWhatWasFilledIn() throws Exception {
        storeApps(everyKindApp());
        // Three options for the source app "colours", which the multi-select lists from the
        // server.
        backend.insert("dropdown_options", com.google.gson.JsonParser.parseString("{appId:'colours',name:'Red'}").getAsJsonObject());
        backend.insert("dropdown_options", com.google.gson.JsonParser.parseString("{appId:'colours',name:'Blue'}").getAsJsonObject());
        backend.insert("dropdown_options", com.google.gson.JsonParser.parseString("{appId:'colours',name:'Green'}").getAsJsonObject());
        AppFieldDisplyActivity activity = openApp("app1");
        waitFor(() -> NavigationState.reportsFragment != null && NavigationState.reportsFragment.getView() != null);
        // The toolbar title comes from the stored app's appname.
        assertEquals("Visits", activity.getToolbar().getToolbar().getTitle().toString());
        FormPageFragment form = openNewRecordForm(activity);
        assertEquals("Qty", FieldJobsTest.shown(form, 1, R.id.lbl));
        // With the name empty, it does not equal "VIP", so the rule hides row 6.
        assertEquals("the rule hides the member number", View.GONE, FieldJobsTest.row(form, 6).getVisibility());

        type(form, 0, "VIP");
        assertEquals(View.VISIBLE, FieldJobsTest.row(form, 6).getVisibility());
        // A value typed while the member field shows; the final assertion checks it is not sent
        // once the field is hidden again.
        type(form, 6, "M-42");
        type(form, 0, "Acme visit");
        assertEquals(View.GONE, FieldJobsTest.row(form, 6).getVisibility());
        // Qty 3 makes the total 3 * 2 = 6, checked on the stored record.
        type(form, 1, "3");

        FieldJobsTest.row(form, 2).performClick();
        // The date picker dialog opens through posted work, hence the 400 ms of looper time before
        // reading the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so the month argument is one below the month the row
        // then shows in its day-month-year form.
        date.updateDate(2026, 11, 14);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("14-12-2026", FieldJobsTest.shown(form, 2, R.id.value));

        // tapRow returns the for-result intent the grade row starts; the dropdown screen is built
        // from it and made visible so its list lays out its rows.
        org.robolectric.shadows.ShadowActivity.IntentForResult toGrade = FieldJobsTest.tapRow(activity, form, 3);
        DropdownActivity grades = Robolectric.buildActivity(DropdownActivity.class, toGrade.intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) grades.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.chk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(activity).receiveResult(toGrade.intent, shadowOf(grades).getResultCode(), shadowOf(grades).getResultIntent());
        assertEquals("Silver", FieldJobsTest.shown(form, 3, R.id.value));

        // The colours row opens the same dropdown screen, which loads its three options from the
        // server.
        org.robolectric.shadows.ShadowActivity.IntentForResult toColours = FieldJobsTest.tapRow(activity, form, 4);
        DropdownActivity colours = Robolectric.buildActivity(DropdownActivity.class, toColours.intent).setup().visible().get();
        ListView options = colours.findViewById(R.id.list);
        waitFor(() -> options.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the first two of the three options, then confirms through the done menu item.
        options.getChildAt(0).performClick();
        options.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(colours).clickMenuItem(R.id.done);
        shadowOf(activity).receiveResult(toColours.intent, shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
        RecyclerView picked = FieldJobsTest.row(form, 4).findViewById(R.id.rv_dropdown);
        // Both picked options are rows in the field's list, and the second has a height and shows.
        assertEquals("the picked colours show on the row", 2, picked.getChildCount());
        assertTrue(picked.getChildAt(1).isShown() && picked.getChildAt(1).getHeight() > 0);

        activity.findViewById(R.id.menuItemText).performClick();
        waitFor(() -> !backend.collection("reports").isEmpty());
        JsonObject stored = backend.collection("reports").get(0);
        assertEquals("Acme visit", stored.get("f_name").getAsString());
        assertEquals("3", stored.get("f_qty").getAsString());
        assertEquals("14-12-2026", stored.get("f_date").getAsString());
        // A dropdown is stored as the picked option's object, whose name is read here.
        assertEquals("Silver", stored.getAsJsonObject("f_grade").get("name").getAsString());
        assertEquals(2, stored.getAsJsonArray("f_colours").size());
        // The formula's result is stored as a number: 3 * 2 = 6.
        assertEquals(6.0, stored.get("f_total").getAsDouble(), 0.0001);
        // The member field was filled, then hidden when the name changed from "VIP".
        assertTrue("a hidden field's value is not sent", !stored.has("f_member"));
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads the search list's adapter items; returns an empty list until the adapter and its
        // items are set, so it can be polled.
        ReportListAdapter adapter = (ReportListAdapter) list.getAdapter();
        if (adapter == null || adapter.items == null) return titles;
        for (JSONObject row : adapter.items) titles.add(row.optString("leftTopLbl"));
        return titles;
    }

    @Test
    public void searchesReportsAndFiltersThemAndTheirCounters() throws Exception {
        // Two counters: the first counts records whose status is "open", the second those whose
        // name contains "acme". Of the four records below, sequences 1 and 2 are open (2) and
        // sequences 1 and 3 have names containing the text in either case (2).
        JSONObject app = app("app1", "workflow").put("monitors", new JSONArray()
                .put(new JSONObject().put("label", "Open").put("conditions", new JSONArray().put(new JSONObject()
                        .put("field", new JSONObject().put("_id", "status")).put("value", "open"))))
                .put(new JSONObject().put("label", "Acme").put("conditions", new JSONArray().put(new JSONObject()
                        .put("field", new JSONObject().put("_id", "f_name")).put("operator", "contains").put("value", "acme")))));
        storeApps(app);
        // The app is stored on the backend as well as on the device.
        backend.insert("apps", com.google.gson.JsonParser.parseString(app.toString()).getAsJsonObject());
        serverReport("Acme visit", 1);
        serverReport("Beta call", 2);
        // Sequence 3 is closed and made by u2, so it is the one record left after filtering for
        // closed records made by u2.
        serverReport("Acme audit", 3, "closed").addProperty("report_user_id", "u2");
        serverReport("Old audit", 4, "closed");
        // u2 is in the account acc1 and u3 in another account; the user picker lists one user, so
        // only acc1's users are offered.
        backend.insert("users", com.google.gson.JsonParser.parseString("{_id:'u2',accountId:'acc1',name:'Ravi Kumar'}").getAsJsonObject());
        backend.insert("users", com.google.gson.JsonParser.parseString("{_id:'u3',accountId:'acc2',name:'Other Org'}").getAsJsonObject());

        ReportSearchActivity search = searchVisits("acme");
        RecyclerView results = search.findViewById(R.id.searchList);
        waitFor(() -> titles(results).size() == 2);
        // Search results also list higher sequences first: sequence 3 above sequence 1.
        assertEquals(List.of("Acme audit", "Acme visit"), titles(results));

        AppFieldDisplyActivity activity = openApp("app1");
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 4);
        TextView open = activity.findViewById(R.id.monitorVal1), acme = activity.findViewById(R.id.monitorVal2);
        // The counters are filled after the list loads, so the test waits for the first one to
        // show 2.
        waitFor(() -> open.getText().toString().equals("2"));
        assertTrue(open.isShown() && acme.isShown() && open.getHeight() > 0);
        assertEquals("Open", ((TextView) activity.findViewById(R.id.motitor1)).getText().toString());
        assertEquals("2", acme.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        Intent toFilter = shadowOf(activity).getNextStartedActivity();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
        assertTrue("the sections the filter hides take their clear buttons along", !filter.findViewById(R.id.clearButtonAssign).isShown());
        // Tapping closed after open leaves only closed checked, since the two are exclusive
        // choices.
        filter.findViewById(R.id.cbOpen).performClick();
        filter.findViewById(R.id.cbClosed).performClick();
        assertTrue("open and closed exclude each other", !((android.widget.RadioButton) filter.findViewById(R.id.cbOpen)).isChecked());
        // Tapping the created-by section starts the user picker; its only user, u2, is picked and
        // the result handed back to the filter.
        filter.findViewById(R.id.createdBySection).performClick();
        Intent toUsers = shadowOf(filter).getNextStartedActivity();
        UserSearchActivity users = Robolectric.buildActivity(UserSearchActivity.class, toUsers).setup().get();
        ListView userList = users.findViewById(R.id.listView1);
        waitFor(() -> userList.getAdapter().getCount() == 1);
        shadowOf(userList).performItemClick(0);
        users.findViewById(R.id.btDone).performClick();
        shadowOf(filter).receiveResult(toUsers, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        filter.findViewById(R.id.btDone).performClick();
        // The result is delivered with RESULT_OK given explicitly, together with the filter's
        // result intent.
        shadowOf(activity).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // Closed records made by u2 leave only sequence 3.
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 1);
        assertEquals(List.of("Acme audit"), rowTitles(NavigationState.reportsFragment));
        waitFor(() -> open.getText().toString().equals("0"));
        // The counters follow the filter: none of the filtered records is open (0), and one name
        // contains the text (1).
        assertEquals("the counters count the filtered records", "1", acme.getText().toString());
    }

    static JSONObject address(String line, String state) throws Exception {
        // The state decides the tax split: the same seller and customer state gives CGST and SGST,
        // different states give IGST.
        return new JSONObject().put("address", line).put("state", state);
    }

    @Test
    public void aRecordsInvoiceActionMakesAnInvoicePickingTheSellerAddressPreviewsAndSubmitsIt() throws Exception {
        // 18% GST with two seller addresses, the first in KA and the second in MH; the customer
        // below is in KA.
        JSONObject invoiceSettings = new JSONObject().put("gst", true).put("gst_rate", 18)
                .put("fromAddresses", new JSONArray().put(address("1 Main st", "KA")).put(address("9 Side st", "MH")));
        // The account's invoice settings as the server holds them; home's sync brings them with the apps.
        backend.insert("accounts", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", "acc1")
                .put("settings", new JSONObject().put("invoice", invoiceSettings)).toString()).getAsJsonObject());
        JSONObject app = app("app1", "workflow");
        // Stage s1's only button is a generateInvoice action labelled "Send invoice", with no next
        // stage.
        app.getJSONArray("stages").getJSONObject(0).put("buttons", new JSONArray().put(button("bill", "Send invoice", "generateInvoice", null)));
        backend.insert("apps", com.google.gson.JsonParser.parseString(app.put("accountId", "acc1").toString()).getAsJsonObject());
        // Adds the shell routes to this test's backend once the account and app are in place.
        mobi.calrono.backend.ShellRoutes.register(backend);
        // The open node n1 in stage s1 holds the amount 1000 and the customer's address in KA.
        JSONObject node = new JSONObject().put("_id", "n1").put("stageId", "s1").put("status", "open")
                .put("user", new JSONObject().put("_id", "u1")).put("f_name", "Acme").put("amount", "1000")
                .put("addresses", new JSONArray().put(address("Customer road", "KA")));
        backend.insert("reports", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", "r1").put("appId", "app1")
                .put("accountId", "acc1").put("sequence", 1).put("status", "open").put("leafNodes", new JSONArray().put("n1"))
                .put("nodes", new JSONObject().put("n1", node)).toString()).getAsJsonObject());
        // HomeApps.open gives the intent that opens the app named "Visits".
        AppFieldDisplyActivity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class,
                mobi.calrono.app.landing.HomeApps.open("Visits")).setup().get();
        FieldJobsTest.openRecord(activity);
        waitFor(() -> activity.findViewById(R.id.menuItemText) != null);
        // The toolbar button is the invoice action, which starts the invoice screen for a result.
        activity.findViewById(R.id.menuItemText).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult toInvoice = shadowOf(activity).getNextStartedActivityForResult();
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, toInvoice.intent).setup().get();
        waitFor(() -> invoice.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        TextView cgst = invoice.findViewById(R.id.cgstVal);
        // With the first address (KA) as seller and a KA customer: 18% of 1000 is 180, split into
        // CGST 90 and SGST 90.
        assertEquals("same state: CGST half of 18% of 1000", "90.0", cgst.getText().toString());

        invoice.findViewById(R.id.fromAddressHolder).performClick();
        Intent toPicker = shadowOf(invoice).getNextStartedActivity();
        // The seller address picker lists both addresses; picking index 1 finishes it, and its
        // intent is handed back with result code 1.
        PickItemListActivity picker = Robolectric.buildActivity(PickItemListActivity.class, toPicker).setup().get();
        ListView choices = picker.findViewById(R.id.itemsList);
        assertEquals(2, choices.getAdapter().getCount());
        shadowOf(choices).performItemClick(1);
        assertTrue(picker.isFinishing());
        shadowOf(invoice).receiveResult(toPicker, 1, shadowOf(picker).getResultIntent());

        assertEquals("9 Side st", ((TextView) invoice.findViewById(R.id.fromAddress)).getText().toString());
        assertTrue(invoice.findViewById(R.id.igstVal).isShown());
        assertTrue("only IGST shows", !invoice.findViewById(R.id.cgstVal).isShown() && !invoice.findViewById(R.id.sgstVal).isShown());
        // The MH seller and KA customer differ, so the whole 18% of 1000 shows as IGST: 180.
        assertEquals("another state: IGST", "180.0", ((TextView) invoice.findViewById(R.id.igstVal)).getText().toString());

        View takeActionText = shadowOf(invoice).getOptionsMenu().findItem(R.id.action_done).getActionView();
        assertTrue(takeActionText.isShown() && takeActionText.getWidth() > 0);
        // At least a 3:1 contrast ratio between the text colour and the toolbar's solid
        // background.
        assertTrue("Take action reads on the toolbar", androidx.core.graphics.ColorUtils.calculateContrast(((TextView) takeActionText).getCurrentTextColor(),
                ((android.graphics.drawable.ColorDrawable) invoice.findViewById(R.id.tool_bar).getBackground()).getColor()) >= 3);
        takeActionText.performClick();
        android.widget.PopupMenu takeAction = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Sets up Picasso's content provider, which gives Picasso the context it needs before it
        // loads the preview image.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Clears earlier started intents, so the next one found is the preview screen.
        shadowOf(invoice).clearNextStartedActivities();
        // The page's image is held while memory is swept, which a slow network allows on a device.
        java.util.concurrent.CountDownLatch swept = new java.util.concurrent.CountDownLatch(1);
        // The preview route blocks for up to 10 seconds until the latch opens, then returns the
        // bytes of the stored preview's base64 content.
        backend.route("GET", "appsv2/invoice/preview/{id}", r -> {
            swept.await(10, java.util.concurrent.TimeUnit.SECONDS);
            return java.util.Base64.getDecoder().decode(backend.get("invoice_previews", "_id", r.param("id")).get("content").getAsString());
        });
        // Calls the popup's listener with the menu item whose id is 1, as a tap on that item
        // would.
        shadowOf(takeAction).getOnMenuItemClickListener().onMenuItemClick(takeAction.getMenu().findItem(1));
        // Waits until the preview request has reached the route, so the garbage collection below
        // runs while the page's image is still being loaded.
        waitFor(() -> backend.log.stream().anyMatch(r -> r.method.equals("GET") && r.path.contains("invoice/preview/")));
        System.gc();
        Thread.sleep(200);
        // Opening the latch lets the held request finish.
        swept.countDown();
        // The image loader hands the loaded page back after a short delay of the clock.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shadowOf(invoice).peekNextStartedActivity() != null;
        });
        Intent toPreview = shadowOf(invoice).getNextStartedActivity();
        List<String> lines = new ArrayList<>();
        // The lines the backend built the preview from, in order.
        for (com.google.gson.JsonElement line : backend.collection("invoice_previews").get(0).getAsJsonArray("lines")) lines.add(line.getAsString());
        // Seller and customer lines plus totals: sub total 1000, IGST 18% of 1000 = 180, total
        // 1000 + 180 = 1180.
        assertTrue("the page shows the lines and totals: " + lines, lines.containsAll(List.of("From: 9 Side st", "To: Customer road",
                "Sub total: 1000", "IGST 18%: 180", "Total: 1180")));
        // The preview screen is handed the same lines joined by newlines as print_text.
        assertEquals(String.join("\n", lines), toPreview.getStringExtra("print_text"));
        mobi.calrono.app.feeds.FullScreenImageDisply preview = Robolectric.buildActivity(mobi.calrono.app.feeds.FullScreenImageDisply.class,
                toPreview).setup().get();
        // The first child of the pager is the page's ImageView, which gets its drawable once the
        // image loads.
        android.widget.ImageView page = (android.widget.ImageView) ((ViewGroup) preview.findViewById(R.id.viewPager)).getChildAt(0);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return page.getDrawable() != null;
        });
        // Width 480 marks the image as the page the server returned.
        assertEquals("the server's page", 480, page.getDrawable().getIntrinsicWidth());
        // Sending from the preview returns through the invoice screen to the record screen, each
        // result handed back by hand under the intent that started it.
        tap(preview.findViewById(R.id.sendBtn));
        shadowOf(invoice).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(activity).receiveResult(toInvoice.intent, shadowOf(invoice).getResultCode(), shadowOf(invoice).getResultIntent());
        // Taking the action posts the node to manage-app-data.
        waitFor(() -> backend.log.stream().anyMatch(r -> r.path.endsWith("manage-app-data/")));
        JsonObject sent = backend.log.stream().filter(r -> r.path.endsWith("manage-app-data/")).findFirst().get()
                .body.getAsJsonArray("nodes").get(0).getAsJsonObject();
        // The first stage action on the first sent node carries the button id and the invoice,
        // with the picked seller address and the 1180 total.
        JsonObject action = sent.getAsJsonArray("stageActions").get(0).getAsJsonObject();
        assertEquals("bill", action.get("buttonId").getAsString());
        assertEquals("9 Side st", action.getAsJsonObject("invoice").getAsJsonObject("fromAddress").get("address").getAsString());
        assertEquals(1180, action.getAsJsonObject("invoice").get("total").getAsInt());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the action, the list shows the record once.
        assertEquals("listed once", 1, rowTitles(NavigationState.reportsFragment).size());
    }

    /** A discount typed from its decimal point (".", then ".5") keeps the invoice open and totals it. */
    @Test
    public void aDiscountTypedFromItsDecimalPointIsTakenIntoTheInvoiceTotal() throws Exception {
        backend.insert("accounts", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", "acc1").put("settings", new JSONObject()
                .put("invoice", new JSONObject().put("gst", true).put("gst_rate", 18).put("fromAddresses", new JSONArray().put(address("1 Main st", "KA")))))
                .toString()).getAsJsonObject());
        JSONObject bill = button("bill", "Send invoice", "generateInvoice", null);
        // The discountField names f_discount on the action, which gives the invoice screen its
        // discount box, etDiscount.
        bill.getJSONArray("rules").getJSONObject(0).getJSONArray("actions").getJSONObject(0)
                .put("fields", new JSONObject().put("discountField", new JSONObject().put("_id", "f_discount")));
        JSONObject app = app("app1", "workflow");
        app.getJSONArray("stages").getJSONObject(0).put("buttons", new JSONArray().put(bill));
        backend.insert("apps", com.google.gson.JsonParser.parseString(app.put("accountId", "acc1").toString()).getAsJsonObject());
        mobi.calrono.backend.ShellRoutes.register(backend);
        JSONObject node = new JSONObject().put("_id", "n1").put("stageId", "s1").put("status", "open").put("user", new JSONObject().put("_id", "u1"))
                .put("f_name", "Acme").put("amount", "1000").put("addresses", new JSONArray().put(address("Customer road", "KA")));
        backend.insert("reports", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", "r1").put("appId", "app1").put("accountId", "acc1")
                .put("sequence", 1).put("status", "open").put("leafNodes", new JSONArray().put("n1")).put("nodes", new JSONObject().put("n1", node))
                .toString()).getAsJsonObject());
        AppFieldDisplyActivity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, mobi.calrono.app.landing.HomeApps.open("Visits")).setup().get();
        FieldJobsTest.openRecord(activity);
        waitFor(() -> activity.findViewById(R.id.menuItemText) != null);
        activity.findViewById(R.id.menuItemText).performClick();
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> invoice.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        EditText discount = invoice.findViewById(R.id.etDiscount);
        // "." alone is set first, then ".5", as when the value is typed from its decimal point.
        discount.setText(".");
        discount.setText(".5");
        // 1000 - 0.5 = 999.5; 18% of 999.5 = 179.91; 999.5 + 179.91 = 1179.41.
        assertEquals("1000 - 0.5 + 18% GST of 999.5", "1179.41", ((TextView) invoice.findViewById(R.id.total)).getText().toString());
    }

    static JSONObject button(String id, String label, String type, String nextStage) throws Exception {
        // Action and rule ids come from the button's id: button("bill", ...) gives action "a-bill"
        // in rule "r-bill".
        JSONObject action = new JSONObject().put("_id", "a-" + id).put("type", type).put("lbl", label);
        // stage_id is set only when a next stage is given; a null leaves the record in its stage.
        if (nextStage != null) action.put("stage_id", nextStage);
        return new JSONObject().put("_id", id).put("lbl", label).put("rules", new JSONArray()
                .put(new JSONObject().put("_id", "r-" + id).put("actions", new JSONArray().put(action))));
    }

    /** The app with a review stage s2 (page p2) whose buttons approve (closing the record) or send it back to s1. */
    static JSONObject reviewedApp() throws Exception {
        JSONObject app = app("app1", "workflow");
        // Adds page p2, the page stage s2 already links, with a single text field f_note.
        app.getJSONArray("pages").put(new JSONObject().put("_id", "p2").put("name", "Review")
                .put("fields", new JSONArray().put(new JSONObject().put("_id", "f_note").put("lbl", "Note").put("type", "text"))));
        // Replaces s2's buttons: "Approved" with no next stage, and "Rejected", which sends the
        // record back to s1.
        app.getJSONArray("stages").getJSONObject(1).put("buttons", new JSONArray()
                .put(button("approve", "Approved", "approve", null)).put(button("reject", "Rejected", "reject", "s1")));
        return app;
    }

    @Test
    public void aRecordGoesThroughItsWorkflowStagesAndShowsItsTrail() throws Exception {
        storeApps(reviewedApp());
        AppFieldDisplyActivity visit = openApp("app1");
        FormPageFragment form = openNewRecordForm(visit);
        ((EditText) form.recyclerView.getChildAt(0).findViewById(R.id.editText)).setText("Acme visit");
        // Submitting the new record moves it from s1 to s2.
        visit.findViewById(R.id.menuItemText).performClick();
        waitFor(() -> !backend.collection("reports").isEmpty());
        JsonObject record = backend.collection("reports").get(0);
        // The open leaf node of the stored record is now in stage s2.
        assertEquals("the record waits in the review stage", "s2", openNodeStage(record));

        AppFieldDisplyActivity review = openApp("app1");
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 1);
        ((RecyclerView) NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        waitFor(() -> review.getSupportFragmentManager().findFragmentByTag("appPage") != null);
        FormPageFragment reviewForm = (FormPageFragment) review.getSupportFragmentManager().findFragmentByTag("appPage");
        // The record opens its p2 form, with the first of s2's buttons, "Approved", on the
        // toolbar.
        waitFor(() -> reviewForm.adapter != null && review.findViewById(R.id.menuItemText) != null);
        TextView approve = review.findViewById(R.id.menuItemText);
        assertEquals("Approved", approve.getText().toString());
        View more = review.findViewById(R.id.menu_item_more);
        assertTrue("More is on the toolbar", more.isShown() && more.getWidth() > 0);
        // The other button, "Rejected", is only in the More menu; the menu is dismissed without
        // using it.
        more.performClick();
        android.widget.PopupMenu others = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Rejected", others.getMenu().getItem(0).getTitle().toString());
        others.dismiss();
        approve.performClick();
        // Approving has no next stage and closes the record on the backend.
        waitFor(() -> "closed".equals(record.get("status").getAsString()));
        assertEquals("closed", record.get("status").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the action, the record is listed once with its name.
        assertEquals("listed once", List.of("Acme visit"), rowTitles(NavigationState.reportsFragment));

        AppFieldDisplyActivity trail = openApp("app1");
        waitFor(() -> rowTitles(NavigationState.reportsFragment).size() == 1);
        ((RecyclerView) NavigationState.reportsFragment.getView().findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        // A closed record opens its trail, a WorkflowNodeFragment, once its node adapter is set.
        waitFor(() -> trail.getSupportFragmentManager().findFragmentByTag("appPage") instanceof WorkflowNodeFragment);
        WorkflowNodeFragment nodes = (WorkflowNodeFragment) trail.getSupportFragmentManager().findFragmentByTag("appPage");
        waitFor(() -> nodes.nodeAdapter != null);
        List<String> actions = new ArrayList<>();
        for (JSONObject node : nodes.displayNodes) actions.add(node.optString("actionLbl"));
        // Node labels in display order: the approval, the submission, then an empty label for the
        // start marker.
        assertEquals("newest stage first, then the start marker", List.of("Approved", "Submitted", ""), actions);
    }

    /** A record in review: its first node (stage s1) closed, its open node n2 in stage s2 held by the user. */
    static JsonObject recordInReview(Backend backend) throws Exception {
        // n1 is the closed first-stage node with the "Submitted" label. n2 is the open review node
        // whose parent is n1, held by u1. Only n2 is a leaf, so openNodeStage gives s2, and the
        // trail starts empty. The stored document itself is returned, so callers can change nodes
        // and leaves afterwards.
        JSONObject visit = new JSONObject().put("_id", "n1").put("sNo", 1).put("stageId", "s1").put("status", "closed")
                .put("user", new JSONObject().put("_id", "u1")).put("f_name", "Acme").put("actionLbl", "Submitted");
        JSONObject review = new JSONObject().put("_id", "n2").put("sNo", 2).put("stageId", "s2").put("status", "open")
                .put("parent", "n1").put("user", new JSONObject().put("_id", "u1"));
        JSONObject record = new JSONObject().put("_id", "r1").put("appId", "app1").put("accountId", "acc1").put("sequence", 1)
                .put("status", "open").put("f_name", "Acme").put("leafNodes", new JSONArray().put("n2"))
                .put("nodes", new JSONObject().put("n1", visit).put("n2", review)).put("trail", new JSONArray());
        return backend.insert("reports", com.google.gson.JsonParser.parseString(record.toString()).getAsJsonObject());
    }

    /** The reviewed app whose review stage s2 has one button, "Rejected", back to s1, asking for a comment. */
    static JSONObject rejectWithCommentApp() throws Exception {
        JSONObject app = reviewedApp();
        JSONObject reject = button("reject", "Rejected", "reject", "s1");
        // The reject action asks for a comment and requires one before it is sent.
        reject.getJSONArray("rules").getJSONObject(0).getJSONArray("actions").getJSONObject(0)
                .put("comment", new JSONObject().put("enabled", true).put("required", true));
        app.getJSONArray("stages").getJSONObject(1).put("buttons", new JSONArray().put(reject));
        return app;
    }

    @Test
    public void rejectsAStageWithACommentAndTheRecordGoesBack() throws Exception {
        storeApps(rejectWithCommentApp());
        // The same app is stored on the backend too.
        backend.insert("apps", com.google.gson.JsonParser.parseString(rejectWithCommentApp().toString()).getAsJsonObject());
        JsonObject record = recordInReview(backend);
        AppFieldDisplyActivity activity = openApp("app1");
        FieldJobsTest.openRecord(activity);
        waitFor(() -> activity.findViewById(R.id.menuItemText) != null);
        // Tapping "Rejected" does not send it at once: it shows the actions fragment, tagged
        // "wfActions", with one page for the comment.
        activity.findViewById(R.id.menuItemText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionsFragment actions = (ActionsFragment) activity.getSupportFragmentManager().findFragmentByTag("wfActions");
        waitFor(() -> actions.fragments.size() == 1 && actions.fragments.get(0).getView() != null);
        ((EditText) actions.fragments.get(0).getView().findViewById(R.id.comment)).setText("Missing photos");
        // With the comment filled, the activity's menu_item_filter item sends the rejection.
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        // The record goes back to s1: its open leaf node is now in the first stage.
        waitFor(() -> "s1".equals(openNodeStage(record)));
        assertEquals("back in the first stage: " + paths(), "s1", openNodeStage(record));
        // The review node n2 keeps the button's label and the typed comment.
        JsonObject review = record.getAsJsonObject("nodes").getAsJsonObject("n2");
        assertEquals("Rejected", review.get("actionLbl").getAsString());
        assertEquals("Missing photos", review.get("comment").getAsString());
        // Rejecting leaves the record itself open.
        assertEquals("open", record.get("status").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("listed once", 1, rowTitles(NavigationState.reportsFragment).size());
    }

    /** A searched record the user holds at two stages opens their picker, whose title opens the record's workflow report. */
    @Test
    public void aSearchedRecordHeldAtTwoStagesShowsItsWorkflowReportFromThePicker() throws Exception {
        storeApps(reviewedApp());
        JsonObject record = recordInReview(backend);
        // A second open node n3, also in s2 and held by u1, added as a leaf, so the user holds the
        // record at two stages.
        record.getAsJsonObject("nodes").add("n3", com.google.gson.JsonParser.parseString(
                "{_id:'n3',sNo:3,stageId:'s2',status:'open',parent:'n1',user:{_id:'u1'}}"));
        record.getAsJsonArray("leafNodes").add("n3");
        ReportSearchActivity search = searchVisits("acme");
        RecyclerView results = search.findViewById(R.id.searchList);
        waitFor(() -> titles(results).size() == 1 && results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        // Tapping the result starts the app screen, which is built from that intent.
        AppFieldDisplyActivity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        // With two open nodes, the record opens the picker, tagged "reportSelectPage".
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("reportSelectPage") != null);
        // Tapping the toolbar title opens the workflow report, tagged "reportViewPage", which
        // shows the app's name.
        activity.toolbar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WorkflowReportFragment report = (WorkflowReportFragment) activity.getSupportFragmentManager().findFragmentByTag("reportViewPage");
        assertEquals("Visits", ((TextView) report.getView().findViewById(R.id.name)).getText().toString());
    }

    /** Opens the search of app1's records ("Visits") and types the text into it. */
    static ReportSearchActivity searchVisits(String text) throws Exception {
        // No filters, app1 with its name and linked page p1, and the signed-in account as JSON in
        // userDetails.
        ReportSearchActivity search = Robolectric.buildActivity(ReportSearchActivity.class,
                FormScreenRunner.intent(ReportSearchActivity.class).putExtra("filters", "").putExtra("appId", "app1")
                        .putExtra("app_name", "Visits").putExtra("linked_page", "p1")
                        .putExtra("userDetails", FormScreenRunner.account().toString())).setup().get();
        RecyclerView results = search.findViewById(R.id.searchList);
        waitFor(() -> results.getAdapter() != null);
        ((EditText) search.findViewById(R.id.search)).setText(text);
        // 300 ms of looper time lets the search the typed text sets off run before the screen is
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return search;
    }

    /**
     * The stage of the first open node among the record's leaf nodes, in leafNodes order; null
     * when no leaf is open, as after approval closes the last one. Each leaf id must name a node
     * under "nodes" that has a status, or the lookup throws.
     */
    static String openNodeStage(JsonObject record) {
        for (com.google.gson.JsonElement id : record.getAsJsonArray("leafNodes")) {
            JsonObject node = record.getAsJsonObject("nodes").getAsJsonObject(id.getAsString());
            if ("open".equals(node.get("status").getAsString())) return node.get("stageId").getAsString();
        }
        return null;
    }
}
