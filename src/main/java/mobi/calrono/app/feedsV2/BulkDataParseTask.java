package mobi.calrono.app.feedsV2;

import com.google.gson.e_2;
import com.google.gson.k;
import com.google.gson.m;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncCallback;

/**
 * Runs in the background. It stores one page of groups for the response's accountId, then may
 * start initial loading on the view model.
 */
class BulkDataParseTask implements AsyncCallback<Boolean, Void> {
    final BulkDataCallback callback;
    final k response;

    BulkDataParseTask(BulkDataCallback callback, k response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        Type token = new GroupListTypeToken(this).getType();
        List<GroupModel> result = new e_2().h(response.e().v("result"), token);
        if (callback.viewModel.config.ready) {
            // Only search responses set seqId here. Other lists take it from the id of the last
            // loaded item.
            callback.viewModel.seqId = ((m) response).v("seq_id").toString();
        }
        // On a reset or a changed phrase, the matching table for the account is cleared first.
        // Otherwise rows from the old phrase would mix with the new page.
        if (callback.reset || callback.viewModel.phraseChanged) {
            TagsData config = callback.viewModel.config;
            if (config.ready) {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).groupDao().clearSearchGroups(response.e().v("accountId").h());
            } else if (config.flag) {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).groupDao().clearExploreGroups(response.e().v("accountId").h());
            } else {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).groupDao().clearGroups(response.e().v("accountId").h());
            }
        }
        CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).groupDao().insertGroups(result, response.e().v("accountId").h());
        return true;
    }

    @Override
    public void onPostExecute(Boolean status) {
        callback.viewModel.maybeShowInitialLoading(callback.reset);
    }

    @Override
    public void onError(Throwable t) {
    }
}
