/*
 * Shows an app's landing screen as four tabs, Reports, Widgets, MIS reports and About, inside an
 * AppReportActivity, with search and filter actions in the toolbar. Its views, host activity,
 * filter menu item and Reports fragment are kept in the shared NavigationState, where the pager
 * adapter, later instances and other screens read them. onCreate clears the cached root view, so
 * onCreateView inflates and wires the tabs once per instance. onCreateOptionsMenu stores the
 * filter item, then looks up the app on a background thread to set pendingFlag, and
 * updateMenuIcons applies that flag and the pending filters to the toolbar. onDestroy clears the
 * shared state only when the activity is finishing or changing configuration.
 */
package mobi.calrono.appsv2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import mobi.calrono.app.OfflineReportSearchActivity
import mobi.calrono.app.ReportSearchActivity
import mobi.calrono.app.db.AppDatabase
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.landing.AppInfoFragment
import mobi.calrono.app.misdashboard.DashboardMisFragment
import mobi.calrono.app.FilterActivity
import mobi.calrono.appsv2.generatedReports.ui.GeneratedReportsFragment

import org.json.JSONArray

class NewLandingFragment : Fragment() {
    /**
     * Holds the background app lookup started in onCreateOptionsMenu, so it can be disposed when
     * the menu is rebuilt or the fragment is destroyed, before updateMenuIcons runs on a stale
     * fragment.
     */
    private var menuIconsDisposable: io.reactivex.disposables.Disposable? = null

    private fun onNavigationClick(view: View?) {
        // Does nothing when no host activity is recorded.
        NavigationState.secondaryHost?.handleBackPress()
    }

    // Looks up the current app and flags whether it is of type "app"
    private fun loadAppDetails(fragment: NewLandingFragment) {
        // Runs on an io thread through the Single in onCreateOptionsMenu. A missing record or any
        // type other than "app" clears pendingFlag, which openSearch and updateMenuIcons read
        // afterwards.
        val appDatabaseInstance = AppDatabase.getInstance(fragment.context)
        val appObject = appDatabaseInstance.getAppDetails(NavigationState.secondaryHost?.appId, NavigationState.secondaryHost?.appKey)
        if (appObject != null && appObject.optString("type") == "app") {
           NavigationState.pendingFlag = true
        } else {
           NavigationState.pendingFlag = false
        }
    }

    /**
     * Sets up the ViewPager with its adapter
     */
    private fun setupViewPager() {
        val adapter = LandingPagerAdapter(activity!!.applicationContext, childFragmentManager)
        // With four pages and a limit of 3, every page lies within 3 of any selected page, e.g.
        // pages 1 to 3 from page 0. Once created, no page is destroyed while the user swipes.
        NavigationState.viewPager?.offscreenPageLimit = 3
        NavigationState.viewPager!!.adapter = adapter
    }

    /**
     * Sets Tablayout and Viewpager Collaborations
     */
    private fun setupTabLayout() {
        NavigationState.tabLayout!!.setSelectedTabIndicatorColor(resources.getColor(R.color.calrono_title))
        // This runs before the adapter is set in onCreateView. setupWithViewPager listens for
        // adapter changes, so the tabs are filled once setupViewPager assigns the adapter.
        NavigationState.tabLayout!!.setupWithViewPager(NavigationState.viewPager)
    }

    /**
     * Opens App Filters
     */
    private fun openFilters() {
        // Requires a host activity with a non-null appConfig, since appConfig is dereferenced with
        // !!. A config without "filters" sends an empty array. The current filter goes as
        // tempObject's string, and the chosen filter returns through onActivityResult under
        // requestFilterCode.
        val filters: JSONArray = NavigationState.secondaryHost?.appConfig!!.optJSONArray("filters") ?: JSONArray()
        val intent = Intent(activity, FilterActivity::class.java)
        intent.putExtra("filterMeta", filters.toString())
        intent.putExtra("appId", NavigationState.secondaryHost?.appId)
        intent.putExtra("filter", NavigationState.secondaryHost?.tempObject.toString())
        startActivityForResult(intent, AppLandingFragment.requestFilterCode)
    }

