/*
 * Plays one video full screen with ExoPlayer and hands control back to the caller through an
 * activity result. `onCreate` builds the player, then reads the `uri`, `video_id` and `volume`
 * extras. It prepares a media source from `VideoDataSource`, cached when a video id is given, and
 * resumes from a position stored in `AnalyticsTracker`. The listener shows a spinner while
 * buffering and calls `onBackPressed` when playback ends. `onBackPressed` releases the player and
 * returns either code 105 or `RESULT_OK` with the paused position.
 */
package mobi.calrono.app.newfeeds

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import mobi.calrono.app.ViewIds
import mobi.calrono.app.feeds.player.AnalyticsTracker
import mobi.calrono.app.fair_exports.R

class FullScreenPlayer : AppCompatActivity() {

	companion object {
		private const val TAG = "mediaPlayer"
	}

	private var player: SimpleExoPlayer? = null
	/**
	 * Set only through `setEnded` when the player reports the ended state; it picks the result
	 * code and whether completion is reported to analytics.
	 */
	private var ended: Boolean = false
	private var videoId: String? = ""
	/**
	 * Holds the volume passed in by the caller, 1f if absent, so unmuting can restore it after
	 * `setMuted(true)` forced the player to 0.
	 */
	private var savedVolume: Float = 0f
	/**
	 * Keyed by view id, so each view is looked up in the layout at most once after it is first
	 * found.
	 */
	private val viewCache = mutableMapOf<Int, View>()

	/**
	 * Guarded by the null check, so calling this again while a player exists keeps the current
	 * instance.
	 */
	private fun initializePlayer() {
		if (player == null) {
			val trackSelector = DefaultTrackSelector(
				applicationContext
			)
			player = SimpleExoPlayer.Builder(applicationContext)
				.setTrackSelector(trackSelector)
				.setLoadControl(DefaultLoadControl())
				.build()
			player?.addListener(PlayerListener())
			player?.playWhenReady = true;
		}
	}

	private inner class PlayerListener : Player.EventListener {

		override fun onSeekProcessed() {
			Log.i("seek worked", "onSeekProcessed: ");

		}

		override fun onPlayerError(error: ExoPlaybackException) {
			Toast.makeText(
				this@FullScreenPlayer,
				"Player Error",
				Toast.LENGTH_SHORT
			).show()
		}

		/**
		 * For example, state 2 shows the spinner, and any later state such as 3 or 4 hides it
		 * again. State 4 also marks the video ended before leaving, so `onBackPressed` takes the
		 * code-105 path.
		 */
		override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
			// 4: playback ended
			if (state == 4) {
				setEnded(true)
				onBackPressed()
			}
			// 2: buffering
			if (state == 2) {
				(findCachedView(ViewIds.loadingSpinner) as ProgressBar).visibility = View.VISIBLE
			} else {
				(findCachedView(ViewIds.loadingSpinner) as ProgressBar).visibility = View.GONE
			}
		}

