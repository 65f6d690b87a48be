/*
 * Binds the row at the top of a feed that invites the user to write a post. The only data shown is
 * the signed-in user's stored profile thumbnail; the other bind hooks are empty, so the Feeds item
 * is ignored. Tapping the row launches NewPost from the fragment with the account details and the
 * action "newPost".
 */
package mobi.calrono.app.newfeeds.holders;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.NewPost;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.ImageLoader;

/**
 * The "write a post" row at the top of a feed: the user's own picture and a prompt. Tapping the
 * row opens the new post screen.
 */
public class NewPostViewHolder extends FeedViewHolder {

    /**
     * The new post screen answers with result code 2 and the post under "data".
     */
    static int NEW_POST_REQUEST_CODE = 6;

    public NewPostViewHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        // The listener is on the whole row, so a tap anywhere opens the new post screen.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewPost();
            }
        });
    }

    private void openNewPost() {
        Intent intent = new Intent(fragment.getActivity(), NewPost.class);
        // The host activity must be a BaseActivity, or this cast throws ClassCastException. The
        // account details travel as the text returned by toString.
        intent.putExtra("accountDetailsDto", ((BaseActivity) fragment.getActivity()).accountDetails.toString());
        intent.putExtra("action", "newPost");
        // Because this starts from the fragment rather than the activity, the result comes back to
        // that fragment's onActivityResult with request code 6.
        fragment.startActivityForResult(intent, NEW_POST_REQUEST_CODE);
    }

    @Override
    public void bindUser(Feeds feeds) {
        // The picture comes from the stored profile, not from the feeds item, so every bind shows
        // the same user.
        String thumbnail = DialogUtils.getProfilePicThumbnail(fragment.getContext());
        // The load is skipped if the layout has no profile image view or no picture is stored,
        // leaving the view as the layout draws it.
        if (profileImage != null && thumbnail != null && !thumbnail.equals("")) {
            ImageLoader.loadThumbnail(thumbnail, profileImage);
        }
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
