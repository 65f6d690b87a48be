/*
 * Turns a paged list of feed items into RecyclerView rows, choosing one of eighteen row kinds for
 * each item. getItemViewType maps an item to an integer that is both an index into layoutIds and
 * the key ViewHolderFactory switches on, so the two must stay in step. onCreateViewHolder inflates
 * that layout and builds the matching holder. onBindViewHolder prepares the item and then runs
 * every bind step on it. Diffing comes from DiffCallbacks. The fragment supplies the activity from
 * which the user id, account id and comment settings are read once, at construction.
 */
package mobi.calrono.app.newfeeds;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.holders.DocumentsFeedHolder;
import mobi.calrono.app.newfeeds.holders.EmptyFeedHolder;
import mobi.calrono.app.newfeeds.holders.EventFeedViewHolder;
import mobi.calrono.app.newfeeds.holders.FeedViewHolder;
import mobi.calrono.app.newfeeds.holders.FourImagesViewHolder;
import mobi.calrono.app.newfeeds.holders.ImageGalleryFeedHolder;
import mobi.calrono.app.newfeeds.holders.MoreImagesViewHolder;
import mobi.calrono.app.newfeeds.holders.NewPostViewHolder;
import mobi.calrono.app.newfeeds.holders.OneImageViewHolder;
import mobi.calrono.app.newfeeds.holders.PollViewHolder;
import mobi.calrono.app.newfeeds.holders.ProfileFeedViewHolder;
import mobi.calrono.app.newfeeds.holders.SearchTextViewHolder;
import mobi.calrono.app.newfeeds.holders.SingleDocumentViewHolder;
import mobi.calrono.app.newfeeds.holders.TextFeedViewHolder;
import mobi.calrono.app.newfeeds.holders.TextViewHolder;
import mobi.calrono.app.newfeeds.holders.ThreeImagesViewHolder;
import mobi.calrono.app.newfeeds.holders.VideoFeedViewHolder;
import mobi.calrono.app.newfeeds.holders.VideoLoadingViewHolder;

import org.json.JSONObject;

public class FeedsAdapter extends androidx.paging.PagedListAdapter<Feeds, FeedViewHolder> {
    /**
     * Indexed by view type: entry n is inflated for type n, so type 8 (a poll already voted on or
     * expired) inflates new_poll_reult. Reordering or inserting an entry shifts every type after
     * it.
     */
    public final int[] layoutIds = {
            R.layout.feed_new_item_text,
            R.layout.feed_new_item_one,
            R.layout.feed_new_item_two,
            R.layout.feed_new_item_three,
            R.layout.feed_new_item_four,
            R.layout.feed_new_item,
            R.layout.feed_new_item_event,
            R.layout.feed_item_poll,
            R.layout.new_poll_reult,
            R.layout.feed_single_documents,
            R.layout.feed_multiple_documents,
            R.layout.feeds_newpost,
            R.layout.feed_new_video_item,
            R.layout.feed_video_loading,
            R.layout.feed_unhandled,
            R.layout.feed_user,
            R.layout.feeds_view_all,
            R.layout.feeds_title,
    };

    public List<Feeds> feeds = new ArrayList<>();
    /**
     * Static, so one map is shared by every adapter instance and outlives any single one of them.
     */
    public static HashMap<String, Feeds> feedsById = new HashMap<>();
    public Fragment fragment;
    public String feedType;
    public String feedId;
    public String currentUserId;
    public String currentUserToken;
    public String searchQuery;
    boolean commentsDisabled;

    public FeedsAdapter(Fragment fragment, String type, String feedId) {
        super(DiffCallbacks.newInstance().feedsCallback());
        this.fragment = fragment;
        this.feedType = type;
        this.feedId = feedId;
        // The fragment must already be attached to a BaseActivity, since its activity is cast and
        // queried here.
        currentUserId = ((BaseActivity) this.fragment.getActivity()).getUserId();
        currentUserToken = ((BaseActivity) this.fragment.getActivity()).getAccountId();
        JSONObject user = AppDatabase.getInstance(fragment.getContext()).getModuleSettings("feeds", fragment.getContext(), currentUserToken);
        // Comments count as disabled only when feed settings exist and set is_comment_enabled to
        // false. Missing settings, or a missing key, leave comments enabled.
        commentsDisabled = user != null && !user.optBoolean("is_comment_enabled", true);
    }

