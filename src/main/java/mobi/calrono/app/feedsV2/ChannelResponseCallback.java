/*
 * Receives the channel request's JSON response and hands it, together with the view model and the
 * request's reset and initial flags, to a ChannelFetchTask run in the background. The failure,
 * error and message callbacks have empty bodies. A failed request therefore stores no rows and
 * does not call maybeLoadInitial.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.io.IOException;

import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.util.CalronoAsyncCall;

class ChannelResponseCallback implements ApiCallback<JsonElement> {
    final ChannelListViewModel viewModel;
    final boolean reset;
    final boolean initial;

    ChannelResponseCallback(ChannelListViewModel viewModel, boolean reset, boolean initial) {

        this.viewModel = viewModel;
        this.reset = reset;
        this.initial = initial;
    }

    @Override
    public void onSuccess(JsonElement response) {
        new CalronoAsyncCall().executeInBackground(new ChannelFetchTask(this, response), new Void[0]);
    }


    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onMessage(String s) {

    }


}
