/*
 * Paging factory for feed items: each create call builds a new FeedsDataSource, publishes it
 * through feedsLiveData and gives it networkState. The paging library calls create on the first
 * load and again after every invalidation.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MutableLiveData;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.feedsV2.models.Feeds;

public class FeedsDataSourceFactory extends DataSource.Factory {
    MutableLiveData<String> networkState;

    private MutableLiveData<ItemKeyedDataSource<String, Feeds>> feedsLiveData =
            new MutableLiveData<>();

    @Override
    public ItemKeyedDataSource<String, Feeds> create() {
        FeedsDataSource feedsDataSource = new FeedsDataSource();
        // postValue delivers later on the main thread, so observers may briefly still see the
        // previous source.
        feedsLiveData.postValue(feedsDataSource);
        feedsDataSource.setNetworkState(networkState);
        return feedsDataSource;
    }

    public MutableLiveData<ItemKeyedDataSource<String, Feeds>>  getFeedsLiveData() {
        return feedsLiveData;
    }
}
