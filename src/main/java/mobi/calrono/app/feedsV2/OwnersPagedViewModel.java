/*
 * Exposes a LiveData of paged owners built from an OwnerDataSourceFactory, which receives the
 * request and the loadState live data. Pages hold 20 owners without placeholders. setupPagedList
 * runs from the constructor. Calling it again creates a new factory and a new pagedList, so
 * observers of the old pagedList do not see the new one.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.feedsV2.models.Owner;

public class OwnersPagedViewModel extends ViewModel {

    OwnerListRequest request;
    OwnerDataSourceFactory dataSourceFactory;

    LiveData<ItemKeyedDataSource<String, Owner>> sourceLiveData = new MutableLiveData<>();

    MutableLiveData<String> loadState = new MutableLiveData<>();
    public LiveData<PagedList<Owner>> pagedList;

    public OwnersPagedViewModel(OwnerListRequest request) {
        this.request = request;
        setupPagedList();
    }

    public void setupPagedList() {
        dataSourceFactory = new OwnerDataSourceFactory(request, loadState);

        // Replaces the initial empty live data with the factory's own live data.
        sourceLiveData = dataSourceFactory.getSourceLiveData();

        PagedList.Config build = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build();

        pagedList = new LivePagedListBuilder<>(dataSourceFactory, build)
                .build();
    }
}
