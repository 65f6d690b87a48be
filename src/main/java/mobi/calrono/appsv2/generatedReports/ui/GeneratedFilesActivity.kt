/*
 * Shows the files of one generated report. It reads the report id and name from the launching
 * intent and places a files fragment built from that id into the holder view. It then titles the
 * toolbar with the name and gives it a back arrow that closes the screen.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.AppTheme

class GeneratedFilesActivity : BaseActivity() {
    lateinit var toolbar: Toolbar
    private var reportName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generated_files)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val appTheme = AppTheme(this, AppTheme.TYPE_LIGHT)
        toolbarController = ToolbarController(toolbar, appTheme)
        setStatusBarColor(appTheme.statusBarColor)

        val transaction = supportFragmentManager.beginTransaction()
        // Both extras are required: a missing one throws at the !! before the fragment transaction
        // is committed.
        reportName = intent.getStringExtra("repName")!!
        transaction.replace(R.id.holder, GeneratedFilesFragment.newInstance(intent.getStringExtra("reportId")!!))
        transaction.commit()
    }

    /**
     * Runs after onCreate, so reportName is already filled when the title is applied here.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        toolbar.apply {
            title = reportName
            navigationIcon = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_black_24dp)
            setNavigationOnClickListener {
                onNavigationClick(this@GeneratedFilesActivity, it)
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Finishing returns the user to whichever screen started this one.
     */
    private fun onNavigationClick(activity: GeneratedFilesActivity, view: View) {
        activity.finish()
    }

    override fun getAnalyticsScreenName(): String {
        return ""
    }
}
