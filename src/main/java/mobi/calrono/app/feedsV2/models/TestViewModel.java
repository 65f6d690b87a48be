/*
 * Builds a paged list of Feeds directly from FeedsDataSourceFactory, with no database or boundary
 * callback. It exposes the factory's current data source through liveDataSource.
 */
package mobi.calrono.app.feedsV2.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.feedsV2.FeedsDataSourceFactory;

public class TestViewModel extends ViewModel {
    LiveData<ItemKeyedDataSource<String, Feeds>> liveDataSource = new MutableLiveData<>();
    public LiveData<PagedList<Feeds>> feeds;

    TestViewModel(){
        FeedsDataSourceFactory itemDataSourceFactory = new FeedsDataSourceFactory();
        liveDataSource = itemDataSourceFactory.getFeedsLiveData();

        // Pages hold 20 items with no placeholders; since no prefetch distance is set, the paging
        // library's default of one page size applies.
        PagedList.Config feedspagedListConfig = new PagedList.Config.Builder().setEnablePlaceholders(false).setPageSize(20).build();
        feeds = new LivePagedListBuilder(itemDataSourceFactory, feedspagedListConfig).build();
    }

}
