/*
 * Shows the current account's apps in a grid with pull-to-refresh. loadApps reads the account
 * preferences and app list on a background thread, then replaces the adapter's items on the main
 * thread. Pulling to refresh while a network is available first loads the cached resource versions
 * of all accounts, then starts SyncTask with them. A receiver that is registered in onResume and
 * unregistered in onPause reloads the list when an "update-app-list" broadcast has updated=true.
 * The root view is inflated once and reused on later onCreateView calls.
 */
package mobi.calrono.app.landing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import mobi.calrono.app.BaseActivity as CalronoAccountsBaseActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.gcm.registration.GcmRegistry
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.sync.SyncTask
import org.json.JSONObject

class AppListFragment : Fragment() {
    private lateinit var customAdapter: AppListAdapter
    private var rootView: View? = null
    private var accountsActivity: CalronoAccountsBaseActivity? = null
    private var gridView: GridView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    /**
     * An intent without the "updated" extra counts as false and causes no reload.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra("updated", false)) {
                loadApps()
            }
        }
    }

    private fun loadApps() {
        object : AsyncTask<Void, Void, List<JSONObject>>() {
            override fun doInBackground(vararg voids: Void): List<JSONObject>? {
                var jsonArray: List<JSONObject>? = null
                // Any exception while loading leaves jsonArray null, so the grid keeps its current
                // items; only the spinner is reset.
                try {
                    val preferences = JsonUtils.getAccountPreferences(accountsActivity, accountsActivity?.accountId)
                    jsonArray = CalronoLandingFragmentActivity.loadAppList(
                        preferences,
                        context,
                        accountsActivity?.accountId
                    )
                } catch (e: Exception) {

                }
                return jsonArray
            }

            override fun onPostExecute(jsonArray: List<JSONObject>?) {
                super.onPostExecute(jsonArray)
                refreshLayout?.isRefreshing = false
                if (jsonArray != null) {
                    // Clearing before addAll replaces the whole list, so apps missing from the new
                    // result disappear from the grid.
                    customAdapter.items.clear()
                    customAdapter.items.addAll(jsonArray)
                    customAdapter.notifyDataSetChanged()
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                refreshLayout?.isRefreshing = true
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun startSync() {
        object : AsyncTask<JSONObject?, Void?, JSONObject>() {
            override fun doInBackground(vararg params: JSONObject?): JSONObject {
                // Reads the cached versions off the main thread; onPostExecute then starts
                // SyncTask from the main thread.
                val cachedVersions = GcmRegistry.retrieveCachedResourcesOfAllAccounts(context)
                return cachedVersions
            }

            override fun onPostExecute(cachedResourceVersionsOfAllAccounts: JSONObject) {
                // The cached versions go to SyncTask twice: once as a constructor argument, and
                // once serialized as the execute parameter that follows ApiConfig.SYNC_PARAM.
                SyncTask(
                    context,
                    1,
                    cachedResourceVersionsOfAllAccounts
                ).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    *arrayOf(
                        ApiConfig.SYNC_PARAM,
                        cachedResourceVersionsOfAllAccounts.toString()
                    )
                )
                // The spinner stops as soon as the sync is launched; this fragment does not wait
                // for SyncTask to finish, and any reload depends on the update broadcast.
                refreshLayout?.isRefreshing = false
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When rootView already exists, only notifyDataSetChanged runs, so the adapter, the first
        // load and the refresh listener are set up once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_app_list, container, false)
            gridView = rootView?.findViewById(R.id.gridView)
            refreshLayout = rootView?.findViewById(R.id.swipe_refresh_layout)
            // Throws ClassCastException if the host is not a CalronoAccountsBaseActivity.
            accountsActivity = activity as CalronoAccountsBaseActivity
            // Instantiate the custom adapter
            customAdapter = AppListAdapter(accountsActivity, accountsActivity?.accountKey.toString())
            // Set the adapter to the GridView
            gridView?.adapter = customAdapter
            // Must come after the adapter is assigned, because onPostExecute writes into
            // customAdapter.items.
            loadApps()
            refreshLayout?.setOnRefreshListener {
                // When there is no network, the spinner the gesture started is turned off at once
                // and no sync begins.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    refreshLayout?.isRefreshing = true
                    Toast.makeText(context, R.string.syncing, Toast.LENGTH_LONG).show()
                    startSync()
                } else {
                    refreshLayout?.isRefreshing = false
                }
            }
        } else {
            customAdapter.notifyDataSetChanged()
        }
        return rootView
    }

    /**
     * Called when the Fragment is no longer resumed.  This is generally
     * tied to {@link Activity#onPause() Activity.onPause} of the containing Activity's lifecycle.
     */
    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the receiver is only registered while the
        // fragment is resumed.
        context?.unregisterReceiver(updateReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Only broadcasts with the action "update-app-list" reach updateReceiver.
        val intentFilter = IntentFilter("update-app-list")
        context?.registerReceiver(updateReceiver, intentFilter)
    }
}
