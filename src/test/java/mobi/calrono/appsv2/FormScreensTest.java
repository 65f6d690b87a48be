/*
 * Checks that the app's form and report screens open when given the extras their callers pass. The
 * first test signs in, seeds the app database with an app and a contacts app, and maps each screen
 * class to its intent. It then lets FormScreenRunner open them all and report every one that
 * breaks. The other tests drive single screens: the workflow list built from stage actions, the
 * date range screen across picks and a recreate, and the invoice screen closing when invoice
 * settings are absent. Each test calls signIn first because the screens read the current account
 * from preferences.
 */
package mobi.calrono.appsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.DateRangeActivity;
import mobi.calrono.app.FilterActivity;
import mobi.calrono.app.OfflineReportSearchActivity;
import mobi.calrono.app.PermissionGrantActivity;
import mobi.calrono.app.PickItemListActivity;
import mobi.calrono.app.ReportSearchActivity;
import mobi.calrono.app.ReportWorkFlowActivity;
import mobi.calrono.app.UserSearchActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.PendingObjectStore;

/** The app's form and report screens open with the extras their callers pass. */
@RunWith(RobolectricTestRunner.class)
public class FormScreensTest {

    @Test
    public void eachScreenOpens() throws Exception {
        // Must come before any screen is built, since the screens read the current account while
        // starting.
        FormScreenRunner.signIn();
        // One dropdown field definition is reused as the appData extra of several screens below.
        JSONObject field = new JSONObject().put("_id", "f1").put("label", "Field").put("type", "dropdown");
        // The account's apps as the app list stores them: an app, and the contacts app the contact picker opens.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).saveApps(new JSONArray()
                .put(new JSONObject().put("_id", "app1").put("name", "App").put("linked_page", "p1")
                        .put("pages", new JSONArray().put(new JSONObject().put("_id", "p1").put("name", "Main")
                                .put("fields", new JSONArray().put(field)))))
                .put(new JSONObject().put("_id", "582c3594d517f006dd6ff482").put("name", "Contacts")
                        .put("app_code", "contacts").put("linked_page", "c1")
                        .put("pages", new JSONArray().put(new JSONObject().put("_id", "c1").put("fields", new JSONArray())))), "acc1");
        // A LinkedHashMap opens the screens in the order they are put, so failures are reported in
        // that order.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();

        // The account JSON is passed as a string, the same way signIn stores it.
        screens.put(AppFieldDisplyActivity.class, FormScreenRunner.intent(AppFieldDisplyActivity.class)
                .putExtra("appId", "app1").putExtra("customApp", true).putExtra("app_name", "App")
                .putExtra("accountDetailsDto", FormScreenRunner.account().toString()));
        screens.put(DropdownActivity.class, FormScreenRunner.intent(DropdownActivity.class)
                .putExtra("appData", field.toString()).putExtra("appId", "app1").putExtra("app_name", "App")
                .putExtra("accountId", "acc1").putExtra("userId", "u1"));
        screens.put(MultiselectActivity.class, FormScreenRunner.intent(MultiselectActivity.class)
                .putExtra("appData", field.toString()).putExtra("accountId", "acc1").putExtra("userId", "u1"));
        screens.put(DropdownOfflineReportListActivity.class, FormScreenRunner.intent(DropdownOfflineReportListActivity.class)
                .putExtra("appData", field.toString()).putExtra("accountId", "acc1"));
        screens.put(TagSearchActivity.class, FormScreenRunner.intent(TagSearchActivity.class)
                .putExtra("pins", new JSONArray().put(new JSONObject().put("_id", "p1").put("name", "Pin")).toString())
                .putExtra("source", "group").putExtra("source_id", "g1").putExtra("title", "Tags"));
        // Screens that edit a record receive only a UUID string. The record itself is placed in
        // PendingObjectStore under that UUID before the screen opens.
        UUID contactCopy = UUID.randomUUID();
        PendingObjectStore.put(contactCopy, new JSONObject().put("_id", "r1"));
        screens.put(ContactListActivity.class, FormScreenRunner.intent(ContactListActivity.class)
                .putExtra("workingCopyUUID", contactCopy.toString()).putExtra("accountId", "acc1")
                .putExtra("appId", "app1").putExtra("summary_fields", new JSONObject().toString()));
        screens.put(SelectSuggestionActivity.class, FormScreenRunner.intent(SelectSuggestionActivity.class)
                .putExtra("name", "tags").putExtra("values", new JSONArray().toString()));
        screens.put(MediaFieldActivity.class, FormScreenRunner.intent(MediaFieldActivity.class)
                .putExtra("appData", field.toString()).putExtra("isEditable", true).putExtra("disabled", false)
                .putExtra("data", new JSONArray().toString()));

