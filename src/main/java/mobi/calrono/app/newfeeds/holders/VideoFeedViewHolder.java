/*
 * Binds a video feed item into a list row. The row shows a thumbnail with a play button, plays
 * inline through a player owned by the holder, hands off to a full-screen player, and offers
 * download or delete of the file on feeds the current user does not own. The AnalyticsTracker
 * singleton holds playback state shared by all holders: active video id, active position, whether
 * a player is active, and saved positions per video id. bindActions must run before a play or
 * full-screen tap, because those read the video it stores. Download progress comes back through
 * ProgressReceiver into onResult.
 */
package mobi.calrono.app.newfeeds.holders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.player.AnalyticsTracker;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.VideoObj;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.app.newfeeds.VideoDataSource;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.files.FileDownloaderService;
import mobi.calrono.appsv2.files.CalronoFiles;
import mobi.calrono.appsv2.files.ProgressReceiver;

public class VideoFeedViewHolder extends FeedViewHolder implements ProgressReceiver.ResultListener {
    ImageView playButton,thumbnailPreview;
    ImageView fullscreenIcon;
    FrameLayout thumbnailContainer;
    Fragment fragment2;
    SimpleExoPlayer player;
    RelativeLayout fullscreenButton;
    Context context;
    VideoObj video;
    View contentView2;
    /**
     * One receiver serves every download this holder starts. Its Handler is tied to the thread
     * that builds the holder, so onResult runs on that thread.
     */
    private ProgressReceiver downloadReceiver = new ProgressReceiver(new Handler(), this);
    /**
     * Feed id of the download this holder started last. Progress is shown only while the bound
     * video carries the same id.
     */
    private String downloadFeedId;
    /**
     * Saved position waiting for the player to become ready. Null means there is nothing to seek.
     */
    private Long pendingSavedPosition;
    View bottomSection;
    @Override
    public void bindText(Feeds feed) {
        bindDate(feed);
    }

    @Override
    public void bindTime(Feeds feed) {
        bindOverflow(feed);
    }

    @Override
    public void bindLikes(Feeds feed) {
        bindCommentCount(feed);
    }

    @Override
    public void bindUser(Feeds feed) {
        bindHeader(feed);
    }

    @Override
    public void bindCaption(Feeds feed) {
        onBindEmpty(feed);
    }

    @Override
    public void bindActions(Feeds feed) {
        // Expects at least one video. Giving the video the feed's id makes the player, the tracker
        // and the download checks all key on the feed id.
        video = feed.getVideos().get(0);
        video.setId(feed.getId());

        updateDownloadButton(feed);
        downloadProgress.setVisibility(View.GONE);
        if ((video.getThumbnail() != null && !video.getThumbnail().equals(""))) {
            ImageLoader.loadSmall(video.getThumbnail(), thumbnailPreview);
        } else {
            thumbnailPreview.setImageBitmap(null);
        }
        // The play button and thumbnail are made visible again because an earlier playback in this
        // reused holder hid them.
        playButton.setVisibility(View.VISIBLE);
        thumbnailPreview.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(this::onPlayClick);
    }

    @Override
    public void bindMedia(Feeds feed) {
        bindLikes2(feed);
    }

    @Override
    public void bindShare(Feeds feed) {
        bindShare2(feed);
    }

    @Override
    public void bindFooter(Feeds feed) {
        bindPins(feed);
    }
    @Override
    public void bindTitle(Feeds feed) {
        bindText2(feed);
    }

    private void onFullScreenButtonClick(View v) {
        onFullScreenClick();
    }

    private void onFullScreenClick() {
        startFullScreenPlayer();
    }
    /**
     * The local file name is built from the base name and the extension taken from the video's
     * remote filepath, joined by a dot, inside the VIDEO folder. It returns null when the feed has
     * no video.
     */
    private File getVideoFile(Feeds feed) {
        VideoObj videoObj = getFirstVideo(feed);
        if (videoObj != null) {
            String fileName = JsonUtils.getBaseName(videoObj.getFilepath());
            String extension = new CalronoFiles().getExtension(videoObj.getFilepath());
            fileName = fileName + "." + extension;
            File file = new File(new CalronoFiles().getFilePath(context,CalronoFiles.FileType.VIDEO, fileName, false));
            return file;
        }
        return null;
    }

