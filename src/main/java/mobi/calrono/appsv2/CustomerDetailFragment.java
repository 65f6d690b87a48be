/*
 * Shows one record's detail screen, with a profile header filled from the record's values and a
 * tab pager of details, optional contacts, optional email and activities pages, all built once
 * when the view is first created. The host activity supplies the record, the app configuration and
 * the page fields. The fragment's arguments supply the app code, account id, source and sync data
 * that the page factories read. Menu actions either export the record to the device contacts app
 * after a permission check or open an edit form on the host's page stack.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.activityTimeline.ActivityTimelineFragment;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;
import mobi.calrono.appsv2.DetailsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerDetailFragment extends Fragment implements ContactsListener {

  /**
   * Inflated once and kept across view recreations, so the setup in onCreateView runs only on the
   * first call; the pager adapters also read its context.
   */
  View rootView;
  TabLayout tabLayout;
  ViewPager viewPager;
  /**
   * Taken from the "app_code" argument; "customers" selects the pager with a contacts tab, and the
   * value is passed on to the details and email pages.
   */
  public String appCode;
  /**
   * Set only when the "source" argument is present; "newContacts" hides both the edit and export
   * menu items.
   */
  String source;
  private String accountId;
  private View profileSection;
  private TextView nameView;
  private TextView secondaryView;
  private TextView tertiaryView;
  AppReportActivity host;
  /**
   * Holds the contacts page once the contacts pager builds it; this fragment is registered as its
   * listener so the tab count can be refreshed.
   */
  ContactsInCustomerFragment contactsFragment;
  /**
   * Parsed from the "sync_data" argument and forwarded as a string to the contacts page when not
   * null.
   */
  JSONObject syncData;

  /**
   * Appends one phone data row for the contacts insert screen, with its type chosen from the
   * number's position in the record's list.
   */
  private void addPhoneValues(ArrayList<ContentValues> list, String phone, int count) {
    ContentValues values;
    values = new ContentValues();
    values.put(ContactsContract.
        CommonDataKinds.Phone.MIMETYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
    // Positions 0, 1 and 2 map to type codes 1, 2 and 3 (home, mobile and work in
    // ContactsContract); position 3 and later become TYPE_OTHER.
    int type = count >= 3 ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER : count + 1;
    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
    list.add(values);
  }

  /**
   * Appends one email data row; the type again follows the address's position in the list.
   */
  private void addEmailValues(ArrayList<ContentValues> list, String email, int count) {
    ContentValues values;
    values = new ContentValues();
    values.put(ContactsContract.
        CommonDataKinds.Email.MIMETYPE,
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
    values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
    // Positions 0 and 1 give codes 1 and 2 (home and work); any later address is TYPE_OTHER, so a
    // third email at position 2 is saved as other.
    int type = count >= 2 ? ContactsContract.CommonDataKinds.Email.TYPE_OTHER : count + 1;
    values.put(ContactsContract.CommonDataKinds.Email.TYPE, type);
    list.add(values);
  }

  /**
   * Builds the activities page, keyed by the host's app id and the record's _id.
   */
  private ActivityTimelineFragment createActivityFragment() {
    ActivityTimelineFragment fragment1 = new ActivityTimelineFragment();
    Bundle bundle = new Bundle();
    bundle.putString("appId",host.getAppId());
    bundle.putString("_id",host.getRecord().optString("_id"));
    fragment1.setArguments(bundle);
    return fragment1;
  }

  /**
   * Picks the tab set: only the "customers" app code gets a contacts tab, and any other code,
   * including "contacts", gets details, email and activities. appCode must already be set by
   * readArguments.
   */
  private FragmentStatePagerAdapter createPagerAdapter()
  {
    if (appCode.equals("customers"))
    {
      return new ContactsPagerAdapter(host.getApplicationContext(),getChildFragmentManager());
    }
    return new DetailsPagerAdapter(host.getApplicationContext(),getChildFragmentManager());
  }

  /**
   * Returns the contacts count in brackets for the tab title, for example "(4)" when the record
   * values hold a contacts array of four, or an empty string when there is no such array.
   */
  private String contactsCountSuffix()
  {
    String contactsCount = "";
    if (host.getRecordValues().optJSONArray("contacts") != null) {
      contactsCount = "("+host.getRecordValues().optJSONArray("contacts").length()+")";
    }
    return contactsCount;
  }

  /**
   * Builds the details page from the app code, the host app id and the record _id.
   */
  private DetailsFragment createDetailsFragment() {
    DetailsFragment fragment2 = new DetailsFragment();
    Bundle bundle1 = new Bundle();
    bundle1.putString("app_code",appCode);
    bundle1.putString("appId",host.getAppId());
    bundle1.putString("_id",host.getRecord().optString("_id"));
    fragment2.setArguments(bundle1);
    return fragment2;
  }

  /**
   * Builds the email page. The app ids go in as a one-element JSON array string and the host's
   * account details as a JSON string, so the receiving page has to parse both back.
   */
  private EmailFragment createEmailFragment() {
    EmailFragment emailsFragment = new EmailFragment();
    Bundle bundle = new Bundle();
    bundle.putString("accountId",accountId);
    bundle.putString("app_code",appCode);
    bundle.putString("_id",host.getRecord().optString("_id"));
    JSONArray appIds = new JSONArray();
    appIds.put(host.getAppId());
    bundle.putString("app_ids",appIds.toString());
    bundle.putString("accountDetailsDto",host.accountDetails.toString());
    emailsFragment.setArguments(bundle);
    return emailsFragment;
  }

  /**
   * Builds the contacts page and keeps it in contactsFragment; registering this fragment as the
   * listener is what lets onContactsChanged update the tab title.
   */
  private ContactsInCustomerFragment createContactsFragment()  {
    contactsFragment = new ContactsInCustomerFragment();
    contactsFragment.setListener(this);
    Bundle bundle = new Bundle();
    if (syncData != null) {
      bundle.putString("sync_data", syncData.toString());
    }
    contactsFragment.setArguments(bundle);
    return contactsFragment;
  }

  /**
   * Pager for records without a contacts tab. All pages are created eagerly in the constructor,
   * and titles and fragments are filled in the same order so that one index picks the matching
   * pair.
   */
  class DetailsPagerAdapter extends FragmentStatePagerAdapter {

    JSONArray titles = new JSONArray();
    Context context;
    List<Fragment> fragments = new ArrayList<>();

    public DetailsPagerAdapter(Context context, FragmentManager fm) {
      super(fm);
      this.context = context;
      addPages();
    }

    private void addPages()
    {
      // DETAILS
      titles.put(getString(R.string.details_lbl));
      fragments.add(createDetailsFragment());
      // Emails
      if (JsonUtils.canSendEmail(rootView.getContext(), accountId)) {
        titles.put(getString(R.string.email));
        fragments.add(createEmailFragment());
      }

      // ACTIVITIES
      titles.put(getString(R.string.activities));
      fragments.add(createActivityFragment());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
      // The count comes from titles, which gets exactly one entry for each fragment added in
      // addPages.
      return titles == null? 0 : titles.length();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles.optString(position);
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the prebuilt instance rather than a new one, so the same fragment object backs its
      // position for the adapter's whole life.
      return fragments.get(position);
    }

  }

  /**
   * Pager for the "customers" app code: details at index 0 and contacts at index 1, which
   * updateContactsTitle relies on, followed by the optional email tab and then activities.
   */
  class ContactsPagerAdapter extends FragmentStatePagerAdapter {

    JSONArray titles = new JSONArray();
    Context context;
    List<Fragment> fragments = new ArrayList<>();

    ContactsPagerAdapter(Context context, FragmentManager fm) {
      super(fm);
      this.context = context;
      addPages();
    }

    private void addPages()
    {
      // DETAILS
      titles.put(getString(R.string.details_lbl));
      fragments.add(createDetailsFragment());
      // CONTACTS
      titles.put(getString(R.string.contacts) +contactsCountSuffix());
      // The contacts title above carries the count suffix as it was at build time; later changes
      // reach the tab only through updateContactsTitle.
      fragments.add(createContactsFragment());
      // Emails
      if (JsonUtils.canSendEmail(rootView.getContext(), accountId)) {
        titles.put(getString(R.string.email));
        fragments.add(createEmailFragment());
      }
      // ACTIVITIES
      titles.put(getString(R.string.activities));
      fragments.add(createActivityFragment());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
      return titles == null? 0 : titles.length();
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


  /**
   * Reads the fragment arguments; getArguments must return a bundle, since its methods are called
   * on it directly.
   */
  private void readArguments() {
    Bundle bundle = getArguments();
    appCode = bundle.getString("app_code");
    accountId = bundle.getString("accountId");
    // When the "source" argument is absent, source keeps its previous value.
    if (bundle.getString("source") != null) {
      source = bundle.getString("source");
    }
    syncData = JsonUtils.parseObject(bundle.getString("sync_data"));

  }


  /**
   * Export runs straight away when READ_CONTACTS is already granted. Otherwise the system dialog
   * is shown, and the export continues in onRequestPermissionsResult under request code 179, which
   * must match the check there.
   */
  private void requestContactsAccess() {
    int permissionCheck = ContextCompat.checkSelfPermission(host,
        Manifest.permission.READ_CONTACTS);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      requestPermissions(
          new String[]{Manifest.permission.READ_CONTACTS},
          179);
    } else {
      exportToContacts();
    }
  }

  private void bindViews() {
    // The host must be an AppReportActivity; every later step uses its record, config or page
    // stack.
    host = (AppReportActivity) getActivity();
    profileSection = rootView.findViewById(R.id.profileSection);
    nameView = (TextView) rootView.findViewById(R.id.field1);
    secondaryView= (TextView) rootView.findViewById(R.id.field2);
    tertiaryView= (TextView) rootView.findViewById(R.id.field3);
    tabLayout = (TabLayout) rootView.findViewById(R.id.tab);
    viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
  }

  private void setupTabs() {
    FragmentStatePagerAdapter pagerAdapter = createPagerAdapter();
    // Keeping up to three pages alive on each side of the current one means all of the at most
    // four tabs stay created while switching.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setAdapter(pagerAdapter);
    tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));
    // setupWithViewPager builds the tabs from the adapter's page titles, so the adapter has to be
    // set first.
    tabLayout.setupWithViewPager(viewPager);
  }

  /**
   * Fills the header from the record section named by section._id. Text fields at positions 1, 2
   * and 3 of the field list go to the name, second and third lines. A media field's first file
   * path becomes the thumbnail, and a later media field overwrites an earlier one. Only the name
   * and the thumbnail are gathered into the profile object passed to
   * DialogUtils.bindProfileSection.
   */
  private void bindProfileFields(JSONObject parent, JSONObject section, JSONArray fields)
  {
    JSONObject profile = new JSONObject();
    for (int i = 0; i < fields.length(); i++) {
      JSONObject field = fields.optJSONObject(i);
      if (field.optString("type").equals("text")) {
        // The position is the loop index, not a count of text fields. A text field at index 0 or
        // past 3 is ignored, and a non-text field at index 1 leaves the name line unchanged.
        switch (i) {
          case 1:
            if (parent.optJSONObject(section.optString("_id")) != null)
            {
              String name = parent.optJSONObject(section.optString("_id")).optString(field.optString("_id"));
              nameView.setText(name);
              JsonUtils.putValue(profile, "name", name);
            }
            break;
          case 2:
            if (parent.optJSONObject(section.optString("_id")) != null) {
              secondaryView.setText(parent.optJSONObject(section.optString("_id")).optString(field.optString("_id")));
            }
            break;
          case 3:
            if (parent.optJSONObject(section.optString("_id")) != null) {
              tertiaryView.setText(parent.optJSONObject(section.optString("_id")).optString(field.optString("_id")));
            }
            break;
          default:
            break;
        }
      } else if (field.optString("type").equals("media")) {
        // Each step is checked, so a missing section, a missing array or an empty array simply
        // leaves the thumbnail unset.
        if (parent.optJSONObject(section.optString("_id")) != null // media
            && parent.optJSONObject(section.optString("_id")).optJSONArray(field.optString("_id")) != null // media array
            && parent.optJSONObject(section.optString("_id")).optJSONArray(field.optString("_id")).optJSONObject(0) != null) {
          String filePath = parent.optJSONObject(section.optString("_id")).optJSONArray(field.optString("_id")).optJSONObject(0).optString("filepath");
          JsonUtils.putValue(profile, "profile_pic_thumbnail", filePath);
        }
      }
    }
    DialogUtils.bindProfileSection(profileSection, profile);
  }

  /**
   * Scans the host app's field list for the first composite entry whose headerType is "customers"
   * or "contacts", then fills the header from the record values using the fields of that entry's
   * linked page. The break ignores later matches. With no field list or no match, the header is
   * not bound.
   */
  private void setupDataSource() {
    JSONArray reportLinks = host.getAppFields(host.appCode);
    if (reportLinks != null) {
      for (int i = 0; i < reportLinks.length(); i++) {
        JSONObject link = reportLinks.optJSONObject(i);
        if (link.optString("type").equals("composite")) {
          if (link.optString("headerType").equals("customers") || link.optString("headerType").equals("contacts")) {
            JSONObject parent = host.getRecordValues();
            JSONArray customerFields = host.getPageFields(link.optString("linked_page"));
            bindProfileFields(parent, link, customerFields);
            break;
          }
        }
      }
    }
  }

  /**
   * Opens the system contact insert screen prefilled from the record. Each import_conf value is a
   * record key and a sub-key joined by a dot. For example, firstname "info.first" and lastname
   * "info.last" give a name made of the record's info.first and info.last joined by a space; the
   * first name's key also picks the object the last name is read from. Phone and email keys name
   * record objects whose "data" array holds the values.
   */
  void exportToContacts() {
      JSONObject importConf = host.getAppConfig().optJSONObject("import_conf");
      String phoneNumberKey = importConf.optString("phone");
      String emailKey = importConf.optString("email");
      String firstName = importConf.optString("firstname").split("\\.")[0];
      String firstNameP = importConf.optString("firstname").split("\\.")[1];
      String lastNameP = importConf.optString("lastname").split("\\.")[1];
      String imageP = importConf.optString("image").split("\\.")[1];

      Intent intent = new Intent(Intent.ACTION_INSERT);
      intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
      // The name is set only when the record has the first name's key.
      if (host.getRecordValues().has(firstName)) {
        intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, host.getRecordValues().optJSONObject(firstName).optString(firstNameP)+" "+host.getRecordValues().optJSONObject(firstName).optString(lastNameP));
      }
      ArrayList<ContentValues> data = new ArrayList<ContentValues>();
      if (host.getRecordValues().has(phoneNumberKey)) {
        JSONArray phones = host.getRecordValues().optJSONObject(phoneNumberKey).optJSONArray("data");
        for (int i = 0,len = phones.length(); i < len; i++) {
          addPhoneValues(data,phones.optString(i),i);
        }
      }
      if (host.getRecordValues().has(emailKey)) {
        JSONArray emails = host.getRecordValues().optJSONObject(emailKey).optJSONArray("data");
        for (int i = 0, len = emails.length(); i < len; i++) {
          addEmailValues(data,emails.optString(i),i);
        }
      }
      // The data extra is added only when at least one phone or email row was built.
      if (!data.isEmpty()) {
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
      }
      host.startActivity(intent);
  }

  /**
   * Switches the host to edit mode and pushes a copy of page 0, made by serialising it and parsing
   * it again, onto the page stack. It then replaces the host's layout container with a form page
   * for the app's linked page.
   */
  public void openEditFragment() {
      host.isEditable = true;
      host.pageStack.add(JsonUtils.parseObject(host.pageStack.get(0).toString()));
      Bundle args = new Bundle();
      args.putBoolean("firstPage", true);
      args.putBoolean("editContact",true);
      args.putString("mode","edit");
      args.putString("fieldId",host.getAppConfig().optString("linked_page"));
      Fragment fragment = new FormPageFragment();
      FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
      fragment.setArguments(args);
      // The target fragment is forwarded with request code 12, so the form reports to the same
      // target this screen has.
      if (getTargetFragment() != null) {
        fragment.setTargetFragment(getTargetFragment(),12);
      }
      ft.replace(R.id.layout, fragment, "appPage");
      // Adding the transaction to the back stack lets back navigation return to this detail
      // screen.
      ft.addToBackStack(ApiConfig.APP_BACK_STACK);
      ft.commit();
  }

  @Override
  public void onContactsChanged() {
    updateContactsTitle();
  }

  /**
   * Rewrites the title of tab 1 with the current contacts count. Any failure, such as a missing
   * tab, is caught and printed rather than thrown.
   */
  void updateContactsTitle() {
    try {
      TabLayout.Tab tabItem;
      tabItem = tabLayout.getTabAt(1);
      tabItem.setText(getString(R.string.contacts)+contactsCountSuffix());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.customer_details,menu);
    host.getToolbar().setMenu(menu);
    host.getToolbar().setNavigationIcon(ContextCompat.getDrawable(host,R.drawable.ic_toolbar_close));
    // Edit is shown only to the record's owner, matched by userId, or when the app config has
    // app_admin set.
    if (host.getRecord().optString("userId").equals(host.getUserId()) || host.getAppConfig().optBoolean("app_admin")) {
      menu.findItem(R.id.edit).setVisible(true);
    } else {
      menu.findItem(R.id.edit).setVisible(false);
    }
    if (host.appCode.equals("contacts")) {
      host.getTitleBar().setTitle(getString(R.string.contacts));
      menu.findItem(R.id.export).setVisible(true);
    } else if (host.appCode.equals("customers")) {
      menu.findItem(R.id.export).setVisible(false);
      host.getTitleBar().setTitle(getString(R.string.customers));
    }
    // Checked last, so a "newContacts" source hides edit and export whatever the earlier rules
    // set.
    if (source != null && source.equals("newContacts")) {
      menu.findItem(R.id.edit).setVisible(false);
      menu.findItem(R.id.export).setVisible(false);
    }
    // The close icon runs the host's back handling rather than popping this fragment directly.
    host.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        host.handleBackPress();
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.customer_detail_fragment, null, false);
      // The order matters. bindViews sets host, which the next lines use, and readArguments
      // supplies appCode, accountId and syncData before setupTabs builds pages from them.
      bindViews();
      setHasOptionsMenu(true);
      host.pendingReport = host.getAppConfig().optJSONObject("contacts_summary_fields");
      readArguments();
      setupDataSource();
      setupTabs();
    }
    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Any item other than export or edit finishes the host activity.
    int itemId = item.getItemId();
    if (itemId == R.id.export) {
      requestContactsAccess();
    } else if (itemId == R.id.edit) {
      openEditFragment();
    } else {
      host.finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    // Only the first grant result is checked, matching the single permission requested.
    if (grantResults.length > 0) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED
      && requestCode == 179)
      {
        exportToContacts();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Hides the soft keyboard when this screen resumes, using the window token of whichever view
    // has focus; with no focused view, nothing is done.
    View view = host.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager)host.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }


}
