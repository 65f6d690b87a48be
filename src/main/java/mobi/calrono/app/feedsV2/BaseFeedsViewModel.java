package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Feeds;

/**
 * State shared by the feed view models: the request they page, the loader that fetches its pages
 * and the last page received.
 */
public class BaseFeedsViewModel extends ViewModel {
    protected FeedsRequest feedsRequest;
    protected FeedsLoader loader;
    public MutableLiveData<List<Feeds>> feeds = new MutableLiveData<>();
}
