/*
 * Handles clicks on a channel card's follow and following buttons. When offline it shows a toast.
 * A channel that is not followed is followed at once through the adapter. Unfollowing goes through
 * a confirmation dialog whose listener gets this object.
 */
package mobi.calrono.app.feedsV2;

import android.view.View;
import android.widget.Toast;

import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.NetworkUtils;

class FollowClickListener implements View.OnClickListener{

    final ChannelModel model;
    final ChannelListAdapter adapter;

    FollowClickListener(final ChannelListAdapter adapter, final ChannelModel model){
        this.adapter = adapter;
        this.model = model;
    }

    @Override
    public void onClick(View view) {
        if (NetworkUtils.isConnected(adapter.activity.getApplicationContext())) {
            if (model.getFollowing()) {
                // The only admin cannot unfollow: an admin with admin_count 1 gets a toast and no
                // dialog opens.
                if (model.getAdmin() && model.getAdmin_count() <= 1) {
                    Toast.makeText(adapter.activity.getApplicationContext(), R.string.unfollow_one_admin, Toast.LENGTH_LONG).show();
                } else {
                    DialogUtils.showConfirmDialog(adapter.activity, adapter.activity.getString(R.string.unfollow_msg), R.drawable.icon_channel_header,
                            adapter.activity.getResources().getColor(R.color.channel_header), new UnfollowListener(this), null, adapter.activity.getString(R.string.unfollow));
                }
            } else {
                adapter.follow(model);
            }
        } else {
            Toast.makeText(adapter.activity.getApplicationContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
