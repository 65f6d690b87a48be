/*
 * Draws a plain text row in search results. Tapping it asks the hosting CalronoSearchActivity to
 * switch to the tab named by the feed's source. bindUser draws the shared header, bindActions sets
 * the text and bindCaption installs the tap handler. The other slots draw nothing.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;

public class SearchTextViewHolder extends FeedViewHolder {
    public TextView textView3;

    public SearchTextViewHolder(View itemView, Fragment fragment, FeedsAdapter adapter) {
        super(itemView, fragment, adapter);
        textView3 = (TextView) itemView.findViewById(R.id.text);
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
        bindHeader(feed);
    }

    @Override
    public void bindCaption(Feeds feed) {
        // The listener is set again on each bind so it captures the feed currently shown, not one
        // from an earlier use of this holder.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source value is used as the tab key. The click does nothing when the row is
                // not hosted in CalronoSearchActivity.
                if (fragment.getActivity() != null && fragment.getActivity() instanceof CalronoSearchActivity) {
                    ((CalronoSearchActivity) fragment.getActivity()).selectTab(feed.getSource());
                }
            }
        });
    }

    /**
     * Only the text view is filled. The source value is used only when the row is tapped.
     */
    @Override
    public void bindActions(Feeds feed) {
        textView3.setText(feed.getText());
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
