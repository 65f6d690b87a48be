/*
 * Shows the signed-in user's applied leaves in a pull-to-refresh list. It loads the stored inbox
 * from the local database first and, when requestCards is set and the network is up, fetches fresh
 * data from the server. Fresh results are saved to the database in a background task; without a
 * filter they are shown at once, and with a filter the save callback re-runs the filter query on
 * the stored data. A filter screen started for result supplies leave, status and query strings,
 * which are kept in filterData and drive filterApplied, the filter icon and the empty-state
 * message. When the fragment sits inside an IndividualDetailScreen showing another user, refreshes
 * and that user's filters go to the parent instead. The lateinit fields are set in onCreateView,
 * so the fetch, filter and menu methods need it to have run first.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import mobi.calrono.app.BaseActivity as CalronoAccountsBaseActivity
import mobi.calrono.app.ViewIds
import mobi.calrono.app.db.AppDatabase
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.ApiRequestTask
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.Adapter.AppliedLeavesAdapter
import mobi.calrono.app.leavemanagement.LeaveFilterActivity
import mobi.calrono.app.leavemanagement.IndividualLeaveFragment as IndividualDetailScreen
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leavemanagement.model.UserProfile
import mobi.calrono.app.leavemanagement.viewmodel.LandingPageViewModel as LeaveViewModel
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.appsv2.theme.ThemeHelper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppliedLeavesFragment : Fragment() {

    /**
     * Inflated once in onCreateView and reused whenever the view is requested again; setRefreshing
     * checks isInitialized before touching it.
     */
    lateinit var rootView: View
    lateinit var mContext: Context
    lateinit var baseActivity: CalronoAccountsBaseActivity
    lateinit var viewModel: LeaveViewModel

    private var userProfile: UserProfile? = null
    /**
     * Only when true does fetchAppliedLeaves call the server; otherwise only the database copy is
     * shown.
     */
    private var requestCards = false
    /**
     * Leave balances, taken from the server response's "leaves" array or from the database; sent
     * as the "balance" extra when filtering another user's leaves, where it must not be null.
     */
    private var tempBalance: JSONArray? = null

    /**
     * Replaced whole by setAppliedLeaves, never merged.
     */
    private var appliedLeaves = JSONArray()
    /**
     * Current leave-type and status selections as arrays; checked by isFilterActive and sent back
     * to the filter screen as extras.
     */
    private var leaveFilter = JSONArray()
    private var statusFilter = JSONArray()
    /**
     * Last result of the filter screen, with "leave", "status" and "query" keys; applied again by
     * loadLeavesFromDb and after each background save while filterApplied is true.
     */
    var filterData = JSONObject()
        private set
    var filterApplied = false
        private set
    lateinit var leaveAppTheme: ThemeHelper
    /**
     * Null until setupRecyclerView runs, so before then setAppliedLeaves only stores data and
     * refreshFilterMenu returns at once.
     */
    var adapter: AppliedLeavesAdapter? = null
        private set
    /**
     * Both null until onCreateOptionsMenu runs; updateFilterIcon does nothing while filterItem is
     * null.
     */
    private var filterItem: MenuItem? = null
    private var searchItem: MenuItem? = null
    /**
     * Set only when the parent fragment is an IndividualDetailScreen; refreshes and another user's
     * filter results are then handed to it.
     */
    private var individualDetailScreen: IndividualDetailScreen? = null

    /**
     * Emptied in onDestroyView, when the views it may hold are torn down.
     */
    val viewCache = mutableMapOf<Int, View>()

    /**
     * Copies the three string extras from the filter screen's result into a new JSONObject;
     * JsonUtils.putValue decides how a missing extra is stored.
     */
    private fun parseFilterIntent(data: Intent): JSONObject {
        return JSONObject().apply {
            JsonUtils.putValue(this, "leave", data.getStringExtra("leave"))
            JsonUtils.putValue(this, "status", data.getStringExtra("status"))
            JsonUtils.putValue(this, "query", data.getStringExtra("query"))
        }
    }

    /**
     * Without arguments nothing changes, leaving requestCards false and userProfile null.
     */
    private fun loadArguments() {
        arguments?.let {
            requestCards = it.getBoolean("requestCards")
            userProfile = it.getParcelable("user_profile_data")
        }
    }

    /**
     * An empty list shows the empty-state layout with its title INVISIBLE, so it still takes
     * space. With a filter active, it shows the filter image and "Sorry! No data found"; otherwise
     * it shows the leave image and "No leaves applied yet". A non-empty list removes the layout
     * with GONE.
     */
    private fun updateEmptyState(array: JSONArray) {
        if (array.length() == 0) {
            if (filterApplied) {
                rootView.findViewById<View>(ViewIds.emptyStateLayout).visibility = View.VISIBLE
                rootView.findViewById<View>(ViewIds.emptyStateLayout)
                    .findViewById<CalronoTextView>(ViewIds.emptyStateTitle).visibility = View.INVISIBLE
                rootView.findViewById<View>(ViewIds.emptyStateLayout)
                    .findViewById<ImageView>(ViewIds.emptyStateImage).visibility = View.VISIBLE
                rootView.findViewById<View>(ViewIds.emptyStateLayout)
                    .findViewById<ImageView>(ViewIds.emptyStateImage)
                    .setImageResource(R.drawable.empty_filter)
                rootView.findViewById<View>(ViewIds.emptyStateLayout)
                    .findViewById<CalronoTextView>(ViewIds.emptyStateMessage)
                    .text = "Sorry! No data found"
            } else {
                rootView.findViewById<View>(ViewIds.emptyStateLayout).visibility = View.VISIBLE
                rootView.findViewById<View>(ViewIds.emptyStateLayout)
                    .findViewById<CalronoTextView>(ViewIds.emptyStateTitle).visibility = View.INVISIBLE
                rootView.findViewById<View>(ViewIds.emptyStateLayout)
                    .findViewById<ImageView>(ViewIds.emptyStateImage).visibility = View.VISIBLE
                rootView.findViewById<View>(ViewIds.emptyStateLayout)
                    .findViewById<ImageView>(ViewIds.emptyStateImage)
                    .setImageResource(R.drawable.empty_leave)
                rootView.findViewById<View>(ViewIds.emptyStateLayout)
                    .findViewById<CalronoTextView>(ViewIds.emptyStateMessage)
                    .text = "No leaves applied yet"
            }
        } else {
            rootView.findViewById<View>(ViewIds.emptyStateLayout).visibility = View.GONE
        }
    }

    private fun setupRecyclerView() {
        val manager = LinearLayoutManager(activity!!.applicationContext)
        rootView.findViewById<RecyclerView>(ViewIds.leavesRecyclerView)?.layoutManager = manager
        adapter = AppliedLeavesAdapter(this)
        // Leaves handed over before the view existed show once the list is there.
        adapter?.updateLeaves(appliedLeaves)
        rootView.findViewById<RecyclerView>(ViewIds.leavesRecyclerView)?.adapter = adapter
    }

    /**
     * The filter item is hidden only when the list is empty and no filter is on, so a filter that
     * matched nothing can still be changed. adapter.leaves must not be null.
     */
    private fun refreshFilterMenu() {
        val adapter = adapter ?: return
        val leaves = adapter.leaves!!
        if (leaves.length() == 0 && !filterApplied) {
            filterItem?.isVisible = false
        } else {
            filterItem?.isVisible = true

        }
    }

    private fun queryUserInbox(type: String, query: String): JSONArray =
        AppDatabase.getInstance(mContext).getFilterUserInboxData(type, query)

    /**
     * In onPrepareOptionsMenu this runs first and makes the unfiltered icon visible, then
     * refreshFilterMenu may hide it again. The icon is tinted with the theme's primary colour each
     * time, because setIcon swaps in a fresh drawable.
     */
    private fun updateFilterIcon() = filterItem?.run {
        if (filterApplied) setIcon(R.drawable.ic_filter_applied)
        else { setIcon(R.drawable.ic_filter); isVisible = true }
        icon?.setColorFilter(leaveAppTheme.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN)
    }

    /**
     * Rebuilds the selection arrays from filterData and reads matching rows from the database.
     * Only the query string goes to that lookup; the arrays decide filterApplied.
     */
    fun applyFilter(filterData: JSONObject) {
        leaveFilter = JsonUtils.prepareJsonArray(filterData.optString("leave"))
        statusFilter = JsonUtils.prepareJsonArray(filterData.optString("status"))
            val query = filterData.optString("query")
        val array = queryUserInbox("UserLeaveInbox", query)
        filterApplied = isFilterActive(leaveFilter, statusFilter)
        showFilterResult(array)
    }

    /**
     * Pushes the result to the adapter, then sets the icon, empty state and menu visibility from
     * it; the view steps run even before the adapter exists.
     */
    fun showFilterResult(filterResult: JSONArray) {

        setAppliedLeaves(filterResult)
        updateFilterIcon()
        updateEmptyState(filterResult)
        refreshFilterMenu()
    }

    /**
     * Does nothing before onCreateView has inflated rootView.
     */
    fun setRefreshing(refreshing: Boolean) {
        if (this::rootView.isInitialized) {
            rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.run {
                isRefreshing = refreshing
            }
        }
    }

    /**
     * Stops the spinner whatever the outcome. On status 200 with success true, it stores the
     * "leaves" array as balances and passes "result" to loadLeaves. Success false shows a toast,
     * and any other status leaves the list as it is.
     */
    private fun onLeavesLoaded(s: String, responseStatusCode: Int) {
        setRefreshing(false)
        if (responseStatusCode == 200) {
            val jsonObject = JsonUtils.parseJsonObject(s)
            if (jsonObject.optBoolean("success")) {
                val array = jsonObject.optJSONArray("result")
                tempBalance = jsonObject.optJSONArray("leaves")
                loadLeaves(array)
            } else {
                Toast.makeText(mContext, "Failed setting leaves", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @Throws(JSONException::class)
    fun buildLeavesRequest() = JSONObject().run {
        put("url", ApiConfig.BASE_URL + "leave/get-applied-leaves/")
        put("data", JSONObject().apply {
            put("leaveProfiles", JsonUtils.parseJson(PrefsHelper.getString(mContext, "leaveProfiles_" + baseActivity.accountId)))
            put("holidayProfiles", JsonUtils.parseJson(PrefsHelper.getString(mContext, "holidayProfiles_" + baseActivity.accountId)))
            put("workdayProfiles", JsonUtils.parseJson(PrefsHelper.getString(mContext, "workdayProfiles_" + baseActivity.accountId)))
            put("profile_id", viewModel.profileId)
            put("version", viewModel.version)
            put("user_id", baseActivity.userId)
            put("accountId", baseActivity.accountId)
        })
    }

    /**
     * Viewing another user's profile adds that user's balances and the "ManagerLeaveInbox" action;
     * otherwise the action is "UserLeaveInbox". Request code 2 is matched in onActivityResult.
     */
    fun openFilterScreen() {
        val filterScreen = Intent(mContext, LeaveFilterActivity::class.java).apply {
            putExtra("accountDetailsDto", baseActivity.accountDetailsDto.toString())
            if (viewModel.userProfile != null){

                if (!(viewModel.userProfile?.id.equals(baseActivity.userId))){
                    // Throws if tempBalance was never set by a server response, loadLeavesFromDb
                    // or updateTempBalance.
                    putExtra("balance", tempBalance!!.toString())
                }
            }
            if (viewModel.userProfile != null){
                if (!(viewModel.userProfile?.id.equals(baseActivity.userId))){
                    putExtra("action", "ManagerLeaveInbox")
                }else{
                    putExtra("action", "UserLeaveInbox")
                }
            }
            else{
                putExtra("action", "UserLeaveInbox")
            }
            // Empty selections are left out rather than sent as empty arrays.
            if (statusFilter.length() != 0) putExtra("status", statusFilter.toString())
            if (leaveFilter.length() != 0) putExtra("leave", leaveFilter.toString())
        }
        startActivityForResult(filterScreen, 2)

    }

    /**
     * A null filter only clears filterApplied and keeps the old arrays. Otherwise any non-empty
     * array counts as active, so, unlike in isFilterActive, a status of ["all"] turns the applied
     * icon on.
     */
    fun restoreFilter(filter: JSONObject?) {
        if (filter == null) {
            filterApplied = false
        } else {
            leaveFilter  = JsonUtils.prepareJsonArray(filter.optString("leave"))
            statusFilter = JsonUtils.prepareJsonArray(filter.optString("status"))
            filterApplied = leaveFilter.length() != 0 || statusFilter.length() != 0
        }
        updateFilterIcon()
    }

    fun updateTempBalance(temp_balance: JSONArray) {
        tempBalance = temp_balance
    }

    /**
     * With a filter on, the stored rows are queried again through applyFilter; otherwise the whole
     * offline inbox is shown. Balances are reloaded from the database either way.
     */
    fun loadLeavesFromDb() {
        val appDb = AppDatabase.getInstance(mContext)
        if (filterApplied) {
            applyFilter(filterData)
        } else {
            val array = appDb.getOfflineUserInboxData("UserLeaveInbox")
            setAppliedLeaves(array)
        }
        tempBalance = appDb.getLeaveBalances()
        updateFilterIcon()
    }

    fun setAppliedLeaves(appliedLeaves: JSONArray) {
        this.appliedLeaves = appliedLeaves
        adapter?.run {
            updateLeaves(this@AppliedLeavesFragment.appliedLeaves)
            updateEmptyState(this@AppliedLeavesFragment.appliedLeaves)

            refreshFilterMenu()
        }
    }

    /**
     * Data is always saved off the main thread. Unfiltered data is shown straight away while the
     * save runs. Filtered data waits, because the filter query reads from the database and would
     * miss rows not yet saved.
     */
    fun loadLeaves(data: JSONArray) {
        if (filterApplied) {
            // The active filter is applied again once the new data is stored
            SaveLeavesTask(mContext, baseActivity.accountId, refreshListener).execute(data)

        } else {
            SaveLeavesTask(mContext, baseActivity.accountId, null).execute(data)
            setAppliedLeaves(data)

        }

    }

    /**
     * Stored data is shown first only for the signed-in user's own leaves. Another user's list is
     * filled only by the server response or by setAppliedLeaves.
     */
    fun fetchAppliedLeaves() {
        if (viewModel.userProfile != null) {
            if (baseActivity.userId == viewModel.userProfile?.id) {
                loadLeavesFromDb()
            }
        }else{
           loadLeavesFromDb()
        }

        // Without network or requestCards, the spinner is stopped here only for the user's own
        // leaves; otherwise onLeavesLoaded stops it.
        if (NetworkUtils.isNetworkAvailable(mContext) && requestCards) {
            try {
                ApiRequestTask(mContext, { s, responseStatusCode ->
                    onLeavesLoaded(
                        s,
                        responseStatusCode
                    )
                }, 2)
                    .execute(buildLeavesRequest())
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        else{
            if (viewModel.userProfile == null || viewModel.userProfile?.id == baseActivity.userId) {
                rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.run {
                        isRefreshing = false
                    }
            }

        }
    }

    /**
     * Acts only on request code 2 with RESULT_FIRST_USER, and intent must then be non-null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 2 && resultCode == Activity.RESULT_FIRST_USER) {
            filterData = parseFilterIntent(intent!!)
            // For another user's profile, the filter goes to the parent IndividualDetailScreen,
            // and nothing happens if there is none. filterData is still stored either way.
            if (viewModel.userProfile != null){
                if (!(viewModel.userProfile?.id.equals(baseActivity.userId))){
                    individualDetailScreen?.loadLeaves(parseFilterIntent(intent))
                }
                else{
                    applyFilter(filterData)
                }
            }else{
                applyFilter(filterData)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Search is hidden and disabled, leaving filter as the only action. Needs leaveAppTheme, which
     * onCreateView sets, and a menu containing action_filter.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.leave_inbox_menu, menu)
        filterItem = menu.findItem(R.id.action_filter)
        searchItem = menu.findItem(R.id.action_search)
        searchItem?.isEnabled = false
        searchItem?.isVisible = false
        filterItem!!.icon?.setColorFilter(
            leaveAppTheme.primaryColor,
            android.graphics.PorterDuff.Mode.SRC_IN
        )
        baseActivity.titleBar.setTitle("My Leave")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The guard reads dependencies, builds the view and starts the first fetch once per
        // fragment instance; later calls return the same rootView. The spinner starts on and is
        // turned off by onLeavesLoaded or fetchAppliedLeaves.
        if (!::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.fragment_applied_leaves, container, false)
            viewModel = ViewModelProviders.of(activity!!).get(LeaveViewModel::class.java)
            mContext = activity!!.applicationContext
            baseActivity = activity as CalronoAccountsBaseActivity
            leaveAppTheme = ThemeHelper(baseActivity.applicationContext)
            loadArguments()
            // When shown inside an IndividualDetailScreen, pull-to-refresh reloads through that
            // screen instead of this fragment.
            if (parentFragment is IndividualDetailScreen) {
                individualDetailScreen = parentFragment as IndividualDetailScreen
            }
            rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).apply {
                isRefreshing = true
                setOnRefreshListener {
                    if (individualDetailScreen == null) {
                        fetchAppliedLeaves()
                    } else {
                        individualDetailScreen!!.loadLeaves(null)
                    }
                }
            }
            // The adapter must exist before the fetch, so loaded data reaches the list at once.
            setupRecyclerView()
            fetchAppliedLeaves()
        }
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter) {
            openFilterScreen()
        }
        // Returns true for every item, not only the filter.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (menu.size() == 0) return
        updateFilterIcon()
        refreshFilterMenu()
    }

    /**
     * Active when any leave type is chosen, or when a status is chosen whose first entry is not
     * "all" in any letter case. Example: leave [] with status ["All"] gives false; status
     * ["Approved"] gives true.
     */
    fun isFilterActive(
        leaveFilter: JSONArray?,
        statusFilter: JSONArray
    ): Boolean {
        val status = statusFilter.optString(0).lowercase()
        return (leaveFilter != null && leaveFilter.length() > 0) ||
                (statusFilter.length() > 0 && status != "all")
    }


    /**
     * Passed by loadLeaves when a filter is on, so the filter runs again against the database once
     * the new data is saved.
     */
    private val refreshListener = object : LeaveLandingActivity.DataSavedCallback {
        override fun onSaved() = applyFilter(filterData)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }


    /**
     * Nested, not inner, so it keeps no reference to the fragment itself; only the listener may
     * lead back to it. Saves only the first array passed to execute, under the "UserLeaveInbox"
     * type for the given account.
     */
    class SaveLeavesTask(
        private val context: Context,
        private val accountId: String,
        private val listener: LeaveLandingActivity.DataSavedCallback?
    ) : AsyncTask<JSONArray, Void, Void>() {
        override fun doInBackground(vararg data: JSONArray): Void? {
            AppDatabase.getInstance(context).saveUserInboxData(data[0], "UserLeaveInbox", accountId)
            return null
        }

        override fun onPostExecute(v: Void?) {
            super.onPostExecute(v)
            // Trigger callback on the main thread
            listener?.onSaved()
        }
    }

}
