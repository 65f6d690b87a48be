package mobi.calrono.app.feeds;

import android.media.MediaPlayer;

/**
 * The playback of one audio clip of a feed row. Only the active controller plays; making it
 * inactive pauses the clip and keeps its position, so the row can resume from there.
 */
public class PlaybackController {

    public final MediaPlayer mediaPlayer;
    public final String path;
    private boolean active;
    public int position;

    public PlaybackController(MediaPlayer mediaPlayer, String path) {
        this.mediaPlayer = mediaPlayer;
        this.path = path;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            position = mediaPlayer.getCurrentPosition();
        }
    }
}
