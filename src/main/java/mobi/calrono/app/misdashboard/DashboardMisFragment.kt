/*
 * Shows the current account's dashboards as two ViewPagers kept in step: a label pager with one
 * title page per dashboard and a widget pager with the matching content page at the same index.
 * onCreate resolves the account and passes its id to the view model, onCreateView inflates the
 * layout and builds both adapters once, and onViewCreated starts the dashboard query, observes it
 * and wires the arrow buttons and page syncing. A list is pushed to both adapters only when it
 * differs from the one the label adapter already holds. When an app_id argument is present, the
 * header is hidden and widget pages are titled with the app name.
 */
package mobi.calrono.app.misdashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import mobi.calrono.app.BaseActivity as CalronoAccountsBaseActivity
import mobi.calrono.app.databinding.DashboardMisFragmentBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.appsv2.theme.AppTheme
import org.json.JSONObject

class DashboardMisFragment : Fragment() {

    private lateinit var viewModel: DashboardMisViewModel
    /**
     * accountId and userId come from the account JSON, while appId and appName come from the
     * fragment arguments; a non-null appId switches the fragment into app mode.
     */
    private var accountId: String? = null
    private var userId: String? = null
    private var appId: String? = null
    private var appName: String? = null
    lateinit var accountDetails: JSONObject
    lateinit var calronoActivity: CalronoAccountsBaseActivity
    lateinit var theme: AppTheme
    lateinit var binding: DashboardMisFragmentBinding
    private var dashboardPagerAdapter: DashboardPagerAdapter? = null
    private var widgetPagerAdapter: WidgetPagerAdapter? = null
    /**
     * Set after the first onCreateView, so a later view creation reuses the existing binding and
     * does not build the adapters a second time.
     */
    private var inflated = false

    private fun initArguments() {
        // Prefers the account JSON the host activity already holds; otherwise it builds one from
        // the account id saved in preferences under "currentAccountId".
        accountDetails = if (calronoActivity.accountDetailsDTOJson != null) {
            calronoActivity.accountDetailsDTOJson
        } else {
            JsonUtils.prepareCurrentAccountDetails(
                calronoActivity,
                PrefsHelper.getString(
                    calronoActivity,
                    "currentAccountId"
                )
            )
        }
        // optString returns an empty string rather than null for a missing key, so both ids are
        // non-null after this, which the !! in setupPagers relies on.
        accountId = accountDetails.optString("accountId")
        userId = accountDetails.optString("userId")
        if (arguments != null) {
            appId = arguments?.getString("app_id")
        }
        // Without arguments the safe call yields null for both appId and appName, which leaves the
        // fragment in dashboard mode.
        appName = arguments?.getString("app_name")
        // Must be set here, because onViewCreated later calls loadDashboards and that call needs
        // the account id.
        viewModel.accountId = accountId
    }

    /**
     * Switches between the empty view and the content, then gives the same list to both adapters.
     * Because both adapters return POSITION_NONE, notifying them rebuilds every page. An empty
     * list makes the header, divider and widget pager INVISIBLE, so they keep their space in the
     * layout.
     */
    private fun updateDashboards(dashboardTuples: List<DashboardNameTuple>) {
        if (dashboardTuples.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.headerLayout.visibility = View.INVISIBLE
            binding.divider.visibility = View.INVISIBLE
            binding.widgetPager.visibility = View.INVISIBLE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.headerLayout.visibility = View.VISIBLE
            binding.divider.visibility = View.VISIBLE
            binding.widgetPager.visibility = View.VISIBLE
        }
        dashboardPagerAdapter?.setDashboardTuples(dashboardTuples)
        dashboardPagerAdapter?.notifyDataSetChanged()
        widgetPagerAdapter?.setDashboardTuples(dashboardTuples)
        widgetPagerAdapter?.notifyDataSetChanged()
        // The page count may have changed while the current page stayed put, so the arrow images
        // are recomputed for it.
        updateNavArrows(binding.labelPager.currentItem)
        // Runs after the visibility switch above, so in app mode the header stays hidden even when
        // the list is not empty.
        if (appId != null) {
            binding.headerLayout.visibility = View.GONE
        }
    }

