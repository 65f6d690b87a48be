/*
 * Shows the feed for one account as a paged list read from the local Room table; the network only
 * adds rows to that table. When the list reaches its last loaded row, the boundary callback asks
 * the loader for posts after that row's seq_id. Results come back in handleSuccessResponse and are
 * inserted into the table. While isFirstTime is true, fetched posts are held in feedsOnline
 * instead, and refreshFeedWithNewPosts later swaps them in for the account's rows together with a
 * new-post row.
 */
package mobi.calrono.app.feedsV2.models;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.BaseFeedsViewModel;
import mobi.calrono.app.feedsV2.FeedsListener;
import mobi.calrono.app.feedsV2.FeedsLoader;
import mobi.calrono.app.feedsV2.FeedsRequest;
import mobi.calrono.app.feedsV2.FeedsDataSourceFactory;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

public class FeedsViewModel extends BaseFeedsViewModel implements FeedsListener {
    LiveData<ItemKeyedDataSource<String, Feeds>> liveDataSource = new MutableLiveData<>();
    public LiveData<ItemKeyedDataSource<String, Feeds>> liveDataSourceOnline = new MutableLiveData<>();
    public MutableLiveData<String> id  = new MutableLiveData<>();
    public MutableLiveData<String> initialOnlineDataLoaded = new MutableLiveData<>();
    MutableLiveData<String> networkState = new MutableLiveData<>();
    public MutableLiveData<List<Feeds>> feedsOnline = new MutableLiveData<>();
    public LiveData<PagedList<Feeds>> feedsOffline;
    FeedsDataSourceFactory feedsDataSourceFactory;
    /**
     * Within this class it is only cleared, never set. While it is true, handleSuccessResponse
     * holds results in feedsOnline instead of writing them to the database.
     */
    public boolean isFirstTime = false;
    String accountId;

    public FeedsViewModel(String accountId){
        this.accountId = accountId;
        // Runs before the paged list is built because the boundary callback calls loader, which
        // prepareRequestParams creates.
        prepareRequestParams();
        DataSource.Factory<Integer, Feeds> factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().getFeedsByAccount(accountId);
       // Pages hold 20 rows, and the next page loads once the visible position comes within 10
       // rows of the loaded end. Without placeholders, the list only grows as pages arrive.
       PagedList.Config feedspagedListConfig = new PagedList.Config.Builder().setPageSize(20).setPrefetchDistance(10).setEnablePlaceholders(false).build();

        feedsOffline = new LivePagedListBuilder(factory, feedspagedListConfig).setBoundaryCallback(new PagedList.BoundaryCallback(){
            @Override
            public void onItemAtEndLoaded(Object itemAtEnd) {
                super.onItemAtEndLoaded(itemAtEnd);
                Log.v("feeds-test_", "onItemAtEndLoaded" + ((Feeds)itemAtEnd).getSeq_id());
                isFirstTime = false;
                // "zzzzzzzzzzzzzzz" marks the locally inserted new-post entry, which has no next page
                if(itemAtEnd!= null && !((Feeds)itemAtEnd).getSeq_id().equals("zzzzzzzzzzzzzzz")) {
                    // A row is used as the cursor for the next server page only if DialogUtils
                    // reports it as synced, judged by its id and temp_id.
                    if(DialogUtils.isSynced(((Feeds) itemAtEnd).getId(), ((Feeds) itemAtEnd).getTemp_id())) {
                        loader.loadFrom(((Feeds) itemAtEnd).getSeq_id());
                    }
                }
            }

            @Override
            public void onItemAtFrontLoaded(Object itemAtFront) {
                super.onItemAtFrontLoaded(itemAtFront);
                Log.v("feeds-test_", "onItemAtFrontLoaded");
            }

            @Override
            public void onZeroItemsLoaded() {
                super.onZeroItemsLoaded();
                Log.v("feeds-test_", "onZeroItemsLoaded");
            }

        }).build();
    }

    private void prepareRequestParams() {
        // Only the URL is fixed here; the paging cursor is passed later through loader.loadFrom
        // with a row's seq_id.
        FeedsRequest request = new FeedsRequest(null, "all");
        String url = ApiConfig.BASE_URL + "feeds/wall/";
        request.setUrl(url);
        loader = new FeedsLoader(CalronoApplication.getInstance().getApplicationContext(), request, this);
    }

    public LiveData<PagedList<Feeds>> getData() {
        return feedsOffline;
    }

    public MutableLiveData<String> getNetworkState() {
        return networkState;
    }

    @Override
    public void handleSuccessResponse(JsonElement dataArray, List<Feeds> tempList) {

        if(isFirstTime){
            feedsOnline.setValue(tempList);
        }else{
            if(tempList != null){
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().insertFeeds(tempList);
            }
        }
    }


    /**
     * Does nothing unless a first page is held in feedsOnline. If one is, the account's rows are
     * refreshed with it and a fresh new-post row is added. The held list and the flag are then
     * cleared so later pages go straight to the database.
     */
    public void refreshFeedWithNewPosts(){
        if(feedsOnline != null && feedsOnline.getValue() != null) {
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().refreshFeeds(feedsOnline.getValue(), accountId);
            Feeds uploadFeed = newPostFeed(accountId);
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().insertFeed(uploadFeed);
            feedsOnline.setValue(null);
            isFirstTime = false;
        }
    }


    /**
     * The "write a post" row a feed shows first, owned by the signed-in user.
     */
    public static Feeds newPostFeed(String accountId) {
        Feeds uploadFeed = new Feeds();
        uploadFeed.setType("newPost");
        // A random UUID gives each new-post row its own id.
        uploadFeed.setId(UUID.randomUUID().toString());
        uploadFeed.setAccount_id(accountId);
        JSONObject owner = DialogUtils.getUserProfile(CalronoApplication.getInstance().getApplicationContext(),
                DialogUtils.getUserId(CalronoApplication.getInstance().getApplicationContext()));
        Gson mGson = new Gson();
        // The stored profile JSONObject becomes a FeedsUser through its JSON text, with Gson
        // matching keys to field names.
        FeedsUser ownerUser = mGson.fromJson(owner.toString(), FeedsUser.class);
        uploadFeed.setOwner(ownerUser);
        // This is the same marker the boundary callback checks, so reaching this row never starts
        // a server page load.
        uploadFeed.setSeq_id("zzzzzzzzzzzzzzz");
        return uploadFeed;
    }

    public void handleSuccessPaginatedResponse(JsonElement dataArray, List<Feeds> tempList) {
    }

    @Override
    public void handleError(String error) {

    }
}