    @Override
    public int getItemViewType(int position) {

        Feeds feed = getItem(position);

        // Paging placeholders arrive as null and get the unhandled layout, type 14.
        if (feed == null) return 14;

        if (feed.getDeleted()) {
            return 14;
        } else if (feed.getType().equals("newPost")) {
            return 11;
        } else if (feed.getType().equals("post") && feed.getVideos() != null && feed.getVideos().size() > 0) {
            // An item whose id equals its temp_id gets the video loading row (13); otherwise it
            // gets the playable video row (12).
            if (feed.getId() != null && feed.getTemp_id() != null && feed.getId().equals(feed.getTemp_id())) {
                return 13;
            } else {
                return 12;
            }
        } else if (feed.getType().equals("post") && (feed.getDocs() != null && feed.getDocs().size() == 1)) {
            return 9;
        } else if (feed.getType().equals("post") && (feed.getDocs() != null && feed.getDocs().size() > 1)) {
            return 10;
        } else if (feed.getType().equals("post") && (feed.getImages() != null && feed.getImages().size() == 1)) {
            return 1;
        } else if (feed.getType().equals("post") && (feed.getImages() != null && feed.getImages().size() == 2)) {
            return 2;
        } else if (feed.getType().equals("post") && (feed.getImages() != null && feed.getImages().size() == 3)) {
            return 3;
        } else if (feed.getType().equals("post") && (feed.getImages() != null && feed.getImages().size() == 4)) {
            return 4;
        } else if (feed.getType().equals("post") && (feed.getImages() != null && feed.getImages().size() > 4)) {
            return 5;
        } else if (feed.getType().equals("post") && (feed.getImages() == null || feed.getImages().size() == 0) && (feed.getDocs() == null || feed.getDocs().size() == 0) && (feed.getVideos() == null || feed.getVideos().size() == 0)) {
            return 0;
        } else if (feed.getType().equals("event")) {
            return 6;
        } else if (feed.getType().equals("poll") && (feed.getVoted() || "expired".equals((feed.getTime_left() == null ? "" : feed.getTime_left()).toLowerCase()))) {
            return 8;
        } else if (feed.getType().equals("poll") && (!feed.getVoted())) {
            return 7;
        } else if (feed.getType().equals("title")) {
            return 17;
        } else if (feed.getType().equals("view_all")) {
            return 16;
        } else if (feed.getType().equals("feeds_user")) {
            return 15;
        }
        // Unknown types, and any item not caught above, fall back to the unhandled layout.
        return 14;
    }

    public Feeds getFeed(int position) {
        return getItem(position);
    }

    public boolean isCommentsDisabled() {
        return commentsDisabled;
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int i) {
        Log.v("adapter_log", "bind" + i);
        Feeds item = getItem(i);

        // Null placeholders are left unbound, so a recycled holder keeps whatever it showed
        // before.
        if (item != null) {
            // prepareFeed runs before any bind step, so every holder sees the item as it leaves
            // that call.
            DialogUtils.prepareFeed(item, (BaseActivity) fragment.getActivity());
            // All ten bind steps run in this fixed order on every bind, whatever the holder type;
            // a holder for which a step does not apply still receives the call.
            holder.bindUser(item);
            holder.bindText(item);
            holder.bindTime(item);
            holder.bindTitle(item);
            holder.bindActions(item);
            holder.bindMedia(item);
            holder.bindLikes(item);
            holder.bindShare(item);
            holder.bindFooter(item);
            holder.bindCaption(item);

            if (holder instanceof VideoFeedViewHolder) {
                // Storing the holder as the view's tag lets code that has only the row view get
                // the VideoFeedViewHolder back through getTag.
                holder.itemView.setTag(holder);
            }
            holder.bindLinkPreview(item);
        }
    }

    /**
     * Counts holder creations across all adapters, for the log line only.
     */
    static int createCount = 0;

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Log.v("adapter_log", "create_holder_" + i + " " + createCount++);
        // i is the view type from getItemViewType; it picks both the layout here and the holder
        // class in the factory.
        return ViewHolderFactory.create(LayoutInflater.from(viewGroup.getContext()).inflate(layoutIds[i], viewGroup, false), fragment, this, i);
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    static class ViewHolderFactory {
        static FeedViewHolder create(View view, Fragment fragment, FeedsAdapter adapter, int viewType) {

            // Types 7 and 8 share PollViewHolder but get different layouts. Type 14, and any type
            // not listed, uses EmptyFeedHolder.
            switch (viewType) {
                case 0:
                    return new TextViewHolder(view, fragment, adapter);
                case 1:
                    return new OneImageViewHolder(view, fragment, adapter);
                case 2:
                    return new ImageGalleryFeedHolder(view, fragment, adapter);
                case 3:
                    return new ThreeImagesViewHolder(view, fragment, adapter);
                case 4:
                    return new FourImagesViewHolder(view, fragment, adapter);
                case 5:
                    return new MoreImagesViewHolder(view, fragment, adapter);
                case 6:
                    return new EventFeedViewHolder(view, fragment, adapter);
                case 7:
                case 8:
                    return new PollViewHolder(view, fragment, adapter);
                case 9:
                    return new SingleDocumentViewHolder(view, fragment, adapter);
                case 10:
                    return new DocumentsFeedHolder(view, fragment, adapter);
                case 11:
                    return new NewPostViewHolder(view, fragment, adapter);
                case 12:
                    return new VideoFeedViewHolder(view, fragment, adapter);
                case 13:
                    return new VideoLoadingViewHolder(view, fragment, adapter);
                case 15:
                    return new ProfileFeedViewHolder(view, fragment, adapter);
                case 16:
                    return new SearchTextViewHolder(view, fragment, adapter);
                case 17:
                    return new TextFeedViewHolder(view, fragment, adapter);
                default:
                    return new EmptyFeedHolder(view, fragment, adapter);

            }
        }
    }
}