        screens.put(FilterActivity.class, FormScreenRunner.intent(FilterActivity.class)
                .putExtra("filter", new JSONObject().toString()).putExtra("appId", "app1"));
        // filters is passed as an empty string rather than JSON, as the search screens receive it
        // here.
        screens.put(ReportSearchActivity.class, FormScreenRunner.intent(ReportSearchActivity.class)
                .putExtra("filters", "").putExtra("appId", "app1").putExtra("app_name", "App")
                .putExtra("userDetails", new JSONObject().put("_id", "u1").toString()));
        screens.put(OfflineReportSearchActivity.class, FormScreenRunner.intent(OfflineReportSearchActivity.class)
                .putExtra("filters", "").putExtra("appId", "app1").putExtra("app_name", "App")
                .putExtra("userDetails", new JSONObject().put("_id", "u1").toString()));
        screens.put(PickItemListActivity.class, FormScreenRunner.intent(PickItemListActivity.class)
                .putExtra("lbl", "Select address").putExtra("action", "address")
                .putExtra("source", new JSONArray().put("Main street 1").toString()));
        // A separate UUID keeps this screen's working copy apart from the contact list's copy.
        UUID workflowCopy = UUID.randomUUID();
        PendingObjectStore.put(workflowCopy, new JSONObject().put("_id", "r1"));
        screens.put(ReportWorkFlowActivity.class, FormScreenRunner.intent(ReportWorkFlowActivity.class)
                .putExtra("appData", new JSONObject().put("_id", "app1").toString())
                .putExtra("stageActions", new JSONArray().toString()).putExtra("workingCopyUUID", workflowCopy.toString())
                .putExtra("appId", "app1").putExtra("name", "Report").putExtra("repId", "R-1"));
        // This screen is opened with no extras at all.
        screens.put(PermissionGrantActivity.class, FormScreenRunner.intent(PermissionGrantActivity.class));
        // time_delta is an int extra, not a string.
        screens.put(DateRangeActivity.class, FormScreenRunner.intent(DateRangeActivity.class)
                .putExtra("time_delta", 7).putExtra("appId", "app1"));
        screens.put(UserSearchActivity.class, FormScreenRunner.intent(UserSearchActivity.class)
                .putExtra("selected_users", new JSONArray().toString()).putExtra("appId", "app1")
                .putExtra("select", "created_by"));

