package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.feedsV2.models.Owner;

/**
 * Makes a new owner data source each time paging needs one. All of them share the request and
 * report their load state through loadState; the latest one is kept in dataSource.
 */
public class OwnerDataSourceFactory extends DataSource.Factory<String, Owner> {
    private MediatorLiveData<ItemKeyedDataSource<String, Owner>> sourceLiveData = new MediatorLiveData<>();
    OwnerListRequest request;
    MutableLiveData<String> loadState;
    public OwnerDataSource dataSource;

    OwnerDataSourceFactory(OwnerListRequest request, MutableLiveData<String> loadState) {
        this.request = request;
        this.loadState = loadState;
    }

    @Override
    public DataSource<String, Owner> create() {
        dataSource = new OwnerDataSource();
        dataSource.setMethod(request);
        dataSource.setLoadState(loadState);
        sourceLiveData.postValue(dataSource);
        return dataSource;
    }

    /**
     * Used by the next data source created, that is after the current one is invalidated.
     */
    public void setRequest(OwnerListRequest request) {
        this.request = request;
    }

    public MediatorLiveData<ItemKeyedDataSource<String, Owner>> getSourceLiveData() {
        return sourceLiveData;
    }
}
