/*
 * Shows the users tied to one feed item: who liked it, who marked maybe or going, or who was
 * invited. The "action" intent extra chooses which list. For like, maybe, going and invite,
 * onCreate calls loadList, which installs an empty adapter and sends a request; the response
 * callback then fills likesAdapter.items and totalCount. For the invite-style actions, the rows
 * come from a JSON string in the "data" extra and no request is sent. Paging is then attached with
 * the URL from buildListUrl(), and tapping a row opens a profile. When the user goes back,
 * putCountResult hands totalCount to the caller.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.FeedNavigator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedLikesActivity extends FeedBaseActivity {
    ListView likesList;
    /**
     * Comes from "total_count" in a successful response and may be larger than the rows on the
     * first page. It stays 0 when the rows came from the intent or the request failed, and that
     * value is what the caller receives.
     */
    int totalCount;
    /**
     * Read from the intent in onCreate and compared case-insensitively everywhere. It must be
     * non-null, because every branch calls equalsIgnoreCase on it directly.
     */
    String action;
    String itemId;
    ProgressBar loader;
    private PagingScrollListener.ScrollLoadState scrollLoader;
    /**
     * Holds the rows parsed from the "data" extra for the invite-style actions; it stays an empty
     * array for actions that load from the server.
     */
    JSONArray initialData = new JSONArray();
    /**
     * Picks the image and title by action. The three invite kinds set only the image and message,
     * so the title keeps its layout text. Any other action, such as "apps" or "invited", only
     * makes errorView visible.
     */
    @Override public void showEmptyView() {
        errorView.setVisibility(View.VISIBLE);
        if (action.equalsIgnoreCase("like")) {
            emptyImage.setImageResource(R.drawable.empty_like_vector);
            emptyTitle.setText("No one has liked this yet");
            emptyMessage.setText("");
        }else if (action.equalsIgnoreCase("maybe")) {
            emptyImage.setImageResource(R.drawable.empty_maybe_list_vector);
            emptyTitle.setText("No one has marked may be for this event yet");
            emptyMessage.setText("");
        }else if (action.equalsIgnoreCase("going")) {
            emptyImage.setImageResource(R.drawable.empty_going_list_vector);
            emptyTitle.setText("No one has marked going for this event yet");
            emptyMessage.setText("");
        }else if (action.equalsIgnoreCase("invite")) {
            emptyImage.setImageResource(R.drawable.empty_invited_list_vector);
            emptyTitle.setText("Nobody here!");
            emptyMessage.setText("");
        }else if (action.equalsIgnoreCase("poll_invite") || action.equalsIgnoreCase("channel_invite") || action.equalsIgnoreCase("group_invite")) {
            emptyImage.setImageResource(R.drawable.empty_users_vector);
            emptyMessage.setText("");
        }
    }

    /**
     * Maps action to the endpoint used for later pages. The paths match what onCreate passes to
     * loadList, and "invited" shares the invitedlist path. For example, accountId a1, userId u1,
     * itemId x9 and "going" give baseUrl + "feeds/a1/u1/x9/goinglist/". "like" leaves itemId out
     * of the path, and any unmatched action yields "".
     */
    public String buildListUrl(){
        return  action.equalsIgnoreCase("like")?
                ApiConfig.baseUrl + "feeds/likes/":
                (action.equalsIgnoreCase("maybe")?ApiConfig.baseUrl + "feeds/"
                        + userInfo.optString("accountId")
                        + "/" + userInfo.optString("userId")
                        + "/" + itemId
                        + "/maybelist/":
                        (action.equalsIgnoreCase("going")?ApiConfig.baseUrl + "feeds/"
                                        + userInfo.optString("accountId")
                                        + "/" + userInfo.optString("userId")
                                        + "/" + itemId
                                        + "/goinglist/":
                                (action.equalsIgnoreCase("invite")?ApiConfig.baseUrl + "feeds/"
                                        + userInfo.optString("accountId")
                                        + "/" + userInfo.optString("userId")
                                        + "/" + itemId
                                        + "/invitedlist/":
                                        (action.equalsIgnoreCase("invited")?ApiConfig.baseUrl + "feeds/"
                                                + userInfo.optString("accountId")
                                                + "/" + userInfo.optString("userId")
                                                + "/" + itemId
                                                + "/invitedlist/":
                                                ""))));
    }

    /**
     * The callback replaces the adapter's whole items array instead of appending to it. A status
     * other than 200, or success false, shows a toast. The loader is hidden in every case.
     */
    public ResponseCallback createResponseCallback() {
        return new ResponseCallback() {
            @Override public void onResponse(String response, int statusCode) {

                if (statusCode == 200) {
                    JSONObject result = JsonUtils.parseJson(response);
                    if (result.optBoolean("success")) {
                        totalCount = result.optInt("total_count");
                        likesAdapter.items = result.optJSONArray("result");
                        likesAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                loader.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Uses result code 1, not RESULT_OK, so the caller must check for 1 to read "count".
     */
    public void putCountResult(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("count",totalCount);
        setResult(1,returnIntent);
    }

    @Override
    public void onBackPressed() {
        // Must run before super.onBackPressed(), which finishes the activity; a result set after
        // finishing is not delivered to the caller.
        putCountResult();
        super.onBackPressed();
    }

    /**
     * Each call swaps in a fresh empty adapter, so earlier rows are dropped and the callback
     * writes into this adapter. The request body is {"url": url, "data": {"_id": itemId}}; this is
     * where the "like" endpoint gets the item id. The catch only covers the JSON puts.
     */
    public void loadList(String title, String url){
        try{
            loader.setVisibility(View.VISIBLE);
            likesAdapter = new FeedLikesAdapter(this, new JSONArray());
            likesList.setAdapter(likesAdapter);
            setTitle(title);
            JSONObject dataObj = new JSONObject();
            JSONObject data = new JSONObject();
            JsonUtils.putJson(data,"_id",itemId);
            dataObj.put("url",url);
            dataObj.put("data",data);
            // Runs asynchronously; createResponseCallback handles the reply and hides the loader
            // shown above.
            new ApiRequestTask(getApplicationContext(),
                    createResponseCallback(),
                    2,
                    userInfo.optString("accountId")
            ).execute(dataObj);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session check comes before any layout work, so a finishing activity does no view
        // lookups.
        if (FileUtils.shouldFinish(getApplicationContext(), getSessionData())) {
            finish();
            return;
        }
        setContentView(R.layout.feed_likes);
        toolbar = findViewById(R.id.tool_bar);
        setupToolbar(getString(R.string.selected_users), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        likesList = findViewById(R.id.likesListView);
        // Inflated without a parent. It is added to the list below and later handed to paging as
        // the loading footer.
        mainView = getLayoutInflater().inflate(R.layout.feed_footer_loader,
                null);
        loader = findViewById(R.id.loader);
        emptyImage = findViewById(R.id.emptyImage);
        emptyTitle = findViewById(R.id.info);
        emptyMessage = findViewById(R.id.addInfo);
        errorView = findViewById(R.id.empty_list);
        // The footer is added before any branch below calls setAdapter.
        likesList.addFooterView(mainView);
        itemId = getIntent().getStringExtra("_id");
        action = getIntent().getStringExtra("action");

        if (action.equalsIgnoreCase("like")) {
            loadList(getString(R.string.likes),ApiConfig.baseUrl + "feeds/likes/");
        }
        else if (action.equalsIgnoreCase("maybe")) {
            loadList(
                    getString(R.string.may_be),
                    ApiConfig.baseUrl + "feeds/"
                    + userInfo.optString("accountId")
                    + "/" + userInfo.optString("userId")
                    + "/" + itemId + "/maybelist/"
            );
        }
        else if (action.equalsIgnoreCase("going")) {
            loadList(getString(R.string.going),
                    ApiConfig.baseUrl + "feeds/"
                    + userInfo.optString("accountId")
                    + "/" + userInfo.optString("userId")
                    + "/" + itemId + "/goinglist/"
            );
        }
        else if (action.equalsIgnoreCase("invite")) {
            loadList(getString(R.string.invited),
                    ApiConfig.baseUrl + "feeds/"
                            + userInfo.optString("accountId")
                            + "/" + userInfo.optString("userId")
                            + "/" + itemId + "/invitedlist/"
            );
        }
        else if (action.equalsIgnoreCase("poll_invite") || action.equalsIgnoreCase("channel_invite") || action.equalsIgnoreCase("group_invite") || action.equalsIgnoreCase("apps")) {
            try{
                initialData = new JSONArray(getIntent().getStringExtra("data"));
                likesAdapter = new FeedLikesAdapter(this, initialData,false);
                likesList.setAdapter(likesAdapter);
                likesAdapter.notifyDataSetChanged();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        else if (action.equalsIgnoreCase("invited")) {
            // Same as the branch above except that notifyDataSetChanged is not called; setAdapter
            // alone is relied on to show the rows.
            try{
                initialData = new JSONArray(getIntent().getStringExtra("data"));
                likesAdapter = new FeedLikesAdapter(this, initialData,false);
                likesList.setAdapter(likesAdapter);

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        likesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose adapter id is 0 open a profile. The position indexes
                // likesAdapter.items directly, and poll_invite rows never open one.
                if (id == 0) {
                    // on item click get userId and open profile
                    JSONObject item = likesAdapter.items.optJSONObject(position);
                    String userId = item.optString("_id");
                    if (!action.equalsIgnoreCase("poll_invite")) FeedNavigator.openUserProfile(FeedLikesActivity.this, userId, userInfo);
                }
            }

        });

        // Paging is wired only after every branch has set likesAdapter. It is given buildListUrl()
        // so later pages come from the same endpoint as the first.
        PagedListLoader listLoaders = new PagedListLoader(likesAdapter,mainView,"","");
        // isEndReached is a boolean, so ScrollLoadState gets a copy of its current value; later
        // changes to the field do not reach it.
        scrollLoader = new PagingScrollListener.ScrollLoadState(listLoaders,isEndReached,likesList,likesAdapter,buildListUrl(),itemId);
        // Links the loader back to the scroll state so that each holds the other.
        listLoaders.setScrollLoader(scrollLoader);
        likesList.setOnScrollListener(new PagingScrollListener(getApplicationContext(),scrollLoader,mainView));
    }

}