    /**
     * The arrows move only the label pager, one page at a time, without going below 0 or above
     * count - 1. The widget pager follows through the page-change listener added in onViewCreated.
     */
    private fun setNavigationClickListeners() {
        binding.navLeft.setOnClickListener {
            val currentItem = binding.labelPager.currentItem
            if (currentItem != 0) {
                binding.labelPager.currentItem = currentItem - 1
            }
        }

        binding.navRight.setOnClickListener {
            val currentItem = binding.labelPager.currentItem
            if (currentItem < dashboardPagerAdapter!!.getCount() - 1) {
                binding.labelPager.currentItem = currentItem + 1
            }
        }
    }

    /**
     * Chooses passive or active arrow images from the page's place relative to the first and last
     * page. With 3 pages: page 0 gives left passive and right active, page 1 gives both active,
     * and page 2 gives left active and right passive. With 1 page, both arrows are passive. With 0
     * pages no branch matches and the images stay as they were.
     */
    private fun updateNavArrows(page: Int) {
        if (page == 0 && page < dashboardPagerAdapter!!.getCount() - 1) {
            binding.navLeft.setImageResource(R.drawable.nav_left_passive)
            binding.navRight.setImageResource(R.drawable.nav_right_active)
        } else if (page > 0 && page < dashboardPagerAdapter!!.getCount() - 1) {
            binding.navLeft.setImageResource(R.drawable.nav_left_active)
            binding.navRight.setImageResource(R.drawable.nav_right_active)
        } else if (page == dashboardPagerAdapter!!.getCount() - 1 && page > 0) {
            binding.navLeft.setImageResource(R.drawable.nav_left_active)
            binding.navRight.setImageResource(R.drawable.nav_right_passive)
        } else if (page == 0 && page == dashboardPagerAdapter!!.getCount() - 1) {
            binding.navLeft.setImageResource(R.drawable.nav_left_passive)
            binding.navRight.setImageResource(R.drawable.nav_right_passive)
        }
    }

    /**
     * Needs theme from onCreate and accountId and userId from initArguments, so it can only run
     * after onCreate. Both adapters use childFragmentManager, and each pager keeps up to five
     * pages alive on either side of the current one.
     */
    private fun setupPagers() {
        binding.headerLayout.setBackgroundColor(theme.backgroundColor)
        if (theme.themeType == 1) {
            binding.divider.visibility = View.VISIBLE
        }
        dashboardPagerAdapter = DashboardPagerAdapter(childFragmentManager)
        binding.labelPager.offscreenPageLimit = 5
        binding.labelPager.adapter = dashboardPagerAdapter
        widgetPagerAdapter = WidgetPagerAdapter(childFragmentManager, accountId!!, userId!!)
        binding.widgetPager.adapter = widgetPagerAdapter
        binding.widgetPager.offscreenPageLimit = 5
    }

    /**
     * The order matters: initArguments reads calronoActivity and writes to viewModel, so both must
     * be assigned first. The cast throws if the host is not a CalronoAccountsBaseActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        calronoActivity = activity as CalronoAccountsBaseActivity
        // Scoped to this fragment, so the same view model instance is returned across
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(DashboardMisViewModel::class.java)
        initArguments()
        theme = AppTheme(context, 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        if (!inflated) {
            binding = DataBindingUtil.inflate(inflater, R.layout.dashboard_mis_fragment, container,
                false)
            setupPagers()
        }
        inflated = true
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding.unbind()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dashboards stays null until loadDashboards assigns it, so this call must come before
        // observe. Each call replaces the LiveData, so each view creation observes a fresh query.
        viewModel.loadDashboards()
        viewModel.dashboards?.observe(viewLifecycleOwner,
            Observer { dashboardTuples: List<DashboardNameTuple>? ->
                if (dashboardPagerAdapter?.getDashboardTuples() == null) {
                    updateDashboards(dashboardTuples!!)
                }
                // Refresh the pagers only when the dashboard list has actually changed
                if (dashboardPagerAdapter?.getDashboardTuples() != null) {
                    if (dashboardPagerAdapter?.getDashboardTuples()?.size != dashboardTuples!!.size) {
                        updateDashboards(dashboardTuples)
                    } else {
                        // Compares items pairwise with !=, which calls equals. For example, old
                        // [A, B] against new [A, C] differs at index 1 and triggers an update.
                        var same = true
                        for (i in dashboardPagerAdapter?.getDashboardTuples()!!.indices) {
                            if (dashboardPagerAdapter?.getDashboardTuples()?.get(i) !=
                                dashboardTuples[i]
                            ) {
                                same = false
                                break
                            }
                        }
                        if (!same) {
                            updateDashboards(dashboardTuples)
                        }
                    }
                }
            })
        setNavigationClickListeners()
        // The listener is attached only to the label pager: selecting a label page moves the
        // widget pager to the same index and updates the arrows, while swiping the widget pager
        // does not move the labels.
        binding.labelPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                binding.widgetPager.currentItem = position
                updateNavArrows(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Declared inner so it can read appId from the fragment. getCount is 0 until a list is set,
     * and the list it holds is what the observer compares new emissions against.
     */
    inner class DashboardPagerAdapter(fragmentManager: FragmentManager)
        : FragmentStatePagerAdapter(fragmentManager) {
        private var dashboardTuples: List<DashboardNameTuple>? = null

        override fun getCount(): Int {
            return dashboardTuples?.size ?: 0
        }

        /**
         * Each page is a fresh label fragment; a null dashboardId or dashboardName in the tuple
         * throws.
         */
        override fun getItem(position: Int): Fragment {
            return SlideLabelFragment.create(dashboardTuples!![position].dashboardId!!,
                dashboardTuples!![position].dashboardName!!, appId)
        }

        fun getDashboardTuples(): List<DashboardNameTuple>? {
            return dashboardTuples
        }

        fun setDashboardTuples(dashboardTuples: List<DashboardNameTuple>) {
            this.dashboardTuples = dashboardTuples
        }

        // Forces the pager to recreate its pages after the data set changes
        override fun getItemPosition(page: Any): Int {
            return POSITION_NONE
        }
    }

