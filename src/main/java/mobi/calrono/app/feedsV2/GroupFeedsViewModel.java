/*
 * Keeps a database-backed group list in step with the server: groupsResult is rebuilt from phrase
 * through switchMap, and boundary callbacks on the observeGroups list call requestBulkData when
 * stored rows run out. requestBulkData builds a form request from the cursor and phrase state,
 * cancels any earlier call and enqueues a new one. BulkDataCallback and BulkDataParseTask then
 * store the reply and call maybeShowInitialLoading. groupsResult stays null until observeGroups or
 * observeSearch runs.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.google.gson.JsonElement;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiClient;

import okhttp3.MultipartBody;

import org.json.JSONObject;

/**
 * Loads groups for one GroupListFilter config: a search list when config.search, an explore list when
 * config.explore, otherwise the plain list. Further pages are fetched from the server by seq_id and
 * stored in the local database, which the paged list reads.
 */
public class GroupFeedsViewModel extends ViewModel {
    //observable field
    MutableLiveData<String> networkState = new MutableLiveData<>();

    /**
     * Replaced by observeGroups or observeSearch, so observers must attach to the new object after
     * either call.
     */
    public LiveData<PagedList<GroupModel>> groupsResult;

    LiveData<ItemKeyedDataSource<String, GroupModel>> searchResults = new MutableLiveData<>();
    /**
     * Source of the search phrase. Each new value rebuilds the paged list and is compared with
     * currentPhrase when a request is built.
     */
    public MutableLiveData<String> phrase;

    GroupListFilter config;

    /**
     * The in-flight call, cancelled when a newer request replaces it.
     */
    ApiCall<JsonElement> request;

    /**
     * Cursor sent with the last request that was built. A new request with the same cursor is
     * skipped.
     */
    String previousSeqId = "";
    /**
     * Phrase used by the last built request, kept so that a changed phrase can be detected.
     */
    String currentPhrase = "";
    /**
     * Cursor for the next request: the last loaded item's id for plain and explore lists, or the
     * server's seq_id for search.
     */
    String seqId = "";

    /**
     * Set while building a request and read on the parse thread to decide whether stored groups
     * are cleared.
     */
    boolean phraseChanged;

    public GroupFeedsViewModel(GroupListFilter config) {
        this.config = config;
        phrase = new MutableLiveData<>();
        phraseChanged = false;
    }

    /**
     * config.search takes priority over config.explore. A null or empty phrase falls back to the
     * unfiltered query for the same list type.
     */
    private DataSource.Factory<Integer, GroupModel> createFactory() {
        GroupListFilter config = this.config;
        if (config.search) {
            return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().getSearchGroups(config.getUserId());
        } else if (config.explore) {
            // The DAO query is chosen from the phrase's current value, which inside switchMap
            // equals the value just emitted.
            if (phrase != null && phrase.getValue() != null && !phrase.getValue().equals("")) {
                return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().getExploreGroupsByPhrase(phrase.getValue(), config.getUserId());
            }
            return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().getExploreGroups(config.getUserId());
        } else {
            if (phrase != null && phrase.getValue() != null && !phrase.getValue().equals("")) {
                return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().getGroupsByPhrase(phrase.getValue(), config.getUserId());
            }
            return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().getGroups(config.getUserId());
        }
    }

    private PagedList.Config createPageConfig() {
        // Pages hold 20 rows, and the next page loads once the user is within 10 rows of the end.
        return (new PagedList.Config.Builder())
                .setPageSize(20)
                .setPrefetchDistance(10)
                .setEnablePlaceholders(false)
                .build();
    }

    private LiveData buildPagedList(String phrase) {
        // Both branches build the same list; the phrase takes effect only through createFactory
        // reading phrase.getValue().
        if (phrase == null || phrase.equals("") || phrase.equals("%%")) {
            return new LivePagedListBuilder<>(createFactory(), createPageConfig()).build();
        } else {
            return new LivePagedListBuilder<>(createFactory(), createPageConfig()).build();
        }
    }

    private LiveData buildPagedListWithCallback(String phrase) {
        // A non-empty phrase also gets onZeroItemsLoaded, so an empty database result triggers a
        // first request with an empty cursor. Without a phrase, an empty list fetches nothing
        // here.
        if (phrase != null && !phrase.equals("") && !phrase.equals("%%")) {
            return new LivePagedListBuilder<>(createFactory(), createPageConfig())
                    .setBoundaryCallback(new PagedList.BoundaryCallback() {
                        @Override
                        public void onItemAtEndLoaded(Object itemAtEnd) {
                            super.onItemAtEndLoaded(itemAtEnd);
                            // The last stored group's id is passed as the cursor for the next
                            // page.
                            requestBulkData(((GroupModel) itemAtEnd).getId(), false);
                        }

                        @Override
                        public void onItemAtFrontLoaded(Object itemAtFront) {
                            super.onItemAtFrontLoaded(itemAtFront);
                        }

                        @Override
                        public void onZeroItemsLoaded() {
                            super.onZeroItemsLoaded();
                            requestBulkData("", false);
                        }
                    })
                    .build();
        } else {
            return new LivePagedListBuilder<>(createFactory(), createPageConfig())
                    .setBoundaryCallback(new PagedList.BoundaryCallback() {
                        @Override
                        public void onItemAtEndLoaded(Object itemAtEnd) {
                            super.onItemAtEndLoaded(itemAtEnd);
                            requestBulkData(((GroupModel) itemAtEnd).getId(), false);
                        }

                        @Override
                        public void onItemAtFrontLoaded(Object itemAtFront) {
                            super.onItemAtFrontLoaded(itemAtFront);
                        }
                    })
                    .build();
        }
    }

