/*
 * Draws a feed item that is only text. bindActions puts the feed's text into the view found as
 * R.id.text, and every other bind slot is empty, so no header, date, counts, media or footer are
 * drawn for this type.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

public class TextFeedViewHolder extends FeedViewHolder {
    public TextView textView2;

    public TextFeedViewHolder(View itemView, Fragment fragment, FeedsAdapter adapter) {
        super(itemView, fragment,adapter);
        textView2 = (TextView) itemView.findViewById(R.id.text);
    }

    @Override
    public void bindText(Feeds feed) {
    }

    @Override
    public void bindTime(Feeds feed) {
    }

    @Override
    public void bindLikes(Feeds feed) {
    }

    @Override
    public void bindUser(Feeds feed) {
    }

    @Override
    public void bindCaption(Feeds feed) {
    }

    @Override
    public void bindActions(Feeds feed) {
        // The text is set on every bind, which replaces whatever a reused holder showed before.
        textView2.setText(feed.getText());
    }

    @Override
    public void bindMedia(Feeds feed) {
    }

    @Override
    public void bindShare(Feeds feed) {
    }

    @Override
    public void bindFooter(Feeds feed) {
    }

    @Override
    public void bindTitle(Feeds feed) {
    }
}