    /**
     * In app mode every page is titled with appName; otherwise each page uses its own dashboard's
     * name.
     */
    inner class WidgetPagerAdapter(fragmentManager: FragmentManager, private val accountId: String,
                                   private val userId: String)
        : FragmentStatePagerAdapter(fragmentManager) {
        private var dashboardTuples: List<DashboardNameTuple>? = null

        override fun getCount(): Int {
            return dashboardTuples?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            return WidgetsFragment.newInstance(
                dashboardTuples!![position].dashboardId!!, accountId,
                if (appId == null)
                    dashboardTuples!![position].dashboardName!!
                else
                    appName!!, userId, appId)
        }

        fun setDashboardTuples(dashboardTuples: List<DashboardNameTuple>) {
            this.dashboardTuples = dashboardTuples
        }

        /**
         * Like the label adapter, every widget page is discarded and rebuilt on
         * notifyDataSetChanged, so both pagers stay the same length.
         */
        override fun getItemPosition(page: Any): Int {
            return POSITION_NONE
        }
    }

    /**
     * Nested rather than inner, so it holds no reference to the outer fragment and can be
     * recreated from its arguments alone. The name is read in onCreate and then drawn in
     * onCreateView using the theme's text color.
     */
    class SlideLabelFragment : Fragment() {
        private var dashboardId: String? = null
        private var dashboardName: String? = null
        private var theme: AppTheme? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            dashboardId = arguments?.getString(DASHBOARD_ID_KEY)
            dashboardName = arguments?.getString(DASHBOARD_NAME_KEY)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.slide_label_layout, container,
                false)
            val labelText = view.findViewById<TextView>(R.id.dashboard_label)
            theme = AppTheme(context, 1)
            labelText.setTextColor(theme!!.textColor)
            labelText.text = dashboardName
            return view
        }

        companion object {
            private val DASHBOARD_ID_KEY = "dashboardID"
            private val DASHBOARD_NAME_KEY = "dashboardName"

            /**
             * Packs the id, the name and the possibly-null app_id into the argument bundle that
             * onCreate reads back.
             */
            fun create(dashboardId: String, dashboardName: String,
                       appId: String?): SlideLabelFragment {
                val args = Bundle()
                args.putString(DASHBOARD_ID_KEY, dashboardId)
                args.putString(DASHBOARD_NAME_KEY, dashboardName)
                args.putString("app_id", appId)
                val fragment = SlideLabelFragment()
                fragment.arguments = args
                return fragment
            }
        }
    }

    /**
     * Passes no arguments, so appId and appName stay null and the fragment runs in dashboard mode.
     */
    companion object {
        @JvmStatic
        fun newInstance(): DashboardMisFragment {
            return DashboardMisFragment()
        }
    }
}
