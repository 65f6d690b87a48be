/*
 * Shows channels as a two-column grid of cards backed by a paged list, and handles taps on a card
 * and on its follow buttons. Each ViewHolder fills its card from a ChannelModel and wires both
 * buttons to a FollowClickListener, which calls back into follow(). A successful follow request
 * flips the model's following flag, writes it to the local database on a background call, and then
 * redraws every row. The activity, action mode, owning fragment and search key are shared by all
 * rows and read when a card is tapped.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.io.IOException;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.DiffCallbacks;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.appsv2.TagSearchActivity;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ChannelListAdapter extends PagedListAdapter<ChannelModel, ChannelListAdapter.ChannelViewHolder> {

    BaseActivity activity;
    /**
     * Action string passed in by the fragment; the value "select" makes a card tap return the
     * channel to the caller instead of opening its details.
     */
    String actionMode;
    ChannelListFragment fragment;
    /**
     * Last search phrase set by the fragment; it is forwarded to the details screen on tap and
     * stays null until a search runs.
     */
    String searchKey;

    public ChannelListAdapter(BaseActivity activity, String action, ChannelListFragment fragment){
        // When a new paged list is submitted, items are compared with the channel callback from
        // DiffCallbacks.
        super(DiffCallbacks.newInstance().channelCallback());
        this.activity = activity;
        this.actionMode = action;
        this.fragment = fragment;
    }

    /**
     * Sends a follow request only when a network is present; otherwise shows a long toast. The UI
     * changes only after the server replies with a true "success" field, so a failed request
     * leaves the card as it was.
     */
    final void follow(final ChannelModel channel) {
        if (NetworkUtils.isConnected(activity.getApplicationContext())) {
            ApiService followService = ApiClient.getClient(this.activity).createService(ApiService.class);
            followService.followChannel(channel.getId()).enqueue(new ApiCallback<ResponseBody>() {

                @Override
                public void onSuccess(ResponseBody data) {
                    try {
                        // data.string() reads the body and can throw IOException, which is caught
                        // below and only logged.
                        JSONObject response = JsonUtils.toJsonObject(data.string());
                        if (response.optBoolean("success")) {
                            toggleFollowing(channel);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException error) {}
                @Override
                public void onError(Throwable error) {}
                @Override
                public void onMessage(String message) {}
            });
        } else {
            Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inverts the channel's following flag rather than setting it, so it must run once per
     * confirmed change. Both DAO writes run inside executeInBackground, away from the caller's
     * thread, before the result callback redraws the rows.
     */
    private void toggleFollowing(ChannelModel channel) {
        new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {
            @Override
            public Boolean call(Void... dummy) {
                channel.setFollowing(!channel.getFollowing());
                CalronoDBTools.getInstance(activity.getApplicationContext()).feedsDao().updateChannel(channel);
                CalronoDBTools.getInstance(activity.getApplicationContext()).feedsDao().updateFollowing(channel.getId());
                return true;
            }

            @Override
            public void onError(Throwable error) {}

            @Override
            public void onResult(Boolean result) {
                // Rebinds every visible row, so the follow and following buttons show the new flag
                // value on the model.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds a new listener per bind; the listener keeps the model and reads its following flag
     * only when the button is clicked.
     */
    public View.OnClickListener createClickListener(final ChannelModel model) {
        return new FollowClickListener(this, model);
    }

    @Override
    public void onBindViewHolder(ChannelListAdapter.ChannelViewHolder holder, int position) {
        ChannelModel channel = getItem(position);
        holder.bind(channel);
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_thumb_item, parent, false);
        return new ChannelViewHolder(view);
    }

    /**
     * Called by the fragment's search(); only later card taps read this value.
     */
    void setSearchKey(String key){
        this.searchKey = key;
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder{

        ImageView adminIcon;
        TextView nameText;
        ImageView orgIcon;
        TextView followersText;
        ImageView thumbnail;
        Button followButton;
        Button followingButton;
        TextView orgLabel;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            adminIcon = itemView.findViewById(R.id.img_admin);
            nameText = itemView.findViewById(R.id.channel_name_textView);
            orgIcon = itemView.findViewById(R.id.img_org);
            followersText = itemView.findViewById(R.id.channel_followers_count_textView);
            thumbnail = itemView.findViewById(R.id.channel_imageView);
            followButton = itemView.findViewById(R.id.channel_follow_button);
            followingButton = itemView.findViewById(R.id.channel_following);
            orgLabel = itemView.findViewById(R.id.orgChannelLbl);
        }

        /**
         * Resets every view's visibility on each bind, because a recycled holder may still show
         * the state of a different channel.
         */
        public void bind(final ChannelModel model){
            nameText.setText(model.getName());
            // A null follower count is shown as zero. A count of 1 passes 1 as both the plural
            // quantity and the format argument, so the singular form of follower_with_count is
            // filled with 1.
            if (model.getFollowers() != null) {
                followersText.setText(activity.getResources().getQuantityString(R.plurals.follower_with_count, model.getFollowers(), model.getFollowers()));
            } else {
                followersText.setText(activity.getResources().getQuantityString(R.plurals.follower_with_count, 0, 0));
            }
            // The org label is always hidden here; only orgIcon marks organization channels.
            orgLabel.setVisibility(View.GONE);
            // A null following flag is treated as not following, so the follow button shows.
            if (model.getFollowing() != null && model.getFollowing()) {
                followingButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.GONE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                followingButton.setVisibility(View.GONE);
            }
            // Organization channels hide both buttons even after the following check above, so
            // this branch wins for them.
            if (model.getPrivacy() != null && model.getPrivacy().equals("organization")) {
                followButton.setVisibility(View.GONE);
                followingButton.setVisibility(View.GONE);
                orgIcon.setVisibility(View.VISIBLE);
            } else {
                orgIcon.setVisibility(View.GONE);
            }
            if (model.getAdmin()) {
                adminIcon.setVisibility(View.VISIBLE);
            } else {
                adminIcon.setVisibility(View.GONE);
            }
            // Without a thumbnail URL the default cover image is set, so a recycled view does not
            // keep another channel's picture.
            if (model.getProfile_pic_thumbnail() != null) {
                ImageLoader.loadSmall(model.getProfile_pic_thumbnail(), thumbnail);
            } else {
                thumbnail.setImageResource(R.drawable.default_channel_cover_picture);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In "select" mode the channel goes back to the calling activity as its id
                    // plus a Gson JSON copy, with result code 1, and the activity closes.
                    if(actionMode != null && actionMode.equals("select")){
                        Intent i = new Intent();
                        i.putExtra("activity", "channel");
                        i.putExtra("_id", model.getId());
                        i.putExtra("data", new GsonBuilder().create().toJsonTree(model, ChannelModel.class).toString());
                        activity.setResult(1, i);
                        activity.finish();
                    } else {
                        Intent openChannel = new Intent(activity, ChannelDetailsActivity.class);
                        openChannel.putExtra("_id", model.getId());
                        openChannel.putExtra("search_key", searchKey);
                        // Inside TagSearchActivity the fragment's current tags are also sent as
                        // "pins". Both branches start the details screen with request code 3.
                        if (activity instanceof TagSearchActivity) {
                            openChannel.putExtra("pins", fragment.tags.toString());
                            activity.startActivityForResult(openChannel, 3);
                        } else {
                            activity.startActivityForResult(openChannel, 3);
                        }
                    }
                }
            });
            // Both buttons share one listener type; FollowClickListener decides between follow and
            // unfollow from the model's current flag.
            followButton.setOnClickListener(createClickListener(model));
            followingButton.setOnClickListener(createClickListener(model));
        }
    }
}
