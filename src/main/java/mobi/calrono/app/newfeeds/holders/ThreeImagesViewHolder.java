/*
 * Binds a feed row for a post with three images. Most bind hooks hand off to FeedViewHolder
 * helpers with different names. bindActions loads three thumbnails and points each one at the
 * gallery at its own index. Shared clicks are wired once in the constructor, and images are
 * rebound on every bind.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.ImageLoader;

/**
 * Feed row that shows the feed's three images as thumbnails; tapping one opens the gallery
 * at that image.
 */
public class ThreeImagesViewHolder extends FeedViewHolder {
    public ImageView gallery1;
    public ImageView gallery2;
    public ImageView gallery3;

    public ThreeImagesViewHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        gallery1 = itemView.findViewById(R.id.imageGallery1);
        gallery2 = itemView.findViewById(R.id.imageGallery2);
        gallery3 = itemView.findViewById(R.id.imageGallery3);
        // Shared click handlers are set once per holder, not on each bind.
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

    @Override
    public void bindActions(Feeds feeds) {
        // The list needs at least three entries, or get(2) throws IndexOutOfBoundsException. Any
        // further images are not drawn in this row.
        List<String> images = feeds.getImages();
        ImageLoader.loadThumbnail(images.get(0), gallery1);
        ImageLoader.loadThumbnail(images.get(1), gallery2);
        ImageLoader.loadThumbnail(images.get(2), gallery3);
        // Each thumbnail passes the whole list and opens the gallery at its index; for example,
        // gallery2 opens at index 1. The listeners are replaced on every bind so a recycled row
        // follows its current post.
        gallery1.setOnClickListener(v -> DialogUtils.showImageGallery(this.fragment, feeds.getImages(), 0));
        gallery2.setOnClickListener(v -> DialogUtils.showImageGallery(this.fragment, feeds.getImages(), 1));
        gallery3.setOnClickListener(v -> DialogUtils.showImageGallery(this.fragment, feeds.getImages(), 2));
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
