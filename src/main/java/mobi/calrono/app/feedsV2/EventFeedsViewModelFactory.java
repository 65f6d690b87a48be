package mobi.calrono.app.feedsV2;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Builds the events view model for one feeds request.
 */
public class EventFeedsViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final FeedsRequest request;

    public EventFeedsViewModelFactory(FeedsRequest request) {
        this.request = request;
    }

    /**
     * Always builds an EventFeedsViewModel whatever modelClass asks for.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new EventFeedsViewModel(request);
    }
}
