/*
 * Exercises the tool screens end to end against an in-process Backend that holds inserted rows and
 * logs each request. The dropdown tests fill the server with users or reports, wait for the list
 * to load, search, and pick a row, checking both the search keyword the server received and the
 * picked row returned in the result intent. The generated-reports test goes from a fragment list
 * to the files screen and a download request. The QR test feeds a generated QR image through the
 * analyzer to the scanner screen. The last test reads a contact's activity and details tabs using
 * ContactJobsTest's helpers. Each test gets a newly started backend and a signed-in account from
 * start.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;

import kotlin.Unit;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.camera.QrCodeAnalyzer;
import mobi.calrono.appsv2.dropdown.ui.ApiDropdownList;
import mobi.calrono.appsv2.files.FileDownloadState;
import mobi.calrono.appsv2.files.FileDownloadStatus;
import mobi.calrono.appsv2.generatedReports.ui.GeneratedFilesActivity;
import mobi.calrono.appsv2.generatedReports.ui.GeneratedReportsFragment;
import mobi.calrono.appsv2.qrScanner.QRScannerActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.ToolsRoutes;

/** The tool jobs: dropdowns fed by the server, generated reports and their files, QR scans. */
@RunWith(RobolectricTestRunner.class)
public class ToolJobsTest {

    /**
     * Reassigned in start; tests insert rows into it and read its request log to see the last
     * search the screens sent.
     */
    private Backend backend;

