package mobi.calrono.app.leavemanagement.Activity

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.github.clans.fab.FloatingActionMenu
import com.google.gson.Gson
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.ViewIds
import mobi.calrono.app.db.AppDatabase
import mobi.calrono.app.feeds.ApiRequestTask
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.leavemanagement.ApplyCompOffActivity
import mobi.calrono.app.leavemanagement.ApplyLeaveActivity
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeaveFragment
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeavesFragment
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment
import mobi.calrono.app.leavemanagement.Fragment.HolidayListFragment
import mobi.calrono.app.leavemanagement.Fragment.TeamMembersFragment
import mobi.calrono.app.leavemanagement.Fragment.ManagerLeaveInboxFragment
import mobi.calrono.app.leavemanagement.Fragment.LeaveLandingFragment
import mobi.calrono.app.leavemanagement.Fragment.UserOnLeaveFragment
import mobi.calrono.app.leavemanagement.LeaveApi
import mobi.calrono.app.leavemanagement.LeaveRequestCodes
import mobi.calrono.app.leavemanagement.model.BaseData
import mobi.calrono.app.leavemanagement.model.HolidayObj
import mobi.calrono.app.leavemanagement.model.LandingItemModel
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj
import mobi.calrono.app.leavemanagement.model.LeaveCardData
import mobi.calrono.app.leavemanagement.model.RequestCardModel
import mobi.calrono.app.leavemanagement.viewmodel.LandingPageViewModel
import mobi.calrono.app.network.ApiCall
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.ThemeHelper
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date

/**
 * The leave landing screen: request cards, users on leave, balances and upcoming holidays, fetched
 * from leave/landing/ and kept in prefs so the last landing shows offline. The other leave screens
 * open as fragments over it through openScreen.
 */
class LeaveLandingActivity : BaseActivity() {

    /**
     * Called once data handed to a save task is in the database.
     */
    interface DataSavedCallback {
        fun onSaved()
    }

    lateinit var themeHelper: ThemeHelper
    lateinit var viewModel: LandingPageViewModel
    private lateinit var landingFragment: LeaveLandingFragment
    private var landingItems: MutableList<LandingItemModel> = mutableListOf()
    private var landingCall: ApiCall<ResponseBody>? = null
    private val gson = Gson()

    /**
     * The landing's "top_leave_takers" list, handed to the top leave takers screen.
     */
    var topLeaveTakers = JSONArray()
        private set

