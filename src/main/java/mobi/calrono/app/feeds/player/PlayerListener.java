package mobi.calrono.app.feeds.player;

/**
 * The same player event listener as PlayerEventListener, under the name the feed rows use.
 */
public interface PlayerListener extends PlayerEventListener {
}
