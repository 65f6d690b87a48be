package mobi.calrono.app.feeds.player;

import com.google.android.exoplayer2.Player;

/**
 * What a feed screen playing a video hears from its ExoPlayer: the player's own event listener.
 */
public interface PlayerEventListener extends Player.EventListener {
}
