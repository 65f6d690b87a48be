/*
 * Lets the user pick one contact to attach to a report being edited, then returns that contact to
 * the caller. The report's working copy arrives through PendingObjectStore or the saved-state
 * bundle. The ids in its "contacts" array mark contacts that cannot be picked again. Contacts come
 * from a ContactSearcher: a fresh search replaces the adapter's items whenever the toolbar search
 * text changes, and scrolling near the end appends the next page after the last loaded id.
 * Choosing a new contact saves it through AppDatabase and finishes with result code 1.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import java.util.HashSet;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.db.AppLoader;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.search.ContactSearcher;
import mobi.calrono.appsv2.search.ContactsListener;
import mobi.calrono.appsv2.search.DefaultReportSearchRequest;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListActivity extends AppReportActivity {

	ListView listView;
	String reportId;
	String accountId;
	String appId2;
	AppDatabase reportService;

	JSONObject summaryFields;

	ContactSearcher contactSearcher;

	EditText searchField;

	Handler handler = new Handler();

	ContactListAdapter adapter;

	JSONObject contactAppInfo;

	String reportKey = "";

	JSONObject workingCopy;

	/**
	 * The after-id of the last page request. The scroll listener skips a request with the same id,
	 * and a fresh search resets it to null so paging can start again.
	 */
	String pagedAfterId;

	/**
	 * Ids of contacts already in the working copy's "contacts" array, filled once in onCreate;
	 * picking one of these only shows a toast.
	 */
	public HashSet<String> addedContactIds = new HashSet<String>();

	private TextWatcher searchWatcher = new TextWatcher() {
		Runnable searchTask = new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					// Cancels the searcher's current request before starting a new search from the
					// first page.
					if (contactSearcher != null) {
						contactSearcher.cancel();
					}
					loadContacts();
				} catch (Exception e) {
					Log.e(ApiConfig.DEBUG_TAG, e.getMessage());
				}
			}
		};

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Each text change drops any search still queued on the handler and queues a new one,
			// so the list follows the latest text.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(searchTask, 0);
		}
	};

	/**
	 * Removes the "contacts" entry from the working copy and merges the picked contact in under
	 * reportKey via JsonUtils.addEntry. It then passes the contact to saveReport with the contact
	 * app's _id, the account and the "offline" argument.
	 */
	private void saveContact(JSONObject contact) {

		workingCopy.remove("contacts");
		JsonUtils.addEntry(contact, this.reportKey, workingCopy);

		reportService.saveReport(getAppConfig().optString("_id"), accountId,contact,"offline");
	}


	/**
	 * Searches from the first page with no after-id, using the trimmed search text, or an empty
	 * string before the menu has created the search field; the results replace the adapter's items
	 * rather than appending to them.
	 */
	private void loadContacts() {


		contactSearcher.search(contactAppInfo,new JSONObject(), searchField==null?"":searchField.getText().toString().trim(), null, null, null,null,
				new ContactsListener() {

					@Override
					public void onContactsLoaded(JSONArray contacts) {
						adapter.items=contacts;
						pagedAfterId = null;
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onSearchError() {
					}
				});

	}

	/**
	 * Dereferences workingCopy without a null check, so a working copy must have been taken from
	 * PendingObjectStore or restored from saved state before this runs.
	 */
	private void readIntentExtras(){
		// Prefers the working copy's _id and falls back to temporary_report_id when _id is absent
		// or empty.
		if (!this.workingCopy.optString("_id").equals("")) {
			reportId = this.workingCopy.optString("_id");
		} else {
			reportId = this.workingCopy
					.optString("temporary_report_id");
		}


		accountId = getIntent().getStringExtra(
				"accountId");

		reportId = getIntent().getStringExtra(
				"reportId");

		appId2 = getIntent()
				.getStringExtra("appId");
	}


	/**
	 * Id of the last loaded contact, used as the after-id for the next page; the scroll listener
	 * checks that items is non-empty before calling this.
	 */
	private String lastContactId(){
		if(this.adapter!=null && this.adapter.items!=null){
			return this.adapter.items.optJSONObject(this.adapter.items.length()-1).optString("_id");
		}
		return null;
	}

	private boolean isContactAdded(String contactId){
		if(this.addedContactIds!=null && this.addedContactIds.contains(contactId)){
			return true;
		}
		return false;
	}

	private void loadAddedContacts(){
		if(this.workingCopy!=null){
			JSONArray oldContacts = this.workingCopy.optJSONArray("contacts");
			if(oldContacts!=null){
				for (int i=0;i<oldContacts.length();i++){
					this.addedContactIds.add(oldContacts.optJSONObject(i).optString("_id"));
				}
			}
		}
	}

	private void setupScrollPaging(){
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView bsListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when exactly three rows remain below the last visible one, e.g. 50 rows,
				// first visible 40, 7 visible: 40 + 7 = 47 = 50 - 3.
				if(adapter!=null && adapter.items!=null && adapter.items.length()>0 && (firstVisibleItem+visibleItemCount)==totalItemCount-3){
					String afterId = lastContactId();
					// Comparing with pagedAfterId stops repeated scroll events at the same
					// position from requesting the same page twice.
					if(contactSearcher!=null && !afterId.equals(pagedAfterId)){
						pagedAfterId = afterId;
						contactSearcher.search(contactAppInfo, new JSONObject(), searchField == null ? null : searchField.getText().toString(), null, null, null,afterId, new ContactsListener() {

							@Override
							public void onContactsLoaded(JSONArray contacts) {
								// A next page is appended to the existing items; a null page
								// leaves the list unchanged.
								if ((adapter.items == null))
									adapter.items = contacts;
								else {
									if (contacts != null)
										for (int i = 0; i < contacts.length(); i++) {
											adapter.items.put(contacts.optJSONObject(i));
										}
								}

								adapter.notifyDataSetChanged();


							}

							@Override
							public void onSearchError() {
							}
						});
					}
				}
			}
		});
	}

	void initViews(){
		listView = (ListView) findViewById(R.id.listView1);
		this.toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
	}


	/**
	 * Order matters here. The working copy must be in place before loadAddedContacts and
	 * readIntentExtras, and accountId must be read before the contact app is loaded. The adapter
	 * and contactSearcher must exist before loadContacts runs, because it uses both without null
	 * checks. If the contact app cannot be loaded or has no config, a toast is shown and the
	 * activity finishes early.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		initViews();
		String workingCopyUUID = getIntent().getStringExtra(
				"workingCopyUUID");
		if (savedInstanceState != null && savedInstanceState.containsKey("workingCopy")) {
			try {
				this.workingCopy = new JSONObject(savedInstanceState.getString("workingCopy"));
			} catch (JSONException e) {
				Log.e(ApiConfig.DEBUG_TAG, e.getMessage());
			}
		} else {
			this.workingCopy = (JSONObject) PendingObjectStore
					.take(workingCopyUUID);
		}
		loadAddedContacts();

		readIntentExtras();



		reportService = AppDatabase.getInstance(getApplicationContext());


		final AppLoader localReports = new AppLoader(this);

		setReportEntry( localReports.loadApp(
				"582c3594d517f006dd6ff482", accountId));

		if(getReportEntry() == null){
			Toast.makeText(getApplicationContext(),R.string.contact_app_not_istalled,Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setAppConfig(getReportEntry().getJson());
		contactAppInfo = reportService.getAppInfo(this.getReportEntry().getJson().optString("_id"),accountId);

		if (getAppConfig() == null) {
			Toast.makeText(getApplicationContext(),R.string.contact_app_not_istalled,Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		this.summaryFields = this.getAppConfig().optJSONObject(
				"summary_fields");

		adapter = new ContactListAdapter(this,
				this.summaryFields);
		listView.setAdapter(adapter);
		contactSearcher = new DefaultReportSearchRequest(this.getApplicationContext(),accountId);
		loadContacts();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int itemPosition,
									long arg3) {
				// A contact already in the working copy only triggers a toast. Otherwise the
				// contact is saved and returned as the "data" JSON string plus a one-element
				// "contacts" id array, with result code 1.
				if(!isContactAdded(adapter.items.optJSONObject(itemPosition).optString("_id"))) {
					JSONArray selectedContactIds = new JSONArray();
					selectedContactIds.put(adapter.items.optJSONObject(itemPosition).optString("_id"));

					saveContact(adapter.items.optJSONObject(itemPosition));


					Intent data = new Intent();
					data.putExtra("data", adapter.items.optJSONObject(itemPosition).toString());
					data.putExtra("contacts", selectedContactIds.toString());

					setResult(1, data);
					finish();
				}else {
					Toast.makeText(getApplicationContext(),R.string.contact_already_added,Toast.LENGTH_LONG).show();
				}
			}

		});
		setupScrollPaging();

	}


	/**
	 * Stores the working copy as a JSON string, so a recreated activity rebuilds it from the
	 * bundle instead of taking it from PendingObjectStore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.workingCopy != null) {
			outState.putString("workingCopy", this.workingCopy.toString());
		}
	}

	/**
	 * The search field exists only once this menu is built, so earlier searches run with empty
	 * text; the watcher is attached to the SearchView's inner text field.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.toolbar_search, menu);
		AppTheme theme = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
		toolbarController = new ToolbarController(toolbar, theme);
		MenuItem item = menu.findItem(R.id.action_search);
		toolbarController.tintMenu(menu);
		applyThemeColor(theme.primaryColor);


		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		if (searchView != null) {

			toolbarController.tintMenuItem(item);
			searchField = searchView
					.findViewById(R.id.search_src_text);
			if (searchField != null) {
				searchField.setHint(getString(R.string.search));
				searchField.addTextChangedListener(this.searchWatcher);
			}
			toolbarController.tintMenuItem(item);
		}

		toolbar.setTitle(getApplicationContext().getString(R.string.contacts));
		toolbar.setNavigationIcon(ContextCompat.getDrawable(this.getApplicationContext(),R.drawable.ic_back));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		return true;
	}



}
