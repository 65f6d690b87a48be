/*
 * Receives a group-list API reply for a GroupFeedsViewModel and, on success only, hands the JSON
 * to a BulkDataParseTask run in the background. The three error callbacks do nothing.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.io.IOException;

import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.network.ApiCallback;

class BulkDataCallback implements ApiCallback<JsonElement> {
    final GroupFeedsViewModel viewModel;
    /**
     * True when the request began a fresh list. The parse task reads it to decide whether to clear
     * stored groups.
     */
    final boolean reset;

    BulkDataCallback(GroupFeedsViewModel viewModel, boolean reset) {
        this.viewModel = viewModel;
        this.reset = reset;
    }

    @Override
    public void onNetworkError(IOException e) { }

    @Override
    public void onFailure(Throwable t) {
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onSuccess(JsonElement response) {
        new CalronoAsyncCall().executeInBackground(new BulkDataParseTask(this, response), new Void[0]);
    }
}