    /**
     * Opens App Search
     */
    private fun openSearch() {
        // The stored user details are read under a key built from the current account id, e.g. id
        // "42" reads "userDetails_42".
        val userDetails = PrefsHelper.getJsonObject(activity, "userDetails_" + PrefsHelper.getString(activity!!.applicationContext, "currentAccountId"))
        var intent: Intent
        // pendingFlag, set by loadAppDetails, selects the offline search screen instead of the
        // online one.
        intent = if (NavigationState.pendingFlag) {
            Intent(activity, OfflineReportSearchActivity::class.java)
        } else {
            Intent(activity, ReportSearchActivity::class.java)
        }
        // Pending filters go as a string, or as "" when none exist; linked_page below is null when
        // there is no host or no app config.
        intent.putExtra("filters", (if (NavigationState.secondaryHost?.pendingObject != null) NavigationState.secondaryHost?.pendingObject.toString() else ""))
        intent.putExtra("appId", NavigationState.secondaryHost?.appId)
        intent.putExtra("app_name", NavigationState.secondaryHost?.appName)
        intent.putExtra("userDetails", userDetails.toString())
        intent.putExtra("linked_page", if (NavigationState.secondaryHost == null || NavigationState.secondaryHost?.appConfig == null) null else NavigationState.secondaryHost?.appConfig!!.optString("linked_page"))
        startActivity(intent)
    }

