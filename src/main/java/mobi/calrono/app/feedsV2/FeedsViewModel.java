package mobi.calrono.app.feedsV2;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.room.CalronoDBTools;

/**
 * Pages the feeds of one FeedsRequest from the server. Each page FeedsLoader returns is appended
 * to the loaded feeds, and the paged list is rebuilt from them; reaching its end asks for the next
 * page. loadState turns "initialLoading" once the first answer is in.
 */
public class FeedsViewModel extends ViewModel implements FeedsListener {
    public FeedsRequest feedsRequest;
    FeedsLoader feedsLoader;
    private final List<Feeds> loadedFeeds = new ArrayList<>();
    private final LoadedFeedsFactory sourceFactory = new LoadedFeedsFactory();
    private boolean requesting, reachedEnd, clearOnResponse;

    public MutableLiveData<String> loadState = new MutableLiveData<>();
    public LiveData<PagedList<Feeds>> feedsList;
    public LiveData<PagedList<Feeds>> feeds;
    public MutableLiveData<String> searchKey = new MutableLiveData<>();
    public MutableLiveData<String> searchQuery = searchKey;

    public FeedsViewModel(FeedsRequest feedsRequest) {
        this.feedsRequest = feedsRequest;
        this.feedsLoader = new FeedsLoader(CalronoApplication.getInstance().getApplicationContext(), feedsRequest, this);
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(false)
                .build();
        feedsList = new LivePagedListBuilder<>(sourceFactory, config)
                .setBoundaryCallback(new PagedList.BoundaryCallback<Feeds>() {
                    @Override
                    public void onItemAtEndLoaded(@NonNull Feeds itemAtEnd) {
                        if (!reachedEnd && !requesting) {
                            requesting = true;
                            feedsLoader.loadNextPage();
                        }
                    }
                })
                .build();
        feeds = feedsList;
    }

    /**
     * A reload starts again from the first page and replaces the loaded feeds when it answers.
     * A lastId continues after that item; otherwise the next page is asked for.
     */
    public void refresh(String lastId, boolean reload) {
        if (reload) {
            feedsLoader.listener = null;
            feedsLoader = new FeedsLoader(CalronoApplication.getInstance().getApplicationContext(), feedsRequest, this);
            reachedEnd = false;
            clearOnResponse = true;
        }
        requesting = true;
        if (lastId != null && !lastId.equals("")) {
            feedsLoader.loadFrom(lastId);
        } else {
            feedsLoader.loadNextPage();
        }
    }

    public void load(String lastId, boolean reload) {
        refresh(lastId, reload);
    }

    @Override
    public void handleSuccessResponse(JsonElement response, List<Feeds> result) {
        requesting = false;
        synchronized (loadedFeeds) {
            if (clearOnResponse) {
                loadedFeeds.clear();
                // A feed the user may post in starts with the "write a post" row.
                if (feedsRequest.isActive()) {
                    loadedFeeds.add(mobi.calrono.app.feedsV2.models.FeedsViewModel.newPostFeed(feedsRequest.getAccountId()));
                }
                clearOnResponse = false;
            }
            if (result != null) {
                loadedFeeds.addAll(result);
            }
        }
        // The wall's pages are stored where its post screens read them, as the wall model does.
        if ("all".equals(feedsRequest.getType()) && result != null) {
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().insertFeeds(result);
        }
        reachedEnd = result == null || result.isEmpty();
        sourceFactory.invalidate();
        markLoaded();
    }

    @Override
    public void handleError(String error) {
        requesting = false;
        markLoaded();
    }

    private void markLoaded() {
        if (loadState.getValue() == null) {
            loadState.postValue("initialLoading");
        }
    }

    private List<Feeds> snapshot() {
        synchronized (loadedFeeds) {
            return new ArrayList<>(loadedFeeds);
        }
    }

    /**
     * Each source serves a fixed copy of the loaded feeds; invalidating it makes the paged list
     * take a new copy.
     */
    private class LoadedFeedsFactory extends DataSource.Factory<Integer, Feeds> {
        private DataSource<Integer, Feeds> current;

        @NonNull
        @Override
        public DataSource<Integer, Feeds> create() {
            final List<Feeds> items = snapshot();
            current = new PositionalDataSource<Feeds>() {
                @Override
                public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<Feeds> callback) {
                    if (items.isEmpty()) {
                        callback.onResult(Collections.<Feeds>emptyList(), 0, 0);
                        return;
                    }
                    int position = computeInitialLoadPosition(params, items.size());
                    int size = computeInitialLoadSize(params, position, items.size());
                    callback.onResult(items.subList(position, position + size), position, items.size());
                }

                @Override
                public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<Feeds> callback) {
                    int end = Math.min(params.startPosition + params.loadSize, items.size());
                    callback.onResult(items.subList(params.startPosition, end));
                }
            };
            return current;
        }

        void invalidate() {
            if (current != null) {
                current.invalidate();
            }
        }
    }
}
