/*
 * Handles the server reply to a status change from EventDetailsActivity.changeStatus. Its network,
 * failure and error callbacks do nothing, so the status and counts saved beforehand stay as they
 * are. A reply with success true and a waiting_list_count key writes that count onto the same
 * event object and saves it again through SaveFeedCallback.
 */
package mobi.calrono.app.feedsV2;

import android.content.Context;

import java.io.IOException;

import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.util.CalronoAsyncCall;

import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;

import org.json.JSONObject;

class WaitingListCallback implements ApiCallback<ResponseBody> {
    final Context context;
    final BaseFeeds feeds;

    WaitingListCallback(BaseFeeds feeds, Context context) {
        this.feeds = feeds;
        this.context = context;
    }

    @Override
    public void onNetworkError(IOException e) {

    }

    @Override
    public void onFailure(Throwable t) {

    }

    @Override
    public void onError(String errorMessage) {

    }

    @Override
    public void onSuccess(ResponseBody response) {
        JSONObject result = new JSONObject();
        try {
            result = JsonUtils.parseObject(response.string());
        } catch (Exception e) {
            result = new JSONObject();
        }
        // An unreadable body becomes an empty object and fails this test, and a missing key keeps
        // the old count.
        if (result.optBoolean("success") && result.has("waiting_list_count")) {
            feeds.setWaiting_list_count(result.optInt("waiting_list_count"));
            new CalronoAsyncCall(Schedulers.single()).executeInBackground(new SaveFeedCallback(this), new Void[0]);
        }
    }
}
