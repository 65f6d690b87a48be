/*
 * Shared base for the feed screens. It holds the views, theme objects, flags and per-post maps as
 * public fields that subclasses and the list adapter read and write directly. onCreate loads the
 * themes and the account mode before a subclass continues its own setup, and setupToolbar later
 * builds the toolbar from them. It switches the empty-state, network-error and badge views, and it
 * pauses audio when the screen leaves the foreground. onActivityResult passes every child result
 * on as this screen's own result.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Timer;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;
import mobi.calrono.appsv2.theme.ThemeConfig;

import org.json.JSONObject;

public class FeedBaseActivity extends BaseActivity implements Animation.AnimationListener {
    static int pageSize = 12;
    public boolean isLoading = false;
    public boolean isRefreshing = false;
    public boolean isEndReached = false;
    public boolean isRequesting = false;

    public MediaPlayer mediaPlayer;
    /**
     * Position in milliseconds, taken from MediaPlayer.getCurrentPosition when pausePlayback runs.
     */
    public int playbackPosition;
    public ImageView emptyImage;
    public TextView emptyTitle;
    public TextView emptyMessage;
    public View errorView;
    public AppTheme appConfig;
    public ThemeConfig themeConfig;
    public SwipeRefreshLayout swipeRefresh;
    public ListView feedList;
    public FeedListAdapter feedAdapter;
    public ImageView notificationBadge;
    public int notificationCount;
    public ImageView sortIcon;
    public ImageView filterIcon;
    public ImageView shareIcon;
    /**
     * Posts that are shown but not yet confirmed, keyed by temporary id. FeedActivity.addNewPost
     * fills this map and postThreads with the same key.
     */
    public HashMap<String, JSONObject> pendingPosts = new HashMap<>();
    public View mainView;
    public HashMap<String, Channel> pendingTasks = new HashMap<>();
    public HashMap<String, Group> loaders = new HashMap<>();
    /**
     * Upload threads, keyed by the same temporary id as pendingPosts.
     */
    public HashMap<String, Thread> postThreads = new HashMap<>();
    public HashMap<String, PlaybackController> audioPlayers = new HashMap<>();
    public ImageView headerImage;
    protected FeedLikesAdapter likesAdapter;
    public String feedType;
    public TextView emptyCaption;
    public PlaybackController audioPlayer;
    public Timer refreshTimer;
    public String searchQuery = "";

    protected TextView titleView;
    protected TextView subtitleView;
    protected int accountMode;
    protected Toolbar toolbar;
    protected boolean isAutoRefresh = false;
    protected int loadOffset;

    /**
     * Hides the soft keyboard for the window that holds the given view. If the input service is
     * unavailable (null), nothing happens.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Requires toolbar to be assigned and initServices to have run, because it reads themeConfig
     * and appConfig. The navigation icon is always the back drawable, and the passed listener
     * decides what a tap does.
     */
    protected void setupToolbar(String title, View.OnClickListener navClickListener) {
        toolbarController = new ToolbarController(toolbar, themeConfig);
        setSupportActionBar(toolbar);
        getToolbarController().setNavigationClickListener(navClickListener);
        getToolbarController().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.back_icon));

        applyHeaderStyle(appConfig.toolbarColor);
        applyPageStyle(appConfig.backgroundColor);
    }

    /**
     * Only emptyImage is null-checked, so emptyTitle and emptyMessage must be assigned whenever
     * emptyImage is.
     */
    public void hideEmptyState() {
        if (emptyImage != null) {
            emptyImage.setVisibility(View.INVISIBLE);
            emptyTitle.setVisibility(View.INVISIBLE);
            emptyMessage.setVisibility(View.INVISIBLE);
        }
    }

    public void showEmptyState() {
        if (emptyImage != null) {
            emptyImage.setVisibility(View.VISIBLE);
            emptyTitle.setVisibility(View.VISIBLE);
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Pauses first and then reads the position, so playbackPosition holds where playback stopped.
     * With no player, nothing is done.
     */
    public void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            playbackPosition = mediaPlayer.getCurrentPosition();
        }
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Must run before setupToolbar or any theme lookup; onCreate calls it right after the platform
     * onCreate. The light theme type and the ThemeConfig argument 1 are fixed here.
     */
    public void initServices() {
        appConfig = new AppTheme(this.getApplicationContext(), AppTheme.TYPE_LIGHT);
        themeConfig = ThemeConfig.create(this.getApplicationContext(), 1);
    }

    /**
     * Chooses the image and texts by feedType, compared ignoring case. A null or unlisted type
     * leaves the views as they are. "feeds", "like" and "maybe" share one layout, and
     * "user_profile" also hides the message line. The empty views are used without null checks.
     */
    public void showEmptyView() {

        if (feedType != null) {

            if (feedType.equalsIgnoreCase("event")) {

                emptyImage.setImageResource(R.drawable.empty_event_vector);
                emptyTitle.setText("You have no events here");
                emptyMessage.setText(getString(R.string.new_event_info));

            } else if (feedType.equalsIgnoreCase("poll")) {

                emptyImage.setImageResource(R.drawable.empty_poll_vector);
                emptyTitle.setText("You have no polls here");
                emptyMessage.setText(getString(R.string.new_poll_info));

            } else if (feedType.equalsIgnoreCase("channel")) {

                emptyImage.setImageResource(R.drawable.empty_channel_vector);
                emptyTitle.setText("You have no channel here");
                emptyMessage.setText(getString(R.string.new_channel_info));

            } else if (feedType.equalsIgnoreCase("group")) {

                emptyImage.setImageResource(R.drawable.empty_group_vector);
                emptyTitle.setText("You have no group here");
                emptyMessage.setText(getString(R.string.new_group_info));

            } else if (feedType.equalsIgnoreCase("feeds")) {

                emptyImage.setImageResource(R.drawable.empty_feed_vector);
                emptyTitle.setText("No activity in here yet");
                emptyMessage.setText(getString(R.string.new_feed_info));

            } else if (feedType.equalsIgnoreCase("like")) {

                emptyImage.setImageResource(R.drawable.empty_feed_vector);
                emptyTitle.setText("No activity in here yet");
                emptyMessage.setText(getString(R.string.new_feed_info));

            } else if (feedType.equalsIgnoreCase("maybe")) {

                emptyImage.setImageResource(R.drawable.empty_feed_vector);
                emptyTitle.setText("No activity in here yet");
                emptyMessage.setText(getString(R.string.new_feed_info));

            } else if (feedType.equalsIgnoreCase("user_profile")) {

                emptyImage.setImageResource(R.drawable.empty_post_vector);
                emptyTitle.setText("No activity in here yet");
                emptyMessage.setText(getString(R.string.new_feed_info));
                emptyMessage.setVisibility(View.GONE);

            } else if (feedType.equalsIgnoreCase("channel_details")) {

                emptyImage.setImageResource(R.drawable.empty_post_vector);
                emptyTitle.setText("No posts currently exist for the Channel.");
                emptyMessage.setText(getString(R.string.new_feed_info));

            } else if (feedType.equalsIgnoreCase("group_details")) {

                emptyImage.setImageResource(R.drawable.empty_post_vector);
                emptyTitle.setText("No posts currently exist for the Group.");
                emptyMessage.setText(getString(R.string.new_feed_info));

            }
        }
    }

    /**
     * Shows errorView and reuses the empty-state title and image for the error, so emptyTitle and
     * emptyImage must be set whenever errorView is.
     */
    public void showNetworkError() {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
            emptyTitle.setText("Network error");
            emptyImage.setImageResource(R.drawable.network_error_vector);
        }
    }

    /**
     * Counts notifications in AppDatabase off the main thread. Afterwards it shows the badge for
     * any non-zero count and hides it for zero. The count passes through the notificationCount
     * field, written by the worker and read in onPostExecute on the main thread, where the badge
     * is null-checked again.
     */
    public void refreshNotificationBadge() {
        if (notificationBadge != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    AppDatabase localDb = AppDatabase.getInstance(getApplicationContext());

                    notificationCount = localDb.countNotifications(null);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (notificationBadge != null) {
                        if (notificationCount != 0) {
                            notificationBadge.setVisibility(View.VISIBLE);
                        } else {
                            notificationBadge.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Copies each child result onto this activity's own result, so whoever launched this
        // screen gets the same code and data when it finishes. FeedActivity calls this first and
        // keeps the forwarding.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
    }

    @Override
    protected void onCreate(Bundle pageState) {
        super.onCreate(pageState);
        initServices();
        // Resolved once per creation and kept in accountMode.
        accountMode = DialogUtils.resolveAccountMode(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If audioPlayer is set, feedAdapter must be set too, because the adapter is redrawn
        // without a check after the player is marked inactive.
        pausePlayback();
        if (audioPlayer != null) {
            audioPlayer.setActive(false);
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public String getPageName() {
        // Every feed screen reports the same page name from ApiConfig.Pages.
        return ApiConfig.Pages.pageName;
    }

    public void onFeedLoaded() {

    }
}
