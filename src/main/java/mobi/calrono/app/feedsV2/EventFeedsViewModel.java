/*
 * Keeps a database-backed paged list of events for one feed request and fetches further pages from
 * the server as the user scrolls to its end. initPagedListWithCallback builds the list from a DAO
 * query chosen by request type, and its boundary callback calls requestFeeds. requestFeeds posts a
 * body built by buildRequestBody, and FeedsLoadCallback hands the reply to FeedsSaveTask, which
 * stores the rows and updates nextSeqId. nextSeqId, lastSeqId, searchTerm and forceReload are
 * shared with FeedsSaveTask and decide whether the next request is sent at all.
 */
package mobi.calrono.app.feedsV2;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import androidx.paging.ItemKeyedDataSource;

import com.google.gson.JsonElement;

import java.util.Date;
import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiClient;

import okhttp3.MultipartBody;

import org.json.JSONObject;

public class EventFeedsViewModel extends BaseFeedsViewModel implements FeedsListener {
    LiveData<ItemKeyedDataSource<String, Feeds>> feedsData = new MutableLiveData<>();
    MutableLiveData<String> networkState = new MutableLiveData<>();
    FeedsLoader feedsLoader;
    /**
     * nextSeqId is the cursor the server last reported (set by FeedsSaveTask) and lastSeqId the
     * cursor last sent; a request goes out only while they differ, so each page is asked for once.
     */
    int nextSeqId = 0;
    int lastSeqId = 0;
    /**
     * Search text used by the last request, compared with searchQuery to notice a changed or
     * cleared search.
     */
    String searchTerm="";
    /**
     * Set when the search text changes: it forces a request even with equal cursors and makes
     * FeedsSaveTask clear stored rows before inserting.
     */
    boolean forceReload=false;

    public LiveData<PagedList<Events>> pagedEvents;
    public MutableLiveData<String> searchQuery=new MutableLiveData<>();
    /**
     * Fixed at construction, so the upcoming/past split does not shift while this view model
     * lives.
     */
    Long baseTimestamp;



    EventFeedsViewModel(FeedsRequest feedsRequest) {

        this.feedsRequest = feedsRequest;
        feedsLoader=new FeedsLoader(CalronoApplication.getInstance().getApplicationContext(),feedsRequest,this);
        Date currentDate=new Date();
        // The current time is formatted and parsed back into the Long passed to the upcoming and
        // past queries.
        String timeStamp= DateFormatter.format(currentDate);
        baseTimestamp=DialogUtils.parseTimestamp(timeStamp);

    }