    @Before
    public void start() throws Exception {
        // The routes ToolsRoutes registers decide which requests the backend answers.
        backend = Backend.start(ToolsRoutes::register);
        FormScreenRunner.signIn();
        // Started at app start on a device, from the provider the manifest declares: user rows load their pictures.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    @After
    public void forgetPicasso() throws Exception {
        // Runs after each test, to pair with the Picasso provider set up in start.
        mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.forgetPicasso();
    }

    static JsonObject row(String... pairs) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) row.addProperty(pairs[i], pairs[i + 1]);
        return row;
    }

    /** A users dropdown: summary_fields name the row's name and email. */
    static JSONObject userField() throws Exception {
        // summary_fields maps the name slot to the row's name and leftTopLbl to its email, while
        // display_fields is left empty.
        return new JSONObject().put("_id", "f1").put("lbl", "Owner").put("type", "dd").put("source", "system")
                .put("display_fields", new JSONArray())
                .put("summary_fields", new JSONObject().put("name", new JSONObject().put("_id", "name"))
                        .put("leftTopLbl", new JSONObject().put("_id", "email")));
    }

    /**
     * Measuring and laying out the list creates view holders; findViewHolderForAdapterPosition
     * only finds holders that have been laid out. In the paging test, the count reaches 12 only
     * after this layout.
     */
    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void pickAUserFromADropdownFedByTheServerWithSearch() throws Exception {
        for (String name : new String[]{"Ann Lee", "Bob Ray", "Anna Cole"}) {
            backend.insert("users", row("name", name, "email", name.split(" ")[0].toLowerCase() + "@x.org"));
        }
        Intent intent = FormScreenRunner.intent(ApiDropdownList.class).putExtra("field", userField().toString());
        ApiDropdownList activity = Robolectric.buildActivity(ApiDropdownList.class, intent).setup().visible().get();
        // Loading runs off the test thread, so the count is polled until all three users arrive.
        waitFor(() -> activity.adapter.getItemCount() == 3);
        assertEquals(3, activity.adapter.getItemCount());

        // "ann" matches "Ann Lee" and "Anna Cole" but not "Bob Ray", giving 2 rows, with Anna Cole
        // second.
        activity.editText.setText("ann");
        // Advances the main looper's clock by 450 ms so search work posted with a delay gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        waitFor(() -> activity.adapter.getItemCount() == 2);
        // The last logged request carries the typed text as searchKeyword.
        assertEquals("ann", backend.log.get(backend.log.size() - 1).string("searchKeyword"));
        assertEquals("Anna Cole", activity.adapter.getItems().get(1).getName());

        RecyclerView list = list(activity);
        // Position 1 is Anna Cole, the row the result must describe.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result returns the field's id under _id and the picked row as JSON under report.
        assertEquals("f1", result.getStringExtra("_id"));
        assertEquals("Anna Cole", new JSONObject(result.getStringExtra("report")).getString("name"));
    }

    @Test
    public void pickAReportFromADropdownFedByAnAppsReportsWithPagingAndSearch() throws Exception {
        // Twelve reports belong to the source app; "Drill 99" belongs to another app and must
        // never appear.
        for (int i = 1; i <= 12; i++) backend.insert("reports", row("appId", "assets", "name", "Drill " + i));
        backend.insert("reports", row("appId", "other", "name", "Drill 99"));
        JSONObject field = new JSONObject().put("_id", "f2").put("lbl", "Asset").put("type", "dd").put("source", "app")
                .put("source_id", "assets").put("display_fields", new JSONArray().put(new JSONObject().put("_id", "name")));
        Intent intent = FormScreenRunner.intent(ApiDropdownList.class).putExtra("field", field.toString());
        ApiDropdownList activity = Robolectric.buildActivity(ApiDropdownList.class, intent).setup().visible().get();
        // The first load returns 10 rows, so the remaining 2 must come from a second page.
        waitFor(() -> activity.adapter.getItemCount() == 10);
        list(activity);
        waitFor(() -> activity.adapter.getItemCount() == 12);
        assertEquals(12, activity.adapter.getItemCount());
        // Rows keep insertion order, so index 11 is "Drill 12".
        assertEquals("Drill 12", activity.adapter.getItems().get(11).getDisplayItem1());

        // "drill 1" matches Drill 1, 10, 11 and 12 regardless of case, giving 4 rows; position 2
        // is Drill 11. Drill 99 is excluded by its app.
        activity.editText.setText("drill 1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        waitFor(() -> activity.adapter.getItemCount() == 4);
        assertEquals("drill 1", backend.log.get(backend.log.size() - 1).string("searchKeyword"));
        RecyclerView list = list(activity);
        assertEquals("Drill 11", ((android.widget.TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.value1)).getText().toString());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("f2", result.getStringExtra("_id"));
        assertEquals("Drill 11", new JSONObject(result.getStringExtra("report")).getString("name"));
    }

    @Test
    public void listGeneratedReportsAndTheirFilesAndGetOne() throws Exception {
        // insert returns the stored row, including the _id the backend generated, which the file
        // row below refers to.
        JsonObject report = backend.insert("generatedReports", row("appId", "app1", "name", "Monthly sales"));
        String reportId = report.get("_id").getAsString();
        backend.insert("generatedReports", row("appId", "app2", "name", "Other app"));
        // The file belongs to the report through reportId, and its export_link sits under the
        // app's base URL.
        backend.insert("generatedFiles", row("reportId", reportId, "name", "sales-may", "extension", "xlsx",
                "export_link", ApiConfigUrl() + "files/sales-may.xlsx"));

        // A plain AppCompatActivity hosts the fragment. commitNow adds it at once, so its view
        // exists before the list is polled.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().visible().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, GeneratedReportsFragment.Companion.newInstance("app1")).commitNow();
        waitFor(() -> list(host).getAdapter().getItemCount() == 1);
        RecyclerView reports = list(host);
        assertEquals(1, reports.getAdapter().getItemCount());
        reports.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap starts GeneratedFilesActivity, and the shadow keeps that intent so the files
        // screen can be built from it.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(GeneratedFilesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Monthly sales", opened.getStringExtra("repName"));

        GeneratedFilesActivity files = Robolectric.buildActivity(GeneratedFilesActivity.class, opened).setup().visible().get();
        waitFor(() -> list(files).getAdapter().getItemCount() == 1);
        RecyclerView fileList = list(files);
        assertEquals(1, fileList.getAdapter().getItemCount());
        android.view.View download = fileList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.downloadBtn);
        // isShown and a positive width confirm the button is visible and laid out, not just
        // present.
        assertTrue(download.isShown() && download.getWidth() > 0);
        download.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The shared download status holds the id of the DownloadManager request, which the shadow
        // uses to look up the request.
        FileDownloadState state = FileDownloadStatus.Companion.getInstance().getStatusLiveData().getValue();
        assertEquals("downloading", state.getStatus());
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(state.getId());
        assertEquals(ApiConfigUrl() + "files/sales-may.xlsx", shadowOf(request).getUri().toString());
    }

    @Test
    public void scanAQrCodeAndFillTheFieldWithTheReportItNames() throws Exception {
        // Two reports carry codes; scanning AS-200 must resolve to "Saw 2", not "Drill 7".
        backend.insert("reports", row("appId", "assets", "name", "Drill 7", "code", "AS-100"));
        backend.insert("reports", row("appId", "assets", "name", "Saw 2", "code", "AS-200"));
        // The inputConfig entry with fetchType dropdownApi is what this field definition adds for
        // the scanner screen.
        JSONObject field = new JSONObject().put("_id", "f9").put("type", "dd").put("source", "app").put("source_id", "assets")
                .put("display_fields", new JSONArray().put(new JSONObject().put("_id", "name")))
                .put("inputConfig", new JSONArray().put(new JSONObject().put("conf", new JSONObject().put("fetchType", "dropdownApi"))));
        ActivityController<QRScannerActivity> controller = Robolectric.buildActivity(QRScannerActivity.class,
                FormScreenRunner.intent(QRScannerActivity.class).putExtra("field", field.toString())).setup();
        QRScannerActivity activity = controller.get();

        // A one-element array lets the proxy's lambda record the close.
        boolean[] closed = new boolean[1];
        // The callback hands the decoded text to the screen and returns Unit.INSTANCE as a Kotlin
        // function type requires.
        new QrCodeAnalyzer(code -> {
            activity.onScanResult(code);
            return Unit.INSTANCE;
        }, false).analyze(frame(qrCode("AS-200"), closed));
        waitFor(activity::isFinishing);

        // The analyzer must close the frame it was given.
        assertTrue(closed[0]);
        // The scanned text is sent to the server as searchKeyword.
        assertEquals("AS-200", backend.log.get(backend.log.size() - 1).string("searchKeyword"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject picked = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("data"));
        assertEquals("Saw 2", picked.getString("name"));
    }

    static String ApiConfigUrl() {
        return mobi.calrono.app.helpers.ApiConfig.BASE_URL;
    }

    /** A QR code image of the text, black modules on white. */
    static Bitmap qrCode(String text) throws Exception {
        // QRCodeWriter yields a 200 by 200 matrix in which true marks a dark module.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    /** A camera frame holding the bitmap, upright; closed[0] turns true when the analyzer closes it. */
    static ImageProxy frame(Bitmap bitmap, boolean[] closed) {
        // Every ImageInfo method returns its type's zero value, so the rotation reads as 0 and the
        // frame is upright.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class<?>[]{ImageInfo.class},
                (p, method, args) -> zero(method.getReturnType()));
        // Only the methods the analyzer needs have real answers. toBitmap returns the QR image,
        // both sizes return 200, close sets the flag, and the rest return zero values.
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class},
                (p, method, args) -> {
                    switch (method.getName()) {
                        case "toBitmap": return bitmap;
                        case "getImageInfo": return info;
                        case "getWidth":
                        case "getHeight": return 200;
                        case "close": closed[0] = true; return null;
                        default: return zero(method.getReturnType());
                    }
                });
    }

    /**
     * Gives int, long and boolean returns their zero value; every other type gets null.
     */
    private static Object zero(Class<?> type) {
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == boolean.class) return false;
        return null;
    }
    @Test
    public void aCustomersActivitiesTabListsTheActionsTakenOnItInOrder() throws Exception {
        // storeContacts seeds contacts and returns the backend that holds them, so the trail can
        // be added to report c2.
        Backend server = ContactJobsTest.storeContacts();
        // Gson's parser reads this lenient form with unquoted names and single quotes. The second
        // entry alone carries a comment.
        server.get("reports", "_id", "c2").add("trail", com.google.gson.JsonParser.parseString("[{stageId:'s1',type:'submit',actionLbl:'Created',by:{_id:'k2',name:'Ann'},at:'09:00'},"
                + "{stageId:'s2',type:'approve',actionLbl:'Approved',by:{_id:'k3',name:'Bob'},at:'10:30',comment:'Looks fine'}]"));
        AppFieldDisplyActivity app = ContactJobsTest.openFromHome("Contacts");
        waitFor(() -> ContactJobsTest.names(ContactJobsTest.listIn(app.getSupportFragmentManager())).size() == 2);
        CustomerContactListFragment contacts = ContactJobsTest.listIn(app.getSupportFragmentManager());
        // Opens the first contact row, whose trail and Name field the assertions below expect.
        contacts.onItemClick(((RecyclerView) contacts.getView().findViewById(R.id.list)).getChildAt(0), 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // The timeline fragment and its view appear only after the opened contact loads, so both
        // are polled.
        waitFor(() -> timelineIn(app.getSupportFragmentManager()) != null && timelineIn(app.getSupportFragmentManager()).getView() != null);

        android.widget.ListView list = (android.widget.ListView) timelineIn(app.getSupportFragmentManager()).getView();
        assertEquals(2, list.getAdapter().getCount());
        // Each entry reads as actionLbl, " - ", the actor's name, ", " and the time. A comment, if
        // present, follows on a new line, as in the second item.
        assertEquals("Created - Ann, 09:00", list.getAdapter().getItem(0));
        assertEquals("Approved - Bob, 10:30\nLooks fine", list.getAdapter().getItem(1));

        // The Details tab names each field above its value.
        waitFor(() -> fragmentIn(app.getSupportFragmentManager(), DetailsFragment.class) != null
                && fragmentIn(app.getSupportFragmentManager(), DetailsFragment.class).getView() != null);
        // The details view's first child holds the fields as alternating children: the label, then
        // its value.
        android.view.ViewGroup details = (android.view.ViewGroup) ((android.view.ViewGroup) fragmentIn(app.getSupportFragmentManager(), DetailsFragment.class).getView()).getChildAt(0);
        assertEquals("Name", ((android.widget.TextView) details.getChildAt(0)).getText().toString());
        assertEquals("Ben Carter", ((android.widget.TextView) details.getChildAt(1)).getText().toString());
    }

    static mobi.calrono.appsv2.activityTimeline.ActivityTimelineFragment timelineIn(androidx.fragment.app.FragmentManager manager) {
        return fragmentIn(manager, mobi.calrono.appsv2.activityTimeline.ActivityTimelineFragment.class);
    }

    /**
     * Searches depth-first through the manager's fragments and the child managers of added
     * fragments. It returns the first match of the type that has arguments, or null if none
     * matches.
     */
    static <T extends androidx.fragment.app.Fragment> T fragmentIn(androidx.fragment.app.FragmentManager manager, Class<T> type) {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            // A fragment of the right type without arguments is not returned, though fragments
            // inside it are still searched.
            if (type.isInstance(fragment) && fragment.getArguments() != null) {
                return type.cast(fragment);
            }
            if (fragment.isAdded()) {
                T inner = fragmentIn(fragment.getChildFragmentManager(), type);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
