/*
 * Exercises the dropdown list, QR scanner and generated-files screens against an in-process
 * Backend. Before each test the Backend starts with the tools routes and a user signs in. Each
 * test seeds backend tables with insert, opens a screen through Robolectric with a JSON field or
 * report extras, and polls with waitFor until asynchronous loads settle. Outcomes are read from
 * adapter contents, toasts, the activity's finishing state and result intent, and backend.log,
 * which records each request so a test can count calls to a path or inspect one request's
 * parameters.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static mobi.calrono.appsv2.ToolJobsTest.frame;
import static mobi.calrono.appsv2.ToolJobsTest.list;
import static mobi.calrono.appsv2.ToolJobsTest.qrCode;
import static mobi.calrono.appsv2.ToolJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kotlin.Unit;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.camera.QrCodeAnalyzer;
import mobi.calrono.appsv2.dropdown.ui.ApiDropdownList;
import mobi.calrono.appsv2.dropdown.ui.h.BaseDropdownViewHolder;
import mobi.calrono.appsv2.generatedReports.ui.GeneratedFilesActivity;
import mobi.calrono.appsv2.qrScanner.QRScannerActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.ToolsRoutes;

/** The rules the tool jobs rest on: dropdown paging and selection, scan outcomes, report file pages. */
@RunWith(RobolectricTestRunner.class)
public class ToolRulesTest {

    /**
     * A fresh backend is started for each test, so tables and the request log begin empty in every
     * test.
     */
    private Backend backend;

    @Before
    public void start() throws Exception {
        // The tools routes are registered before signing in, so the sign-in and every screen
        // opened afterwards reach this backend.
        backend = Backend.start(ToolsRoutes::register);
        FormScreenRunner.signIn();
        // Started at app start on a device, from the provider the manifest declares: user rows load their pictures.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    /**
     * Runs after every test, so picture loading set up in one test does not carry over into the
     * next.
     */
    @After
    public void forgetPicasso() throws Exception {
        mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.forgetPicasso();
    }

    /**
     * Counts logged requests whose path contains the given text, so "dropdown/options" matches any
     * request to that route whatever its prefix or suffix.
     */
    private long requests(String path) {
        return backend.log.stream().filter(r -> r.path.contains(path)).count();
    }

    @Test
    public void aUsersDropdownLoadsTheNextPageAtTheEndOfTheListAndStopsAfterAnEmptyPage() throws Exception {
        // Twelve users named "User A" to "User L" ('A' + 11 is 'L'): ten fill the first page and
        // two are left for the second.
        for (int i = 0; i < 12; i++) backend.insert("users", row("name", "User " + (char) ('A' + i), "email", "u" + i + "@x.org"));
        Intent intent = FormScreenRunner.intent(ApiDropdownList.class).putExtra("field", ToolJobsTest.userField().toString());
        ApiDropdownList activity = Robolectric.buildActivity(ApiDropdownList.class, intent).setup().visible().get();
        // The first load is expected to stop at ten of the twelve rows, which is what makes a
        // second page necessary.
        waitFor(() -> activity.adapter.getItemCount() == 10);
        assertEquals(10, activity.adapter.getItemCount());

        RecyclerView view = list(activity);
        // Scrolling to position 9, the last of the first ten rows, is what should start the next
        // page load.
        view.scrollToPosition(9);
        list(activity);
        waitFor(() -> activity.adapter.getItemCount() == 12);
        assertEquals(12, activity.adapter.getItemCount());
        assertEquals("User L", activity.adapter.getItems().get(11).getName());
        // Index 1 is the second logged request, the one made by the scroll; the first is the
        // initial load.
        Backend.Request second = backend.log.get(1);
        assertEquals("loadOnScroll", second.string("action"));
        // The next page is keyed by the id of the last row already held (index 9), not by a page
        // number.
        assertEquals(activity.adapter.getItems().get(9).getId(), second.string("seq_id"));

        // the page after the last one comes back empty: no further page is asked for
        view.scrollToPosition(11);
        list(activity);
        // Waiting for the third request proves the empty page was actually fetched before checking
        // that nothing follows it.
        waitFor(() -> requests("dropdown/options") == 3);
        long asked = requests("dropdown/options");
        list(activity).scrollBy(0, 10);
        // Twenty rounds of a 25 ms sleep plus a main-looper idle give any further page request
        // roughly half a second to appear.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count taken after the empty page must not grow even after another scroll, and the
        // list must stay at twelve rows.
        assertEquals(asked, requests("dropdown/options"));
        assertEquals(12, activity.adapter.getItemCount());
    }

    @Test
    public void aMultiSelectDropdownReturnsTheItemsStillToggledAndRefusesDoneWithNone() throws Exception {
        for (String name : new String[]{"Ann", "Bob", "Cid"}) backend.insert("users", row("name", name));
        JSONObject field = ToolJobsTest.userField().put("type", "multiSelect");
        ApiDropdownList activity = Robolectric.buildActivity(ApiDropdownList.class,
                FormScreenRunner.intent(ApiDropdownList.class).putExtra("field", field.toString())).setup().visible().get();
        waitFor(() -> activity.adapter.getItemCount() == 3);

        // Pressing done with nothing selected must keep the screen open and show the select_item
        // prompt.
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.select_item), ShadowToast.getTextOfLatestToast());