    private VideoObj getFirstVideo(Feeds feed) {
        if (feed.getVideos() != null && feed.getVideos().size() > 0) {
            final VideoObj videoObj = feed.getVideos().get(0);
            return videoObj;
        }
        return null;
    }

    /**
     * Context comes from the fragment at construction and is used for toasts, file paths and the
     * player. The fragment's view must already exist, because getViewLifecycleOwner throws without
     * it.
     */
    public VideoFeedViewHolder(final View itemView, Fragment fragment, FeedsAdapter adapter) {
        super(itemView, fragment,adapter);
        this.context = fragment.getContext();
        thumbnailContainer = (FrameLayout) itemView.findViewById(R.id.video_thumbnail);
        contentView2 = itemView.findViewById(R.id.content);
        thumbnailPreview = (ImageView) itemView.findViewById(R.id.thumbPrev);
        playButton = (ImageView) itemView.findViewById(R.id.btn_playVideo);
        bottomSection = itemView.findViewById(R.id.bottomSection);
        View deleteButton = itemView.findViewById(R.id.ivDelete);
        deleteButton.setVisibility(View.GONE);

        // Each holder creates its own player once, at construction, and reuses it for every feed
        // bound later; it is released when the list's view, which the holder belongs to, is
        // destroyed.
        this.player = AnalyticsTracker.getInstance().createPlayer(context, new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The error message depends on whether a network is available at the moment the
                // error happens.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, context.getString(R.string.error_playing_video), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Internet not avaliable", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Reads the holder's current video when the callback fires, so ended and ready
                // events are reported under the video bound at that time.
                String videoId = VideoFeedViewHolder.this.video.getId();
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                // 4: playback ended
                if (playbackState == 4) {
                    tracker.onVideoEnded(videoId);
                    tracker.resetPlayback();
                }
                // 3: ready, so the duration is known
                if (playbackState == 3 && pendingSavedPosition != null) {
                    long savedPos = pendingSavedPosition;
                    // The pending value is cleared before seeking so later READY states, such as
                    // after buffering or the seek itself, do not seek again.
                    pendingSavedPosition = null;
                    SimpleExoPlayer p = VideoFeedViewHolder.this.player;
                    // Example: a saved 12000 ms in a 30000 ms video seeks to 12000, while a saved
                    // 30000 ms restarts at 0.
                    p.seekTo(savedPos == p.getDuration() ? 0 : savedPos);
                }
            }
        });
        fragment.getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                player.release();
            }
        });
        fragment2 = fragment;
        contentView2.setOnClickListener(tagsClickListener());
        bindClicks();
    }

    /**
     * The full-screen button lives inside the player view that startPlayback has just added to the
     * thumbnail container, so this lookup must run after that addView.
     */
    private void initFullScreenViews() {
        fullscreenButton = (RelativeLayout) thumbnailContainer.findViewById(R.id.exo_fullscreen_button);
        fullscreenIcon = (ImageView) thumbnailContainer.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(this::onFullScreenButtonClick);
    }

    /**
     * The owner and its id must be set, because the comparison is made on the owner's id against
     * the adapter's current user id.
     */
    private boolean isOwnFeed(Feeds feed) {
        return feed.getOwner().get_id().equals(feedsAdapter.currentUserId);
    }

    /**
     * Whether the file exists is checked at bind time and captured by the click handler. After a
     * download finishes or a file is deleted, notifyDataSetChanged rebinds the rows so the icon
     * and captured state update.
     */
    public void updateDownloadButton(final Feeds feed) {
        if (!isOwnFeed(feed)) {
            downloadIcon.setVisibility(View.VISIBLE);
            File file = getVideoFile(feed);
            final boolean fileExists = file != null && file.exists();
            if (fileExists) {
                downloadIcon.setImageResource(R.drawable.ic_downloaded);
            } else {
                downloadIcon.setImageResource(R.drawable.ic_download);
            }

            downloadIcon.setOnClickListener((v) -> onDownloadClick(fileExists, file, feed, v));
        } else {
            downloadIcon.setVisibility(View.GONE);
        }
    }

    /**
     * With no local file, the download starts whenever a network is available. A running
     * downloader service only adds a "queued" toast. The feed id is recorded first so this holder
     * can show the progress that follows. With an existing file, a tap asks to delete it.
     */
    private void onDownloadClick(boolean fileExists, File file, Feeds feed, View v) {
        if (!fileExists) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (JsonUtils.isServiceRunning(context, FileDownloaderService.class)) {
                    Toast.makeText(context, context.getString(R.string.request_added_to_queue), Toast.LENGTH_SHORT).show();
                }
                downloadFeedId = feed.getId();
                downloadVideo(feed, downloadReceiver);
            } else {
                Toast.makeText(context, context.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            showDeleteConfirmation(file.getAbsolutePath(), downloadReceiver);
        }
    }


    private void onPlayClick(View v) {
        startPlayback(this.video, getAdapterPosition());
    }

    /**
     * The intent passes the video URL, id and current inline volume. It starts through the
     * fragment with request code 104, so the result goes back to that fragment.
     */
    private void startFullScreenPlayer() {
        Intent intent = new Intent(this.fragment2.getContext(), FullScreenPlayer.class);
        intent.putExtra("uri", DialogUtils.getFileUrl(context, video.getFilepath()));
        intent.putExtra("video_id", this.video.getId());
        intent.putExtra("volume", this.player.getVolume());
        AnalyticsTracker.getInstance().setActiveVideoId(this.video.getId());
        this.fragment2.startActivityForResult(intent, 104);
    }

    /**
     * Releases any player the tracker reports active, hides the thumbnail and play button, then
     * adds a player view, prepares the media source for this video and starts playback once ready.
     */
    private void startPlayback(VideoObj video, int position) {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        if (tracker.playerActive) {
            tracker.releasePlayer();
        }

        tracker.activeVideoId = this.video.getId();
        thumbnailPreview.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);

        tracker.activePosition = position;

        thumbnailContainer.addView(tracker.createPlayerView(context));
        initFullScreenViews();

        String uri = DialogUtils.getFileUrl(context, video.getFilepath());
        com.google.android.exoplayer2.source.MediaSource videoSource = VideoDataSource.getInstance().createMediaSource(Uri.parse(uri), this.video.getId());
        this.player.prepare(videoSource);
        tracker.createPlayerView(context).setPlayer(this.player);

        tracker.playerActive = true;
        // If a position was saved for this video, it is sought once the player is ready and the
        // duration is known. When the saved value equals the duration, 0 is sought instead.
        pendingSavedPosition = tracker.savedPositions.get(this.video.getId());
        this.player.setPlayWhenReady(true);
        tracker.activeVideoObjId = video.getId();
    }

    /**
     * After the file is deleted, every row is rebound so download icons reflect what is now on
     * disk.
     */
    private void deleteVideoFile(String download_location) {
        File file = new File(download_location);
        file.delete();
        feedsAdapter.notifyDataSetChanged();
    }

    /**
     * Show confirmation dialog before deleting a saved video
     */
    private void showDeleteConfirmation(final String download_location, final ResultReceiver receiver) {
        // The dialog cannot be cancelled, so only Delete or Cancel closes it.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete_from_saved_videos))
                .setMessage(context.getString(R.string.delete_video_msg))
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteFile(download_location, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .create()
                .show();
    }

    private void deleteFile(String download_location, DialogInterface dialog, int which) {
        deleteVideoFile(download_location);
    }

    /**
     * A feed without videos starts no download.
     */
    private void downloadVideo(Feeds feed, ResultReceiver result) {
        VideoObj videoObj = getFirstVideo(feed);
        if (videoObj != null) {
            new CalronoFiles().download(videoObj.getFilepath(), CalronoFiles.FileType.VIDEO, result);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Only results with code 73 and a bundle are handled. A finished download hides the bar
        // and rebinds all rows so the icon switches to downloaded. A progress value is shown only
        // while this holder still shows the feed whose download it started.
        if (resultCode == 73 && resultData != null) {
            if (resultData.getBoolean("download_completed")) {
                downloadProgress.setVisibility(View.GONE);
                feedsAdapter.notifyDataSetChanged();
            } else if (resultData.containsKey("download_progress") && downloadFeedId != null && downloadFeedId.equals(video.getId())) {
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setProgress(resultData.getInt("download_progress"));
            }
        }
    }
}
