/*
 * Binds a feed row for a text-only post. Each hook hands off to a FeedViewHolder helper with a
 * different name, and shared clicks are wired once in the constructor.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.View;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

/**
 * Feed row for a post with text only: header, text, tags, likes, comments and share.
 */
public class TextViewHolder extends FeedViewHolder {

    public TextViewHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        // Click handlers are set when the holder is made, not on each bind.
        bindClicks();
        contentView.setOnClickListener(tagsClickListener());
    }

    @Override
    public void bindCaption(Feeds feeds) {
        onBindEmpty(feeds);
    }

    @Override
    public void bindFooter(Feeds feeds) {
        bindPins(feeds);
    }

    @Override
    public void bindMedia(Feeds feeds) {
        bindLikes2(feeds);
    }

    @Override
    public void bindText(Feeds feeds) {
        bindDate(feeds);
    }

    @Override
    public void bindTime(Feeds feeds) {
        bindOverflow(feeds);
    }

    @Override
    public void bindLikes(Feeds feeds) {
        bindCommentCount(feeds);
    }

    @Override
    public void bindUser(Feeds feeds) {
        bindHeader(feeds);
    }

    /**
     * This is left empty because a text post has no images or documents to draw.
     */
    @Override
    public void bindActions(Feeds feeds) {
    }

    @Override
    public void bindShare(Feeds feeds) {
        bindShare2(feeds);
    }

    @Override
    public void bindTitle(Feeds item) {
        bindText2(item);
    }
}
