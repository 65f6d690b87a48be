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
import com.google.android.exoplayer2.a2.f_2
import com.google.android.exoplayer2.e1
import com.google.android.exoplayer2.h1
import com.google.android.exoplayer2.r1
import com.google.android.exoplayer2.source.b0
import com.google.android.exoplayer2.source.p0
import com.google.android.exoplayer2.ui.PlayerView
import mobi.calrono.app.ViewIds
import mobi.calrono.app.feeds.video.AnalyticsTracker
import mobi.calrono.app.fair_exports.R

/**
 * Full-screen player for the "uri" extra. On close it returns result code 105 if playback ended,
 * otherwise RESULT_OK with a "pausepos" extra.
 */
class FullScreenPlayer : AppCompatActivity() {

	companion object {
		private const val TAG = "mediaPlayer"
	}

	private var player: r1? = null
	private var ended: Boolean = false
	private var videoId: String? = ""
	private var savedVolume: Float = 0f
	private val viewCache = mutableMapOf<Int, View>()

	private fun initializePlayer() {
		if (player == null) {
			val trackSelector = f_2(
				applicationContext
			)
			player = r1.b_2(applicationContext)
				.y(trackSelector)
				.x(DefaultLoadControl())
				.w()
			player?.q(PlayerListener())
			player?.y(true);
		}
	}

	private inner class PlayerListener : h1.a {

		override fun r() {
			Log.i("seek worked", "onSeekProcessed: ");

		}

		override fun b(error: ExoPlaybackException) {
			Toast.makeText(
				this@FullScreenPlayer,
				"Player Error",
				Toast.LENGTH_SHORT
			).show()
		}

		/**
		 * Marks the video ended before closing, so onBackPressed reports completion and returns
		 * code 105 instead of RESULT_OK.
		 */
		override fun D(playWhenReady: Boolean, state: Int) {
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

		override fun O(trackGroups: p0, trackSelections: com.google.android.exoplayer2.a2.l) {}

		override fun h(state: Int) {}

		override fun p(position: Int) {}

		override fun e(playbackParameters: e1) {}

		override fun g(shuffleModeEnabled: Boolean) {}

		override fun z(isLoading: Boolean) {}
	}

	override fun getRequestedOrientation(): Int {
		return super.getRequestedOrientation()
	}

	
	override fun onBackPressed() {
		val analytics = AnalyticsTracker.getInstance()
		if (ended) {
			videoId?.let {
				analytics.onVideoCompleted(it)
			}
		}
		val returnIntent = Intent()
		// Filled before the player is released and set to null below; after that this call would
		// read nothing.
		returnIntent.putExtra("pausepos", player?.X())
	
		player?.O0()
		player = null
		// An ended video returns 105 without returnIntent, so "pausepos" reaches the caller only
		// when playback stopped early.
		if (ended) {
			setResult(105)
		} else {
			setResult(RESULT_OK, returnIntent)
		}
		finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Set up only once; a recreation after rotation is flagged in onSaveInstanceState
		if (savedInstanceState?.getBoolean("ROTATED", false) == true) {
			// A recreated instance skips all setup below, including setContentView and player
			// creation.
			return
		} else {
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
			// Defaults to full volume when the extra is absent; exactly 0f starts the player muted
			// further down.
			savedVolume = intent.getFloatExtra("volume", 1f);
		
			(findCachedView(ViewIds.volumeIcon) as ImageView).visibility = View.GONE;
			val videoSource: b0 = if(videoId == null) {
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
		
		
			player?.N0(videoSource, true, false)
		
		
			// Resumes from a position stored in AnalyticsTracker under this video id; nothing is
			// looked up without "video_id".
			videoId?.let {
				if(AnalyticsTracker.getInstance().videoPositions.containsKey(it)) {
					AnalyticsTracker.getInstance().videoPositions.get(it)?.let { position ->
						player?.b0(position)
					}
				}
			
			}
		
			(findCachedView(ViewIds.playerView) as PlayerView).setPlayer(player)
			(findCachedView(ViewIds.playerView) as PlayerView).useController = true;
			player?.y(true)
			backButton.setOnClickListener {
				onBackPressed()
			}
		
			if (savedVolume == 0f) {
				setMuted(true)
			} else {
				setMuted(false)
			}
		}
	}

	override fun onPause() {
		super.onPause()
	
	
		player?.y(false);
	}

	override fun onResume() {
		super.onResume();
	
	
		player?.y(true);
	}

	fun setEnded(ended: Boolean) {
		this.ended = ended
	}

	/**
	 * Muting passes 0f to the player but keeps savedVolume, so unmuting restores the volume from
	 * the intent, not 1f.
	 */
	fun setMuted(muted: Boolean) {
		if (muted) {
			(findCachedView(ViewIds.volumeIcon) as ImageView).setImageDrawable(
				applicationContext.resources.getDrawable(
					R.drawable.ic_mute
				)
			)
			player?.W0(0f)
		} else {
			player?.W0(savedVolume)
			(findCachedView(ViewIds.volumeIcon) as ImageView).setImageDrawable(
				applicationContext.resources.getDrawable(
					R.drawable.ic_volume
				)
			)
		}
		
		
	}

	override fun onSaveInstanceState(savedInstanceState: Bundle) {
		super.onSaveInstanceState(savedInstanceState)
		
		
		// Read in onCreate to tell a recreation from a first launch.
		savedInstanceState.putBoolean("ROTATED", true)
	
	}
	/**
	 * Caches views by id after the first successful lookup. A missing view is not cached, so later
	 * calls search the layout again.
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
