package mobi.calrono.appsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.fieldviews.EditContactFragment;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FormsRoutes;

/** The field rows of a record form: each shows its stored value and takes input, and the form is read back on submit. */
@RunWith(RobolectricTestRunner.class)
public class FieldJobsTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(FormsRoutes::register);
        FormScreenRunner.signIn();
        // The device's record store outlives a test in this JVM: each test starts with none.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
    }

    @After
    public void forgetDeviceRecords() {
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
    }

    static JSONObject field(String id, String type) throws Exception {
        return new JSONObject().put("_id", id).put("label", id).put("type", type);
    }

    /** An app whose page p1 holds one field of each kind, with a "Submit" stage button. */
    static JSONObject app() throws Exception {
        JSONObject app = FormJobsTest.app("app1", "workflow");
        app.getJSONArray("pages").getJSONObject(0).put("fields", new JSONArray()
                .put(field("f_name", "text")).put(field("f_date", "date")).put(field("f_time", "time"))
                .put(field("f_dd", "dd")).put(field("f_multi", "multiSelect")));
        return app;
    }

    /** A record on the server, whose open node n1 in stage s1 is the user's. */
    JSONObject storeRecord() throws Exception {
        JSONObject node = new JSONObject().put("_id", "n1").put("stageId", "s1").put("status", "open")
                .put("user", new JSONObject().put("_id", "u1"))
                .put("f_name", "Acme").put("f_date", "14-12-2026").put("f_time", "14:30")
                .put("f_dd", new JSONObject().put("_id", "o1").put("name", "Gold"))
                .put("f_multi", new JSONArray().put(new JSONObject().put("name", "Red")).put(new JSONObject().put("name", "Blue")));
        JSONObject record = new JSONObject().put("_id", "r1").put("appId", "app1").put("sequence", 1).put("status", "open")
                .put("leafNodes", new JSONArray().put("n1")).put("nodes", new JSONObject().put("n1", node));
        backend.insert("reports", com.google.gson.JsonParser.parseString(record.put("accountId", "acc1").toString()).getAsJsonObject());
        return record;
    }

    /** Opens the app and taps the record's row in its list; returns the record form that opens. */
    static EditContactFragment openRecord(AppFieldDisplyActivity activity) throws Exception {
        FormJobsTest.waitFor(() -> FormJobsTest.rowTitles(NavigationState.bottomNav).size() == 1);
        RecyclerView list = NavigationState.bottomNav.getView().findViewById(R.id.recyclerview);
        list.getChildAt(0).performClick();
        FormJobsTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") != null);
        EditContactFragment form = (EditContactFragment) activity.getSupportFragmentManager().findFragmentByTag("appPage");
        FormJobsTest.waitFor(() -> form.adapter != null && form.recyclerView.getChildCount() > 0);
        return form;
    }

    static View row(EditContactFragment form, int position) {
        form.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return form.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    static String shown(EditContactFragment form, int position, int viewId) {
        return ((TextView) row(form, position).findViewById(viewId)).getText().toString();
    }

    @Test
    public void eachFieldRowShowsItsValueAndTakesInput() throws Exception {
        FormJobsTest.storeApps(app());
        storeRecord();
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        EditContactFragment form = openRecord(activity);

        assertEquals("Acme", shown(form, 0, R.id.editText));
        assertEquals("14-12-2026", shown(form, 1, R.id.value));
        assertEquals("02:30 PM", shown(form, 2, R.id.value));
        assertEquals("Gold", shown(form, 3, R.id.value));
        assertEquals("Red, Blue", shown(form, 4, R.id.value));

        ((EditText) row(form, 0).findViewById(R.id.editText)).setText("Acme Ltd");
        row(form, 3).findViewById(R.id.clearButton).performClick();
        assertEquals("Acme Ltd", activity.getCurrentPage().optString("f_name"));
        assertTrue("a cleared dropdown leaves no value", !activity.getCurrentPage().has("f_dd"));
        assertEquals("", shown(form, 3, R.id.value));
    }

    @Test
    public void aFilledFormIsReadBackIntoTheSubmittedRecord() throws Exception {
        FormJobsTest.storeApps(app());
        storeRecord();
        AppFieldDisplyActivity activity = FormJobsTest.openApp("app1");
        EditContactFragment form = openRecord(activity);
        ((EditText) row(form, 0).findViewById(R.id.editText)).setText("Acme Ltd");

        activity.findViewById(R.id.menuItemText).performClick();
        FormJobsTest.waitFor(() -> backend.log.stream().anyMatch(r -> r.path.endsWith("manage-app-data/")));
        JsonObject sent = backend.log.stream().filter(r -> r.path.endsWith("manage-app-data/")).findFirst().get().body.getAsJsonObject("payLoad");
        assertEquals("r1", sent.get("_id").getAsString());
        assertEquals("Acme Ltd", sent.get("f_name").getAsString());
        assertEquals("14-12-2026", sent.get("f_date").getAsString());
        assertEquals("14:30", sent.get("f_time").getAsString());
        assertEquals("Gold", sent.getAsJsonObject("f_dd").get("name").getAsString());
        assertEquals(2, sent.getAsJsonArray("f_multi").size());
        assertEquals("Acme Ltd", backend.get("reports", "_id", "r1").get("f_name").getAsString());
    }
}
