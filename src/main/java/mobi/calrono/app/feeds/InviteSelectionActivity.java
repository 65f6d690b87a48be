/*
 * Shows a searchable, paged list of users from the server and lets the user tick members for an
 * action passed in the "action" extra, such as event, poll, channel, group, groupMembers or apps.
 * onCreate first picks the request and paging URLs by action and sends an initial request, whose
 * callback replaces the adapter's items. Text typed into the search box re-queries the list.
 * Scrolling to the bottom calls loadNextPage, which sends the last item's _id as a cursor. Ticked
 * users are kept in selectedMembers, keyed by _id. submitSelection returns them to the caller with
 * result code 1, while the count badge opens a separate list of the current picks.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteSelectionActivity extends FeedBaseActivity implements Animation.AnimationListener {
	
	EditText searchEdit;
	String requestUrl, listUrl, action, actionTitle, itemId ;
	InviteListAdapter adapter;
	ListView listView;
	ProgressBar progressBar;
	PagedListLoader feedPager;
	View footerView, emptyListView;
	String appId,reportId;
	boolean endReached = false;
	private PagingScrollListener.ScrollLoadState scrollLoader;
	ImageView emptyImage4;
	TextView infoText, addInfoText;
	Animation zoomInAnimation;
	RelativeLayout selectedCountLayout;
	TextView selectedCountView;
	/**
	 * Keys are member _id values, so ticking the same member twice keeps one entry; HashMap
	 * iteration order decides the order of any arrays built from it.
	 */
	HashMap<String,JSONObject> selectedMembers = new HashMap<String, JSONObject>();
	
	/**
	 * Only set for the "event" action; it is added to the number of new picks when the badge count
	 * is shown.
	 */
	int initialCount;
	String filterType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the session check says to close, returning right after finish() skips all view and
		// request setup.
		if(FileUtils.shouldClose(getApplicationContext(), getSessionData())){
			finish();
			return;
		}
		
		setContentView(R.layout.feed_invite_list_activity);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if(getIntent().getStringExtra("title")!=null){
			setupToolbar(getIntent().getStringExtra("title"), createCloseListener());
			actionTitle = getIntent().getStringExtra("title");
		}
		else{
			setupToolbar(getString(R.string.select_users), createCloseListener());
			actionTitle = getString(R.string.select_users);
		}
		searchEdit = (EditText) findViewById(R.id.search);
		selectedCountLayout = (RelativeLayout) findViewById(R.id.selectedCountLayout);
		selectedCountView = (TextView) findViewById(R.id.selectedCount);
		searchEdit.addTextChangedListener(searchWatcher);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		listView = (ListView) findViewById(R.id.listView1);
		footerView = getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
		// Empty view
		emptyImage4 = (ImageView) findViewById(R.id.emptyImage);
		infoText = (TextView) findViewById(R.id.info);
		addInfoText = (TextView) findViewById(R.id.addInfo);
		emptyListView = findViewById(R.id.empty_list);
		zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		zoomInAnimation.setAnimationListener(this);
		
		adapter = new InviteListAdapter(this, new JSONArray());
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		emptyImage4.setImageResource(R.drawable.empty_users_vector);
		infoText.setText("");
		addInfoText.setText("");
		
		// Restores an earlier selection: the id array and user array are paired by index, and
		// optJSONObject stores null for an id with no matching user entry.
		if(getIntent().getStringExtra("selectedUserId")!= null ) {
			try{
				JSONArray selectedUserArray = new JSONArray(getIntent().getStringExtra("selectedUserId"));
				JSONArray selectedUserData = new JSONArray(getIntent().getStringExtra("selectedUsers"));
				for(int i=0;i<selectedUserArray.length();i++){
					selectedMembers.put(selectedUserArray.getString(i), selectedUserData.optJSONObject(i));
				}
				selectedCountView.setText(selectedUserArray.length()+"");
			} catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		action = getIntent().getStringExtra("action");
		
		// For "apps", appId and reportId must be read here, because sendAddMembers, called further
		// down in this method, puts both into its request body.
		if(action.equalsIgnoreCase("apps")){
			requestUrl = ApiConfig.BASE_URL+"calrono/get-assign-list/";
			appId = getIntent().getStringExtra("appId");
			reportId = getIntent().getStringExtra("reportId");
		}
		else
			requestUrl = FeedUrls.getChooseMembersUrl();
		
		filterType = "following";
		
		// The initial request for poll and group sends only the type, plus _id for poll. The
		// "apps" action instead sends its own add_members request.
		if(action.equalsIgnoreCase("poll") || action.equalsIgnoreCase("group") || action.equalsIgnoreCase("apps")){
			if(action.equalsIgnoreCase("apps")){
				// sendAddMembers runs before itemId is assigned; its request does not include
				// itemId.
				sendAddMembers();
				itemId = getIntent().getStringExtra("_id");
				listUrl = ApiConfig.BASE_URL+"calrono/get-assign-list/";
			}
			else{
				itemId = getIntent().getStringExtra("_id");
				JSONObject request = new JSONObject();
				JSONObject data = new JSONObject();
				if(action.equalsIgnoreCase("poll"))
					JsonUtils.put(request, "_id", itemId);
				JsonUtils.put(request,"type", action);
				JsonUtils.put(data, "data", request);
				JsonUtils.put(data, "url", requestUrl);
				new ApiRequestTask(getApplicationContext(), createResultCallback(), 2, accountDetails.optString("accountId"))
				.execute(data);
			}
		} 
		else {
			itemId = getIntent().getStringExtra("_id");
			if(action.equalsIgnoreCase("event")){
				selectedCountView.setText(getIntent().getStringExtra("count"));
				// For events, the "count" extra must be a decimal integer string, or parseInt
				// throws.
				initialCount = Integer.parseInt(getIntent().getStringExtra("count"));
			}
			JSONObject request = new JSONObject();
			JSONObject data = new JSONObject();
			// The server knows "groupMembers" as type "group"; the search and next-page requests
			// map it the same way.
			if(action.equalsIgnoreCase("groupMembers"))
				JsonUtils.put(request,"type", "group");
			else
				JsonUtils.put(request,"type", action);
			JsonUtils.put(request, "_id", itemId);
			JsonUtils.put(data, "data",request);
			JsonUtils.put(data, "url", requestUrl);
			new ApiRequestTask(getApplicationContext(), createResultCallback(), 2, accountDetails.optString("accountId"))
			.execute(data);
			// Example for action "event" and _id "e1": BASE_URL +
			// "feeds/<accountId>/<userId>/choose-members/event/e1/". This URL is handed to the
			// scroll loader below.
			if(action.equalsIgnoreCase("groupMembers"))
				listUrl = ApiConfig.BASE_URL+"feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/choose-members/group/"+itemId+"/";
			else
				listUrl = ApiConfig.BASE_URL+"feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/choose-members/"+action+"/"+itemId+"/";
			
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView's header/footer wrapper reports id -1 for the loader footer, so only
				// clicks whose id is 0 toggle a row.
				if(id==0){
					
					// Rows the server already marks "selected" cannot be ticked or unticked.
					if(!adapter.items.optJSONObject(position).optBoolean("selected")){
						RelativeLayout layout = (RelativeLayout) view;
					
						CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
						if(checkBox.isChecked()){
							checkBox.setChecked(false);
							selectedMembers.remove(adapter.items.optJSONObject(position).optString("_id"));
						} else {
							checkBox.setChecked(true);
							selectedMembers.put(adapter.items.optJSONObject(position).optString("_id"), adapter.items.optJSONObject(position));
						}
						// The badge shows new picks plus initialCount; for example, 3 existing
						// invitees and 2 ticks show "5".
						selectedCountView.setText((selectedMembers.size()+initialCount)+"");
					}
				}
			}
		});

		if(!action.equalsIgnoreCase("apps")){
			feedPager = new PagedListLoader(adapter, footerView, "", "");
			scrollLoader = new PagingScrollListener.ScrollLoadState(feedPager, endReached, listView, adapter, listUrl, accountDetails.optString("userId"));
			feedPager.setLoadState(scrollLoader);
		
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				int scrollState;
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// This fires when the last visible position reaches the total count, which
					// includes the footer. A scrollState other than 0 (idle) means only a real
					// user scroll triggers a page load, not layout.
					if (listView.getChildCount() > 0
							&& firstVisibleItem + visibleItemCount == totalItemCount) {
						
						// isLoading and finished guard against sending overlapping or useless page
						// requests.
						if (!scrollLoader.isLoading() && !scrollLoader.finished && scrollState != 0) {
							loadNextPage();
						}
					}
				}
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					this.scrollState = scrollState;
				}
			});

		}
		else
			listView.setOnScrollListener(new PagingScrollListener(getApplicationContext(), scrollLoader, footerView));
		selectedCountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The badge opens FeedLikesActivity with the current picks, and the action is
				// renamed to the name that screen uses. "group" and "groupMembers" both map to
				// "group_invite".
				if(!selectedCountView.getText().toString().trim().equalsIgnoreCase("")){
					JSONArray selectedMembersData = new JSONArray(); 
					for(String key : selectedMembers.keySet()){
						selectedMembersData.put(selectedMembers.get(key));
					}
					Intent i = new Intent(InviteSelectionActivity.this, FeedLikesActivity.class);
					i.putExtra("accountDetailsDto", accountDetails.toString());
					i.putExtra("data", selectedMembersData.toString());
					i.putExtra("_id", itemId);
					if(action.equalsIgnoreCase("event"))
						i.putExtra("action", "invited");
					else if(action.equalsIgnoreCase("poll"))
						i.putExtra("action", "poll_invite");
					else if(action.equalsIgnoreCase("channel"))
						i.putExtra("action", "channel_invite");
					else if(action.equalsIgnoreCase("group"))
						i.putExtra("action", "group_invite");
					else if(action.equalsIgnoreCase("groupMembers"))
						i.putExtra("action", "group_invite");
					else if(action.equalsIgnoreCase("apps"))
						i.putExtra("action", "apps");
					
					startActivity(i);
				}
			}
		});
	}
	
	private View.OnClickListener createCloseListener() {
		return new View.OnClickListener() {
		    public void onClick(View v) {
		        // The close button plays the zoom animation and finishes 200 ms later, so the
		        // animation is visible before the activity goes.
		        v.startAnimation(zoomInAnimation);
	
		        v.postDelayed(new Runnable() {
		            public void run() {
		                finish();
		            }
		        }, 200);
		    }
		};
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public String getPageName() {
		return ApiConfig.PageNames.inviteSelection;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.filter_page_menu, menu);
		
		TextView postBtn = (TextView) menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
		postBtn.setText(getString(R.string.invite));
		// Label precedence: "groupMembers" always shows "add", otherwise "button_text", then
		// "doneBtn", and finally the default "invite".
		if(action.equalsIgnoreCase("groupMembers"))
			postBtn.setText(getString(R.string.add));
		else if(getIntent().getStringExtra("button_text")!=null)
				postBtn.setText(getIntent().getStringExtra("button_text"));
		else if(getIntent().getStringExtra("doneBtn")!=null)
			postBtn.setText(getIntent().getStringExtra("doneBtn"));
		postBtn.setTextColor(themeConfig.primaryColor);
		
		postBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitSelection();
			}
		});
		
		getTitleBar().setTitle(actionTitle);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/** Watcher on search input field */
	private TextWatcher searchWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each text change sends one request with no cancellation, so whichever response
			// arrives last sets the list.
			if(!action.equalsIgnoreCase("apps")){
				try{
					JSONObject o = new JSONObject();
					JSONObject o1 = new JSONObject();
					// The full current text is sent as the name filter, not only the changed
					// characters.
					JsonUtils.put(o, "name", searchEdit.getText().toString());
					if(action.equalsIgnoreCase("groupMembers"))
						JsonUtils.put(o, "type", "group");
					else
						JsonUtils.put(o, "type", action);
					if(itemId != null)
						JsonUtils.put(o, "_id", itemId);
					JsonUtils.put(o1, "data",o);
					JsonUtils.put(o1, "url", requestUrl);
					new ApiRequestTask(getApplicationContext(), new ResponseCallback(){
						@Override
						public void onResponse(String result, int status) {
							if(status == 200){
								JSONObject rootObj = JsonUtils.toJsonObject(result);
								if(rootObj.optBoolean("success")){
									adapter.items = rootObj.optJSONArray("result");
									adapter.notifyDataSetChanged();
								}
								else
									Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
							}
							progressBar.setVisibility(View.GONE);
						}

					}, 2, accountDetails.optString("accountId"))
					.execute(o1);
	
					progressBar.setVisibility(View.VISIBLE);
				} catch(Exception e){
					Log.e("IOException", e.getMessage());
				}
			}
			else{
				// For "apps", the search reuses sendAddMembers, which adds "name" only when the
				// text is not blank.
				progressBar.setVisibility(View.VISIBLE);
				sendAddMembers();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * The result replaces the adapter's items rather than appending. The progress bar is hidden on
	 * success, on a failed "success" flag and on a non-200 status alike.
	 */
	public ResponseCallback createResultCallback() {
		return new ResponseCallback() {
			@Override
			public void onResponse(String result, int status) {
				if(status == 200){
					JSONObject rootObj = JsonUtils.toJsonObject(result);
					if(rootObj.optBoolean("success")){
						adapter.items = rootObj.optJSONArray("result");
						adapter.notifyDataSetChanged();
					} 
					else
						Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
			}
		};
	}

	private void submitSelection(){
		// For event, poll, channel and group, the ids and user objects are built in the same loop,
		// so index i in "selectedId" matches index i in "selectedUsers".
		if(action.equalsIgnoreCase("event") || action.equalsIgnoreCase("poll") || action.equalsIgnoreCase("channel") || action.equalsIgnoreCase("group")){
			if(selectedMembers.size()>0){
				JSONArray keys = new JSONArray();
				JSONArray selectedUsers = new JSONArray();
				for(String key : selectedMembers.keySet()){
					keys.put(key);
					selectedUsers.put(selectedMembers.get(key));
				}
				Intent i = new Intent();
				i.putExtra("count", selectedCountView.getText().toString());
				i.putExtra("selectedId", keys.toString());
				i.putExtra("selectedUsers", selectedUsers.toString());
				// A group is also refused when the displayed count text is "0".
				if(action.equalsIgnoreCase("group") && selectedCountView.getText().toString().trim().equals("0")){
					Toast.makeText(getApplicationContext(), "select atleast 1 person", Toast.LENGTH_LONG).show();
				}
				else{
					setResult(1, i);
					finish();
				}
			}
			else
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list_msg), Toast.LENGTH_LONG).show();
		} else if(action.equalsIgnoreCase("groupMembers") || action.equalsIgnoreCase("apps")){
			if(selectedMembers.size()>0){
				JSONArray selectedUsers = new JSONArray();
				for(String key : selectedMembers.keySet()){
					selectedUsers.put(selectedMembers.get(key));
				}
				Intent i = new Intent();
				i.putExtra("data", selectedUsers.toString());
				setResult(1, i);
				finish();
			}
			else
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list_msg), Toast.LENGTH_LONG).show();
		}
	}
	
	public void loadNextPage(){
		try{
			// When offline, only the network-error section of the footer is shown and no request
			// is sent.
			if(!NetworkUtils.isConnected(getApplicationContext())){
				footerView.findViewById(R.id.progressSection).setVisibility(View.INVISIBLE);
				footerView.findViewById(R.id.networkSection).setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.endSection).setVisibility(View.INVISIBLE);
				return;
			}
			if(adapter!=null && adapter.items!=null && adapter.items.length()>0){
				// Loading is marked before the request so that further onScroll events do not
				// start a second page.
				scrollLoader.setLoading(true);
				JSONObject lastItem = adapter.items.optJSONObject(adapter.items.length()-1);
				if(lastItem==null)
					return;
				
				JSONObject nextPageRequest = new JSONObject();
				JSONObject data = new JSONObject();
				if(action.equalsIgnoreCase("groupMembers"))
					JsonUtils.put(data, "type", "group");
				else
					JsonUtils.put(data, "type", action);
				JsonUtils.put(data,  "_id",itemId);
				// seq_id is the _id of the last loaded item and serves as the cursor for the next
				// page. Sending the current search text keeps the next page filtered the same way.
				JsonUtils.put(data, "seq_id", lastItem.optString("_id"));
				JsonUtils.put(data, "name", searchEdit.getText().toString());
				JsonUtils.put(nextPageRequest, "data",data);
				JsonUtils.put(nextPageRequest, "url", requestUrl);
				
				// The response goes to feedPager rather than a callback here; that is how paging
				// is tied to the adapter.
				new ApiRequestTask(getApplicationContext(),feedPager, 2)
				.execute(nextPageRequest);
				// The loading spinner in the footer appears only once at least 5 items are loaded.
				if(adapter.items.length()>=5){
					footerView.findViewById(R.id.progressSection).setVisibility(View.VISIBLE);
					footerView.findViewById(R.id.networkSection).setVisibility(View.INVISIBLE);
					footerView.findViewById(R.id.endSection).setVisibility(View.INVISIBLE);
				}
			}
			
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the "apps" request body from account, user, reportId and appId with action
	 * "add_members". On a successful response it replaces the list. The progress bar is hidden
	 * first on every response, including failures.
	 */
	public void sendAddMembers(){
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		JsonUtils.put(request, "accountId", accountDetails.optString("accountId"));
		JsonUtils.put(request, "userId", accountDetails.optString("userId"));
		JsonUtils.put(request, "reportId", reportId);
		JsonUtils.put(request, "action", "add_members");
		JsonUtils.put(request, "appId", appId);
		if(!searchEdit.getText().toString().trim().equals(""))
			JsonUtils.put(request, "name", searchEdit.getText().toString());
		JsonUtils.put(data, "url", requestUrl);
		JsonUtils.put(data, "data",request);
		new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
			@Override
			public void onResponse(String result, int status) {
				progressBar.setVisibility(View.GONE);
				if(status == 200){
					JSONObject rootObj = JsonUtils.toJsonObject(result);
					if(rootObj.optBoolean("success")){
						JSONArray items = rootObj.optJSONArray("result");
						adapter.items = items;
						adapter.notifyDataSetChanged();
					}
				}
			}
		}, 2, accountDetails.optString("accountId"))
		.execute(data);
	}
	
}