    private JSONObject buildRequestParams(boolean reset) {
        JSONObject requestBody = new JSONObject();
        // A reset starts the list again from the first page by clearing both cursors.
        if (reset) {
            seqId = "";
            previousSeqId = "";
        }
        // Comparing with currentPhrase flags a new or cleared phrase and clears the cursors
        // through resetPhrase. An unchanged phrase clears the flag left by the previous request.
        if (phrase.getValue() != null && !phrase.getValue().equals("")) {
            if (!currentPhrase.equals(this.phrase.getValue())) {
                resetPhrase(phrase.getValue(), true);
            } else {
                phraseChanged = false;
            }
        } else {
            if (!currentPhrase.equals("")) {
                resetPhrase("", true);
            } else {
                phraseChanged = false;
            }
        }
        // In case same request being triggered, avoid calling api.
        if (!reset && !phraseChanged && seqId.equals(previousSeqId)) {
            return null;
        }
        // Example: the list end is reached with last id g7, so after this request both seqId and
        // previousSeqId are g7. If the boundary callback fires again with g7 before new rows
        // arrive, the check above returns null and no call is made.
        previousSeqId = seqId;

        // Search sends search=group with the phrase as name. Other lists send the phrase only when
        // it is non-empty, plus the explore flag.
        if (config.search) {
            JsonUtils.put(requestBody, "search", "group");
            JsonUtils.put(requestBody, "name", phrase.getValue());
        } else {
            if (phrase.getValue() != null && !phrase.getValue().equals("")) {
                JsonUtils.put(requestBody, "phrase", phrase.getValue());
            }
            JsonUtils.put(requestBody, "explore", config.explore);
        }
        JsonUtils.put(requestBody, "seq_id", seqId);
        return requestBody;

    }

    private void resetPhrase(String newPhrase, boolean phraseChanged) {
        // A new phrase starts from the first page, and phraseChanged makes the parse task clear
        // stored groups before inserting.
        seqId = "";
        previousSeqId = "";
        currentPhrase = newPhrase;
        this.phraseChanged = phraseChanged;
    }

    /**
     * Acts only for a reset response and only while networkState.getValue() is null. This means
     * observeGroups runs once per view model.
     */
    final void maybeShowInitialLoading(boolean reset) {
        if (reset && networkState.getValue() == null) {
            // Setting the state after observeGroups lets an observer of networkState read the new
            // groupsResult once it sees initialLoading.
            observeGroups();
            networkState.setValue("initialLoading");
        }
    }

    private void observeGroups() {
        // switchMap drops the previous paged list whenever phrase emits, so only the list for the
        // latest phrase is observed.
        groupsResult = Transformations.switchMap(phrase, (phrase) -> buildPagedListWithCallback(phrase));
    }

    public MutableLiveData<String> getNetworkState() {
        return networkState;
    }

    /**
     * For search (config.search), seqId comes from the last parsed response, so fromSeqId is
     * ignored.
     */
    public void requestBulkData(String fromSeqId, boolean reset) {
        if (!config.search) {
            this.seqId = fromSeqId;
        }
        JSONObject requestBody = buildRequestParams(reset);
        // Null means the request matched the previous one and is dropped.
        if (requestBody == null) {
            return;
        }
        // The JSON is sent as a single multipart form field named bulkData.
        MultipartBody formBody = (new MultipartBody.Builder()).setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", requestBody.toString()).build();
        ApiCall<JsonElement> tempRequest = request;
        // The earlier call is cancelled before the field is overwritten.
        if (tempRequest != null) {
            tempRequest.cancel();
        }
        if (this.config.search) {
            request = ApiClient.getInstance(CalronoApplication.getInstance().getApplicationContext()).create(FeedsApi.class).searchGroups(formBody);
        } else {
            request = ApiClient.getInstance(CalronoApplication.getInstance().getApplicationContext()).create(FeedsApi.class).fetchGroups(formBody);
        }
        // The reset flag travels with the callback, so the parse task and maybeShowInitialLoading
        // see the value this request was made with.
        request.enqueue(new BulkDataCallback(this, reset));
    }


    void observeSearch() {
        // Unlike observeGroups, this list has no boundary callback, so it never calls
        // requestBulkData itself.
        groupsResult = Transformations.switchMap(phrase, (phrase) -> buildPagedList(phrase));
    }
}
