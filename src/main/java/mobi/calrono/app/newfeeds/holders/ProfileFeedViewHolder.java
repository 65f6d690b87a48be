/*
 * Draws a search result row for a channel, group or person: the result text, an avatar, and a tap
 * that opens the matching details screen. Only bindCaption and bindActions do work. All other
 * slots are left empty, so this row draws no date, counts, header, media, share or footer. The
 * feed's source string picks both the screen and the fallback icon. A source other than "channel",
 * "group" or "people" gives a row whose tap does nothing.
 */
package mobi.calrono.app.newfeeds.holders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.ChannelDetailsActivity;
import mobi.calrono.app.feedsV2.GroupsDetailActivity;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.UserProfileActivity;

public class ProfileFeedViewHolder extends FeedViewHolder {
    TextView nameView3;
    ImageView profileImageView;
    public ProfileFeedViewHolder(final View itemView,Fragment fragment, FeedsAdapter adapter) {
        super(itemView, fragment,adapter);
        nameView3 = (TextView) itemView.findViewById(R.id.name);
        profileImageView = (ImageView) itemView.findViewById(R.id.profilePic);
    }

    /**
     * Channel and group screens get the id and the adapter's search query, and the group screen
     * also gets type "group". A person's profile gets only the id.
     */
    private void openSourceDetails(Feeds feed) {
        if ("channel".equals(feed.getSource())) {
            Intent intent = new Intent(fragment.getActivity(), ChannelDetailsActivity.class);
            intent.putExtra("_id", feed.getId());
            intent.putExtra("search_key",feedsAdapter.searchQuery);
            fragment.startActivity(intent);
        } else if ("group".equals(feed.getSource())) {
            Intent intent = new Intent(fragment.getActivity(), GroupsDetailActivity.class);
            intent.putExtra("_id", feed.getId());
            intent.putExtra("type", "group");
            intent.putExtra("search_key",feedsAdapter.searchQuery);
            fragment.startActivity(intent);
        } else if ("people".equals(feed.getSource())) {
            Intent intent = new Intent(fragment.getActivity(), UserProfileActivity.class);
            intent.putExtra("_id", feed.getId());
            fragment.startActivity(intent);
        }
    }

    @Override
    public void bindCaption(Feeds feed) {
        // The listener is replaced on each bind, so the click captures the feed bound last and
        // never an earlier feed from a reused row.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSourceDetails(feed);
            }
        });
    }

    @Override
    public void bindActions(Feeds feed) {
        nameView3.setText(feed.getText());
        // The first image is used when the list has one. With no list or an empty one, a default
        // icon per source is used; unknown sources keep whatever image the recycled view had.
        if(feed.getImages() != null && !feed.getImages().isEmpty()){
            ImageLoader.loadSmall(feed.getImages().get(0), profileImageView);
        } else {
            if ("channel".equals(feed.getSource())) {
                profileImageView.setImageResource(R.drawable.default_channel);
            } else if ("group".equals(feed.getSource())) {
                profileImageView.setImageResource(R.drawable.group_icon);
            } else if ("people".equals(feed.getSource())) {
                profileImageView.setImageResource(R.drawable.icon_user);
            }
        }
    }

    /**
     * The empty slots below draw nothing for this row type, so the row keeps only the name and
     * avatar.
     */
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
