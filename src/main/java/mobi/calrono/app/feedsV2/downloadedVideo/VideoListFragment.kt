/*
 * Shows saved videos in a two-column grid, with an empty-state image when there are none, and
 * handles play and delete taps from VideoAdapter. onCreateView builds the view and creates the
 * adapter. onActivityCreated then gets VideoViewModel and observes its list, so the adapter must
 * exist before the first value arrives. Delete asks for confirmation, removes the file, then
 * removes the row from the adapter's list in place. Play passes the file path to FullScreenPlayer
 * in the "uri" extra.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.player.AnalyticsTracker
import mobi.calrono.app.newfeeds.FullScreenPlayer

class VideoListFragment : Fragment(), VideoAdapter.Callback {

    private lateinit var viewModel: VideoViewModel
    private lateinit var adapter: VideoAdapter
    private lateinit var ivEmpty: ImageView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The model is scoped to this fragment, so the list survives configuration changes, while
        // a new fragment instance gets a new model that scans the directory again.
        viewModel = ViewModelProvider(this).get(VideoViewModel::class.java)

        // Each value becomes the adapter's list by reference, so the LiveData value and the
        // adapter share one ArrayList, and deleteVideo edits both.
        viewModel.videos.observe(viewLifecycleOwner, { videos ->
            adapter.videoList = videos
            updateEmptyState()
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.downloaded_video_fragment, container, false)

        adapter = VideoAdapter(this)
        view.findViewById<RecyclerView>(R.id.videosList).apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this@VideoListFragment.context, 2)
            adapter = this@VideoListFragment.adapter
        }

        ivEmpty = view.findViewById(R.id.iv_empty)

        with (view.findViewById<Toolbar>(R.id.tool_bar)) {
            title = getString(R.string.saved_videos)
            setNavigationOnClickListener { activity?.onBackPressed()  }
        }

        return view
    }

    override fun onPause() {
        super.onPause()

        // Pauses the shared AnalyticsTracker instance whenever this fragment leaves the
        // foreground.
        AnalyticsTracker.getInstance().pause()
    }

    override fun onDeleteRequested(videoObj: VideoData.VideoItem, position: Int) {
        confirmDelete(videoObj.path, position)
    }

    override fun onVideoClicked(videoObj: VideoData.VideoItem) {
        val intent = Intent(context, FullScreenPlayer::class.java)
        intent.putExtra("uri", videoObj.path)
        startActivity(intent)
    }

    private fun updateEmptyState() {
        // The empty image shows only at zero items, for example after the last remaining video is
        // deleted.
        ivEmpty.visibility = if (adapter.videoList.size > 0) View.GONE else View.VISIBLE
    }

    /**
     * The dialog cannot be cancelled by tapping outside it or pressing back, so the user must pick
     * Delete or Cancel. Only Delete calls deleteVideo, with the position captured when the delete
     * button was tapped.
     */
    private fun confirmDelete(filePath: String, position: Int) {
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.delete_from_saved_videos))
            .setMessage(getString(R.string.delete_video_msg))
            .setPositiveButton(R.string.delete) { _, _ -> deleteVideo(filePath, position)}
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss()}
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * notifyItemRemoved animates only the removed row. For example, removing position 1 from three
     * items moves the third item to index 1 without rebinding the first.
     */
    private fun deleteVideo(filePath: String, position: Int) {
        File(filePath).delete()

        adapter.videoList.removeAt(position)
        adapter.notifyItemRemoved(position)
        updateEmptyState()
    }

    companion object {}
}
