/*
 * Hosts a CancelLeaveFragment that receives this activity's intent extras as its arguments, under
 * a toolbar tinted and titled through ThemeHelper and ToolbarController. onCreate must set the
 * layout before setupToolbar, because the toolbar is looked up by id through the view cache.
 */
package mobi.calrono.app.leavemanagement

import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.ThemeHelper

/**
 * Shows CancelLeaveFragment under a themed toolbar.
 */
class CancelPreviewActivity : BaseActivity() {
    private lateinit var themeHelper: ThemeHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_preview)
        setupToolbar()
        showPreviewFragment()
    }

    private fun showPreviewFragment() {
        val fragment = CancelLeaveFragment()
        // The fragment gets exactly the extras this activity was started with; when there are
        // none, its arguments are null.
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_preview, fragment, "leave_preview")
            .commit()
    }

    fun setupToolbar() {
        themeHelper = ThemeHelper(applicationContext)
        toolbarController = ToolbarController(findCachedView(ViewIds.toolbar) as Toolbar, themeHelper)
        setSupportActionBar(findCachedView(ViewIds.toolbar) as Toolbar)
        applyThemeColor(themeHelper.statusBarColor)
        navigationToolbar().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))
        // Back navigation is posted on the tapped view to run 50 ms after the tap, not inside the
        // click callback.
        navigationToolbar().setNavigationOnClickListener { view -> view.postDelayed({ onBackPressed() }, 50) }
    }

    override fun getToolbarTitle(): String? = null

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The title is set each time the menu is prepared, which overrides the null from
        // getToolbarTitle.
        toolbarController.setTitle(getString(R.string.leave))
        return super.onPrepareOptionsMenu(menu)
    }

    // Looks a view up by id and keeps it for later calls; misses are not cached.
    fun findCachedView(i: Int): View? =
        viewCache.getOrPut(i) { findViewById(i) ?: return null }

    val viewCache = mutableMapOf<Int, View>()
}
