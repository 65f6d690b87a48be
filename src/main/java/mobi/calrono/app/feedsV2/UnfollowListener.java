package mobi.calrono.app.feedsV2;

import android.view.View;

import mobi.calrono.app.feeds.DialogUtils;

/**
 * The confirm button of the unfollow dialog: closes the dialog and sends the follow toggle for the
 * channel, which unfollows it.
 */
class UnfollowListener implements View.OnClickListener {
    final FollowClickListener clickListener;

    UnfollowListener(FollowClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        if (DialogUtils.dialog != null)
            DialogUtils.dialog.dismiss();
        clickListener.adapter.follow(clickListener.model);
    }
}
