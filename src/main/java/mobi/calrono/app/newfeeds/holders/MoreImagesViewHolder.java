package mobi.calrono.app.newfeeds.holders;

import android.view.View;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.newfeeds.FeedsAdapter;

/**
 * Feed row for five or more images: the first four as thumbnails, and the gallery, opened
 * by a tap, holds them all.
 */
public class MoreImagesViewHolder extends FourImagesViewHolder {

    public MoreImagesViewHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
    }
}
