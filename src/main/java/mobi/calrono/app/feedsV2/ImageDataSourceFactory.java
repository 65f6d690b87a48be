/*
 * Builds the paged source of profile images: each create() makes a new ImageDataSource configured
 * with the shared FeedsRequest. The new source is then published through sourceLiveData, which
 * delivers it to observers later on the main thread via postValue.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MediatorLiveData;
import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.feedsV2.models.ImageModel;

public class ImageDataSourceFactory extends DataSource.Factory {
    private MediatorLiveData<ItemKeyedDataSource<String, ImageModel>> sourceLiveData = new MediatorLiveData<>();
    FeedsRequest request;

    ImageDataSourceFactory(FeedsRequest request) {
        this.request = request;
    }

    @Override
    public ItemKeyedDataSource<String, ImageModel> create() {
        ImageDataSource dataSource = new ImageDataSource();
        dataSource.setMethod(request);
        sourceLiveData.postValue(dataSource);
        return dataSource;
    }

    public MediatorLiveData<ItemKeyedDataSource<String, ImageModel>> getSourceLiveData() {
        return sourceLiveData;
    }
}
