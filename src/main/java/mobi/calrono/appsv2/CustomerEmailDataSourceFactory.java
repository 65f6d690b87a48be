/*
 * Supplies the paging library with email data sources for one customer search. Every source
 * created shares the same search parameters and the same load-state and has-results LiveData.
 * Observers attached once therefore keep receiving updates after the list is invalidated and a
 * fresh source is made.
 */
package mobi.calrono.appsv2;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.feedsV2.EmailSearchParams;

/**
 * Each call to create() builds a new CustomerEmailDataSource wired to the same search parameters and
 * the two holders passed to the constructor.
 */
public class CustomerEmailDataSourceFactory extends DataSource.Factory<String, CustomerEmail> {
    /**
     * Receives each newly created source through postValue, which may be called from any thread.
     */
    private MutableLiveData<ItemKeyedDataSource<String, CustomerEmail>> resultHolder = new MutableLiveData<>();
    EmailSearchParams feedSource;
    MutableLiveData<String> loadState;
    MutableLiveData<Boolean> hasResults;

    public CustomerEmailDataSourceFactory(EmailSearchParams feedSource,
                                 MutableLiveData<String> loadState,
                                 MutableLiveData<Boolean> hasResults) {
        this.loadState = loadState;
        this.feedSource = feedSource;
        this.hasResults = hasResults;
    }

    @NonNull
    @Override
    public ItemKeyedDataSource<String, CustomerEmail> create() {
        CustomerEmailDataSource dataSource  = new CustomerEmailDataSource();
        dataSource.setEmailMethod(feedSource);
        dataSource.setLoadStateLiveData(loadState);
        dataSource.setHasResultsLiveData(hasResults);
        resultHolder.postValue(dataSource);
        return dataSource;
    }
}
