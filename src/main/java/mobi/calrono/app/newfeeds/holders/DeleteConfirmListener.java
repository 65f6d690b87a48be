/*
 * Handles the confirm button of a post's delete dialog. It asks the holder to send the server
 * delete and close the dialog, marks the post deleted, then removes it from both local tables by
 * id.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.View;

import mobi.calrono.app.room.CalronoDBTools;

class DeleteConfirmListener implements View.OnClickListener {
    final FeedMenuItemListener listener;

    DeleteConfirmListener(final FeedMenuItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        this.listener.holder.onDeleteConfirmed(this.listener.feed);
        this.listener.feed.setDeleted(true);
        CalronoDBTools.getInstance(this.listener.holder.fragment.getContext()).feedsDao().deleteFeed(this.listener.feed);
        CalronoDBTools.getInstance(this.listener.holder.fragment.getContext()).otherPostsDao().deleteById(this.listener.feed.getId());
    }
}
