package mobi.calrono.app.feeds.player;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared state of inline video playback across the feed screens: the one player view that is on
 * screen, which video it plays and where each video was left. Only one inline video plays at a
 * time, so a screen releases the active one before it takes over.
 * The analytics part (track, flush, reset) is a local stand-in: events are only queued and logged
 * here, as no analytics service is connected.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    /**
     * Feed position of the video playing inline, -1 when none.
     */
    public static int currentIndex = -1;
    public static int playingPosition = -1;

    public boolean isVideoActive;
    public boolean playerActive;
    public String currentVideoId;
    public String activeVideoId;
    public String activeVideoObjId;
    public int activePosition = -1;

    /**
     * Playback position in ms by video id. The three names are one map.
     */
    public HashMap<String, Long> playbackPositions = new HashMap<>();
    public HashMap<String, Long> savedPositions = playbackPositions;
    public HashMap<String, Long> videoPositions = playbackPositions;

    private SimpleExoPlayer player;
    private PlayerView playerView;
    private final List<String> pendingEvents = new ArrayList<>();

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * A new player on every call; the listener hears its state changes and errors. The latest one
     * is what getPlayer returns.
     */
    public SimpleExoPlayer createPlayer(Context context, Player.EventListener listener) {
        SimpleExoPlayer newPlayer = new SimpleExoPlayer.Builder(context).build();
        if (listener != null) {
            newPlayer.addListener(listener);
        }
        player = newPlayer;
        return newPlayer;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * The single player view, created on first use. The caller adds it to its own container.
     */
    public PlayerView getPlayerView(Context context) {
        if (playerView == null) {
            playerView = new PlayerView(context.getApplicationContext());
        }
        return playerView;
    }

    public PlayerView createPlayerView(Context context) {
        return getPlayerView(context);
    }

    public void setCurrentVideo(String videoId) {
        currentVideoId = videoId;
    }

    public void setActiveVideoId(String videoId) {
        activeVideoId = videoId;
    }

    /**
     * Stores where the player showing the view stopped for this video.
     */
    public void savePosition(String videoId) {
        Player viewPlayer = playerView != null ? playerView.getPlayer() : null;
        if (videoId != null && viewPlayer != null) {
            playbackPositions.put(videoId, viewPlayer.getCurrentPosition());
        }
    }

    public void onVideoEnded() {
        track();
    }

    /**
     * No position is kept for it, so the next play of this video starts again from the beginning.
     */
    public void onVideoEnded(String videoId) {
        playbackPositions.remove(videoId);
        onVideoEnded();
    }

    /**
     * Watched to the end elsewhere (full screen): no position is kept for it.
     */
    public void onVideoCompleted(String videoId) {
        playbackPositions.remove(videoId);
        track();
    }

    public void resetPlayback() {
        Player viewPlayer = playerView != null ? playerView.getPlayer() : null;
        if (viewPlayer != null) {
            viewPlayer.setPlayWhenReady(false);
        }
    }

    public void pause() {
        resetPlayback();
    }

    /**
     * Stops the active inline video: its position is saved, the player is paused and detached, and
     * the view leaves its container. The players themselves stay usable.
     */
    public void release() {
        String videoId = activeVideoId != null ? activeVideoId : currentVideoId;
        savePosition(videoId);
        if (playerView != null) {
            Player viewPlayer = playerView.getPlayer();
            if (viewPlayer != null) {
                viewPlayer.setPlayWhenReady(false);
            }
            playerView.setPlayer(null);
            if (playerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) playerView.getParent()).removeView(playerView);
            }
        }
        isVideoActive = false;
        playerActive = false;
        activePosition = -1;
        currentIndex = -1;
        playingPosition = -1;
    }

    public void releasePlayer() {
        release();
    }

    public void track() {
        pendingEvents.add(String.valueOf(System.currentTimeMillis()));
        Log.d("AnalyticsTracker", "event queued: " + pendingEvents.size());
    }

    public void flush() {
        pendingEvents.clear();
    }

    public void reset() {
        pendingEvents.clear();
    }
}