        // Fails once at the end, naming every screen in the map that crashed, closed or showed an
        // empty content view.
        FormScreenRunner.openEach(screens);
    }

    /** The report's stage actions, passed in the extras, are listed as the workflow's rows. */
    @Test
    public void theWorkflowScreenListsTheStageActions() throws Exception {
        FormScreenRunner.signIn();
        // The displyType of each row selects its layout. The first row is a title row, and the
        // second is a user row that carries the user's name and an action label.
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("displyType", "wfRepTitle").put("name", "Review"))
                .put(new JSONObject().put("displyType", "wfUser").put("user", new JSONObject().put("name", "Ann")).put("actionLbl", "Created"));
        ReportWorkFlowActivity workflow = Robolectric.buildActivity(ReportWorkFlowActivity.class, FormScreenRunner.intent(ReportWorkFlowActivity.class)
                .putExtra("appData", new JSONObject().put("_id", "app1").toString()).putExtra("stageActions", rows.toString())
                .putExtra("appId", "app1").putExtra("name", "Report").putExtra("repId", "R-1")).setup().get();
        // measure and layout make the RecyclerView create and bind child views; without them
        // getChildCount stays 0. The 2000 pixel height leaves room for both rows.
        androidx.recyclerview.widget.RecyclerView list = workflow.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("Review", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The user row shows the user's name in its title and the action label in its subtitle, so
        // joining them gives "Ann Created".
        assertEquals("Ann Created", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.title)).getText() + " "
                + ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.subtitle)).getText());
    }

    @Test
    public void customDatesPickedInTheDateRangeSurviveARotationAndDoneReturnsThem() throws Exception {
        FormScreenRunner.signIn();
        // As the filter opens it with the range it holds; the user picks a new one in the date dialogs.
        org.robolectric.android.controller.ActivityController<DateRangeActivity> controller = Robolectric.buildActivity(DateRangeActivity.class,
                FormScreenRunner.intent(DateRangeActivity.class).putExtra("from_date", "01-01-2030").putExtra("to_date", "31-01-2030")
                        .putExtra("appId", "app1")).setup();
        // Each pair holds the view that opens a date dialog and the day of month to pick in it.
        int[][] picks = {{R.id.fromDate, 5}, {R.id.toDate, 20}};
        for (int[] pick : picks) {
            // Clicking the date view opens a DatePickerDialog, which is then taken as the latest
            // dialog shown.
            controller.get().findViewById(pick[0]).performClick();
            android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // DatePickerDialog months count from 0, so month 2 is March. With day 5, from becomes
            // 05-03-2030.
            dialog.updateDate(2030, 2, pick[1]);
            // Pressing the positive button confirms the date the same way a user tapping OK would.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // recreate() destroys and rebuilds the activity as a rotation does, so the picked dates
        // must come through the saved state rather than the original intent, which still holds
        // January.
        controller.recreate();
        DateRangeActivity rotated = controller.get();
        rotated.findViewById(R.id.btDone).performClick();
        // 1 is the value of Activity.RESULT_FIRST_USER, not RESULT_OK (-1).
        assertEquals(1, shadowOf(rotated).getResultCode());
        Intent result = shadowOf(rotated).getResultIntent();
        // Both dates come back in the dd-MM-yyyy form the extras used. Picks on days 5 and 20 of
        // month index 2 give 05-03-2030 and 20-03-2030.
        assertEquals("05-03-2030 20-03-2030", result.getStringExtra("from_date") + " " + result.getStringExtra("to_date"));
    }

    /** Without the account's invoice settings the invoice screen tells the user and closes, as its code intends. */
    @Test
    public void invoiceWithoutSettingsClosesWithNotice() throws Exception {
        FormScreenRunner.signIn();
        UUID invoiceCopy = UUID.randomUUID();
        // The invoice screen loads the record it bills from PendingObjectStore through the UUID
        // extra.
        PendingObjectStore.put(invoiceCopy, new JSONObject().put("_id", "r1"));
        // action is an empty JSON object, and the account has no invoice settings seeded.
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, FormScreenRunner.intent(InvoiceActivity.class)
                .putExtra("appId", "app1").putExtra("accountId", "acc1").putExtra("action", "{}")
                .putExtra("workingCopyUUID", invoiceCopy.toString())).setup().get();
        // Lets the work the screen posted to the main looper run, including the toast and the
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(invoice.getString(R.string.invoice_app_not_avail), ShadowToast.getTextOfLatestToast());
        assertTrue(invoice.isFinishing());
    }
}
