package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.io.IOException;

import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.network.ApiCallback;

/**
 * Passes successful responses to FeedsSaveTask in the background. Errors go to the view model's
 * handleError, so the next end-of-list callback asks for the page again.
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
        viewModel.handleError(apiErrorMessage);
    }

    @Override
    public void onError(Throwable error) {
        viewModel.handleError(String.valueOf(error));
    }

    @Override
    public void onNetworkError(IOException error) {
        viewModel.handleError(String.valueOf(error));
    }
}