    /**
     * The balances of the signed-in user, handed to the apply screen.
     */
    var leaveBalances = JSONArray()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave_landing)
        viewModel = ViewModelProviders.of(this).get(LandingPageViewModel::class.java)
        setupToolbar()
        landingFragment = LeaveLandingFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.landing_container, landingFragment, "landing")
            .commit()
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) toolbarController.setTitle(getString(R.string.leave))
            invalidateOptionsMenu()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The fragment's view exists from here on, so the cached landing can be shown before the
        // fresh one arrives.
        loadCachedLanding()
        fetchLeaveLanding()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        themeHelper = ThemeHelper(applicationContext)
        toolbarController = ToolbarController(toolbar, themeHelper)
        applyThemeColor(themeHelper.primaryColor)
        toolbarController.setTitle(getString(R.string.leave))
        toolbarController.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.left_arrow_white))
        toolbarController.setNavigationOnClickListener(View.OnClickListener { onBackPressed() })
    }

    private fun landingKey() = "leaveLanding_" + currentAccountId()

    private fun loadCachedLanding() {
        val cached = PrefsHelper.getString(this, landingKey())
        if (!cached.isNullOrEmpty()) {
            showLanding(JsonUtils.parseJsonObject(cached))
        }
    }

    /**
     * Posts leave/landing/ and shows the result. Offline, the pull-to-refresh spinner is stopped
     * and the cached landing stays.
     */
    fun fetchLeaveLanding() {
        if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
            Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show()
            landingFragment.getSwipeRefreshLayout()?.isRefreshing = false
            return
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", JSONObject().put("accountId", currentAccountId()).toString())
            .build()
        landingCall = ApiClient.getInstance(applicationContext).create(LeaveApi::class.java).getLeaveLanding(body)
        landingCall?.enqueue(object : ApiCallback<ResponseBody> {
            override fun onSuccess(response: ResponseBody) {
                val json = try {
                    JsonUtils.parseJsonObject(response.string())
                } catch (e: IOException) {
                    JSONObject()
                }
                if (json.optBoolean("success")) {
                    val result = json.optJSONObject("result") ?: JSONObject()
                    PrefsHelper.putString(this@LeaveLandingActivity, landingKey(), result.toString())
                    saveProfiles(result)
                    showLanding(result)
                } else {
                    landingFragment.getSwipeRefreshLayout()?.isRefreshing = false
                    Toast.makeText(this@LeaveLandingActivity, R.string.err_fetching_data, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onNetworkError(e: IOException) {
                landingFragment.getSwipeRefreshLayout()?.isRefreshing = false
            }

            override fun onFailure(t: Throwable) {
                landingFragment.getSwipeRefreshLayout()?.isRefreshing = false
            }

            override fun onError(message: String) {
                landingFragment.getSwipeRefreshLayout()?.isRefreshing = false
                Toast.makeText(this@LeaveLandingActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The leave, holiday and workday profiles are kept per account; the apply, holiday and
     * applied-leave screens read them from prefs.
     */
    private fun saveProfiles(result: JSONObject) {
        val accountId = currentAccountId()
        result.optJSONArray("leave_profiles")?.let { PrefsHelper.putString(this, "leaveProfiles_$accountId", it.toString()) }
        result.optJSONArray("holiday_profiles")?.let { PrefsHelper.putString(this, "holidayProfiles_$accountId", it.toString()) }
        result.optJSONArray("workday_profiles")?.let { PrefsHelper.putString(this, "workdayProfiles_$accountId", it.toString()) }
        // The business year the apply screen checks the dates against.
        result.optJSONObject("leaves_date_range")?.let { PrefsHelper.putString(this, "leaves_date_range_$accountId", it.toString()) }
    }

    /**
     * Builds the landing rows from a landing result: request cards, users on leave, balances in
     * the pager and upcoming holidays, each only when the result has them.
     */
    private fun showLanding(result: JSONObject) {
        val items = mutableListOf<LandingItemModel>()

        val cards = ArrayList<BaseData>()
        val cardArray = result.optJSONArray("request_cards") ?: JSONArray()
        for (i in 0 until cardArray.length()) {
            cards.add(gson.fromJson(cardArray.optJSONObject(i).toString(), RequestCardModel::class.java))
        }
        if (cards.isNotEmpty()) items.add(LandingItemModel("requestCards", cards))

        val leaveMap = result.optJSONObject("on_leave") ?: JSONObject()
        viewModel.json = result.optJSONObject("users") ?: JSONObject()
        viewModel.jsonLiveData.value = leaveMap
        val onLeave = ArrayList<LeaveCardData>()
        for (leaveId in leaveMap.keys()) {
            val from = leaveMap.optJSONObject(leaveId)?.optJSONObject("applied_from")?.optString("date") ?: ""
            onLeave.add(LeaveCardData(leaveId, JsonUtils.formatDate(from, "dd-MM-yyyy", "yyyy-MM-dd").takeIf { it.isNotEmpty() }))
        }
        onLeave.sortBy { it.date ?: "" }
        items.add(LandingItemModel("on_leave_users", ArrayList<BaseData>(onLeave)))

        leaveBalances = result.optJSONArray("leaves") ?: JSONArray()
        val balances = ArrayList<BaseData>()
        for (i in 0 until leaveBalances.length()) {
            balances.add(gson.fromJson(leaveBalances.optJSONObject(i).toString(), LeaveBalanceObj::class.java))
        }
        if (balances.isNotEmpty()) items.add(LandingItemModel("viewPager", balances))

        val holidays = ArrayList<BaseData>()
        val holidayArray = result.optJSONArray("holidays") ?: JSONArray()
        for (i in 0 until holidayArray.length()) {
            holidays.add(gson.fromJson(holidayArray.optJSONObject(i).toString(), HolidayObj::class.java))
        }
        if (holidays.isNotEmpty()) items.add(LandingItemModel("upcomingHolidays", holidays))

        topLeaveTakers = result.optJSONArray("top_leave_takers") ?: JSONArray()
        result.optJSONObject("leave_profile")?.let {
            viewModel.profileId = it.optString("_id")
            viewModel.version = it.optDouble("version", 0.0).toFloat()
        }

        landingItems = items
        landingFragment.showLandingItems(landingItems)
        if (landingFragment.view != null) landingFragment.setupFabMenu(true)
    }

    /**
     * Opens one of the leave screens over the landing; the bundle becomes the fragment's arguments.
     * The top leave takers open in LeaveFragmentPreviewActivity, with the landing's list.
     */
    fun openScreen(screen: String, bundle: Bundle?) {
        if (screen == "top_leave_takers") {
            startActivity(Intent(this, LeaveFragmentPreviewActivity::class.java)
                .putExtra("screen", screen).putExtra("top_leave_takers", topLeaveTakers.toString()))
            return
        }
        val fragment: Fragment = when (screen) {
            "UserLeaveInbox" -> AppliedLeavesFragment()
            "ManagerLeaveInbox" -> ManagerLeaveInboxFragment()
            "my_team", "Organization" -> TeamMembersFragment()
            "on_leave_users_preview" -> UserOnLeaveFragment()
            "leave_balance" -> AppliedLeaveFragment()
            "holidays" -> HolidayListFragment()
            "cancel_leave_fragment" -> CancelLeaveFragment()
            else -> {
                Toast.makeText(this, R.string.incorrect_option_selected, Toast.LENGTH_SHORT).show()
                return
            }
        }
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit
            )
            .replace(R.id.landing_container, fragment, screen)
            .addToBackStack(screen)
            .commit()
    }

    /**
     * Closes the fab menu and opens the apply screen with the current balances.
     */
    fun closeFabMenu() {
        landingFragment.view?.findViewById<FloatingActionMenu>(ViewIds.fabMenu)?.close(true)
        if (leaveBalances.length() == 0) {
            Toast.makeText(this, R.string.leave_not_avail_error_msg, Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(this, ApplyLeaveActivity::class.java)
        intent.putExtra("accountDetailsDto", userDetails.toString())
        intent.putExtra("mode", "apply")
        intent.putExtra("data", leaveBalances.toString())
        startActivityForResult(intent, LeaveRequestCodes.leaveRequestCode)
    }

    /**
     * Opens the comp-off request for the compensatory leave type, when the balances have one.
     */
    fun openCompOffRequest() {
        landingFragment.view?.findViewById<FloatingActionMenu>(ViewIds.fabMenu)?.close(true)
        for (i in 0 until leaveBalances.length()) {
            val leave = leaveBalances.optJSONObject(i)
            if (leave != null && leave.optString("sub_type") == "compensatory") {
                val intent = Intent(this, ApplyCompOffActivity::class.java)
                intent.putExtra("leave_type", leave.toString())
                startActivityForResult(intent, 5)
                return
            }
        }
        Toast.makeText(this, R.string.leave_not_avail_error_msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Adds delta to the card of the given type and, when a balance is given, puts it in place of
     * the shown balance with the same id.
     */
    fun updateCardCounts(balance: LeaveBalanceObj?, cardType: String, delta: Int) {
        for (item in landingItems) {
            for (i in item.data.indices) {
                val data = item.data[i]
                if (data is RequestCardModel && data.type == cardType) {
                    data.value = data.value + delta
                }
                if (balance != null && data is LeaveBalanceObj && data.id == balance.id) {
                    item.data[i] = balance
                }
            }
        }
        landingFragment.showLandingItems(landingItems)
    }

    /**
     * The signed-in user's leaves changed, so the landing is fetched again.
     */
    fun refreshUserLeave() {
        fetchLeaveLanding()
    }

    fun loadManagerInbox(): JSONArray = AppDatabase.getInstance(applicationContext).getLeaves("ManagerLeaveInbox")

    /**
     * The filter screen's result as {leave, status, query}; leave and status stay JSON array
     * strings.
     */
    fun buildLeaveQuery(data: Intent?): JSONObject {
        val query = JSONObject()
        JsonUtils.putValue(query, "leave", data?.getStringExtra("leave"))
        JsonUtils.putValue(query, "status", data?.getStringExtra("status"))
        JsonUtils.putValue(query, "query", data?.getStringExtra("query"))
        return query
    }

    /**
     * {url, data: {leaves: [{leave_id, version, status, reject_reason}], user_id, accountId}} for
     * one leave, posted to leave/update-leave/.
     */
    fun buildUpdateLeaveRequest(leave: JSONObject, status: String?, rejectReason: String?): JSONObject {
        val leaveObj = JSONObject()
        JsonUtils.putValue(leaveObj, "leave_id", leave.optString("_id"))
        JsonUtils.putValue(leaveObj, "version", leave.optString("version"))
        JsonUtils.putValue(leaveObj, "status", status)
        JsonUtils.putValue(leaveObj, "reject_reason", rejectReason)
        val data = JSONObject()
        JsonUtils.putValue(data, "leaves", JSONArray().put(leaveObj))
        JsonUtils.putValue(data, "user_id", getCurrentUserId())
        JsonUtils.putValue(data, "accountId", currentAccountId())
        val request = JSONObject()
        JsonUtils.putValue(request, "url", ApiConfig.baseUrl + "leave/update-leave/")
        JsonUtils.putValue(request, "data", data)
        return request
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A leave or comp off to apply, or a comp off the manager answered, is sent first.
        if (resultCode == RESULT_OK && data?.getStringExtra("data") != null
            && (requestCode == LeaveRequestCodes.leaveRequestCode || requestCode == 5)) {
            sendLeaveRequest(requestCode, data)
            return
        }
        // An applied, cancelled or approved leave changes the counts, so the landing is refreshed.
        if (resultCode != RESULT_CANCELED) {
            refreshUserLeave()
        }
    }

    /**
     * A leave from the apply screen and a comp off from the comp-off screen go to
     * leave/apply-leaves/ as a pending request of the signed-in user; a manager's answer to a comp
     * off ("compoff_managerAction") goes to leave/update-leave/. The landing is fetched again once
     * the server took it, and a comp off's answer updates its inbox row as a leave's does; a refusal
     * shows its message.
     */
    private fun sendLeaveRequest(requestCode: Int, data: Intent) {
        val payload = JsonUtils.parseJsonObject(data.getStringExtra("data"))
        val managerAction = data.getStringExtra("action") == "compoff_managerAction"
        if (!managerAction) {
            JsonUtils.putValue(payload, "user_id", getCurrentUserId())
            JsonUtils.putValue(payload, "accountId", currentAccountId())
        }
        if (requestCode == LeaveRequestCodes.leaveRequestCode) {
            JsonUtils.putValue(payload, "logic", "server")
            JsonUtils.putValue(payload, "duration", payload.optString("duration").toFloatOrNull() ?: 0f)
            JsonUtils.putValue(payload, "status", "pending")
            JsonUtils.putValue(payload, "version", 1)
            JsonUtils.putValue(payload, "applied_on", JsonUtils.formatDate(Date(), "dd-MM-yyyy HH:mm:ss"))
        }
        val request = JSONObject()
        JsonUtils.putValue(request, "url", ApiConfig.baseUrl + if (managerAction) "leave/update-leave/" else "leave/apply-leaves/")
        JsonUtils.putValue(request, "data", payload)
        ApiRequestTask(applicationContext, { response, _ ->
            val answer = JsonUtils.parseJsonObject(response)
            if (answer.optBoolean("success")) {
                if (managerAction) (supportFragmentManager.findFragmentByTag("ManagerLeaveInbox") as? ManagerLeaveInboxFragment)
                    ?.let { ManagerLeaveInboxFragment.LeaveUpdateTask(it).execute(answer.optJSONArray("result")) }
                refreshUserLeave()
            } else {
                Toast.makeText(this, answer.optString("message", getString(R.string.some_error)), Toast.LENGTH_LONG).show()
            }
        }, 2, currentAccountId()).execute(request)
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        landingCall?.cancel()
        super.onDestroy()
    }

    /**
     * Stores the manager inbox for the activity's user, then calls the callback on the main thread.
     */
    class ManagerInboxSaveTask(activity: LeaveLandingActivity, private val callback: DataSavedCallback?) :
        AsyncTask<JSONArray, Void, Void>() {
        private val activityRef = WeakReference(activity)

        override fun doInBackground(vararg params: JSONArray): Void? {
            val activity = activityRef.get() ?: return null
            AppDatabase.getInstance(activity.applicationContext)
                .saveLeaves(params[0], "ManagerLeaveInbox", activity.getCurrentUserId())
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            callback?.onSaved()
        }
    }

    /**
     * Stores the signed-in user's leave balances for the current account.
     */
    class LeaveBalanceSaveTask(private val context: Context) : AsyncTask<JSONArray, Void, Void>() {
        override fun doInBackground(vararg params: JSONArray): Void? {
            AppDatabase.getInstance(context)
                .saveAppliedLeaves(params[0], PrefsHelper.getString(context, "currentAccountId"))
            return null
        }
    }
}
