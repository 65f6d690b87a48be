/*
 * Shows the customer and contact lists of the host AppReportActivity as tabs, and can add an
 * activity timeline tab and an email tab; it also runs search, contact import and manual sync for
 * them. onCreateView builds the pager once, and the inner adapter creates each tab through
 * createAppFragment or createEmailFragment. Those two methods record the tab in fragmentsByKey, so
 * search text and sync results can be pushed to those tabs. The tabs, menu items and title that
 * appear depend on the activity's app summary, fieldDefinition and pendingAction. A pendingAction
 * of "customers" or "contacts" selects a picking mode without a tab bar.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;
import mobi.calrono.appsv2.activityTimeline.ActivityTimelineFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerContactFragment extends Fragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    View rootView;
    AppReportActivity activity;
    TabPagerAdapter pagerAdapter;
    /**
     * Tab fragments keyed by "customers", "contacts" or "email". The timeline tab is never stored
     * here, so search text and the done action do not reach it.
     */
    HashMap<String, Fragment> fragmentsByKey;
    /**
     * Progress dialog shown during a manual sync; syncReceiver closes it when the sync completes.
     */
    AlertDialog syncDialog;
    /**
     * Context the sync receiver was registered with. Non-null means the receiver is registered,
     * and onDestroy unregisters through this same context.
     */
    private Context syncReceiverContext;

    /**
     * Builds a JSON array string of the app ids, contacts first and then customers, skipping any
     * app missing from the summary. For example, both apps present gives a two-element array and
     * neither present gives "[]".
     */
    private String buildAppIdsJson() {
        JSONArray appIds = new JSONArray();
        if (activity.getAppSummary().has("contacts")) {
            appIds.put(activity.getAppSummary().optJSONObject("contacts").optString("_id"));
        }
        if (activity.getAppSummary().has("customers")) {
            appIds.put(activity.getAppSummary().optJSONObject("customers").optString("_id"));
        }

        return appIds.toString();
    }

    /**
     * Creates a list tab for one app key, passing the key and that app's _id as arguments, and
     * makes this fragment its target with request code 77. The key must exist in the app summary,
     * because the result of optJSONObject(key) is used directly.
     */
    private Fragment createAppFragment(String key) {
        Fragment appFragment = new CustomerContactListFragment();
        Bundle args = new Bundle();
        args.putString("activity", key);
        args.putString("appId", activity.getAppSummary().optJSONObject(key).optString("_id"));
        appFragment.setArguments(args);
        if (fragmentsByKey.containsKey(key)) {
            fragmentsByKey.remove(key);
        }
        appFragment.setTargetFragment(CustomerContactFragment.this, 77);
        fragmentsByKey.put(key, appFragment);

        return appFragment;
    }

    /**
     * Creates the email tab for all of this screen's apps. It passes the account id, the app id
     * array and the activity's accountDetails, which must be non-null, as strings.
     */
    private EmailFragment createEmailFragment() {
        EmailFragment emailFragment = new EmailFragment();
        Bundle args = new Bundle();
        args.putString("accountId", activity.getAccountId());
        args.putString("app_ids", buildAppIdsJson());
        args.putBoolean("all", true);
        args.putString("accountDetailsDto", activity.accountDetails.toString());
        emailFragment.setArguments(args);

        if (fragmentsByKey.containsKey("email")) {
            fragmentsByKey.remove("email");
        }
        fragmentsByKey.put("email", emailFragment);
        return emailFragment;
    }

    /**
     * Handles the done action by calling returnSelection on the first entry the HashMap iterator
     * yields, when that entry is a list tab. HashMap iteration follows key hashing, not tab order.
     */
    private void refreshFirstFragment() {
        if (fragmentsByKey != null) {
            Iterator<String> it = fragmentsByKey.keySet().iterator();
            if (it.hasNext()) {
                String key = it.next();
                Fragment fragment = fragmentsByKey.get(key);
                if (fragment instanceof CustomerContactListFragment) {
                    ((CustomerContactListFragment) fragment).returnSelection();
                }
            }
        }

    }

    /**
     * Without READ_CONTACTS this only asks for the permission, using code 179, and does not open
     * the picker; a later call opens it once the permission is granted. With the permission, it
     * starts the system contact picker, and the result comes back to onActivityResult under the
     * same code 179.
     */
    private void pickContact() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 179);
            }

        } else {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivityForResult(i, 179);
        }
    }

    private void bindViews() {
        tabLayout = rootView.findViewById(R.id.tab);
        viewPager = rootView.findViewById(R.id.viewpager);
    }

    /**
     * True when the activity has no field definition, or an empty one. This decides whether the
     * timeline and email tabs are added and what startManualSync sends.
     */
    private boolean isRecordEmpty() {
        return activity.fieldDefinition == null || activity.fieldDefinition.length() == 0;
    }

    private void registerSyncIfNeeded() {
        // Registers the receiver at once if a sync for either app is already pending. The lists
        // then refresh when that sync finishes, even though this screen did not start it.
        if (activity.getAppSummary().optJSONObject("customers") != null && OfflineAppReportsSyncService.isPending(activity.getAccountId(), activity.getAppSummary().optJSONObject("customers").optString("_id")) || activity.getAppSummary().optJSONObject("contacts") != null && OfflineAppReportsSyncService.isPending(activity.getAccountId(), activity.getAppSummary().optJSONObject("contacts").optString("_id"))) {
            registerSyncReceiver();
        }
    }

    private void setupPager() {
        // The adapter is attached to the activity's fragment manager, not this fragment's child
        // manager. Its constructor builds every tab immediately, so rootView must already be
        // inflated.
        pagerAdapter = new TabPagerAdapter(activity.getApplicationContext(), activity.getSupportFragmentManager());
        // There are at most four tabs, so a limit of 3 pages on each side keeps every tab alive
        // while the user switches between them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
    }

    private void setupTabs() {
        // In picking mode the tab bar is hidden and never linked to the pager.
        if (activity.pendingAction != null && (activity.pendingAction.equals("customers") || activity.pendingAction.equals("contacts"))) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setSelectedTabIndicatorColor(this.getResources().getColor(R.color.calrono_title));
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Sends a keyword to every stored tab. List tabs receive it together with doSearch, and the
     * email tab filters its emails by it. This runs on each query change and, with an empty
     * keyword, after a completed sync.
     */
    private void filterFragments(String keyword, boolean doSearch) {
        if (fragmentsByKey != null) {
            for (String key : fragmentsByKey.keySet()) {
                Fragment fragment = fragmentsByKey.get(key);
                if (fragment instanceof CustomerContactListFragment) {
                    ((CustomerContactListFragment) fragment).onSearch(keyword, doSearch);
                } else if (fragment instanceof EmailFragment) {
                    ((EmailFragment) fragment).filterEmails(keyword);
                }

            }
        }
    }

    private void registerSyncReceiver() {
        // Returns early when already registered. This avoids a second registration that onDestroy
        // would unregister only once.
        if (syncReceiverContext != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("app-updated");
        // The same receiver listens on two channels: the local broadcast "app-updated" here, and
        // the context-wide "dd_sync_completed_broadcast" below. onDestroy must remove it from
        // both.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(syncReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("dd_sync_completed_broadcast");
        this.getContext().registerReceiver(syncReceiver, filter2);
        // Stored only after both registrations, so it marks the pair as registered.
        syncReceiverContext = this.getContext();

    }

    private void setupToolbarNavigation() {
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    private void updateTitle() {
        // In picking mode the title is a fixed string for the chosen app; otherwise it is the
        // summary's appname.
        if (activity.pendingAction != null && (activity.pendingAction.equals("customers") || activity.pendingAction.equals("contacts"))) {
            if (activity.pendingAction.equals("contacts")) {
                activity.getToolbar().setTitle(getString(R.string.contacts));
            } else if (activity.pendingAction.equals("customers")) {
                activity.getToolbar().setTitle(getString(R.string.customers));
            }
        } else {
            activity.getToolbar().setTitle(activity.getAppSummary().optString("appname"));
        }
    }

    /**
     * Styles the toolbar search field and links its text changes to filterFragments for every tab.
     */
    public void setupSearch(MenuItem searchItem) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Stored on the activity so that syncReceiver can later clear and read the same field.
        activity.searchInput = ((EditText) searchView.findViewById(R.id.search_src_text));
        if (activity.searchInput != null) {
            activity.searchInput.setTextColor(Color.WHITE);
            activity.searchInput.setHint("Search");
            activity.searchInput.setHintTextColor(getResources().getColor(R.color.white));

            // Swap the cursor drawable through reflection, there is no public setter for it
            try {
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(activity.searchInput, R.drawable.white_cursor);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // searchActionView is the same action view, fetched without the compat helper. Here it
        // only receives the searchable configuration of the activity.
        SearchView searchActionView = null;
        if (searchItem != null) {
            searchActionView = (SearchView) searchItem.getActionView();
        }
        if (searchActionView != null) {
            searchActionView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed and does nothing more, because filtering already runs on
                // every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke. Any exception is only logged, so typing continues.
                try {
                    boolean doSearch = true;
                    filterFragments(newText, doSearch);
                } catch (Exception ex) {
                    Log.e("IOException", ex.getMessage());
                }
                return true;
            }

        });
        try {
            // A missing icon view or a failed cast is only printed, and the default icon remains.
            ImageView v = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            v.setImageResource(R.drawable.search_vector);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only when the intent carries syncedCompleted=true. It then clears the search box,
     * refreshes every stored tab with doSearch true and closes the progress dialog. Broadcasts
     * without that flag are ignored.
     */
    private final BroadcastReceiver syncReceiver = new


            BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JsonUtils.toJsonObject(intent.getStringExtra("metaData"));
                    if (intent.getBooleanExtra("syncedCompleted", false) == true) {
                        if (activity.searchInput != null) {
                            activity.searchInput.setText("");
                        }
                        // The field was just cleared, so both branches pass an empty keyword, for
                        // example "", true.
                        filterFragments(activity.searchInput != null ? activity.searchInput.getText().toString() : "", true);

                        if (syncDialog != null) {
                            syncDialog.dismiss();
                        }
                    }
                }
            };

    public void showSyncDialog() {

        // Each call replaces the dialog reference, so syncReceiver dismisses only the most recent
        // dialog.
        syncDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.syncing));
        syncDialog.show();
    }

    /**
     * Starts the sync service with a "list" JSON array of {_id, accountId} entries. Without a
     * field definition, customers and then contacts are each added only if present and not already
     * pending; with one, only the field definition's _id is sent. For example, customers pending
     * and contacts idle gives a single contacts entry. Both pending gives an empty list, and then
     * no dialog appears and no service starts.
     */
    public void startManualSync() {
        Intent serviceIntent = new Intent(getContext(), OfflineAppReportsSyncService.class);
        serviceIntent.putExtra("accountId", activity.getAccountId());
        serviceIntent.putExtra("isManualSync", true);

        JSONArray listContent = new JSONArray();
        if (isRecordEmpty()) {
            if (activity.getAppSummary().optJSONObject("customers") != null && !OfflineAppReportsSyncService.isPending(activity.getAccountId(), activity.getAppSummary().optJSONObject("customers").optString("_id"))) {
                JSONObject customers = new JSONObject();
                JsonUtils.putSafe(customers, "_id", activity.getAppSummary().optJSONObject("customers").optString("_id"));
                JsonUtils.putSafe(customers, "accountId", activity.getAccountId());
                listContent.put(customers);

            }

            if (activity.getAppSummary().optJSONObject("contacts") != null && !OfflineAppReportsSyncService.isPending(activity.getAccountId(), activity.getAppSummary().optJSONObject("contacts").optString("_id"))) {
                JSONObject contacts = new JSONObject();
                JsonUtils.putSafe(contacts, "_id", activity.getAppSummary().optJSONObject("contacts").optString("_id"));
                JsonUtils.putSafe(contacts, "accountId", activity.getAccountId());
                listContent.put(contacts);

            }
        } else {
            JSONObject fieldDefinition = new JSONObject();
            JsonUtils.putSafe(fieldDefinition, "_id", activity.fieldDefinition.optString("_id"));
            JsonUtils.putSafe(fieldDefinition, "accountId", activity.getAccountId());
            listContent.put(fieldDefinition);
        }
        Context context = getContext();
        if (context != null && listContent.length() > 0) {
            // Registered before the service starts, so the receiver is already listening when the
            // completion broadcast that closes the dialog arrives.
            registerSyncReceiver();
            //Function to display Progress Dialog
            showSyncDialog();
            serviceIntent.putExtra("list", listContent.toString());
            // From Android O onward, a service must be started as a foreground service from here;
            // older versions use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }

        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the contact picker, request code 179, is handled.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 179) {
                final Uri uri = data.getData();
                ContactImporter importer = new ContactImporter(activity);
                // The contact query and readContact run on a background thread. A null cursor
                // returns an empty JSONObject, and the create page still opens with it.
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... voids) {

                        JSONObject contact = new JSONObject();
                        Cursor cursor =
                                activity.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {

                            contact = importer.readContact(cursor, uri);
                        }
                        return contact;
                    }

                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        super.onPostExecute(jsonObject);
                        // Switches the activity to the contacts app definition in editable create
                        // mode and sets the contact as its report. pageStack becomes [empty
                        // object, contact], and then the configured linked page opens with
                        // importContact set.
                        activity.loadAppDefinition(activity.getAppSummary().optJSONObject("contacts"));
                        activity.pageStack.clear();
                        activity.mode = "create";
                        activity.pageMode = "create";

                        activity.isEditable = true;
                        activity.setReport(jsonObject);
                        Bundle taskBundle = new Bundle();
                        taskBundle.putString("mode", "create");
                        taskBundle.putBoolean("importContact", true);
                        taskBundle.putString("fieldId", activity.getAppConfig().optString("linked_page"));
                        activity.pageStack.add(new JSONObject());
                        activity.pageStack.add(jsonObject);
                        activity.openAppPage(taskBundle);
                    }
                }.execute();

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_contact_landing, menu);
        activity.getMenuHelper().setMenu(menu);
        activity.getMenuHelper().setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back));
        updateTitle();
        activity.getToolbar().setTitleTextColor(activity.theme.titleColor);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem importItem = menu.findItem(R.id.import_contact);
        MenuItem doneItem = menu.findItem(R.id.done);
        setupSearch(searchItem);

        activity.toolbarController.setSearchItem(searchItem);

        if (activity.isStandalone) {
            // When the activity is standalone, the search view opens at once.
            searchItem.expandActionView();
        }
        if (activity.pendingAction != null && (activity.pendingAction.equals("customers") || activity.pendingAction.equals("contacts"))) {
            importItem.setVisible(false);
            if (activity.fieldDefinition != null && activity.fieldDefinition.optString("type").equals("multiSelect")) {
                doneItem.setVisible(true);
            }
            // In picking mode the menu helper also receives the search item.
            activity.getMenuHelper().setSearchItem(searchItem);
        } else {
            doneItem.setVisible(false);
            searchItem.setVisible(true);
            // Import is offered only when a contacts app exists, because the imported record opens
            // in the contacts app.
            if (activity.getAppSummary().has("contacts")) {
                importItem.setVisible(true);
            } else {
                importItem.setVisible(false);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup parent, Bundle bundle) {
        if (rootView == null) {
            rootView = inflator.inflate(R.layout.customer_contact_fragment, null, false);
            // The host must be an AppReportActivity; most of the methods above read its state.
            activity = (AppReportActivity) getActivity();
            fragmentsByKey = new HashMap<>();
            bindViews();

            setHasOptionsMenu(true);
            setupPager();
            setupTabs();
            setupToolbarNavigation();

            setHasOptionsMenu(true);
            registerSyncIfNeeded();

        } else {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.done) {
            refreshFirstFragment();
        } else if (i == R.id.import_contact) {
            pickContact();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the receiver from both channels it was added to, through the stored context, and
        // then clears the flag.
        if (syncReceiverContext != null) {
            LocalBroadcastManager.getInstance(syncReceiverContext).unregisterReceiver(syncReceiver);
            syncReceiverContext.unregisterReceiver(syncReceiver);
            syncReceiverContext = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }


    /**
     * Builds titles and fragments once, in its constructor, as parallel lists indexed by tab
     * position. getCount follows titles and getItem returns the stored instances.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        Context context;
        JSONArray titles = new JSONArray();
        List<Fragment> fragments = new ArrayList<Fragment>();

        public TabPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
            buildTabs();
        }

        /**
         * Tab order is customers and then contacts, taking whichever of the two exist. For
         * example, both apps with an empty field definition and email enabled give four tabs:
         * customers, contacts, activities and email. A field definition, or no app at all, leaves
         * only the app tabs.
         */
        private void buildTabs() {
            if (activity.getAppSummary() != null) {
                if (activity.getAppSummary().has("contacts") && activity.getAppSummary().has("customers")) {
                    titles.put(activity.getAppSummary().optJSONObject("customers").optString("appname"));
                    titles.put(activity.getAppSummary().optJSONObject("contacts").optString("appname"));

                    fragments.add(createAppFragment("customers"));
                    fragments.add(createAppFragment("contacts"));

                } else if (activity.getAppSummary().has("contacts")) {
                    titles.put(activity.getAppSummary().optJSONObject("contacts").optString("appname"));
                    fragments.add(createAppFragment("contacts"));

                } else if (activity.getAppSummary().has("customers")) {
                    titles.put(activity.getAppSummary().optJSONObject("customers").optString("appname"));

                    fragments.add(createAppFragment("customers"));
                }
                // The timeline and email tabs are added only when there is at least one app tab
                // and no field definition. The email tab also needs the user's profile to enable
                // email.
                if (isRecordEmpty() && titles.length() > 0) {
                    titles.put(CustomerContactFragment.this.getString(R.string.activities));

                    fragments.add(new ActivityTimelineFragment());
                    if (JsonUtils.isEmailEnabled(rootView.getContext(), DialogUtils.getUserProfile(CustomerContactFragment.this.rootView.getContext()))) {
                        titles.put(CustomerContactFragment.this.getString(R.string.email));
                        fragments.add(createEmailFragment());

                    }
                }
            }
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return titles == null ? 0 : titles.length();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.optString(position);
        }

        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);
        }
    }

}
