/*
 * Reads the channel id and options from the intent, adds the posts list, then fills the header
 * with the channel. The channel is first looked up in the local database on a pool thread. If it
 * is not stored, a server request is sent instead. Both paths set the channel field and then call
 * bindChannel, which reads it, and both skip binding once the activity is finishing.
 */
package mobi.calrono.app.feedsV2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import org.json.JSONObject;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.landing.JsonRequestTask;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;

/**
 * One channel: its name, picture and followers (stored, else asked from the server) above the
 * channel's posts. Started with the channel's "_id", and optionally a "search_key" and the
 * current "pins" (a JSON array) for the posts list.
 */
public class ChannelDetailsActivity extends BaseActivity {

    String channelId;
    String searchKey;
    String pins;
    /**
     * Must be set before bindChannel runs, because bindChannel reads every header value from it.
     */
    ChannelModel channel;
    Toolbar toolbar;
    ImageView profilePic;
    TextView nameView;
    TextView followersView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_details);
        channelId = getIntent().getStringExtra("_id");
        searchKey = getIntent().getStringExtra("search_key");
        pins = getIntent().getStringExtra("pins");
        toolbar = findViewById(R.id.tool_bar);
        profilePic = findViewById(R.id.profilePic);
        nameView = findViewById(R.id.tv_name);
        followersView = findViewById(R.id.tv_followers);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back_icon);
        toolbar.setNavigationOnClickListener(v -> finish());
        // On recreation the fragment manager restores the "posts" fragment itself, so adding it
        // again would replace it and lose its list state.
        if (savedInstanceState == null) {
            showPosts();
        }
        // Runs on every create, including after recreation, because the channel is not saved in
        // the instance state and the header must be refilled.
        loadChannel();
    }

    private void showPosts() {
        FeedsFragment postsFragment = new FeedsFragment();
        Bundle args = new Bundle();
        args.putString("_id", channelId);
        args.putString("type", "channel");
        // The search key is passed even when null; the pins are passed, as "tags", only when the
        // intent had them.
        args.putString("search_key", searchKey);
        if (pins != null) {
            args.putString("tags", pins);
        }
        postsFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.holder, postsFragment, "posts").commit();
    }

    /**
     * Reads the stored channel on a pool thread, then shows it. A channel not stored yet is asked
     * from the server.
     */
    private void loadChannel() {
        new AsyncTask<Void, Void, ChannelModel>() {
            @Override
            protected ChannelModel doInBackground(Void... voids) {
                return CalronoDBTools.getInstance(getApplicationContext()).feedsDao().getChannel(channelId);
            }

            @Override
            protected void onPostExecute(ChannelModel result) {
                if (isFinishing()) return;
                // A null result means the channel is not stored yet, so the server is asked;
                // binding waits for that answer.
                if (result == null) {
                    loadChannelFromServer();
                    return;
                }
                channel = result;
                bindChannel();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The channel as its wall answers it, under "profile" with its follower count. */
    private void loadChannelFromServer() {
        JSONObject request = new JSONObject();
        // For example, an account A, a user U and a channel C give BASE_URL +
        // "feeds/A/U/profile/channel/C/".
        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "feeds/" + getAccountId() + "/" + getUserId() + "/profile/channel/" + channelId + "/");
        new JsonRequestTask(getApplicationContext(), (result, responseCode) -> {
            JSONObject profile = result.optJSONObject("profile");
            // A status other than 200, or an answer without "profile", leaves the header empty; no
            // error is shown.
            if (isFinishing() || responseCode != 200 || profile == null) return;
            // Gson maps the fields of the profile object onto ChannelModel by name.
            channel = new Gson().fromJson(profile.toString(), ChannelModel.class);
            bindChannel();
        }, 1, getAccountId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private void bindChannel() {
        toolbar.setTitle(channel.getName());
        nameView.setText(channel.getName());
        // A missing follower count shows as 0. The count both chooses the plural form and fills
        // the number, so 1 gets the singular text and 5 the plural.
        int followers = channel.getFollowers() != null ? channel.getFollowers() : 0;
        followersView.setText(getResources().getQuantityString(R.plurals.follower_with_count, followers, followers));
        // With no thumbnail, the default channel cover is shown instead of leaving an earlier
        // image in place.
        if (channel.getProfile_pic_thumbnail() != null) {
            ImageLoader.loadThumbnail(channel.getProfile_pic_thumbnail(), profilePic);
        } else {
            profilePic.setImageResource(R.drawable.default_channel_cover_picture);
        }
    }
}
