package mobi.calrono.app.newfeeds.holders;

import android.view.View;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

/**
 * Placeholder row for a video post still being uploaded (its id is still the temporary one). The
 * layout only shows that it is loading, so nothing is bound.
 */
public class VideoLoadingViewHolder extends FeedViewHolder {

    public VideoLoadingViewHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
    }

    @Override
    public void bindUser(Feeds feeds) {
    }

    @Override
    public void bindText(Feeds feeds) {
    }

    @Override
    public void bindTime(Feeds feeds) {
    }

    @Override
    public void bindTitle(Feeds feeds) {
    }

    @Override
    public void bindActions(Feeds feeds) {
    }

    @Override
    public void bindMedia(Feeds feeds) {
    }

    @Override
    public void bindLikes(Feeds feeds) {
    }

    @Override
    public void bindShare(Feeds feeds) {
    }

    @Override
    public void bindFooter(Feeds feeds) {
    }

    @Override
    public void bindCaption(Feeds feeds) {
    }
}
