/*
 * Exposes a paged list of check-in users loaded through CheckinUsersDataSourceFactory, twenty per
 * page without placeholders. The constructor runs search with the account id as the query, and the
 * view model's single networkState is handed to each factory it creates.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.feedsV2.models.CheckinEventUserModel;

public class CheckinUsersViewModel extends ViewModel {

    //observable field
    LiveData<ItemKeyedDataSource<String, CheckinEventUserModel>> sourceLiveData = new MutableLiveData<>();

    //other properties
    MutableLiveData<String> networkState = new MutableLiveData<>();

    public LiveData<PagedList<CheckinEventUserModel>> pagedCheckins;


    /**
     * The account id passed in becomes the first search query.
     */
    CheckinUsersViewModel(String accountId) {

        search(accountId);

    }

    /**
     * Every search replaces sourceLiveData and pagedCheckins with new objects. Observers of the old
     * ones see no further updates.
     */
    public void search(String query) {
        CheckinUsersDataSourceFactory factory = new CheckinUsersDataSourceFactory(networkState, query);
        sourceLiveData = factory.getDataSourceLiveData();
        PagedList.Config config =
                (new PagedList.Config.Builder())
                        .setEnablePlaceholders(false)
                        .setPageSize(20)
                        .build();
        // Building from the factory means each invalidation creates a fresh data source for the
        // same query.
        pagedCheckins = new LivePagedListBuilder<>(factory, config).build();
    }


}
