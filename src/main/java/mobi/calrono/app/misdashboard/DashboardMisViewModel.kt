/*
 * Holds the account's dashboard list as LiveData read from the local database. The fragment sets
 * accountId, calls loadDashboards, then observes dashboards.
 */
package mobi.calrono.app.misdashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import mobi.calrono.app.room.CalronoDBTools

class DashboardMisViewModel : AndroidViewModel {
    var dashboards: LiveData<List<DashboardNameTuple>>? = null
        private set
    var accountId: String? = null

    constructor(application: Application) : super(application)

    /**
     * Throws if accountId is still null; each call replaces dashboards with a new query.
     */
    fun loadDashboards() {
        val dao: DashboardDao = CalronoDBTools
            .getInstance(getApplication<Application>())
            .misDashboardDao()
        dashboards = dao.observeDashboardNames(accountId!!)
    }
}
