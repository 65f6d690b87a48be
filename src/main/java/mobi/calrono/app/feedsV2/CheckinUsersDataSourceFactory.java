/*
 * Gives paging a new CheckinEventUserDataSource for the one eventId whenever it asks for one.
 * Every source gets the same networkState LiveData, so its observers follow the load state of
 * whichever source is current.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.feedsV2.models.CheckinEventUserModel;

/**
 * Makes the check-in user sources of one event (eventId). Each source reports its load state
 * through networkState and is published on getDataSourceLiveData when made.
 */
public class CheckinUsersDataSourceFactory extends DataSource.Factory<String, CheckinEventUserModel> {
    private final MutableLiveData<ItemKeyedDataSource<String, CheckinEventUserModel>> sourceLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> networkState;
    private final String eventId;

    public CheckinUsersDataSourceFactory(MutableLiveData<String> networkState, String eventId) {
        this.networkState = networkState;
        this.eventId = eventId;
    }

    @Override
    public DataSource<String, CheckinEventUserModel> create() {
        CheckinEventUserDataSource dataSource = new CheckinEventUserDataSource(eventId);
        dataSource.setNetworkState(networkState);
        // postValue hands the source to the main thread later, so observers see it only after
        // create has returned. Quick successive posts may collapse into the last one.
        sourceLiveData.postValue(dataSource);
        return dataSource;
    }

    public MutableLiveData<ItemKeyedDataSource<String, CheckinEventUserModel>> getDataSourceLiveData() {
        return sourceLiveData;
    }
}
