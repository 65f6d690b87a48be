/*
 * Shows the leave landing screen: a RecyclerView of landing items, a pull-to-refresh wrapper and a
 * floating action menu, all driven by the host LeaveLandingActivity. onCreateView inflates once
 * and starts the refresh spinner. Pulling to refresh asks the activity to fetch data. The activity
 * then passes the prepared items to showLandingItems, which creates the adapter on first use and
 * stops the spinner. m_activity is set only in onCreateView, so setAdapter, setupFabMenu and
 * showLandingItems must run after the view exists.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.LeaveLandingAdapter
import mobi.calrono.app.leavemanagement.model.LandingItemModel

class LeaveLandingFragment : Fragment() {

    /**
     * The inflated layout is cached, so later onCreateView calls return the same view without
     * inflating again.
     */
    private var rootView: View? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Assigned in onCreateView. Any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var m_activity: LeaveLandingActivity
    var adapter: LeaveLandingAdapter? = null
        private set

    /**
     * Each call builds a new adapter. It reads the fragment's view, so before a view exists the
     * RecyclerView lookup is null and nothing is attached.
     */
    fun setAdapter() {
        adapter = LeaveLandingAdapter(m_activity)
        // Reports vertical scrolling as disabled and horizontal scrolling as allowed, so the
        // RecyclerView will not scroll vertically.
        val layoutManager = object : LinearLayoutManager(m_activity) {
            override fun canScrollVertically(): Boolean {
                return false
            }

            override fun canScrollHorizontally(): Boolean {
                return true
            }
        }
        val recyclerView = view?.findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
    }

    fun showLandingItems(preparedData: MutableList<LandingItemModel>) {
        // The adapter is null only until the first call, so later calls reuse it and just replace
        // its items.
        val firstTime = adapter == null

        if (firstTime) {
            setAdapter()
        }
        adapter?.setItems(preparedData)

        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_container)
        // Stops the spinner that setupSwipeRefresh or a user pull started.
        swipeRefreshLayout?.isRefreshing = false

    }

    /**
     * With hide true, this wires the individual buttons and the fading overlay. With hide false,
     * it only routes the menu button click to the activity. requireView throws if the view is not
     * created yet.
     */
    fun setupFabMenu(hide: Boolean) {
        val fab = requireView().findViewById<FloatingActionMenu>(ViewIds.fabMenu)
        fab.visibility = View.VISIBLE
        if (hide) {
            (requireView().findViewById<FloatingActionButton>(ViewIds.fabNewLeave)).setOnClickListener {
                m_activity.closeFabMenu()
            }

            (requireView().findViewById<FloatingActionButton>(ViewIds.fabNewCompOff)).setOnClickListener {
                m_activity.openCompOffRequest()
            }

            (requireView().findViewById<RelativeLayout>(ViewIds.fabOverlay)).setOnClickListener {
                // Tapping the dimmed overlay closes the menu with animation.
                fab.close(true)
            }

            fab.setOnMenuToggleListener { opened ->
                val fabOverlay = requireView().findViewById<RelativeLayout>(ViewIds.fabOverlay)
                if (opened) {
                    fabOverlay.visibility = View.VISIBLE
                    val alpha = AlphaAnimation(0f, 1f)
                    fabOverlay.clearAnimation()
                    fabOverlay.startAnimation(alpha)
                } else {
                    val alpha = AlphaAnimation(1f, 0f)
                    alpha.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}
                        override fun onAnimationRepeat(animation: Animation?) {}
                        override fun onAnimationEnd(animation: Animation?) {
                            // The menu may be reopened while the overlay fades out, so it is
                            // hidden only if the menu is still closed when the fade ends.
                            if (!fab.isOpened) fabOverlay.visibility = View.GONE
                        }
                    })
                    fabOverlay.clearAnimation()
                    fabOverlay.startAnimation(alpha)
                }
            }
        } else {
            fab.setOnMenuButtonClickListener {
                m_activity.closeFabMenu()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // On later calls the cached view is returned, and the swipe setup is not repeated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_leave_landing, container, false)
            m_activity = activity as LeaveLandingActivity
            setupSwipeRefresh()
        }
        return rootView
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout = rootView?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_container)
        // The spinner starts at once and keeps running until showLandingItems clears it.
        swipeRefreshLayout?.isRefreshing = true
        swipeRefreshLayout?.setOnRefreshListener {
            m_activity.fetchLeaveLanding()
        }
    }

    /**
     * Returns null until onCreateView has run.
     */
    fun getSwipeRefreshLayout(): SwipeRefreshLayout? {
        return swipeRefreshLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
