/*
 * Robolectric tests for the contacts and customers apps. They cover opening an offline app from
 * home, listing, searching, editing and adding contacts, bulk upload, linking contacts to a
 * customer, and the email threads tied to contacts. Tests start a Backend with route sets and seed
 * its apps, reports and email_threads collections. openFromHome then runs the home screen's sync
 * so the device database holds the data before the app opens. Helpers search nested fragment
 * managers and view trees to reach lists inside pages and tabs, and after each test the local
 * reports and mail tables are emptied.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static mobi.calrono.app.WorkJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.FormsRoutes;
import mobi.calrono.backend.ShellRoutes;

/** Contacts and customers: the list an account keeps, searched, and the bulk upload screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * Id of the contacts app. Seeded reports and threads point at it through appId or app_id, and
     * the local report is loaded by it.
     */
    public static final String CONTACTS = "582c3594d517f006dd6ff482";

    @Before
    public void setUp() throws Exception {
        // Starts a backend with only the form routes before sign-in; tests that need shell and
        // email routes start another in storeContacts.
        Backend.start(FormsRoutes::register);
        FormScreenRunner.signIn();
    }

    /** The contacts and email threads a test left on the device do not stay for later tests. */
    @After
    public void forgetDeviceData() {
        // Local reports are removed through the app database's writable handle. The mail tables
        // live in a second, Room database, so they are cleared with SQL through its open helper.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
        androidx.sqlite.db.SupportSQLiteDatabase mail = mobi.calrono.app.room.CalronoDBTools
                .getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase();
        mail.execSQL("DELETE FROM thread_message");
        mail.execSQL("DELETE FROM mail_inbox");
    }

    /**
     * Depth-first search for the first CustomerContactListFragment. It descends only into added
     * fragments, since getChildFragmentManager throws for a fragment not attached to a host. It
     * returns null when none is found, which names turns into an empty list.
     */
    public static CustomerContactListFragment listIn(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof CustomerContactListFragment) return (CustomerContactListFragment) fragment;
            if (fragment.isAdded()) {
                CustomerContactListFragment inner = listIn(fragment.getChildFragmentManager());
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /**
     * Reads the names from the adapter's reports in their order. A null at any step yields an
     * empty list, so waits can poll before the fragment or its adapter exists.
     */
    public static List<String> names(CustomerContactListFragment list) {
        List<String> names = new ArrayList<>();
        if (list == null || list.adapter == null || list.adapter.reports == null) return names;
        for (Object row : list.adapter.reports) names.add(((JSONObject) row).optString("name"));
        return names;
    }

    /** The contacts app (an offline app) and two contacts the user made, as the server holds them. */
    public static Backend storeContacts() throws Exception {
        // The app has one page holding a single text field with id name, which is the field the
        // edit tests read as the form's first row.
        Backend backend = Backend.start(FormsRoutes::register, ShellRoutes::register, mobi.calrono.backend.EmailRoutes::register);
        backend.insert("apps", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", CONTACTS).put("accountId", "acc1")
                .put("appname", "Contacts").put("type", "app").put("app_code", "contacts")
                .put("linked_page", "c1").put("pages", new JSONArray().put(new JSONObject().put("_id", "c1")
                        .put("fields", new JSONArray().put(new JSONObject().put("_id", "name").put("lbl", "Name").put("type", "text")))))
                .toString()).getAsJsonObject());
        // Contact c2 gets sequence 1 and c1 gets 2, matching the order the list test expects the
        // two names in.
        int sequence = 0;
        for (String[] contact : new String[][]{{"c2", "Ben Carter"}, {"c1", "Asha Rao"}}) {
            backend.insert("reports", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", contact[0]).put("name", contact[1])
                    .put("appId", CONTACTS).put("accountId", "acc1").put("sequence", ++sequence)
                    .put("report_user_id", "u1").put("userId", "u1").toString()).getAsJsonObject());
        }
        return backend;
    }

    /**
     * From home, opened with no apps stored yet: its sync fetches the account's apps and its offline
     * apps' records (the sync service it starts is built from its Intent), then the named app opens
     * from the Apps tab's grid.
     */
    public static AppFieldDisplyActivity openFromHome(String name) throws Exception {
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_apps);
        // Robolectric records started services without running them, so the sync service is built
        // from its recorded Intent and its create and start command are run here.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedService() != null);
        Robolectric.buildService(OfflineAppReportsSyncService.class, app.getNextStartedService()).create().startCommand(0, 1);
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The sync counts as done once no pending reports remain in the local database.
        waitFor(() -> db.getPendingReports().isEmpty());

        GridView grid = home.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // The grid fills from the synced apps, and each item is an app's JSON. An app whose
        // appname matches is clicked, and the app screen is built from the Intent that click
        // started.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((JSONObject) grid.getAdapter().getItem(i)).optString("appname").equals(name)) {
                grid.getAdapter().getView(i, null, grid).performClick();
            }
        }
        return Robolectric.buildActivity(AppFieldDisplyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void listsTheAccountsContactsAndSearchesThem() throws Exception {
        storeContacts();
        AppFieldDisplyActivity activity = openFromHome("Contacts");
        // Both contacts must reach the adapter before the list reference is kept, because listIn
        // can return null earlier.
        waitFor(() -> names(listIn(activity.getSupportFragmentManager())).size() == 2);
        CustomerContactListFragment list = listIn(activity.getSupportFragmentManager());
        assertEquals(List.of("Ben Carter", "Asha Rao"), names(list));

        // The lowercase query matches the capitalised name, so the search ignores case and leaves
        // one contact.
        activity.searchInput.setText("ben");
        waitFor(() -> names(list).size() == 1);
        assertEquals(List.of("Ben Carter"), names(list));
    }

    @Test
    public void bulkUploadsTheCustomerNamesAndSearchesThem() throws Exception {
        // The bulk screen counts local reports, so the table is emptied first to make the total
        // read 0.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("reports", null, null);
        CustomerBulkUploadAndSearch screen = Robolectric.buildActivity(CustomerBulkUploadAndSearch.class,
                FormScreenRunner.intent(CustomerBulkUploadAndSearch.class)).setup().get();
        TextView total = screen.findViewById(R.id.total);
        waitFor(() -> total.getText().length() > 0);
        assertEquals("Total reports : 0", total.getText().toString());

        // A long press on sync starts the upload; assertTrue checks that the press was consumed.
        assertTrue(screen.findViewById(R.id.sync).performLongClick());
        // The names are stored off the main thread; the user searches once they are in.
        waitFor(() -> android.database.DatabaseUtils.queryNumEntries(AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), "reports") > 0);
        ((TextView) screen.findViewById(R.id.search)).setText("ch");
        // The search for ch is expected to end the info text with a result count of 2.
        TextView info = screen.findViewById(R.id.info);
        waitFor(() -> info.getText().toString().contains("Result"));
        assertTrue(info.getText().toString(), info.getText().toString().endsWith("Result : 2"));
        // Drains the main looper so the screen's pending work finishes inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsAContact() throws Exception {
        Backend backend = storeContacts();
        AppFieldDisplyActivity activity = openFromHome("Contacts");
        waitFor(() -> names(listIn(activity.getSupportFragmentManager())).size() == 2);
        CustomerContactListFragment list = listIn(activity.getSupportFragmentManager());
        // The first row is contact c2. The form's first row holds the name field.
        mobi.calrono.appsv2.fieldviews.FormPageFragment form =
                openToEdit(activity, ((androidx.recyclerview.widget.RecyclerView) list.getView().findViewById(R.id.list)).getChildAt(0));
        android.widget.EditText name = form.recyclerView.getChildAt(0).findViewById(R.id.editText);
        assertEquals("Ben Carter", name.getText().toString());
        name.setText("Ben Carter Jr");
        // Done should save the new name both to server record c2 and to the local report, which is
        // loaded by app, account and id.
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        waitFor(() -> backend.get("reports", "_id", "c2").get("name").getAsString().equals("Ben Carter Jr"));
        assertEquals("Ben Carter Jr", backend.get("reports", "_id", "c2").get("name").getAsString());
        assertEquals("Ben Carter Jr", AppDatabase.getInstance(RuntimeEnvironment.getApplication())
                .loadReport(false, CONTACTS, "acc1", "c2", null).optString("name"));
    }

    @Test
    public void addsAContact() throws Exception {
        Backend backend = storeContacts();
        AppFieldDisplyActivity activity = openFromHome("Contacts");
        waitFor(() -> names(listIn(activity.getSupportFragmentManager())).size() == 2);
        CustomerContactListFragment list = listIn(activity.getSupportFragmentManager());
        // The floating add button opens a blank form under the appPage tag.
        tap(list.getView().findViewById(R.id.fab_btn));
        shadowOf(Looper.getMainLooper()).idle();
        mobi.calrono.appsv2.fieldviews.FormPageFragment form =
                (mobi.calrono.appsv2.fieldviews.FormPageFragment) activity.getSupportFragmentManager().findFragmentByTag("appPage");
        waitFor(() -> form.adapter != null && form.recyclerView.getChildCount() > 0);
        ((android.widget.EditText) form.recyclerView.getChildAt(0).findViewById(R.id.editText)).setText("Chitra Iyer");
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        // The new report is stored under the contacts app's id and expected at the top of the
        // list, ahead of the two seeded contacts.
        waitFor(() -> backend.find("reports", "name", "Chitra Iyer").size() == 1);

        assertEquals(CONTACTS, backend.find("reports", "name", "Chitra Iyer").get(0).get("appId").getAsString());
        waitFor(() -> names(list).contains("Chitra Iyer"));
        assertEquals(List.of("Chitra Iyer", "Ben Carter", "Asha Rao"), names(list));

        // Its creator opens it, and its menu offers Edit.
        androidx.recyclerview.widget.RecyclerView rows = list.getView().findViewById(R.id.list);
        // The row must be bound before it is tapped, and pending adapter updates could still shift
        // positions, so the wait checks both.
        waitFor(() -> !rows.hasPendingAdapterUpdates() && rows.findViewHolderForAdapterPosition(names(list).indexOf("Chitra Iyer")) != null);
        mobi.calrono.appsv2.fieldviews.FormPageFragment edit =
                openToEdit(activity, rows.findViewHolderForAdapterPosition(names(list).indexOf("Chitra Iyer")).itemView);
        assertEquals("Chitra Iyer", ((android.widget.EditText) edit.recyclerView.getChildAt(0).findViewById(R.id.editText)).getText().toString());
    }

    /** A picked place fills the name its app's import config names, though the config names no image. */
    @Test
    public void aPickedPlaceFillsTheNameWithoutAnImageInTheImportConfig() throws Exception {
        // The config sends the name to basic.company; the test expects it nested under basic, and
        // the address under a top-level address key, with no image entry in the config.
        JSONObject config = new JSONObject().put("import_conf", new JSONObject().put("name", "basic.company")
                .put("website", "basic.site").put("phone", "f_phone").put("address", "f_address"));
        JSONObject place = new PlaceJsonBuilder(config).buildPlaceJson(new com.google.android.libraries.places.api.model.Place(
                "pl1", "Acme Tools", "1 Main st", new com.google.android.gms.maps.model.LatLng(12.9, 77.6)));
        assertEquals("Acme Tools", place.getJSONObject("basic").getString("company"));
        assertEquals("1 Main st", place.getString("address"));
    }

    @Test
    public void addsAContactToACustomerAndRemovesIt() throws Exception {
        Backend backend = storeContactsWithMail();
        mobi.calrono.backend.WorkRoutes.register(backend);
        // Summary fields put the name field at the top left of a row. Both apps use them, so list
        // rows show names in val1.
        com.google.gson.JsonObject byName = com.google.gson.JsonParser.parseString("{leftTopLbl:{_id:'name'}}").getAsJsonObject();
        backend.get("apps", "_id", CONTACTS).add("summary_fields", byName);
        backend.get("apps", "_id", CONTACTS).add("stages", com.google.gson.JsonParser.parseString("[{_id:'cs1',linked_page:'c1'}]"));
        // The customers app has one page and one seeded customer, g1, which gains a contacts array
        // once a contact is added.
        backend.insert("apps", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", "cust").put("accountId", "acc1")
                .put("appname", "Customers").put("type", "app").put("app_code", "customers").put("linked_page", "k1")
                .put("summary_fields", new JSONObject(byName.toString())).put("pages", new JSONArray().put(new JSONObject().put("_id", "k1")
                        .put("fields", new JSONArray().put(new JSONObject().put("_id", "name").put("lbl", "Name").put("type", "text")))))
                .toString()).getAsJsonObject());
        backend.insert("reports", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", "g1").put("name", "Globex")
                .put("appId", "cust").put("accountId", "acc1").put("sequence", 3).put("report_user_id", "u1").put("userId", "u1").toString()).getAsJsonObject());

        AppFieldDisplyActivity activity = openFromHome("Customers");
        waitFor(() -> names(listIn(activity.getSupportFragmentManager())).contains("Globex"));
        CustomerContactListFragment customers = listIn(activity.getSupportFragmentManager());
        tap(((androidx.recyclerview.widget.RecyclerView) customers.getView().findViewById(R.id.list)).getChildAt(0));
        // Advances the looper clock 200 ms so the posts delayed by the row tap run before the page
        // is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") instanceof CustomerDetailFragment);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("appPage");
        com.google.android.material.tabs.TabLayout tabs = page.getView().findViewById(R.id.tab);
        assertEquals("Contacts", tabs.getTabAt(1).getText().toString());
        assertEquals("four tabs slide sideways, their words whole", com.google.android.material.tabs.TabLayout.MODE_SCROLLABLE, tabs.getTabMode());
        tap(tabs.getTabAt(1).view);
        mobi.calrono.app.email.EmailJobsTest.settle(activity);
        ContactsInCustomerFragment contacts = null;
        for (Fragment tab : page.getChildFragmentManager().getFragments()) if (tab instanceof ContactsInCustomerFragment) contacts = (ContactsInCustomerFragment) tab;
        tap(contacts.getView().findViewById(R.id.fab_btn));

        // The add button started ContactListActivity for a result, and Robolectric does not
        // deliver results. The test builds the picker, clicks a contact, and hands the result code
        // and Intent back with receiveResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult toPicker = shadowOf(activity).getNextStartedActivityForResult();
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, toPicker.intent).setup().visible().get();
        // Waits until both contacts are in the adapter and laid out as children, so getChildAt(1)
        // is the second row.
        waitFor(() -> picker.listView.getAdapter().getCount() == 2 && picker.listView.getChildCount() == 2);
        View asha = picker.listView.getChildAt(1);
        assertEquals("Asha Rao", ((TextView) asha.findViewById(R.id.val1)).getText().toString());
        // The picker is made visible in the build above, so the row must show and have a height.
        assertTrue(asha.isShown() && asha.getHeight() > 0);
        picker.listView.performItemClick(asha, 1, 1);
        shadowOf(activity).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        com.google.gson.JsonObject globex = backend.get("reports", "_id", "g1");
        // Passes once the customer's contacts array holds exactly the one picked contact.
        waitFor(() -> globex.has("contacts") && globex.getAsJsonArray("contacts").size() == 1);
        assertEquals("Asha Rao", globex.getAsJsonArray("contacts").get(0).getAsJsonObject().get("name").getAsString());

        androidx.recyclerview.widget.RecyclerView rows = contacts.getView().findViewById(R.id.list);
        ContactsInCustomerFragment shownContacts = contacts;
        waitFor(() -> shownContacts.contactsAdapter.getItemCount() == 1 && rows.getChildCount() == 1);
        assertEquals("Asha Rao", ((TextView) rows.getChildAt(0).findViewById(R.id.val1)).getText().toString());
        // A long press opens a popup menu. Its delete item is fired through the shadow's listener,
        // and the confirm dialog's OK is tapped, after which the array and the adapter should both
        // be empty.
        assertTrue(rows.getChildAt(0).performLongClick());
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete));
        tap(button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.ok)));
        waitFor(() -> globex.getAsJsonArray("contacts").size() == 0);
        assertEquals(0, shownContacts.contactsAdapter.getItemCount());
    }

    /** The contact picker opened from a customer's Contacts tab still lists the contacts after it is recreated (a rotation). */
    @Test
    public void theContactPickerStillListsTheContactsWhenRecreated() throws Exception {
        Backend backend = storeContacts();
        JSONObject byName = new JSONObject().put("leftTopLbl", new JSONObject().put("_id", "name"));
        backend.get("apps", "_id", CONTACTS).add("summary_fields", com.google.gson.JsonParser.parseString(byName.toString()));
        backend.insert("apps", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", "cust").put("accountId", "acc1")
                .put("appname", "Customers").put("type", "app").put("app_code", "customers").put("linked_page", "k1").put("summary_fields", byName)
                .put("pages", new JSONArray().put(new JSONObject().put("_id", "k1").put("fields", new JSONArray()))).toString()).getAsJsonObject());
        backend.insert("reports", com.google.gson.JsonParser.parseString(new JSONObject().put("_id", "g1").put("name", "Globex")
                .put("appId", "cust").put("accountId", "acc1").put("sequence", 3).put("report_user_id", "u1").put("userId", "u1").toString()).getAsJsonObject());
        AppFieldDisplyActivity activity = openFromHome("Customers");
        waitFor(() -> names(listIn(activity.getSupportFragmentManager())).contains("Globex"));
        tap(((androidx.recyclerview.widget.RecyclerView) listIn(activity.getSupportFragmentManager()).getView().findViewById(R.id.list)).getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") instanceof CustomerDetailFragment);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("appPage");
        tap(((com.google.android.material.tabs.TabLayout) page.getView().findViewById(R.id.tab)).getTabAt(1).view);
        mobi.calrono.app.email.EmailJobsTest.settle(activity);
        for (Fragment tab : page.getChildFragmentManager().getFragments())
            if (tab instanceof ContactsInCustomerFragment) tap(tab.getView().findViewById(R.id.fab_btn));

        org.robolectric.android.controller.ActivityController<ContactListActivity> picker = Robolectric.buildActivity(ContactListActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().visible();
        waitFor(() -> picker.get().listView.getAdapter().getCount() == 2);
        // recreate destroys and rebuilds the picker as a configuration change does, and the list
        // must fill again with both contacts.
        picker.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> picker.get().listView.getAdapter() != null && picker.get().listView.getChildCount() == 2);
        assertEquals("Asha Rao", ((TextView) picker.get().listView.getChildAt(1).findViewById(R.id.val1)).getText().toString());
    }

    /** The button of the text among the view's children. */
    public static View button(View view, String text) {
        // Depth-first search for a Button whose text matches ignoring case, so an OK label matches
        // however it is capitalised; null when none matches.
        if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = button(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a contact's row, then Edit in its toolbar's menu; returns the edit form it opens. */
    static mobi.calrono.appsv2.fieldviews.FormPageFragment openToEdit(AppFieldDisplyActivity activity, View row) throws InterruptedException {
        tap(row);
        // 200 ms of looper time lets the detail page replace the list under the appPage tag.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("appPage") instanceof CustomerDetailFragment);
        tapMenuItem(activity.findViewById(R.id.toolbar), "Edit");
        // The edit form replaces the detail under the same tag. Its rows are bound once the
        // adapter exists and the list has children.
        mobi.calrono.appsv2.fieldviews.FormPageFragment form =
                (mobi.calrono.appsv2.fieldviews.FormPageFragment) activity.getSupportFragmentManager().findFragmentByTag("appPage");
        waitFor(() -> form.adapter != null && form.recyclerView.getChildCount() > 0);
        return form;
    }

    /** Taps the toolbar's overflow button, then the item of that title in the menu it opens, as a user does. */
    public static void tapMenuItem(androidx.appcompat.widget.Toolbar bar, String title) {
        View more = null;
        // Checks every ActionMenuView child for layout params flagged as the overflow button; if
        // several match, the last one is kept.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (!(bar.getChildAt(i) instanceof androidx.appcompat.widget.ActionMenuView)) continue;
            androidx.appcompat.widget.ActionMenuView items = (androidx.appcompat.widget.ActionMenuView) bar.getChildAt(i);
            for (int j = 0; j < items.getChildCount(); j++) {
                if (((androidx.appcompat.widget.ActionMenuView.LayoutParams) items.getChildAt(j).getLayoutParams()).isOverflowButton) more = items.getChildAt(j);
            }
        }
        assertTrue("the toolbar has a menu button", more != null);
        tap(more);
        shadowOf(Looper.getMainLooper()).idle();
        // The overflow menu opens as a popup window whose content is a ListView of MenuItems.
        android.widget.ListView menu = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.add(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        assertTrue(title + " is in the menu: " + titles, titles.contains(title));
        // Clicks the item at the title's position in the list, as a tap on that row would.
        menu.performItemClick(null, titles.indexOf(title), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored contacts, two of their mail threads, and a user with a connected mailbox. */
    private static Backend storeContactsWithMail() throws Exception {
        Backend backend = storeContacts();
        // The stored user details list one authenticated mailbox. The two threads are tied to the
        // two contacts through report_id.
        mobi.calrono.app.helpers.PrefsHelper.putJson(RuntimeEnvironment.getApplication(), "userDetails_acc1", FormScreenRunner.account()
                .put("email_accounts", new JSONArray().put(new JSONObject().put("email", "me@calrono.test").put("authenticated", true))));
        backend.insert("email_threads", thread("t1", "c2", "Quote for Ben"));
        backend.insert("email_threads", thread("t2", "c1", "Asha's order"));
        return backend;
    }

    @Test
    public void showsACustomersEmailsInsideTheContactsApp() throws Exception {
        storeContactsWithMail();
        AppFieldDisplyActivity activity = openFromHome("Contacts");
        waitFor(() -> names(listIn(activity.getSupportFragmentManager())).size() == 2);
        CustomerContactListFragment list = listIn(activity.getSupportFragmentManager());
        // onItemClick is called directly with the first row, contact c2, to open that contact's
        // page.
        list.onItemClick(((androidx.recyclerview.widget.RecyclerView) list.getView().findViewById(R.id.list)).getChildAt(0), 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // Reads the email list inside the contact's page, not the app home's; only thread t1,
        // whose report_id is c2, belongs there.
        waitFor(() -> customerEmails(activity) != null
                && customerEmails(activity).adapter.getItemCount() == 1);
        EmailFragment emails = customerEmails(activity);
        assertEquals(1, emails.adapter.getItemCount());
        assertEquals("Quote for Ben", emails.adapter.getCurrentList().get(0).getSubject());
    }

    @Test
    public void searchesTheAppsEmailThreadsFromItsEmailTab() throws Exception {
        Backend backend = storeContactsWithMail();
        AppFieldDisplyActivity activity = openFromHome("Contacts");
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tab);
        // The app home's email list loads both threads before the Email tab is chosen.
        waitFor(() -> emailsIn(activity.getSupportFragmentManager()) != null && emailsIn(activity.getSupportFragmentManager()).adapter.getItemCount() == 2);
        assertEquals("Email", tabs.getTabAt(2).getText().toString());
        tap(tabs.getTabAt(2).view);
        // With the Email tab chosen, the search filters the threads, and the last request in the
        // backend's log carries the query as search_key.
        activity.searchInput.setText("order");
        EmailFragment emails = emailsIn(activity.getSupportFragmentManager());
        waitFor(() -> emails.adapter.getItemCount() == 1);
        assertEquals("Asha's order", emails.adapter.getCurrentList().get(0).getSubject());
        assertEquals("order", backend.log.get(backend.log.size() - 1).string("search_key"));
    }

    /**
     * An email thread with one message. Its app is the contacts app, and report_id ties it to a
     * contact.
     */
    static com.google.gson.JsonObject thread(String id, String reportId, String subject) throws Exception {
        JSONObject message = new JSONObject().put("message_id", "m-" + id).put("date", "15-12-2026 10:00:00")
                .put("snippet", "Hello").put("from_mail", "ben@example.com");
        return com.google.gson.JsonParser.parseString(new JSONObject().put("_id", id).put("Subject", subject).put("thread_id", id)
                .put("report_id", reportId).put("account_id", "acc1").put("app_id", CONTACTS)
                .put("thread_messages", new JSONArray().put(message)).toString()).getAsJsonObject();
    }

    /** The email list of the customer's page once it has opened (the app's home keeps its own). */
    public static EmailFragment customerEmails(AppFieldDisplyActivity activity) {
        // Null until the appPage fragment is a CustomerDetailFragment that is added, since only
        // then is its child manager usable.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("appPage");
        return page instanceof CustomerDetailFragment && page.isAdded() ? emailsIn(page.getChildFragmentManager()) : null;
    }

    /**
     * The same depth-first search as listIn, here for the first EmailFragment.
     */
    public static EmailFragment emailsIn(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof EmailFragment) return (EmailFragment) fragment;
            if (fragment.isAdded()) {
                EmailFragment inner = emailsIn(fragment.getChildFragmentManager());
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
