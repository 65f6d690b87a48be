package mobi.calrono.app.feedsV2.models;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.r;

import c.r.d_2;
import c.r.e_2;
import c.r.f_2;
import c.r.h_2;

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
import mobi.calrono.app.feedsV2.ItemDataSourceFactory;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

public class FeedsViewModel extends BaseFeedsViewModel implements FeedsListener {
    LiveData<e_2<String, Feeds>> liveDataSource = new r<>();
    public LiveData<e_2<String, Feeds>> liveDataSourceOnline = new r<>();
    public r<String> id  = new r<>();
    public r<String> initialOnlineDataLoaded = new r<>();
    r<String> networkState = new r<>();
    public r<List<Feeds>> feedsOnline = new r<>();
    public LiveData<h_2<Feeds>> feedsOffline;
    ItemDataSourceFactory itemDataSourceFactory;
    public boolean isFirstTime = false;
    String accountId;

    public FeedsViewModel(String accountId){
        this.accountId = accountId;
        prepareRequestParams();
        d_2.a<String, Feeds> factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).groupDao().getFeedsByAccount(accountId);
       h_2.f_2 feedspagedListConfig = new h_2.f_2.a().d(20).e(10).b(false).a();

        feedsOffline = new f_2(factory, feedspagedListConfig).c(new h_2.c_2(){
            @Override
            public void onItemAtEndLoaded(Object itemAtEnd) {
                super.onItemAtEndLoaded(itemAtEnd);
                Log.v("feeds-test_", "onItemAtEndLoaded" + ((Feeds)itemAtEnd).getSeq_id());
                isFirstTime = false;
                // "zzzzzzzzzzzzzzz" marks the locally inserted new-post entry, which has no next page
                if(itemAtEnd!= null && !((Feeds)itemAtEnd).getSeq_id().equals("zzzzzzzzzzzzzzz")) {
                    if(DialogUtils.isSynced(((Feeds) itemAtEnd).getId(), ((Feeds) itemAtEnd).getTemp_id())) {
                        feedsRequest.loadMore(((Feeds) itemAtEnd).getSeq_id());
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

        }).a();
    }

    private void prepareRequestParams() {
        FeedsRequest request = new FeedsRequest(null, "all");
        String url = ApiConfig.appSchema + "feeds/wall/";
        request.setUrl(url);
        feedsRequest = new FeedsLoader(CalronoApplication.getInstance().getApplicationContext(), request, this);
    }

    public LiveData<h_2<Feeds>> getData() {
        return feedsOffline;
    }

    public r<String> getNetworkState() {
        return networkState;
    }

    @Override
    public void handleSuccessResponse(JsonElement dataArray, List<Feeds> tempList) {

        if(isFirstTime){
            feedsOnline.p(tempList);
        }else{
            if(tempList != null){
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).groupDao().insertFeeds(tempList);
            }
        }
    }


    public void refreshFeedWithNewPosts(){
        if(feedsOnline != null && feedsOnline.f() != null) {
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).groupDao().refreshFeeds(feedsOnline.f(), accountId);
            Feeds uploadFeed = new Feeds();
            uploadFeed.setType("newPost");
            uploadFeed.setId(UUID.randomUUID().toString());
            uploadFeed.setAccount_id(accountId);
            JSONObject owner = DialogUtils.getUserProfile(CalronoApplication.getInstance().getApplicationContext(),
                    DialogUtils.getUserId(CalronoApplication.getInstance().getApplicationContext()));
            Gson mGson = new Gson();
            FeedsUser ownerUser = mGson.fromJson(owner.toString(), FeedsUser.class);
            uploadFeed.setOwner(ownerUser);
            uploadFeed.setSeq_id("zzzzzzzzzzzzzzz");
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).groupDao().insertFeed(uploadFeed);
            feedsOnline.p(null);
            isFirstTime = false;
        }
    }


    public void handleSuccessPaginatedResponse(JsonElement dataArray, List<Feeds> tempList) {
    }

    @Override
    public void handleError(String error) {

    }
}
