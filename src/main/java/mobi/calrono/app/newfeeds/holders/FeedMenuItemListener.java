/*
 * Reacts to the two entries of a post's overflow popup, which FeedViewHolder builds with one
 * listener per popup holding that holder and post. Delete first checks the network and then opens
 * a confirm dialog whose confirm button runs DeleteConfirmListener. Disable/enable checks the
 * network and then hands straight to the holder's toggleDisabled, with no dialog. Both items show
 * a long toast when offline.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.player.AnalyticsTracker;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.NetworkUtils;

class FeedMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final FeedViewHolder holder;
    final Feeds feed;

    FeedMenuItemListener(final FeedViewHolder holder, final Feeds feed) {
        this.holder = holder;
        this.feed = feed;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.item_delete:
                // Delete is refused offline because the server request is the first step of the
                // confirm handler.
                if (NetworkUtils.isConnected(this.holder.fragment.getContext())) {
                    AnalyticsTracker.getInstance().track();
                    DialogUtils.showConfirmDialog(holder.fragment.getActivity(), holder.fragment.getContext().getString(R.string.delete_assurance_prompt), R.drawable.icon_delete_header, holder.fragment.getContext().getResources().getColor(R.color.logout_header), new DeleteConfirmListener(this), null, holder.fragment.getContext().getString(R.string.delete));
                } else
                    Toast.makeText(holder.fragment.getContext(), holder.fragment.getContext().getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                // Returning true marks the click as consumed even when only the offline toast was
                // shown.
                return true;
            case R.id.disable_activities:
                if (NetworkUtils.isConnected(this.holder.fragment.getContext()))
                    this.holder.toggleDisabled(this.feed);
                else
                    Toast.makeText(this.holder.fragment.getContext(), this.holder.fragment.getContext().getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                return true;
            // Any other menu id is not handled here, so false lets the popup pass it on.
            default:
                return false;
        }
    }

}
