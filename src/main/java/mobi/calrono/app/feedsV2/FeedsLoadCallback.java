package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.io.IOException;

import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.network.ApiCallback;

/**
 * Passes successful responses to FeedsSaveTask in the background. Error callbacks are empty, so a
 * failed request leaves stored rows and the cursor as they were.
 */
class FeedsLoadCallback implements ApiCallback<JsonElement> {

    final EventFeedsViewModel viewModel;
    final boolean reload;

    FeedsLoadCallback(EventFeedsViewModel viewModel, boolean reload){
        this.viewModel = viewModel;
        this.reload = reload;
    }

    @Override
    public void onSuccess(JsonElement response) {
        new CalronoAsyncCall().executeInBackground(new FeedsSaveTask(this, response), new Void[0]);
    }

    @Override
    public void onApiError(String apiErrorMessage) {


    }

    @Override
    public void onError(Throwable error) {

    }

    @Override
    public void onNetworkError(IOException error) {

    }
}
