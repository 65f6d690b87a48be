/*
 * Binds a feed item showing two image thumbnails. bindActions loads the first two entries of the
 * item's image list into the two ImageViews and sets click handlers that open the gallery dialog
 * with the whole list and the tapped thumbnail's index. The other bind hooks each forward to one
 * inherited helper.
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

import org.json.JSONArray;

public class ImageGalleryFeedHolder extends FeedViewHolder {
    public ImageView gallery1;
    public ImageView gallery2;
    public JSONArray imageList = new JSONArray();

    public ImageGalleryFeedHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        gallery1 = itemView.findViewById(R.id.imageGallery1);
        gallery2 = itemView.findViewById(R.id.imageGallery2);
        bindClicks();
        contentView.setOnClickListener(tagsClickListener());
    }

    /**
     * Index 0 matches the thumbnail loaded from images.get(0); the second opener passes 1 for the
     * same reason.
     */
    private void openFirstImage(Feeds item, View v) {
        DialogUtils.showImageGallery(this.fragment, item.getImages(), 0);
    }

    private void openSecondImage(Feeds item, View v) {
        DialogUtils.showImageGallery(this.fragment, item.getImages(), 1);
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
        // Only indexes 0 and 1 are read, so a list of three or more images still shows two
        // thumbnails.
        List<String> images = feeds.getImages();
        ImageLoader.loadThumbnail(images.get(0), gallery1);
        ImageLoader.loadThumbnail(images.get(1), gallery2);
        // The listeners are replaced on every bind and capture this item, so a recycled holder
        // opens the images of the item it now shows.
        gallery1.setOnClickListener(v -> openFirstImage(feeds, v));
        gallery2.setOnClickListener(v -> openSecondImage(feeds, v));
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
