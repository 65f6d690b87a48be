/*
 * Hands the same ChannelRequestParams to the ChannelListViewModel that the provider creates. The
 * default NewInstanceFactory can only call a no-argument constructor, and this view model needs
 * the params.
 */
package mobi.calrono.app.feedsV2;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ChannelViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final ChannelRequestParams params;

    public ChannelViewModelFactory(ChannelRequestParams params) {
        this.params = params;
    }

    /**
     * Always builds a ChannelListViewModel whatever modelClass asks for.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new ChannelListViewModel(params);
    }
}
