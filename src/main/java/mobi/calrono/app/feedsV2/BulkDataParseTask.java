/*
 * Parses a group-list reply off the main thread and writes it into the local database for the
 * account named in the reply, which the view model's paged list reads. For a fresh list or a new
 * phrase it first empties the stored groups of the matching list type, then inserts the new page.
 * Both on completion and on error it tells the view model it may start showing the list.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncCallback;

class BulkDataParseTask implements AsyncCallback<Boolean, Void> {
    final BulkDataCallback callback;
    final JsonElement response;

    BulkDataParseTask(BulkDataCallback callback, JsonElement response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // The anonymous TypeToken subclass keeps the generic type List<GroupModel>, which Gson
        // needs to build the list from the result array.
        Type token = new GroupListTypeToken(this).getType();
        List<GroupModel> result = new Gson().fromJson(response.getAsJsonObject().get("result"), token);
        if (callback.viewModel.config.search) {
            // Search pages are chained by the server's seq_id, stored here as the next cursor
            // because requestBulkData ignores its argument for search.
            callback.viewModel.seqId = ((JsonObject) response).get("seq_id").getAsString();
        }
        // Clearing before inserting keeps rows from an earlier query or phrase out of the new
        // list; the search, explore, plain order matches createFactory.
        if (callback.reset || callback.viewModel.phraseChanged) {
            GroupListFilter config = callback.viewModel.config;
            if (config.search) {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().clearSearchGroups(response.getAsJsonObject().get("accountId").getAsString());
            } else if (config.explore) {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().clearExploreGroups(response.getAsJsonObject().get("accountId").getAsString());
            } else {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().clearGroups(response.getAsJsonObject().get("accountId").getAsString());
            }
        }
        CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().insertGroups(result, response.getAsJsonObject().get("accountId").getAsString());
        return true;
    }

    @Override
    public void onPostExecute(Boolean status) {
        callback.viewModel.maybeShowInitialLoading(callback.reset);
    }

    @Override
    public void onError(Throwable t) {
        callback.viewModel.maybeShowInitialLoading(callback.reset);
    }
}
