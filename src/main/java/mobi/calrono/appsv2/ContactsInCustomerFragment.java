/*
 * Shows the contacts stored in the host report page's "contacts" array as a list, and lets the
 * user add one through a picker activity. onCreateView binds the views, reads optional sync data
 * from the arguments, and calls loadContacts. loadContacts turns each stored contact into a
 * display item on a background executor, then gives the list to the adapter and updates the empty
 * view. The add button starts the picker with request code 1. A result code of 1 adds the returned
 * contact to the page, saves the page offline, syncs the returned contacts with the host, reloads
 * the list and notifies the listener.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsInCustomerFragment extends Fragment {
    ImageView emptyView;
    CustomerContactAdapter contactsAdapter;
    FloatingActionButton addButton;
    AppReportActivity host;
    JSONObject syncData;
    ContactsListener listener;

    /**
     * Resolves the three left labels from the summary field config against the raw contact. The
     * top label is also written under "name", so every item has a name without any separate name
     * config.
     */
    private void fillSummaryFields(JSONObject targetItem, JSONObject summaryFields, JSONObject item) {
        FieldValueResolver resolver = new FieldValueResolver("summary_fields");

        Object lefttop = resolver.resolve(summaryFields.optJSONObject("leftTopLbl"), item);
        JsonUtils.put(targetItem, "leftTopLbl", lefttop);
        JsonUtils.put(targetItem, "name", lefttop);
        JsonUtils.put(targetItem, "leftMiddleLbl", resolver.resolve(summaryFields.optJSONObject("leftMiddleLbl"), item));
        JsonUtils.put(targetItem, "leftBottomLbl", resolver.resolve(summaryFields.optJSONObject("leftBottomLbl"), item));
    }

    /**
     * Creates the page's contacts array the first time, so the append below always has an array to
     * add to. It then saves the whole current page under the app id and account id with status
     * "offline".
     */
    private void saveContact(JSONObject item) {
        if (host.getCurrentPage().optJSONArray("contacts") == null) {
            JsonUtils.put(host.getCurrentPage(), "contacts", new JSONArray());
        }
        host.getCurrentPage().optJSONArray("contacts").put(item);

        AppDatabase.getInstance(getContext()).saveReport(host.getAppConfig().optString("_id"), host.getAccountId(), host.getCurrentPage(), "offline");
    }

    /**
     * syncData stays null when no "sync_data" argument was passed, and launchContactPicker then
     * leaves that extra out.
     */
    private void readSyncData() {
        Bundle args = getArguments();
        if (args != null && args.get("sync_data") != null) {
            syncData = JsonUtils.parseObject(args.getString("sync_data"));
        }
    }

    /**
     * Follows contacts, then import_conf_objs, then phone in the app summary, and returns null if
     * either of the first two levels is missing.
     */
    private JSONObject getPhoneImportConf() {
        if (host.getAppSummary().optJSONObject("contacts") != null &&
                host.getAppSummary().optJSONObject("contacts").optJSONObject("import_conf_objs") != null) {
            return host.getAppSummary().optJSONObject("contacts").optJSONObject("import_conf_objs").optJSONObject("phone");
        } else return null;
    }

    /**
     * The resolved value is split on commas, so "111,222" becomes ["111","222"]. A blank value or
     * any exception gives null, and buildContactItems stores that null as the item's phone.
     */
    private JSONArray extractPhones(JSONObject conf, JSONObject contactData) {
        try {

            FieldValueResolver fieldValueResolver = new FieldValueResolver("summary_fields");

            String phoneNumbers = fieldValueResolver.resolve(conf, contactData).toString();
            if (!phoneNumbers.trim().equals("")) {
                return new JSONArray(Arrays.asList(phoneNumbers.split(",")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    private void launchContactPicker() {
        Intent intent = new Intent(host, ContactListActivity.class);
        // Each launch gets a new key, so each picker's working copy is kept apart in
        // PendingObjectStore. The picker receives the key, not the report.
        UUID workingCopyUUID = UUID.randomUUID();
        intent.putExtra("workingCopyUUID", workingCopyUUID.toString());
        // Converting the report to a string and parsing it back gives the picker a separate JSON
        // object, not the host's own instance.
        PendingObjectStore.put(workingCopyUUID, JsonUtils.parseObject(host.getReport().toString()));
        intent.putExtra("accountId", host.getAccountId());

        if (syncData != null) {
            intent.putExtra("sync_data", syncData.toString());
        }

        intent.putExtra("appId", host.getAppConfig().optString("_id"));
        intent.putExtra("summary_fields", host.getAppConfig().optJSONObject("summary_fields").toString());
        // Request code 1 is the value onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    /**
     * Builds one display item for each stored contact, in stored order. Each item holds the
     * thumbnail, the labels, the phone list and the contact's _id; the stored contacts are left
     * unchanged.
     */
    private ArrayList<JSONObject> buildContactItems(JSONObject summaryFields) {
        JSONArray contacts = host.getCurrentPage().optJSONArray("contacts");
        JSONObject phoneConf = getPhoneImportConf();
        JSONArray phones = new JSONArray();

        ArrayList<JSONObject> items = new ArrayList<>();

        if (contacts != null) {
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject item = new JSONObject();

                JSONObject contactItem = contacts.optJSONObject(i);

                putProfilePic(item, summaryFields.optJSONObject("image"), contactItem);
                fillSummaryFields(item, summaryFields, contactItem);
                phones = extractPhones(phoneConf, contactItem);

                JsonUtils.put(item, "phone", phones);

                JsonUtils.put(item, "_id", contactItem.optString("_id"));

                items.add(item);
            }
        }

        return items;
    }

    private void loadContacts() {
        // Nothing is loaded when the host has no contacts summary config, so the adapter keeps
        // whatever items it already has.
        final JSONObject summaryFields = host.getSummaryFields("contacts");

        if (summaryFields != null) {

            new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
                @Override
                protected ArrayList<JSONObject> doInBackground(Void... voids) {
                    return buildContactItems(summaryFields);
                }

                @Override
                protected void onPostExecute(ArrayList<JSONObject> items) {
                    super.onPostExecute(items);
                    // The fragment may have been detached while the background task ran, and in
                    // that case the views are not touched.
                    if (isAdded()) {
                        contactsAdapter.items = items;
                        contactsAdapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private void setupFab() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchContactPicker();
            }
        });
    }

    private void updateEmptyView() {
        // A null adapter, a null list and an empty list all count as empty.
        if (contactsAdapter == null || contactsAdapter.items == null || contactsAdapter.items.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else emptyView.setVisibility(View.GONE);
    }

    /**
     * The resolved image value is parsed as a JSON array, and only the first entry's filepath is
     * used as the thumbnail. With no image config, a blank value or an empty array, the key is not
     * set.
     */
    private void putProfilePic(JSONObject contactItem, JSONObject imageConf, JSONObject contact) {
        if (imageConf != null) {
            FieldValueResolver resolver = new FieldValueResolver("field_copy");

            Object imagesObj = resolver.resolve(imageConf, contact);

            if (imagesObj != null && !imagesObj.toString().trim().equals("")) {
                JSONArray images = JsonUtils.parseArray(imagesObj.toString());

                if (images != null && images.length() > 0) {
                    JsonUtils.put(contactItem, "profile_pic_thumbnail", images.optJSONObject(0).optString("filepath"));
                }
            }
        }
    }

    /**
     * Syncs the given contacts with the host, removes the contact at position through the host,
     * notifies the listener and updates the empty view. The adapter's list is not reloaded here.
     */
    void applyContacts(JSONArray contacts, int position) {
        host.syncContacts(contacts, true);
        host.removeContact(position);

        if (listener != null) {
            listener.onContactsChanged();
        }

        updateEmptyView();
    }

    public void setListener(ContactsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is compared with the literal 1, not with Activity.RESULT_OK.
        if (requestCode == 1 && resultCode == 1) {
            JSONObject responseObj = JsonUtils.parseObject(data.getStringExtra("data"));
            saveContact(responseObj);
            AppDatabase.getInstance(host.getApplicationContext()).saveReport(host.getAppConfig().optString("_id"), host.getAccountId(), host.getCurrentPage(), "offline");
            host.syncContacts(JsonUtils.parseArray(data.getStringExtra("contacts")), false);
            loadContacts();
            if (listener != null) {
                listener.onContactsChanged();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(mobi.calrono.app.fair_exports.R.layout.fragment_contacts_in_customer, container, false);
        // host must be set before readSyncData and loadContacts, because both use it. The cast
        // requires the fragment to be inside an AppReportActivity.
        host = (AppReportActivity) getActivity();
        RecyclerView recyclerView = v.findViewById(mobi.calrono.app.fair_exports.R.id.list);
        addButton = v.findViewById(mobi.calrono.app.fair_exports.R.id.fab_btn);
        emptyView = v.findViewById(mobi.calrono.app.fair_exports.R.id.emptyScreen);
        readSyncData();

        // The adapter is created before loadContacts, so the background result always has an
        // adapter to fill.
        recyclerView.setAdapter(contactsAdapter = new CustomerContactAdapter(this));
        loadContacts();
        setupFab();
        return v;
    }
}
