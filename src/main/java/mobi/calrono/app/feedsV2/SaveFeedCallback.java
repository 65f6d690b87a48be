/*
 * Background job for CalronoAsyncCall. When it runs, it saves the event held by a
 * WaitingListCallback through EventDetailsActivity.saveFeedToDb, using that callback's context.
 * Its result and any error are ignored.
 */
package mobi.calrono.app.feedsV2;

import mobi.calrono.app.util.AsyncCallback;

class SaveFeedCallback implements AsyncCallback<Boolean,Void>{
    final WaitingListCallback waitingListCallback;

    SaveFeedCallback(WaitingListCallback waitingListCallback) {
        this.waitingListCallback = waitingListCallback;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        EventDetailsActivity.saveFeedToDb(waitingListCallback.context, waitingListCallback.feeds);
        return true;
    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public void onComplete(Boolean aBoolean) {

    }
}
