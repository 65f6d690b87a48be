package mobi.calrono.app.feedsV2;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Builds the feed view models that page one FeedsRequest: the feeds list, or a profile's images.
 */
public class FeedsViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final FeedsRequest feedsRequest;

    public FeedsViewModelFactory(FeedsRequest feedsRequest) {
        this.feedsRequest = feedsRequest;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(ProfileImagesViewModel.class)) {
            return (T) new ProfileImagesViewModel(feedsRequest);
        }
        return (T) new FeedsViewModel(feedsRequest);
    }
}
