/*
 * Shows the dashboard screen: onCreate inflates the layout, builds a light-themed toolbar with a
 * back icon, and then places a DashboardMisFragment into root_layout. Views are fetched through
 * findCachedView, which keeps each found view in viewRegistry so later lookups skip findViewById.
 */
package mobi.calrono.app.misdashboard

import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.AppTheme

class DashboardActivity : BaseActivity() {

    val viewRegistry = mutableMapOf<Int, View>()

    override fun getScreenTitle(): String? {
        return null
    }

    private fun onNavigationClick(activity: DashboardActivity, view: View) {
        // Posts the back action to the view's queue 50 ms later rather than running it inside the
        // click callback.
        view.postDelayed({ navigateBack(activity) }, 50L)
    }


    private fun navigateBack(activity: DashboardActivity) {
        activity.onBackPressed()
    }

    private fun showDashboardFragment() {
        val fragment = DashboardMisFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.root_layout, fragment)
        transaction.commit()
    }


    fun setupToolbar() {
        val appTheme = AppTheme(applicationContext, AppTheme.TYPE_LIGHT)
        // This must run after setContentView, because before that findCachedView returns null and
        // the cast to Toolbar throws.
        toolbarController = ToolbarController(findCachedView(ViewIds.toolbar) as Toolbar, appTheme)
        setSupportActionBar(findCachedView(ViewIds.toolbar) as Toolbar)
        (findCachedView(ViewIds.toolbar) as Toolbar).setBackgroundColor(appTheme.toolbarColor)
        applyToolbarTextColor(appTheme.toolbarTextColor)
        navigationHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.icon_nav_bar_back_25dp))
        val activity = this
        // it!! throws if the listener is ever handed a null view.
        navigationHelper().setNavigationClickListener { onNavigationClick(activity, it!!) }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_dashboard)
        setupToolbar()
        showDashboardFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar?.apply {
            // The title is set each time the options menu is built, because getScreenTitle returns
            // null.
            title = "Dashboard"
        }
        return super.onCreateOptionsMenu(menu)
    }

    fun findCachedView(viewId: Int): View? {
        return viewRegistry.getOrPut(viewId) {
            val result = findViewById<View>(viewId)
            // A null result returns from findCachedView without storing anything, so a missing
            // view is searched for again on the next call.
            if (result != null) result else return null
        }
    }
}
