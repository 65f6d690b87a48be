package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.item.FeedItemHolder;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter of the JSON feed screens. Each row is bound by a FeedItemHolder; the adapter keeps
 * the items and what the rows share: channels and groups by id, the paths of running document
 * downloads, and the ids removed or disabled while the screen was open, which go back to the
 * caller.
 */
public class FeedListAdapter extends BaseAdapter {

    public static final int REQUEST_COMMENTS = 1;
    public static final int REQUEST_POLL = 2;
    public static final int REQUEST_DETAILS = 7;
    public static final int REQUEST_CHANNEL = 19;
    public static final int REQUEST_PROFILE = 20;
    public static final int REQUEST_CODE_EVENTS = 21;

    public FeedBaseActivity activity;
    public JSONArray items;
    public String feedType;
    public boolean showTimestamp;
    public boolean clickable = true;
    boolean editable;
    public Map<String, Channel> channelMap = new HashMap<>();
    public Map<String, Group> groupMap = new HashMap<>();
    public JSONArray downloadingPaths = new JSONArray();
    public JSONArray removedIds = new JSONArray();
    public JSONArray disabledIds = new JSONArray();
    private Map<String, AsyncTask> downloadTasks = new HashMap<>();

    public FeedListAdapter(FeedBaseActivity activity, JSONArray items, String feedType, boolean showTimestamp) {
        this.activity = activity;
        this.items = items != null ? items : new JSONArray();
        this.feedType = feedType;
        this.showTimestamp = showTimestamp;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void appendItems(JSONArray newItems) {
        if (newItems == null) return;
        for (int i = 0; i < newItems.length(); i++) {
            items.put(newItems.opt(i));
        }
    }

    public Map<String, AsyncTask> getDownloadTasks() {
        return downloadTasks;
    }

    /**
     * The menu shows on feeds the user may edit, and on the user's own posts.
     */
    public boolean canShowOverflow(int position) {
        if (editable) return true;
        JSONObject item = items.optJSONObject(position);
        JSONObject owner = item != null ? item.optJSONObject("owner") : null;
        return owner != null && owner.optString("_id").equals(activity.accountDetails.optString("userId"));
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.feed_list_item, parent, false);
            holder = new FeedItemHolder(activity, this);
            holder.bindViews(convertView);
            // Kept under a key: the holder tags the row's root (feedItem) with its position.
            convertView.setTag(R.id.feedItem, holder);
        } else {
            holder = (FeedItemHolder) convertView.getTag(R.id.feedItem);
        }
        holder.bind(position, items.optJSONObject(position));
        holder.bindClickListeners(position);
        return convertView;
    }

    /**
     * The head section's tag is the author (_id, name, owner); their profile opens.
     */
    public View.OnClickListener createHeadClickListener() {
        return view -> {
            if (!clickable || !(view.getTag() instanceof JSONObject)) return;
            Intent intent = new Intent(activity, FeedHomeActivity.class);
            intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
            intent.putExtra("status", downloadingPaths.toString());
            intent.putExtra("activity", "profile");
            intent.putExtra("data", view.getTag().toString());
            activity.startActivityForResult(intent, REQUEST_PROFILE);
        };
    }

    /**
     * The footer's tag is the row position; its comments open.
     */
    public View.OnClickListener createFooterClickListener() {
        return view -> {
            if (!clickable) return;
            int position = (int) view.getTag();
            JSONObject item = items.optJSONObject(position);
            if (item == null || !item.has("_id")) return;
            Intent intent = new Intent(activity, FeedCommentsActivity.class);
            intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
            intent.putExtra("position", position);
            intent.putExtra("comment_count", item.optInt("comment_count"));
            intent.putExtra("_id", item.optString("_id"));
            intent.putExtra("type", item.optString("type"));
            intent.putExtra("disabled", item.optBoolean("disabled"));
            activity.startActivityForResult(intent, REQUEST_COMMENTS);
        };
    }

    /**
     * The content's tag is the row position; polls open their results, other posts their detail.
     */
    public View.OnClickListener createContentClickListener() {
        return view -> {
            if (!clickable || !(view.getTag() instanceof Integer)) return;
            int position = (int) view.getTag();
            JSONObject item = items.optJSONObject(position);
            if (item == null || !item.has("_id")) return;
            boolean poll = item.optString("type").equals("poll");
            Intent intent = new Intent(activity, poll ? PollDetailsActivity.class : FeedItemDetail.class);
            intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
            intent.putExtra("_id", item.optString("_id"));
            intent.putExtra("position", position);
            // These rows are not in the wall table; the post screen fetches and keeps them as "user" posts.
            intent.putExtra("source", "user");
            activity.startActivityForResult(intent, poll ? REQUEST_POLL : REQUEST_DETAILS);
        };
    }

    /**
     * Offers deleting the post. The row goes at once; its id is kept in removedIds.
     */
    public View.OnClickListener createOverflowClickListener(final int position) {
        return view -> {
            PopupMenu menu = new PopupMenu(activity, view);
            menu.getMenu().add(R.string.delete_post);
            menu.setOnMenuItemClickListener(menuItem -> {
                deletePost(position);
                return true;
            });
            menu.show();
        };
    }

    private void deletePost(int position) {
        JSONObject item = items.optJSONObject(position);
        if (item == null) return;
        String id = item.optString("_id");
        JSONObject post = new JSONObject();
        JsonUtils.put(post, "url", ApiConfig.BASE_URL + "feeds/" + activity.accountDetails.optString("accountId") + "/"
                + activity.accountDetails.optString("userId") + "/" + id + "/delete/");
        new ApiRequestTask(activity.getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String json, int statusCode) {

            }
        }, 1, activity.accountDetails.optString("accountId")).execute(post);
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (i != position) remaining.put(items.opt(i));
        }
        items = remaining;
        removedIds.put(id);
        notifyDataSetChanged();
    }
}
