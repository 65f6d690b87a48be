/*
 * A feed view holder that draws nothing of its own: every bind hook is an empty override, so the
 * item shows only what its layout defines.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.View;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

public class EmptyFeedHolder extends FeedViewHolder {
    /**
     * Unlike the other holders, no click handlers are wired here; the constructor only hands the
     * view, fragment and adapter to the base class.
     */
    public EmptyFeedHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
    }

    @Override
    public void bindCaption(Feeds feeds) {
    }

    @Override
    public void bindFooter(Feeds feeds) {
    }

    @Override
    public void bindMedia(Feeds feeds) {
    }

    @Override
    public void bindText(Feeds feeds) {
    }

    @Override
    public void bindTime(Feeds feeds) {
    }

    @Override
    public void bindLikes(Feeds feeds) {
    }

    @Override
    public void bindUser(Feeds feeds) {
    }

    @Override
    public void bindActions(Feeds feeds) {
    }

    @Override
    public void bindShare(Feeds feeds) {
    }

    @Override
    public void bindTitle(Feeds feeds) {
    }
}
