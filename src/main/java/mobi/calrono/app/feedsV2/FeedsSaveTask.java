/*
 * Background step that stores a successful events reply and then lets the view model finish its
 * first load. doInBackground maps the result array to Events with Gson, moves the view model's
 * nextSeqId to the server's cursor, optionally deletes stored rows of the same kind, and inserts
 * the new ones. onSuccess and onError both call handleInitialLoading, so the first reload builds
 * the paged list even when saving threw.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncCallback;

class FeedsSaveTask implements AsyncCallback<Boolean, Void> {
    final FeedsLoadCallback callback;
    final JsonElement response;

    FeedsSaveTask(FeedsLoadCallback callback, JsonElement response){
        this.callback = callback;
        this.response = response;


    }


    @Override
    public Boolean doInBackground(Void... voids) {
        // A JSON null reply or one with success false stores nothing and leaves the cursor
        // unchanged.
        if (!response.isJsonNull() && response.getAsJsonObject().get("success").getAsBoolean()) {
            Gson gson = new Gson();
            List<Events> result = gson.fromJson(
                     response.getAsJsonObject().get("result"),
                    new FeedsTypeToken(this).getType());

            // pagination wins; seq_id counts only for global_search; with neither, nextSeqId stays
            // equal to lastSeqId and paging stops.
            if (response.getAsJsonObject().has("pagination")&&!response.getAsJsonObject().get("pagination").isJsonNull())
            callback.viewModel.nextSeqId=response.getAsJsonObject().get("pagination").getAsInt();
            else if(callback.viewModel.feedsRequest.getType().equals("global_search")&&response.getAsJsonObject().has("seq_id")&&!response.getAsJsonObject().get("seq_id").isJsonNull())
                callback.viewModel.nextSeqId=response.getAsJsonObject().get("seq_id").getAsInt();

            String type=callback.viewModel.feedsRequest.getType().equals("tags")?"tags":"event";
            // Reads as (reload and tags or global_search) or forceReload: a reload of upcoming or
            // past keeps old rows, while a changed search clears rows for any type.
            if (callback.reload&&(type.equals("tags")||
                    callback.viewModel.feedsRequest.getType().equals("global_search"))||callback.viewModel.forceReload)
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).eventDao().deleteEvents(callback.viewModel.feedsRequest.getAccountId(),type);
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).eventDao().insertEvents(result,type);
        }
        return true;
    }

    @Override
    public void onSuccess(Boolean result) {
        callback.viewModel.handleInitialLoading(callback.reload);
    }

    @Override
    public void onError(Throwable throwable) {
        callback.viewModel.handleInitialLoading(callback.reload);
    }
}
