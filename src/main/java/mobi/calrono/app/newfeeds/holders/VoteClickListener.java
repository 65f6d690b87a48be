/*
 * Click handler for single-choice poll rows: it keeps the holder, feed and activity, and each tap
 * posts a VoteRunnable on the tapped view to run 100 ms later.
 */
package mobi.calrono.app.newfeeds.holders;

import android.app.Activity;
import android.view.View;

import mobi.calrono.app.feedsV2.models.Feeds;

class VoteClickListener implements View.OnClickListener {

    final Feeds feeds;
    final Activity activity;
    final PollViewHolder holder;

    VoteClickListener(PollViewHolder holder, Feeds feeds, Activity activity) {
        this.holder = holder;
        this.feeds = feeds;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        v.postDelayed(new VoteRunnable(this, v), 100);
    }
}
