/*
 * Searches stored reports for one app and shows the matches in a paged list. onCreate binds the
 * views and reads the intent extras, then loads the process definition and its report JSON on a
 * background thread. Only after that load does it create the result mapper and adapter and attach
 * the text watcher and listeners, so no search can start before they exist. Typing is debounced
 * into loadReports(false), which replaces the list, while scrolling to the end calls
 * loadReports(true), which appends the page after the last report id. Tapping a row passes its
 * full report to a display screen, and an update reported back starts a fresh search.
 */
package mobi.calrono.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;

import mobi.calrono.app.base.ReportDataProvider;
import mobi.calrono.app.stages.ProcessDefinition;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.db.AppLoader;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.ItemActionListener;
import mobi.calrono.appsv2.QRCodeScannerActivity;
import mobi.calrono.appsv2.ReportListAdapter;
import mobi.calrono.appsv2.search.ContactSearcher;
import mobi.calrono.appsv2.search.ContactsListener;
import mobi.calrono.appsv2.search.DefaultReportSearchRequest;
import mobi.calrono.appsv2.data.ReportRepository;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineReportSearchActivity extends BaseActivity implements ReportDataProvider, ItemActionListener {

	/**
	 * Request codes that tell the two screens apart when their results come back in
	 * onActivityResult.
	 */
	static private int QR_REQUEST_CODE = 1;
	static private int REPORT_REQUEST_CODE = 2;
	private ProcessDefinition reportData;
	TextView infoText;
	TextView addInfoText;
	public LinearLayout emptyListLayout;
	RecyclerView searchList;
	AppDatabase reportStore;
	JSONObject reportJson;
	ContactSearcher searchRequest;
	ReportRepository resultMapper;
	ReportListAdapter reportAdapter;
	ImageView emptyImage;
	String appId;
	EditText searchInput;
	ProgressBar progressBar;
	Handler handler = new Handler();
	
	/**
	 * Set by loadReports and cleared by either search callback; the scroll listener checks it so
	 * it does not start a second page request while one is pending.
	 */
	boolean loading = false;
	/**
	 * Set when a search returns a null or empty page and cleared by any non-empty page, so
	 * scrolling stops asking for pages once the results run out.
	 */
	protected boolean endReached = false;
	
	private JSONObject filters;
	ImageView qrScannerButton;
	boolean qrScanned;
	ImageView searchIcon;
	ImageView clearIcon;
	ImageView backButton;
	RelativeLayout titleBar;
	String linkedPage;
	LinearLayoutManager layoutManager;
	private JSONObject userDetails;
	
	private void readIntentExtras() {
		appId = getIntent().getStringExtra("appId");
		filters = JsonUtils.parseJsonObject(getIntent().getStringExtra("filters"));
		linkedPage = getIntent().getStringExtra("linked_page");
		userDetails = JsonUtils.parseJsonObject(getIntent().getStringExtra("userDetails"));
	}
	
	/**
	 * Paging cursor: the _id of the last item in the adapter. With an empty list it returns null,
	 * so an append then asks for the same first page as a fresh search.
	 */
	private String lastReportId() {
		if (reportAdapter.items != null &&
				reportAdapter.items.size() > 0) {
			return reportAdapter.items.get(reportAdapter.items.size() - 1).optString("_id");
		} else {
			return null;
		}
		
	}
	private void bindViews() {
		emptyListLayout = findViewById(R.id.empty_list_layout);
		emptyImage = findViewById(R.id.emptyImage);
		qrScannerButton = findViewById(R.id.qrScanner);
		infoText = findViewById(R.id.info);
		addInfoText = findViewById(R.id.addInfo);
		searchList = findViewById(R.id.searchList);
		layoutManager = new LinearLayoutManager(this);
		searchList.setLayoutManager(layoutManager);
	    searchIcon = findViewById(R.id.ivSearch);
	    clearIcon = findViewById(R.id.ivClose);
	    backButton = findViewById(R.id.ivBackButton);
		searchInput = findViewById(R.id.search);
		progressBar = findViewById(R.id.progressBar1);
		titleBar = findViewById(R.id.titleBar);
		// Focuses the search box so the user can type at once.
		searchInput.requestFocus();
		
	}
	
	private void showSearchHint() {
		emptyListLayout.setVisibility(View.VISIBLE);
		emptyImage.setVisibility(View.GONE);
		infoText.setText(R.string.search_info);
		addInfoText.setText("");
	}
	
	private void setListeners() {
		clearIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.setText("");
				clearIcon.setVisibility(View.INVISIBLE);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		qrScannerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(OfflineReportSearchActivity.this, QRCodeScannerActivity.class), QR_REQUEST_CODE);
			}
		});
	
		searchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Example: with 20 items and index 19 last visible, 20 <= 19 + 1 holds and the
				// next page is requested.
				int totalItemCount = layoutManager.getItemCount();
				int lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition();
				// Load the next page once the end of the list is visible
				if (!loading && !endReached && totalItemCount <= lastVisibleItemIndex + 1) {
					loading = true;
					loadReports(true);
				}
			}
		});
	}
	

	/**
	 * Chooses the empty-state view: the search hint when there are no items and the query is
	 * blank, the not-found view when there are no items for a non-blank query, and no empty view
	 * when there are items.
	 */
	private void updateEmptyState() {
		if ((reportAdapter.items == null || reportAdapter.items.size() == 0) && 
				searchInput.getText().toString().trim().equals("")) {
			showSearchHint();
			
		} else if ((reportAdapter.items == null || reportAdapter.items.size() == 0)) {
			showNotFound();
		} else {
			emptyListLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public ProcessDefinition getReportData() {
		return reportData;
	}
	
	/**
	 * Reads titleBar, backButton and searchInput, so it has to run after bindViews.
	 */
	public void applyTheme() {
		AppTheme themeColors = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
		setStatusBarColor(themeColors.statusBarColor);
        titleBar.setBackgroundColor(themeColors.backgroundColor);
        findViewById(R.id.searchParentLayout).setBackgroundColor(themeColors.backgroundColor);
        findViewById(R.id.line1).setBackgroundColor(themeColors.dividerColor);
        findViewById(R.id.line2).setBackgroundColor(themeColors.dividerColor);
        findViewById(R.id.line3).setBackgroundColor(themeColors.dividerColor);
        ((ImageView)findViewById(R.id.ivClose)).setColorFilter(themeColors.dividerColor);
        ((ImageView)findViewById(R.id.ivSearch)).setColorFilter(themeColors.dividerColor);
        backButton.setColorFilter(themeColors.iconColor);
		searchInput.setHintTextColor(themeColors.dividerColor);
        searchInput.setTextColor(themeColors.textColor);
        // The cursor drawable is only reachable through the hidden TextView field
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            // If the field lookup or write fails, the exception is swallowed and the cursor keeps
            // its default drawable.
            f.set(searchInput, themeColors.cursorDrawableRes);
        } catch (Exception ignored) {
        }
	}
	
	private TextWatcher searchWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s != null ) {
				// Debounce: search only after typing pauses for 300 ms
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(searchRunnable, 300);
				// The clear icon appears only when the text has non-blank characters; whitespace
				// alone keeps it hidden.
				if (s.toString().trim().length() > 0) {
					clearIcon.setVisibility(View.VISIBLE);
				} else {
					clearIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.v("test", start + "  " + count + "  " + after);
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
		// Cancels any request still in flight before starting a replacing search, so an older
		// query's results are less likely to overwrite the newer ones. Any exception is logged,
		// not thrown.
		Runnable searchRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (searchRequest != null) {
						searchRequest.cancel();
					}
					loadReports(false);
				} catch (Exception ex) {
					Log.e("IOException", ex.getMessage());
				}


			}
		};
	};
	
	/**
	 * A new page (append) sends lastReportId() as the cursor; a new query sends null and starts
	 * from the first page. Both pass the current text of searchInput.
	 */
	public void loadReports(boolean append) {
		loading = true;
		searchRequest.search(reportJson, null, searchInput.getText().toString(),
				null, null, null, append ? lastReportId() : null, new ContactsListener() {
		@Override
		public void onResults(JSONArray reports) {
			if (append) {
				if (reports != null) {
					// A null page adds nothing to the list but still counts as the end below.
					reportAdapter.items.addAll(resultMapper.toReportItems(reports));
				}
				
			} else {
				// A new query swaps in a new list instead of clearing the old one in place.
				reportAdapter.items = resultMapper.toReportItems(reports);
			}
			reportAdapter.notifyDataSetChanged();
			loading = false;
			// Example: a page of 0 reports sets endReached to true, and the scroll listener then
			// stops loading; any later page with at least one report sets it back to false.
			if (reports == null || reports.length() == 0) {
				endReached = true;
			} else {
				endReached = false;
			}
			updateEmptyState();
		}
		@Override
		public void onFailure() {
			// On failure, items and endReached stay as they were, so the next scroll to the end
			// tries the same page again.
			loading = false;
		}
	});
	}
	
	public void showNotFound() {
		emptyListLayout.setVisibility(View.VISIBLE);
		emptyImage.setVisibility(View.VISIBLE);
		emptyImage.setImageResource(R.drawable.search_vector);
		infoText.setText(R.string.result_not_found);
		addInfoText.setText(R.string.empty_search_report);
	}
	
	@Override
	public void onItemClick(View view, int position) {
		JSONObject report = reportAdapter.items.get(position);
		Intent intent = new Intent(this, AppFieldDisplyActivity.class);
		// The full report is stored under a random UUID, and only the key goes into the intent;
		// the display screen reads the report back with that key.
		UUID workingCopyUUID = UUID.randomUUID();
		intent.putExtra("workingCopyUUID", workingCopyUUID.toString());
		PendingObjectStore.put(workingCopyUUID,
				report.optJSONObject("full_report"));
		intent.putExtra("search", true);
		intent.putExtra("appId", appId);
		intent.putExtra("app_name", getIntent().getStringExtra("app_name"));
		startActivityForResult(intent, REPORT_REQUEST_CODE);
	}
	
	@Override
	public void onItemLongClick(View view, int position) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == QR_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String code = data.getStringExtra("qrCode");
					if (code != null) {
						qrScanned = true;
						// Setting the text fires searchWatcher, which runs a debounced search for
						// the scanned code. The selection then puts the cursor after it.
						searchInput.setText(code);
						searchInput.setSelection(code.length());
					}
				}
			} 
		} else if (requestCode == REPORT_REQUEST_CODE) {
			if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("reportUpdated", false)) {
				// Clears the list and endReached, then searches again for the current text so the
				// list shows the updated report.
				reportAdapter.items = new ArrayList<JSONObject>();
				reportAdapter.notifyDataSetChanged();
				endReached = false;
				loadReports(false);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_report_search);
		bindViews();
		readIntentExtras();
		applyTheme();
		reportStore = AppDatabase.getInstance(
				getApplicationContext());
		searchRequest = new DefaultReportSearchRequest(getApplicationContext(), getAccountId());
		// The process definition and report JSON are loaded off the main thread. onPostExecute
		// then runs on the main thread and sets up everything that needs them.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				reportData = new AppLoader(getApplicationContext()).loadProcess(appId, getUserId());
				// The report JSON that every search uses is looked up by the process _id and the
				// current user.
				reportJson = reportStore.getReportJson(reportData.getJson().optString("_id"),
						getUserId());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				resultMapper = new ReportRepository(OfflineReportSearchActivity.this,
				        getUserId(), getAccountId(),
						reportData.getJson(),
						true);
				reportAdapter = new ReportListAdapter(OfflineReportSearchActivity.this, OfflineReportSearchActivity.this);
				searchList.setAdapter(reportAdapter);
				showSearchHint();
				searchInput.setCursorVisible(true);
				searchInput.setHint("Search");
				// The watcher is attached only now because its search writes to
				// reportAdapter.items and resultMapper, which were created just above.
				searchInput.addTextChangedListener(searchWatcher);
				setListeners();
				// The QR scanner button is shown only when the process JSON sets qr_search to
				// true.
				if (reportData.getJson().optBoolean("qr_search")) {
					qrScannerButton.setVisibility(View.VISIBLE);
				} else {
					qrScannerButton.setVisibility(View.GONE);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public String getAppBarTitle() {
		return null;
	}
}
