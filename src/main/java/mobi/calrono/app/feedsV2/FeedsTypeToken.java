package mobi.calrono.app.feedsV2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Events;

/**
 * Captures List of Events as a runtime type so Gson can map the result array.
 */
class FeedsTypeToken extends TypeToken<List<Events>> {

    final FeedsSaveTask saveTask;

    FeedsTypeToken(FeedsSaveTask saveTask){
        super();
        this.saveTask = saveTask;
    }
}
