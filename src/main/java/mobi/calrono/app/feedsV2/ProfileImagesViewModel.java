package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.feedsV2.models.ImageModel;

public class ProfileImagesViewModel extends ViewModel {
    public LiveData<PagedList<ImageModel>> pagedImages;

    LiveData<ItemKeyedDataSource<String, ImageModel>> sourceLiveData = new MutableLiveData<>();

    FeedsRequest feedsRequest;

    public ProfileImagesViewModel(FeedsRequest dataFilter) {
       this.feedsRequest = dataFilter;
       initPagedList();
    }

    /**
     * sourceLiveData is replaced by the factory's LiveData, so the empty MutableLiveData
     * assigned at declaration only holds until this runs. It uses page size 20 with no
     * placeholders, like the events list.
     */
    public void initPagedList(){
        ImageDataSourceFactory factory = new ImageDataSourceFactory(feedsRequest);
        sourceLiveData = factory.getSourceLiveData();
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build();
        pagedImages = new LivePagedListBuilder(factory, config).build();
    }
}
