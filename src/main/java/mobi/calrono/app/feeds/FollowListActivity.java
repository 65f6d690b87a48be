/*
 * Shows the followers of a channel, or the followers or following of a profile. The choice comes
 * from the "activity" extra ("channel" or "profile") and the boolean "followers" and "following"
 * extras. onCreate builds listUrl, sends the first request and sets up paging on that same URL;
 * the response callback replaces the adapter rows. Text changes are debounced by 400 ms and then
 * run searchUsers, which replaces the rows and marks the scroll state finished so paging stops.
 * onActivityResult updates the "following" flag of one row when a child screen returns code 1.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowListActivity extends FeedBaseActivity {
    @Override
    public String getPageName() {
        ApiConfig.ApiConfigGroup apiConfigGroup = null;
        return apiConfigGroup.pageName;
    }
    ProgressBar loader;
    ListView listView;
    ImageView searchIcon;
    Intent intent;
    View emptyList;
    TextView infoText, addInfoText;
    ImageView emptyImage3;
    FollowListAdapter followAdapter;
    View footerView;
    /**
     * Taken from the "activity" extra and must be non-null, because it is compared with
     * equalsIgnoreCase without a check.
     */
    String source;
    String channelId;
    Channel channelInfo;
    ChannelStore channelStore;
    /**
     * Java passes this boolean into ScrollLoadState by value, so it only sets the starting state
     * there; this class never changes it.
     */
    boolean hasMorePages = false;
    boolean initialLoadDone = false;
    /**
     * Stays "" until buildListUrl runs. It also stays "" when source is neither value, or when a
     * profile has neither boolean extra.
     */
    String listUrl = "";
    private PagingScrollListener.ScrollLoadState scrollLoader;
    /**
     * Handler() binds to the looper of the thread that builds the activity, so the debounced
     * searches run there.
     */
    Handler searchHandler = new Handler();

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // debounce: run the search 400 ms after the last change
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.postDelayed(searchRunnable, 400);
            } catch (Exception ex) {
                Log.e("IOException", ex.getMessage());
            }
        }

        // Chooses the list kind and the id from source and the intent extras. A channel always
        // searches "followers" with the "channelId" extra. A profile prefers "followers" over
        // "following", and with neither extra no search is sent.
        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String search = "";
                    if (source.equalsIgnoreCase("channel")) {
                        search = "followers";
                        searchUsers(search,
                                "channel",
                                intent.getStringExtra("channelId"));
                    }
                    if (source.equalsIgnoreCase("profile")) {
                        if (intent.getBooleanExtra("followers", false)) {
                            search = "followers";
                            searchUsers(search,
                                    "user",
                                    intent.getStringExtra("user_id"));
                        } else if (intent.getBooleanExtra("following", false)) {
                            search = "following";
                            searchUsers(search,
                                    "user",
                                    intent.getStringExtra("user_id"));
                        }
                    }

                } catch (Exception ex) {
                    Log.e("IOException", ex.getMessage());
                }

            }

        };

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * On success the whole items array is replaced and the loader is hidden. On failure a toast is
     * shown and the loader is left as it is.
     */
    public ResponseCallback createResponseCallback() {
        return new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                if (statusCode == 200) {
                    JSONObject result = JsonUtils.parseJson(response);
                    if (result.optBoolean("success")) {
                        JSONArray users = result.optJSONArray("result");
                        followAdapter.items = users;
                        followAdapter.notifyDataSetChanged();
                        loader.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.check_internet_conn),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.check_internet_conn),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        };
    }

    /**
     * Must run after source, intent and channelId are set. For example, channel c7 with accountId
     * a1 and userId u1 gives baseUrl + "feeds/a1/u1/channel/followers/c7/". Following for profile
     * p3 gives baseUrl + "feeds/a1/u1/following/p3/".
     */
    public void buildListUrl() {
        if (source.equalsIgnoreCase("channel")) {
            listUrl = ApiConfig.baseUrl + "feeds/"
                    + userInfo.optString("accountId")
                    + "/" + userInfo.optString("userId")
                    + "/channel/followers/"
                    + channelId +
                    "/"
            ;
        } else if (source.equalsIgnoreCase("profile")) {
            if (intent.getBooleanExtra("followers", false)) {
                listUrl = ApiConfig.baseUrl + "feeds/"
                        + userInfo.optString("accountId")
                        + "/" + userInfo.optString("userId")
                        + "/followers"
                        + "/"
                        + "/"
                        + intent.getStringExtra("user_id") +
                        "/";
            } else if (intent.getBooleanExtra("following", false)) {
                listUrl = ApiConfig.baseUrl + "feeds/"
                        + userInfo.optString("accountId")
                        + "/" + userInfo.optString("userId")
                        + "/following"
                        + "/"
                        + intent.getStringExtra("user_id") +
                        "/";
            }
        }
    }

    /**
     * The request body is {"url": searchUrl, "data": {"search", "type", "_id"}}. scrollLoader must
     * already be set by onCreate, because a successful reply writes to it. A status other than
     * 200, or success false, leaves the list unchanged.
     */
    public void searchUsers(String search, String type, String channelIdOrUserId) {
        JSONObject requestData = new JSONObject();
        JSONObject data = new JSONObject();
        String searchUrl = ApiConfig.baseUrl + "feeds/"
                + userInfo.optString("accountId")
                + "/" + userInfo.optString("userId")
                + "/search/";
        JsonUtils.putJson(requestData, "search", search);
        JsonUtils.putJson(requestData, "type", type);
        JsonUtils.putJson(requestData, "_id", channelIdOrUserId);
        JsonUtils.putJson(data, "url", searchUrl);
        JsonUtils.putJson(data, "data", requestData);

        new ApiRequestTask(getApplicationContext(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int statusCode) {
                        if (statusCode == 200) {
                            JSONObject result = JsonUtils.parseJson(response);
                            if (result.optBoolean("success")) {
                                // Marking the scroll state finished stops paging from appending
                                // pages of the full list under the search results.
                                scrollLoader.finished = true;
                                JSONObject res = JsonUtils.parseJson(response);
                                followAdapter.items = res.optJSONArray("result");
                                followAdapter.notifyDataSetChanged();
                            }
                        }

                    }
                },
                2,
                userInfo.optString("accountId"))
                .execute(data);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a child started with request code 1 that returns result code 1 counts, and it must
        // then supply data. A missing "position" defaults to 0, so the first row is updated. The
        // row object is changed in place inside items, and then the list redraws.
        if (requestCode == 1 && resultCode == 1) {
            JSONObject item = followAdapter.items.optJSONObject(data.getIntExtra("position", 0));
            JsonUtils.putJson(item, "following", data.getBooleanExtra("following", false));
            followAdapter.notifyDataSetChanged();
        }
    }

    @Override protected void setupToolbar(String title, View.OnClickListener backClickListener) {
        super.setupToolbar(title, backClickListener);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FileUtils.shouldFinish(getApplicationContext(), getSessionData())) {
            finish();
            return;
        }
        setContentView(R.layout.feed_follow_list);
        toolbar = findViewById(R.id.tool_bar);
        footerView = getLayoutInflater().inflate(R.layout.feed_footer_loader,
                null);
        loader = findViewById(R.id.loader);
        searchIcon = findViewById(R.id.ivSearch);
        emptyImage3 = findViewById(R.id.emptyImage);
        infoText = findViewById(R.id.info);
        addInfoText = findViewById(R.id.addInfo);
        emptyList = findViewById(R.id.empty_list);
        // The empty view is set once here, with the users image and blank texts, whichever list is
        // shown.
        emptyImage3.setImageResource(R.drawable.empty_users_vector);
        infoText.setText("");
        addInfoText.setText("");
        listView = findViewById(R.id.listView);
        listView.addFooterView(footerView);
        intent = getIntent();

        source = intent.getStringExtra("activity");
        // A channel list gives the adapter the Channel loaded from ChannelStore by channelId; a
        // profile list gets the two-argument adapter.
        if (source.equalsIgnoreCase("channel")) {
            channelStore = new ChannelStore(getApplicationContext());
            channelId = intent.getStringExtra("channelId");
            channelInfo = channelStore.loadChannel(channelId);
            followAdapter = new FollowListAdapter(this,
                    new JSONArray(),
                    channelInfo);
        } else {
            followAdapter = new FollowListAdapter(this, new JSONArray());
        }
        listView.setAdapter(followAdapter);
        // Stays visible until a successful first response hides it.
        loader.setVisibility(View.VISIBLE);
        // Must come before the request and before ScrollLoadState, since both capture listUrl as
        // it is at this moment.
        buildListUrl();
        JSONObject dataObj = new JSONObject();
        JsonUtils.putJson(dataObj, "url", listUrl);
        // The first request carries only "url", with no "data" body, unlike searchUsers.
        new ApiRequestTask(getApplicationContext(),
                createResponseCallback(),
                1,
                userInfo.optString("accountId")
        ).execute(dataObj);

        PagedListLoader listLoaders = new PagedListLoader(followAdapter, footerView, "", "");
        // The last argument is the signed-in user's own userId, not the channel or profile id.
        scrollLoader = new PagingScrollListener.ScrollLoadState(listLoaders,
                hasMorePages,
                listView,
                followAdapter,
                listUrl,
                userInfo.optString("userId"));
        listLoaders.setScrollLoader(scrollLoader);
        listView.setOnScrollListener(new PagingScrollListener(getApplicationContext(), scrollLoader, footerView));

        // The toolbar back button finishes directly and sets no result.
        setupToolbar("", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                view.clearAnimation();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs on each menu creation and replaces the empty title given to setupToolbar.
        getToolbarHelper().setTitle(getString(R.string.users));
        return super.onCreateOptionsMenu(menu);
    }

}