		override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: com.google.android.exoplayer2.trackselection.TrackSelectionArray) {}

		override fun onPlaybackStateChanged(state: Int) {}

		override fun onPositionDiscontinuity(position: Int) {}

		override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

		override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

		override fun onLoadingChanged(isLoading: Boolean) {}
	}

	override fun getRequestedOrientation(): Int {
		return super.getRequestedOrientation()
	}

	
	/**
	 * Reached from the back key, the on-screen exit button and the playback-ended listener.
	 */
	override fun onBackPressed() {
		val analytics = AnalyticsTracker.getInstance()
		if (ended) {
			videoId?.let {
				analytics.onVideoCompleted(it)
			}
		}
		val returnIntent = Intent()
		// The position must be read before `release()` below nulls `player`. If the player was
		// already released, the extra is a null `Long?`.
		returnIntent.putExtra("pausepos", player?.currentPosition)
	
		player?.release()
		player = null
		if (ended) {
			setResult(105)
		} else {
			// Only the not-ended path attaches `returnIntent`; the ended path returns 105 with no
			// data.
			setResult(RESULT_OK, returnIntent)
		}
		finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Must run before `setContentView`, which is why it comes right after `super.onCreate`.
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		)
		setContentView(R.layout.activity_full_screen_player)
		initializePlayer()
		val backButton = this.findCachedView(ViewIds.exitFullscreenButton) as ImageView
		backButton.setImageResource(R.drawable.ic_exit_fullscreen)
	
		val uri = intent.getStringExtra("uri")
		videoId = intent.getStringExtra("video_id")
		savedVolume = intent.getFloatExtra("volume", 1f);
	
		(findCachedView(ViewIds.volumeIcon) as ImageView).visibility = View.GONE;
		// A non-null `video_id` names the cache file, so the source is cached per video; without
		// one, the source streams uncached.
		val videoSource: MediaSource = if(videoId != null) {
			VideoDataSource.instance.createMediaSource(
				uri = (Uri.parse(uri)),
				cacheFileName = videoId
			)
		} else {
			VideoDataSource.instance.createMediaSource(
				uri = (Uri.parse(uri)),	
				cacheFileName = null
			)
		}
	
	
		// `prepare` resets the position, which is why the stored position is applied with `seekTo`
		// only afterwards.
		player?.prepare(videoSource, true, false)
	
	
		videoId?.let {
			if(AnalyticsTracker.getInstance().videoPositions.containsKey(it)) {
				AnalyticsTracker.getInstance().videoPositions.get(it)?.let { position ->
					player?.seekTo(position)
				}
			}
		
		}
	
		(findCachedView(ViewIds.playerView) as PlayerView).setPlayer(player)
		(findCachedView(ViewIds.playerView) as PlayerView).useController = true;
		player?.playWhenReady = true
		backButton.setOnClickListener {
			onBackPressed()
		}
	
		// A caller volume of exactly 0f opens muted; any other value, such as 0.5f, is applied as
		// the playback volume.
		if (savedVolume == 0f) {
			setMuted(true)
		} else {
			setMuted(false)
		}
	}

	override fun onPause() {
		super.onPause()
	
	
		// Pauses without releasing, so `onResume` can continue from the same position.
		player?.playWhenReady = false;
	}

	override fun onResume() {
		super.onResume();
	
	
		player?.playWhenReady = true;
	}

	override fun onDestroy() {
		super.onDestroy()
		// `release()` is not repeated when `onBackPressed` has already released the player,
		// because it set `player` to null.
		player?.release()
		player = null
	}

	fun setEnded(ended: Boolean) {
		this.ended = ended
	}

	fun setMuted(muted: Boolean) {
		if (muted) {
			(findCachedView(ViewIds.volumeIcon) as ImageView).setImageDrawable(
				applicationContext.resources.getDrawable(
					R.drawable.ic_mute
				)
			)
			// `savedVolume` is left untouched, so a later unmute restores the caller's level
			// rather than 0.
			player?.volume = 0f
		} else {
			player?.volume = savedVolume
			(findCachedView(ViewIds.volumeIcon) as ImageView).setImageDrawable(
				applicationContext.resources.getDrawable(
					R.drawable.ic_volume
				)
			)
		}
		
		
	}

	override fun onSaveInstanceState(savedInstanceState: Bundle) {
		super.onSaveInstanceState(savedInstanceState)
		
		
		// Nothing reads it: onCreate sets the screen up again on a recreation too.
		savedInstanceState.putBoolean("ROTATED", true)
	
	}
	/**
	 * Returns null when the id is neither cached nor in the layout, and a failed lookup is not
	 * cached, so it is retried on the next call.
	 */
	private fun findCachedView(id: Int): View? {
        // Try to get the cached view from the map
        val view = viewCache[id]

        // If the view is not in the cache, find it from the layout
        if (view == null) {
            val foundView = findViewById<View>(id)
            if (foundView != null) {
                viewCache[id] = foundView
                return foundView
            }
        }

        // Return the cached view or null if it could not be found
        return view
    }
}
