/*
 * Lets the view model provider build an OwnersPagedViewModel around an OwnerListRequest given up
 * front, because that model's constructor takes an argument the default no-argument factory cannot
 * supply.
 */
package mobi.calrono.app.feedsV2;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class UserSelectionViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final OwnerListRequest request;

    public UserSelectionViewModelFactory(OwnerListRequest request) {
        this.request = request;
    }

    /**
     * Always builds an OwnersPagedViewModel whatever modelClass asks for.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new OwnersPagedViewModel(request);
    }
}
