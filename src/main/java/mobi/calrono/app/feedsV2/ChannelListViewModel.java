/*
 * Drives a paged channel list whose rows are read from the local channel table and filled from the
 * server. fetchChannels builds a request from the search query and the paging offset. The response
 * then goes through ChannelResponseCallback and ChannelFetchTask into the database. pagedList is a
 * switchMap over searchQuery, so every new query value builds a fresh list from the data source
 * factory chosen by params.type. offset, lastOffset, lastQuery and queryChanged are shared with
 * ChannelFetchTask and decide whether another request is sent. pagedList stays null until
 * maybeLoadInitial or resetPagedList assigns it.
 */
package mobi.calrono.app.feedsV2;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.room.CalronoDBTools;

import okhttp3.MultipartBody;

import org.json.JSONObject;

public class ChannelListViewModel extends ViewModel {

    /**
     * This field is reassigned rather than updated, so anything observing an earlier instance does
     * not see the new list.
     */
    public LiveData<PagedList<ChannelModel>> pagedList;
    LiveData<ItemKeyedDataSource<String, ChannelModel>> sourceLiveData;
    /**
     * Null until maybeLoadInitial first runs on a reset and sets "initialLoading"; that value then
     * blocks further rebuilds by maybeLoadInitial.
     */
    MutableLiveData<String> loadState = new MutableLiveData<>();
    public MutableLiveData<String> searchQuery = new MutableLiveData<>();
    ChannelRequestParams params;
    /**
     * The next position the server reported, through "pagination" or "seq_id"; lastOffset holds
     * the position of the last request actually sent, and equal values mean no new page is known.
     */
    int offset = 0;
    int lastOffset = 0;
    String lastQuery = "";
    /**
     * True when the request just built carried a different query than the one before;
     * ChannelFetchTask then replaces the stored rows instead of appending to them.
     */
    boolean queryChanged = false;

    boolean initialLoaded = false;

    public ChannelListViewModel(ChannelRequestParams cparams) {
        this.sourceLiveData = new MutableLiveData<>();

        this.params = cparams;

    }

    /**
     * Reads 100 database rows per page and loads more when 30 remain. With placeholders off, the
     * list size equals the rows loaded so far.
     */
    private PagedList.Config createConfig() {
        return new PagedList.Config.Builder()
                .setPageSize(100)
                .setPrefetchDistance(30)
                .setEnablePlaceholders(false)
                .build();
    }

    /**
     * Picks the DAO factory for params.type and returns null for any other type. The follow flag
     * works out to 1 in the "following" branch and 0 in the "suggested" branch, matching the value
     * ChannelFetchTask stores for those types.
     */
    private DataSource.Factory<Integer, ChannelModel> createDataSource() {
        DataSource.Factory<Integer, ChannelModel> factory = null;

        switch (params.type) {
            case "following":
                if (searchQuery != null && searchQuery.getValue() != null && !searchQuery.getValue().equals(""))
                    factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().searchFollowingChannels(("following".equals(params.type) ? 1 : 0), searchQuery.getValue(), params.getId(), "channel");
                else
                    factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().getFollowingChannels(("following".equals(params.type) ? 1 : 0), params.getId(), "channel");
                break;
            case "suggested":
                if (searchQuery != null && searchQuery.getValue() != null && !searchQuery.getValue().equals(""))
                    factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().searchSuggestedChannels(("following".equals(params.type) ? 1 : 0), searchQuery.getValue(), params.getId(), "channel");
                else
                    factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().getSuggestedChannels(("following".equals(params.type) ? 1 : 0), params.getId(), "channel");
                break;
            case "tags":
                factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().getTagChannels(params.getId(), "tags");
                break;
            case "global_search":

                // No local filter here: the search text goes to the server as "name", and the
                // returned rows are what is stored.
                factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().getSearchChannels(params.getId(), "channel");

                break;
            case "admin":
                if (searchQuery != null && searchQuery.getValue() != null && !searchQuery.getValue().equals(""))
                    factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().searchAdminChannels(params.getId(), "admin", searchQuery.getValue());
                else
                    factory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().getAdminChannels(params.getId(), "admin");
        }
        return factory;
    }

    /**
     * Runs after each processed response. It acts only when the request was a reset and loadState
     * is still null, so the paged list is built once.
     */
    final void maybeLoadInitial(boolean refresh) {

        if (refresh && loadState.getValue() == null) {
            updatePagedList();
            loadState.setValue("initialLoading");
        }
    }

    /**
     * The resulting list has no boundary callback, so reaching its end never requests another
     * page; resetPagedList uses it.
     */
    private LiveData createPagedList(String searchKey) {

        if (searchKey == null || searchKey.equals("") || searchKey.equals("%%")) {
            return new LivePagedListBuilder<>(createDataSource(), createConfig()).build();
        } else {
            return new LivePagedListBuilder<>(createDataSource(), createConfig()).build();
        }
    }