    // Picks the filter icon from the pending filters and shows the filter item unless the flag is set
    fun updateMenuIcons() {
        // This runs on the main thread after loadAppDetails has finished, so pendingFlag is
        // current. A null pendingObject counts as length 0 and gets the white icon; any entry,
        // e.g. length 2, gets ic_filter. The same drawable is copied to the toolbar controller
        // when one exists.
        if (NavigationState.menuItem != null) {
            if ((NavigationState.secondaryHost?.pendingObject?.length() ?: 0) > 0) {
               NavigationState.menuItem!!.icon = 
               ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.ic_filter)
                if (NavigationState.secondaryHost != null) {
                    if (NavigationState.secondaryHost?.toolbarController != null) {
                       NavigationState.secondaryHost?.toolbarController!!.setFilterIcon(NavigationState.menuItem!!.icon)
                    }
                }
            } else {
                NavigationState.menuItem!!.icon = 
                ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.ic_filter_white)
                if (NavigationState.secondaryHost != null) {
                    if (NavigationState.secondaryHost?.toolbarController != null) {
                        NavigationState.secondaryHost?.toolbarController!!.setFilterIcon(NavigationState.menuItem!!.icon)
                    }
                }
            }
        }
        // Both branches return early without a menu item, so a call before onCreateOptionsMenu
        // leaves the toolbar unchanged.
        if (NavigationState.pendingFlag) {
            if (NavigationState.menuItem == null) return
            NavigationState.menuItem!!.setVisible(false)
        } else {
            if (NavigationState.menuItem == null) return
            NavigationState.menuItem!!.setVisible(true)
        }
    }

    // Forwards the report string to the landing fragment
    fun setReportString(reportString: String, isDeleted: Boolean) {
       // Does nothing until the pager has created a Reports page.
       NavigationState.reportsFragment?.addReport(reportString, isDeleted)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the filter screen reloads the Reports list; a cancelled filter
        // leaves it as it was.
        if (requestCode == AppLandingFragment.requestFilterCode && resultCode == Activity.RESULT_OK) {
           NavigationState.reportsFragment?.reloadFromIntent(data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
       // Clearing the cached view makes onCreateView inflate a new layout for this instance
       // instead of returning one kept from an earlier fragment.
       NavigationState.rootView = null
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would never be called for
        // this fragment.
        setHasOptionsMenu(true)
        if (arguments != null) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.app_landing, menu)
        if (NavigationState.secondaryHost != null) {
            if (NavigationState.secondaryHost?.toolbarController != null) {
                NavigationState.secondaryHost?.toolbarController!!.setIcon(ContextCompat.getDrawable(activity!!, R.drawable.ic_search_black))
            }
        }
       // The filter item must be stored before the lookup below starts, since updateMenuIcons
       // reads it when the lookup completes.
       NavigationState.menuItem = menu.findItem(R.id.menu_item_filter)
        if (NavigationState.secondaryHost != null) {
            if (NavigationState.secondaryHost?.toolbarController != null) {
                NavigationState.secondaryHost?.toolbarController!!
                        .setTitle(NavigationState.secondaryHost?.appName)
            }
        }
        if (NavigationState.secondaryHost != null) {
            if (NavigationState.secondaryHost?.toolbarController != null) {
                NavigationState.secondaryHost?.toolbarController!!.setupMenu(menu)
            }
        }
        if (NavigationState.secondaryHost != null) {
            if (NavigationState.secondaryHost?.toolbar != null) {
                NavigationState.secondaryHost?.toolbar!!.setNavigationOnClickListener { view: View -> onNavigationClick(view) }
            }
        }
        val fragment = this
        // Disposing the previous lookup keeps two lookups from finishing out of order when the
        // menu is rebuilt. The empty error handler leaves the icons as they were if the lookup
        // fails.
        menuIconsDisposable?.dispose()
        menuIconsDisposable = io.reactivex.Single.fromCallable { loadAppDetails(fragment) }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ updateMenuIcons() }) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The casts require the host to be an AppReportActivity, or they throw. secondaryHost and
        // mainHost both point to the same activity. When a cached view is present, it is returned
        // without wiring the tabs again.
        if (NavigationState.rootView == null) {
           NavigationState.secondaryHost = activity as AppReportActivity?
           NavigationState.rootView = inflater.inflate(R.layout.fragment_new_landing, container, false)
           NavigationState.mainHost = activity as AppReportActivity?

           NavigationState.tabLayout = NavigationState.rootView?.findViewById(R.id.tab)
           NavigationState.viewPager = NavigationState.rootView?.findViewById(R.id.viewpager)
            setupTabLayout()
            setupViewPager()
        }
        return NavigationState.rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_search -> openSearch()
            R.id.menu_item_filter -> openFilters()
            else -> activity!!.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        menuIconsDisposable?.dispose()
        menuIconsDisposable = null
        val host = activity
        // When the activity is neither finishing nor changing configuration, or is already
        // detached, the shared references are kept for the next instance.
        if (host != null && (host.isFinishing || host.isChangingConfigurations)) {
            NavigationState.secondaryHost = null
            NavigationState.mainHost = null
            NavigationState.rootView = null
            NavigationState.tabLayout = null
            NavigationState.viewPager = null
            NavigationState.menuItem = null
            NavigationState.reportsFragment = null
        }
        super.onDestroy()
    }

    // 1: resume only the current fragment
    class LandingPagerAdapter(private val context: Context, fm: FragmentManager?) :
        FragmentPagerAdapter(fm!!, 1) {
        /**
         * Positions 3 and above are titled "About", matching the else branch of getItem.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "Reports"
                1 -> "Widgets"
                2 -> "MIS reports"
                else -> "About"
            }
        }

        /**
         * Pages 2 and 3 need mainHost's appId, since it is dereferenced with !!. The Widgets page
         * gets the app id and name through its arguments Bundle.
         */
        override fun getItem(position: Int): Fragment {
            var appId: String? = ""
            val fragment: Fragment
            when (position) {
                0 -> {
                    // reportsFragment is replaced each time page 0 is created, so filter results and
                    // setReportString reach the newest Reports fragment.
                    NavigationState.reportsFragment = AppLandingFragment()
                    fragment = NavigationState.reportsFragment as AppLandingFragment
                }
                1 -> {
                    val args = Bundle()
                    args.putString("app_id", NavigationState.mainHost?.appId)
                    args.putString("app_name", NavigationState.mainHost?.appName)
                    fragment = DashboardMisFragment()
                    fragment.setArguments(args)
                }
                2 ->  {
                    appId = NavigationState.mainHost?.appId
                    fragment = GeneratedReportsFragment.newInstance(appId!!)
                }
                else -> {
                    appId = NavigationState.mainHost?.appId
                    fragment = AppInfoFragment.newInstance(appId!!)
                }
            }
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
        }

        override fun getCount(): Int {
            // Must match the branches of getItem and getPageTitle: positions 0 to 3.
            return 4
        }
    }
}