        RecyclerView view = list(activity);
        // Clicks toggle rows: Ann on, Bob on, Ann off again, so only Bob stays selected.
        view.findViewHolderForAdapterPosition(0).itemView.performClick();
        view.findViewHolderForAdapterPosition(1).itemView.performClick();
        view.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);

        assertTrue(activity.isFinishing());
        // The result is a JSON array in the "data" extra, holding one object per row still
        // selected.
        JSONArray data = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("data"));
        assertEquals(1, data.length());
        assertEquals("Bob", data.getJSONObject(0).getString("name"));
    }

    @Test
    public void aDropdownFedByTheFieldsOwnOptionsListsThemWithoutPaging() throws Exception {
        // Options are filtered by dd_id: three rows belong to field "f7" and one to another field,
        // so exactly three should list.
        for (int i = 0; i < 3; i++) backend.insert("dropdownOptions", row("dd_id", "f7", "id", "o" + i, "label", "Option " + i));
        backend.insert("dropdownOptions", row("dd_id", "other", "id", "x", "label", "Not this field's"));
        // A field with source "api" and its own "_id" takes its options from the dropdownOptions
        // rows for that id; api_display names "label" as the value shown.
        JSONObject field = new JSONObject().put("_id", "f7").put("type", "dd").put("source", "api")
                .put("api_display", new JSONArray().put(new JSONObject().put("key", "label")));
        ApiDropdownList activity = Robolectric.buildActivity(ApiDropdownList.class,
                FormScreenRunner.intent(ApiDropdownList.class).putExtra("field", field.toString())).setup().visible().get();
        waitFor(() -> activity.adapter.getItemCount() == 3);
        RecyclerView view = list(activity);
        // Scrolling to the last of the three options must not ask for more, so the request count
        // stays at the single initial load.
        view.scrollToPosition(2);
        list(activity);
        assertEquals(3, activity.adapter.getItemCount());
        assertEquals(1, requests("dropdown/options"));

        view.findViewHolderForAdapterPosition(2).itemView.performClick();
        // A single-select click finishes with result code 1 and the chosen option as a JSON
        // object, here the one with id "o2".
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("o2", new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("data")).getString("id"));
    }

    /** A server row with a null display value still lists, beside the others. */
    @Test
    public void aDropdownOptionWithANullLabelStillLists() throws Exception {
        backend.insert("dropdownOptions", row("dd_id", "f7", "id", "o0", "label", "Option 0"));
        // The second option's label is null; the list must still hold both rows, and the first
        // must keep its own label.
        backend.insert("dropdownOptions", row("dd_id", "f7", "id", "o1", "label", null));
        JSONObject field = new JSONObject().put("_id", "f7").put("type", "dd").put("source", "api")
                .put("api_display", new JSONArray().put(new JSONObject().put("key", "label")));
        ApiDropdownList activity = Robolectric.buildActivity(ApiDropdownList.class,
                FormScreenRunner.intent(ApiDropdownList.class).putExtra("field", field.toString())).setup().visible().get();
        waitFor(() -> activity.adapter.getItemCount() == 2);
        assertEquals("Option 0", activity.adapter.getItems().get(0).getDisplayItem1());
    }

    /**
     * A row reused for a user without a picture shows the placeholder and the user's name, both
     * when the last user's picture had landed and when it was still loading.
     */
    @Test
    public void aUserRowReusedForAUserWithoutAPictureShowsThePlaceholder() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 48x48 PNG is encoded in memory and served as the content of Ann's picture URI, so the
        // picture loader has a real image to decode.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        android.net.Uri picture = android.net.Uri.parse("content://mobi.calrono.app.pictures/ann.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picture,
                () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        JsonObject ann = row("name", "Ann");
        // Ann gets a photos array whose filepath is that URI; Bob has no photos at all.
        ann.add("photos", com.google.gson.JsonParser.parseString(new JSONArray().put(new JSONObject().put("filepath", picture.toString())).toString()));
        backend.insert("users", ann);
        backend.insert("users", row("name", "Bob"));
        JSONObject field = ToolJobsTest.userField();
        // Pointing summary_fields.image at "photos" makes each user row show that field's picture.
        field.getJSONObject("summary_fields").put("image", new JSONObject().put("_id", "photos"));
        ApiDropdownList activity = Robolectric.buildActivity(ApiDropdownList.class,
                FormScreenRunner.intent(ApiDropdownList.class).putExtra("field", field.toString())).setup().visible().get();
        waitFor(() -> activity.adapter.getItemCount() == 2);
        RecyclerView view = list(activity);
        // Two view holders are created by hand, so each can be bound and rebound to chosen
        // positions independently of the RecyclerView's own recycling.
        BaseDropdownViewHolder loading = activity.adapter.onCreateViewHolder(view, 0);
        BaseDropdownViewHolder landed = activity.adapter.onCreateViewHolder(view, 0);
        // Both holders start bound to Ann (position 0), so each has her picture request in flight.
        activity.adapter.onBindViewHolder(loading, 0);
        activity.adapter.onBindViewHolder(landed, 0);
        // reused for Bob while Ann's picture is still loading
        activity.adapter.onBindViewHolder(loading, 1);
        TextView landedName = landed.itemView.findViewById(R.id.defText);
        // The main looper is advanced in 250 ms steps until the "landed" holder's name text is
        // empty, which the test takes as Ann's picture having arrived.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return landedName.getText().length() == 0;
        });
        // reused for Bob once Ann's picture has landed
        activity.adapter.onBindViewHolder(landed, 1);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (BaseDropdownViewHolder holder : new BaseDropdownViewHolder[]{loading, landed}) {
            android.graphics.drawable.Drawable image = ((ImageView) holder.itemView.findViewById(R.id.profilePic)).getDrawable();
            // Each row is summarised as its name text plus "placeholder" when the image was
            // created from the placeholder resource, otherwise the drawable itself, so a mismatch
            // shows what was found.
            rows.add(((TextView) holder.itemView.findViewById(R.id.defText)).getText() + " "
                    + (image != null && shadowOf(image).getCreatedFromResId() == R.drawable.resapps_placeholder_icon ? "placeholder" : image));
        }
        assertEquals(java.util.List.of("Bob placeholder", "Bob placeholder"), rows);
    }

    /**
     * The scanner activity is set up but not made visible; every test feeds it codes through scan
     * rather than the camera.
     */
    private QRScannerActivity scanner(JSONObject field) {
        return Robolectric.buildActivity(QRScannerActivity.class,
                FormScreenRunner.intent(QRScannerActivity.class).putExtra("field", field.toString())).setup().get();
    }

    /** The scan in hand is resolved: the progress bar is hidden again. */
    private static boolean idle(QRScannerActivity activity) {
        return activity.findViewById(R.id.scanProgress).getVisibility() == android.view.View.GONE;
    }

    /**
     * Runs the real QrCodeAnalyzer on a frame holding a QR code of the text, and passes each
     * decoded code to onScanResult as the camera path would.
     */
    private static void scan(QRScannerActivity activity, String text) throws Exception {
        new QrCodeAnalyzer(code -> {
            activity.onScanResult(code);
            // The callback is a Kotlin function, so it has to return Unit.INSTANCE.
            return Unit.INSTANCE;
        }, false).analyze(frame(qrCode(text), new boolean[1]));
    }

    @Test
    public void aScanThatNamesNoReportShowsAnErrorAndKeepsScanningWhileADirectFieldTakesTheCodeAsIs() throws Exception {
        backend.insert("reports", row("appId", "assets", "name", "Drill 7", "code", "AS-100"));
        // A field with source "app" and fetchType "dropdownApi" looks the scanned code up among
        // the "assets" reports; display_fields makes "name" part of the result.
        JSONObject lookup = new JSONObject().put("_id", "f9").put("type", "dd").put("source", "app").put("source_id", "assets")
                .put("display_fields", new JSONArray().put(new JSONObject().put("_id", "name")))
                .put("inputConfig", new JSONArray().put(new JSONObject().put("conf", new JSONObject().put("fetchType", "dropdownApi"))));
        QRScannerActivity activity = scanner(lookup);
        // "AS-999" matches no report, so the screen must show the error toast and stay open for
        // another scan.
        scan(activity, "AS-999");
        waitFor(() -> "No report matched".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No report matched", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second scan on the same screen still works; "AS-100" matches "Drill 7" and ends the
        // screen with that report.
        scan(activity, "AS-100");
        waitFor(activity::isFinishing);
        assertEquals("Drill 7", new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("data")).getString("name"));

        // A text field with an empty conf has no lookup, so the scanned text itself becomes the
        // result.
        JSONObject direct = new JSONObject().put("_id", "f2").put("type", "text")
                .put("inputConfig", new JSONArray().put(new JSONObject().put("conf", new JSONObject())));
        QRScannerActivity plain = scanner(direct);
        // The log size is taken before the scan, so the final check proves the direct field made
        // no backend request.
        int served = backend.log.size();
        scan(plain, "SERIAL-42");
        waitFor(plain::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(plain).getResultCode());
        assertEquals("SERIAL-42", shadowOf(plain).getResultIntent().getStringExtra("data"));
        assertEquals(served, backend.log.size());
    }

    @Test
    public void aMultipleValueScanCollectsReportsRefusesARepeatAndReturnsThemOnDone() throws Exception {
        backend.insert("reports", row("appId", "assets", "name", "Drill 7", "code", "AS-100"));
        backend.insert("reports", row("appId", "assets", "name", "Saw 2", "code", "AS-200"));
        JSONObject field = new JSONObject().put("_id", "f9").put("type", "multiSelect").put("source", "app").put("source_id", "assets")
                .put("display_fields", new JSONArray().put(new JSONObject().put("_id", "name")))
                .put("inputConfig", new JSONArray().put(new JSONObject().put("conf",
                        new JSONObject().put("fetchType", "dropdownApi").put("valueType", "multiple"))));
        QRScannerActivity activity = scanner(field);
        // With valueType "multiple", done before any scan must be refused with the "Report not
        // scanned" toast.
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals("Report not scanned", ShadowToast.getTextOfLatestToast());

        scan(activity, "AS-100");
        // Each scan waits for its own lookup request and for the progress bar to hide, so scans
        // never overlap.
        waitFor(() -> requests("dropdown/options") == 1 && idle(activity));
        scan(activity, "AS-200");
        waitFor(() -> requests("dropdown/options") == 2 && idle(activity));
        // Repeating "AS-100" still makes a lookup (the third request), but the match is refused as
        // already held.
        scan(activity, "AS-100");
        waitFor(() -> requests("dropdown/options") == 3 && idle(activity));
        assertEquals(activity.getString(R.string.report_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.done);
        assertTrue(activity.isFinishing());
        JSONArray data = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("data"));
        // Done returns the two distinct reports in scan order, so "Saw 2" comes second.
        assertEquals(2, data.length());
        assertEquals("Saw 2", data.getJSONObject(1).getString("name"));
    }

    @Test
    public void generatedFilesComeInPagesOfTwentyAndTheSecondPageIsFetchedWithoutScrolling() throws Exception {
        JsonObject report = backend.insert("generatedReports", row("appId", "app1", "name", "Daily"));
        String reportId = report.get("_id").getAsString();
        // Twenty-five files are one more page than twenty holds, so all of them can only show if a
        // second page is fetched.
        for (int i = 0; i < 25; i++) {
            backend.insert("generatedFiles", row("reportId", reportId, "name", "day-" + i, "extension", "pdf",
                    "export_link", ToolJobsTest.ApiConfigUrl() + "files/day-" + i + ".pdf"));
        }
        Intent intent = FormScreenRunner.intent(GeneratedFilesActivity.class).putExtra("reportId", reportId).putExtra("repName", "Daily");
        GeneratedFilesActivity activity = Robolectric.buildActivity(GeneratedFilesActivity.class, intent).setup().visible().get();
        RecyclerView files = activity.findViewById(R.id.list);
        // The test never scrolls, so reaching 25 rows means the second page was requested on its
        // own.
        waitFor(() -> files.getAdapter().getItemCount() == 25);
        assertEquals(25, files.getAdapter().getItemCount());
        // Skips the first request whose path contains "files" and reads the page parameter of the
        // second.
        Backend.Request second = backend.log.stream().filter(r -> r.path.contains("files")).skip(1).findFirst().get();
        assertEquals("21", second.string("page"));
    }
    @Test
    public void aGeneratedFileAlreadyDownloadedOpensInAViewerInsteadOfDownloadingAgain() throws Exception {
        String reportId = backend.insert("generatedReports", row("appId", "app1", "name", "Monthly")).get("_id").getAsString();
        backend.insert("generatedFiles", row("reportId", reportId, "name", "sales-june", "extension", "xlsx",
                "export_link", ToolJobsTest.ApiConfigUrl() + "files/sales-june.xlsx"));
        // A file whose name and extension match the row is written into the app's external
        // CalronoDocs folder beforehand, so the screen treats it as already downloaded.
        java.io.File docs = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "CalronoDocs");
        docs.mkdirs();
        java.nio.file.Files.write(new java.io.File(docs, "sales-june.xlsx").toPath(), "sheet".getBytes());

        GeneratedFilesActivity activity = Robolectric.buildActivity(GeneratedFilesActivity.class, FormScreenRunner.intent(GeneratedFilesActivity.class)
                .putExtra("reportId", reportId).putExtra("repName", "Monthly")).setup().visible().get();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount() == 1);
        RecyclerView files = list(activity);
        // For a downloaded file the row's download button is hidden.
        assertEquals(android.view.View.GONE, files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.downloadBtn).getVisibility());
        files.findViewHolderForAdapterPosition(0).itemView.performClick();

        // Clicking the row must start an ACTION_VIEW intent for the local copy instead of a
        // download.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The failure message is the full data URI, so a wrong path is visible in the report.
        assertTrue(viewer.getData().toString(), viewer.getData().getPath().endsWith("CalronoDocs/sales-june.xlsx"));
    }
}
