/*
 * Parses a channel-list API response off the main thread and records the next paging position on
 * the shared ChannelListViewModel. It then writes the channels into the local channel table, which
 * is what the view model's paged list reads, so the screen updates through storage rather than
 * through a return value. ChannelResponseCallback creates it with the raw JSON and the flags of
 * the request that produced it. doInBackground does the parsing and storing, and both
 * onPostExecute and onError end by calling maybeLoadInitial with that request's reset flag.
 */
package mobi.calrono.app.feedsV2;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncCallback;

class ChannelFetchTask implements AsyncCallback<Boolean, Void> {
    final ChannelResponseCallback callback;
    final JsonElement response;

    ChannelFetchTask(ChannelResponseCallback callback, JsonElement response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public Boolean doInBackground(Void... objs) {
        // A JSON null body or a false "success" skips all parsing and storage, but TRUE is still
        // returned, so the view model is notified either way.
        if (!response.isJsonNull() && (response.getAsJsonObject().get("success").getAsBoolean())) {

            List<ChannelModel> channelList;

            // The type token supplies the generic List<ChannelModel> type, which Gson cannot get
            // from a plain class literal because of type erasure.
            channelList = new Gson().fromJson(response.getAsJsonObject().get("result"), new ChannelListTypeToken(this).getType());

            // The offset only advances when the page held at least one channel. For an empty page,
            // offset stays equal to lastOffset, so buildRequestParams returns null and no further
            // page is requested.
            if (channelList != null && channelList.size() > 0 && response.getAsJsonObject().has("pagination") && !response.getAsJsonObject().get("pagination").isJsonNull()) {
                callback.viewModel.offset = response.getAsJsonObject().get("pagination").getAsInt();

                Log.v("Req pagination ------ ", callback.viewModel.offset + "");
            } else if (callback.viewModel.params.type.equals("global_search") && response.getAsJsonObject().has("seq_id") && !response.getAsJsonObject().get("seq_id").isJsonNull()) {
                callback.viewModel.offset = response.getAsJsonObject().get("seq_id").getAsInt();
            }
            Log.v("Request response --", (channelList != null ? channelList.size() : 0) + "");

            // Only "tags" and "admin" keep their own storage tag. Following, suggested and
            // global_search rows are all stored as "channel", which is the tag createDataSource
            // queries for those types.
            String type = "channel";
            if (callback.viewModel.params.type.equals("tags")) {
                type = "tags";
            } else if (callback.viewModel.params.type.equals("admin")) {
                type = "admin";
            }

            // The initial flag is the manualRefresh argument that fetchChannels passed to the
            // callback.
            if (callback.initial) callback.viewModel.initialLoaded = true;
            // A reset or a new query replaces the stored channels, a next page is appended
            if ((callback.reset) || callback.viewModel.queryChanged)
                if (type.equals("channel") && !callback.viewModel.params.type.equals("global_search"))
                    CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().replaceChannelsWithFollowState(callback.viewModel.params.getId(), "following".equals(callback.viewModel.params.type) ? 1 : 0, type, channelList);
                else
                    CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().replaceChannels(callback.viewModel.params.getId(), type, channelList);
            else
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().insertChannels(channelList, type);
        }

        return Boolean.TRUE;
    }

    @Override
    public void onPostExecute(final Boolean result) {
        // maybeLoadInitial builds the paged list only for a reset request, and only once.
        callback.viewModel.maybeLoadInitial(callback.reset);
    }

    @Override
    public void onError(Throwable e) {
        Log.e("ChannelFetchTask", "Failed to process channel response", e);
        callback.viewModel.maybeLoadInitial(callback.reset);
    }
}
