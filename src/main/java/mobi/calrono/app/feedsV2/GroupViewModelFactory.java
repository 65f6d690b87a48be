/*
 * Hands the one GroupListFilter it was given to every GroupFeedsViewModel it builds, so a
 * ViewModelProvider using this factory yields a group feed model for that filter.
 */
package mobi.calrono.app.feedsV2;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class GroupViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final GroupListFilter config;

    public GroupViewModelFactory(GroupListFilter config) {
        this.config = config;
    }

    /**
     * Always builds a GroupFeedsViewModel whatever modelClass asks for.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new GroupFeedsViewModel(config);
    }
}