    /**
     * Reaching the end of stored rows asks for the next page. Repeat calls with an unchanged
     * offset are dropped by buildRequestParams.
     */
    private LiveData createSearchPagedList(String searchKey) {

        if (searchKey == null || searchKey.equals("") || searchKey.equals("%%")) {

            return new LivePagedListBuilder<>(createDataSource(), createConfig())
                    .setBoundaryCallback(new PagedList.BoundaryCallback() {
                        @Override
                        public void onItemAtEndLoaded(Object item) {
                            super.onItemAtEndLoaded(item);
                            fetchChannels(false, false);
                        }

                        @Override
                        public void onItemAtFrontLoaded(Object item) {
                            super.onItemAtFrontLoaded(item);
                        }

                        @Override
                        public void onZeroItemsLoaded() {
                            // With no search text, an empty table triggers no request.
                            super.onZeroItemsLoaded();

                        }
                    })

                    .build();
        } else {

            return new LivePagedListBuilder<>(createDataSource(), createConfig())
                    .setBoundaryCallback(new PagedList.BoundaryCallback() {
                        @Override
                        public void onItemAtEndLoaded(Object item) {
                            super.onItemAtEndLoaded(item);
                            fetchChannels(false, false);
                        }

                        @Override
                        public void onItemAtFrontLoaded(Object item) {
                            super.onItemAtFrontLoaded(item);
                        }

                        @Override
                        public void onZeroItemsLoaded() {
                            super.onZeroItemsLoaded();
                            // With search text, an empty table requests a first page.
                            // manualRefresh is true there, so ChannelFetchTask marks
                            // initialLoaded, while reset stays false.
                            fetchChannels((searchQuery.getValue() != null && !searchQuery.getValue().trim().equals("")), false);
                        }
                    })

                    .build();
        }
    }

    public MutableLiveData<String> getNetworkState() {
        return loadState;
    }

    /**
     * Sends the request parameters as JSON in a single multipart form field, "bulkData", to the
     * search endpoint for global_search and to the channel endpoint otherwise. The callback
     * receives reset, and manualRefresh as its initial flag.
     */
    public void fetchChannels(boolean manualRefresh, boolean reset) {

        JSONObject rparams = buildRequestParams(reset);
        if (rparams == null) return;
        Log.v("Request params ------ ", rparams.toString());

        MultipartBody.Builder paramsBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        paramsBuilder.addFormDataPart("bulkData", rparams.toString());
        MultipartBody requestBody = paramsBuilder.build();

        FeedsApi api = ApiClient.getClient(CalronoApplication.getInstance().getApplicationContext()).create(FeedsApi.class);
        (params.getType().equals("global_search") ? api.searchFeeds(requestBody) : api.getChannels(requestBody))
                .enqueue(new ChannelResponseCallback(this, reset, manualRefresh));

    }


    // Returns null when neither a reset, a query change nor a new offset calls for a request
    private JSONObject buildRequestParams(boolean reset) {
        JSONObject rparams = new JSONObject();
        // Zeroing both offsets makes a reset start from position 0 and lets it pass the skip check
        // below through its own flag.
        if (reset) {
            offset = 0;
            lastOffset = 0;

        }


        if (searchQuery.getValue() != null && !searchQuery.getValue().equals("")) {

            // Global search sends the text as "name", and the other list types send it as
            // "phrase".
            JsonUtils.put(rparams, params.getType().equals("global_search") ? "name" : "phrase", searchQuery.getValue());
            // A new or cleared query goes through setQuery, which restarts paging at 0 and sets
            // queryChanged.
            if (!lastQuery.equals(searchQuery.getValue()))

                setQuery(searchQuery.getValue(), true);

            else queryChanged = false;


        } else if (!lastQuery.equals(""))

            setQuery("", true);

        else queryChanged = false;


        // For example, if a response reported pagination 40 while lastOffset is 20, the request is
        // sent and lastOffset becomes 40. If that page comes back empty, offset stays 40 and the
        // next boundary call stops here.
        if (!reset && !queryChanged && offset == lastOffset) return null;
        lastOffset = offset;


        // Global search pages by "seq_id" with no limit. Other types page by "offset" with 20 rows
        // per request, and "tags" asks for type "all".
        if (params.getType().equals("global_search")) {
            JsonUtils.put(rparams, "search", "channel");
            JsonUtils.put(rparams, "seq_id", offset);
        } else {
            if (params.getType().equals("tags"))
                JsonUtils.put(rparams, "type", "all");
            else JsonUtils.put(rparams, "type", params.getType());
            JsonUtils.put(rparams, "offset", offset);
            JsonUtils.put(rparams, "limit", 20);
            if (params.getPins() != null)
                JsonUtils.put(rparams, "pins", params.getPins());
        }
        return rparams;
    }

    /**
     * Restarts paging for the new text; loadInitial is stored as queryChanged, and the only caller
     * passes true.
     */
    private void setQuery(String query, boolean loadInitial) {
        offset = 0;
        lastOffset = 0;
        lastQuery = query;
        queryChanged = loadInitial;
    }

    private void updatePagedList() {

        // The list built here has boundary callbacks that fetch the next server page when the end
        // is reached; maybeLoadInitial uses this one.
        pagedList = Transformations.switchMap(searchQuery, input -> createSearchPagedList(input));

    }

    void resetPagedList() {

        pagedList = Transformations.switchMap(searchQuery, input -> createPagedList(input));
    }


}