    private DataSource.Factory<Integer, Events> createDataSource(){
        // Only upcoming and past filter by baseTimestamp; tags rows are stored under "tags", the
        // rest under "event", matching FeedsSaveTask; any other type yields a null factory.
        switch (feedsRequest.getType()){
            case "upcoming":return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).eventDao().upcomingEvents(feedsRequest.getAccountId(), "event",baseTimestamp);
            case "past":return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).eventDao().pastEvents(feedsRequest.getAccountId(), "event",baseTimestamp);
            case "tags":return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).eventDao().tagEvents(feedsRequest.getAccountId(), "tags");
            case "global_search":return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).eventDao().searchEvents(feedsRequest.getAccountId(), "event");

            default:return null;

        }
    }

    /**
     * Twenty rows per page without placeholders, so the list grows only by rows already stored.
     */
    private PagedList.Config createPagedConfig(){
        return new PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(false)
                .build();
    }

    // Returns null when there is no new page to request
    private JSONObject buildRequestBody(boolean reload) {
        // A reload restarts paging from seq_id 0.
        if (reload){
            nextSeqId=0;
            lastSeqId=0;
        }
        JSONObject body = new JSONObject();
        // tags asks the server for type "all", global_search sends search "event", and any other
        // type is sent as is.
        if (feedsRequest.getType().equals("tags")) JsonUtils.put(body, "type", "all");
        else if (feedsRequest.getType().equals("global_search")) JsonUtils.put(body, "search", "event");
        else JsonUtils.put(body, "type", feedsRequest.getType());



        // A non-empty query is sent as "name"; a new query, or clearing a previous one, resets
        // both cursors and sets forceReload, while a repeated query clears forceReload.
        if (searchQuery.getValue() != null && !searchQuery.getValue().equals("")) {
            JsonUtils.put(body, "name", searchQuery.getValue());
            if (!searchTerm.equals(searchQuery.getValue()))
                setSearchState(searchQuery.getValue(),true);
            else forceReload=false;

        }
        else if (!searchTerm.equals(""))
            setSearchState("",true);
        else forceReload=false;


        // Example: after sending 0 the server reports pagination 20, so nextSeqId 20 differs from
        // lastSeqId 0 and 20 is sent; if a reply carries no cursor, both stay 20 and later calls
        // return null.
        if (reload||forceReload||nextSeqId!=lastSeqId) {
            lastSeqId=nextSeqId;
            JsonUtils.put(body, "seq_id", lastSeqId);
        }else return null;

        if (feedsRequest.getPins() != null) {
            JsonUtils.put(body,"pins", feedsRequest.getPins());
        }

        return body;
    }

    private void setSearchState(String query,boolean forceReload){
        nextSeqId=0;
        lastSeqId=0;
        searchTerm=query;
        this.forceReload=forceReload;
    }

    /**
     * Runs after each save attempt; only the first reload while networkState is unset builds the
     * paged list, and setting the state keeps later reloads from rebuilding it.
     */
    final void handleInitialLoading(boolean reload){
        if (reload&&networkState.getValue()==null) {
            initPagedListWithCallback();
            networkState.setValue("initialLoading");



    }}

    public void requestFeeds(String lastId, boolean reload) {
        // A null body means no new page, so nothing is sent.
        JSONObject jsonBody = buildRequestBody( reload);
        if (jsonBody==null)return;

        // The JSON travels as the text of a single "bulkData" form field.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", jsonBody.toString()).build();

        FeedsApi client = ApiClient.getInstance(CalronoApplication.getInstance().getApplicationContext()).create(FeedsApi.class);

        ApiCall<JsonElement> call = feedsRequest.getType().equals("global_search") ?
                client.searchFeeds(body) : client.getEvents (body);
        // The reload flag travels with the callback so FeedsSaveTask can decide whether to clear
        // stored rows.
        call.enqueue(new FeedsLoadCallback( this,reload));


    }

    public MutableLiveData<String> getNetworkState(){
        return networkState;
    }

    @Override
    public void handleError(String error) {
        // The page was not received, so let the next end-of-list callback request it again.
        Log.v("events-test_","handleError"+error);
        lastSeqId=-1;
    }

    @Override
    public void handleSuccessResponse(JsonElement response, List<Feeds> result) {
        // A null list leaves the feeds value as it was.
        if (result == null) {
            return;
        }
        feeds.setValue(result);
    }

    /**
     * Without a boundary callback this list only shows stored rows and never asks the server for
     * more.
     */
    public void initPagedList(){
        pagedEvents=new LivePagedListBuilder<>(createDataSource(),createPagedConfig()).build();
    }

    public void initPagedListWithCallback(){
        pagedEvents=new LivePagedListBuilder<Integer,Events>(createDataSource(),createPagedConfig())
                .setBoundaryCallback(new PagedList.BoundaryCallback<Events>() {
                    @Override
                    public void onItemAtEndLoaded(Events itemAtEnd) {
                        super.onItemAtEndLoaded(itemAtEnd);
                        Events event=itemAtEnd;
                        Log.v("events-test_","onItemAtEndLoaded"+event.getId());
                        // Passing false keeps the cursors, so a request goes out only if the last
                        // reply advanced nextSeqId.
                        requestFeeds(event.getId(),false);
                    }

                    @Override
                    public void onItemAtFrontLoaded(Events itemAtFront) {
                        super.onItemAtFrontLoaded(itemAtFront);
                    }

                    @Override
                    public void onZeroItemsLoaded() {
                        super.onZeroItemsLoaded();
                    }
                }).build();
    }



}
