/*
 * Hosts one leave-management screen picked by the "screen" intent extra, placing the matching
 * fragment in a single container and styling the toolbar as either a plain titled bar or a profile
 * header. onCreate must run setupToolbar before initTheme and loadUserProfile, because both read
 * the lateinit views that setupToolbar binds. onActivityResult turns results from child screens
 * into update requests sent through ApiRequestTask. handleStatusResponse or
 * handleLeaveUpdateResponse then merge the replies back into the current fragment's adapter data.
 * On leaving, leaveUpdated tells the caller whether a leave update came back with status 200.
 */
package mobi.calrono.app.leavemanagement.Activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson

import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.ApiRequestTask
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leavemanagement.Adapter.AppliedLeavesAdapter
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeaveFragment
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment
import mobi.calrono.app.leavemanagement.Fragment.HolidayListFragment
import mobi.calrono.app.leavemanagement.Fragment.TeamMembersFragment
import mobi.calrono.app.leavemanagement.Fragment.ManagerLeaveInboxFragment as ManagerInboxFragment
import mobi.calrono.app.leavemanagement.Fragment.TopLeaveTakersFragment
import mobi.calrono.app.leavemanagement.Fragment.UserOnLeaveFragment
import mobi.calrono.app.leavemanagement.IndividualLeaveFragment as IndividualDetailScreen
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj
import mobi.calrono.app.leavemanagement.model.UserProfile
import mobi.calrono.app.leavemanagement.viewmodel.LandingPageViewModel
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.ThemeHelper

import org.json.JSONArray
import org.json.JSONObject

class LeaveFragmentPreviewActivity : BaseActivity() {

    /**
     * Read from the intent extras in loadUserProfile and shared with the view model; stays null
     * when the intent has no extras.
     */
    private var userProfile: UserProfile? = null
    /**
     * Set true once a leave update reply with status 200 arrives, and handed back to the caller by
     * onBackPressed under "leave_updated".
     */
    private var leaveUpdated = false
    /**
     * True only for the "individual_details" and "cancel_leave_fragment" screens; it decides which
     * toolbar layout is bound and whether the action bar title is blanked.
     */
    private var profileMode = false
    lateinit var m_toolbar: Toolbar
    lateinit var reportee_name: TextView
    lateinit var reportee_designation: TextView
    lateinit var profile_image: View
    lateinit var layout: View
    lateinit var leaveAppTheme: ThemeHelper
    lateinit var screenType: String
    lateinit var currentFragment: Fragment
    lateinit var viewModel: LandingPageViewModel
    /**
     * onActivityResult matches this code for approval results in the manager inbox; results with
     * code 4 are handled separately as leave edits.
     */
    private val requestCode = 1
    /**
     * openScreen fills this and onPrepareOptionsMenu reapplies it; it stays empty for screens that
     * set no title, such as "individual_details".
     */
    private var actionBarTitle: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.leave_fragment_preview)
        viewModel = ViewModelProviders.of(this).get(LandingPageViewModel::class.java)

        // The extra is asserted non-null, so starting this activity without "screen" throws here.
        screenType = intent.getStringExtra("screen")!!
        if (screenType == "individual_details" || screenType == "cancel_leave_fragment")
            profileMode = true
        // Must run before initTheme, which builds the toolbar controller from m_toolbar, and
        // before loadUserProfile, which writes into the profile views bound here.
        setupToolbar()
        leaveAppTheme = ThemeHelper(applicationContext)
        initTheme()
        // Runs after initTheme because the "ManagerLeaveInbox" branch sets the title through
        // toolbarController.
        openScreen(screenType)
        loadUserProfile()
    }

    override fun getDefaultTitle(): String? {
        return null
    }

    private fun setupToolbar() {
        // In profile mode the profile toolbar becomes the action bar and the regular toolbar is
        // hidden with a blank title; the other mode does the reverse, so the reportee views and
        // profile_image are initialized only in profile mode.
        if (profileMode) {
            m_toolbar = findViewById(R.id.profile_toolbar)
            setSupportActionBar(m_toolbar)
            m_toolbar.visibility = View.VISIBLE
            profile_image = findViewById(R.id.rl_userProfile)
            findViewById<Toolbar>(R.id.tool_bar).title = ""
            findViewById<View>(R.id.leave_toolbar).visibility = View.GONE
            findViewById<View>(R.id.profile_toolbar_layout).visibility = View.VISIBLE
            reportee_name = findViewById(R.id.reportee_name)
            reportee_designation = findViewById(R.id.reportee_designation)
        } else {
            findViewById<View>(R.id.leave_toolbar).visibility = View.VISIBLE
            m_toolbar = findViewById(R.id.tool_bar)
            setSupportActionBar(m_toolbar)
            m_toolbar.visibility = View.VISIBLE
            findViewById<View>(R.id.profile_toolbar_layout).visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs whenever the menu is prepared, so the title set here overrides any earlier one; profile
     * mode always shows an empty title because the header views carry the name instead.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (profileMode) {
            setActionBarTitle("")
        } else {
            setActionBarTitle(actionBarTitle)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun initTheme() {
        // The controller wraps whichever toolbar setupToolbar picked, so the close icon and click
        // handler land on the visible bar.
        toolbarController = ToolbarController(this.m_toolbar, leaveAppTheme)
        applyTheme(leaveAppTheme.statusBarColor)
        getToolbarController().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_white))
        getToolbarController().setNavigationClickListener(
            View.OnClickListener { v ->
                onNavigationClicked(this@LeaveFragmentPreviewActivity, v)
            })
    }

    private fun onNavigationClicked(activity: LeaveFragmentPreviewActivity, view: View) {
        // The back action runs 50 ms after the tap, posted on the clicked view, and goes through
        // onBackPressed so the result intent is still set.
        view.postDelayed({ goBackDelayed(activity) }, 50)
    }

    private fun goBackDelayed(activity: LeaveFragmentPreviewActivity) {
        activity.onBackPressed()
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (reqCode == requestCode) {
            if (resultCode == RESULT_OK && NetworkUtils.isNetworkAvailable(this)) {
                // A position of -1 means the child screen sent no index, and then no request is
                // sent.
                val position = data!!.getIntExtra("adapter_selected_position", -1)
                if (position == -1) return
                if (currentFragment is ManagerInboxFragment) {
                    val fragment =
                        currentFragment as ManagerInboxFragment

                    // The row object comes from the inbox adapter's data, and buildLeaveUpdateJson
                    // writes the reject reason into this same object.
                    val oldObject = fragment.adapter.data.optJSONObject(position)
                    val status = data.getStringExtra("status")!!
                    val rejectReason = data.getStringExtra("reject_reason")!!
                    val newObject = buildLeaveUpdateJson(oldObject, status, rejectReason)
                    // The reply goes to handleStatusResponse with the same position, so the
                    // adapter row at that index is the one updated later; the leave's "_id" and
                    // the account id travel with the request.
                    val apiRequestTask = ApiRequestTask(
                        applicationContext,
                        { response, statusCode, leaveId ->
                            handleStatusResponse(
                                this,
                                position,
                                response,
                                statusCode,
                                leaveId
                            )
                        },
                        2,
                        oldObject.optString("_id"),
                        userData.optString("accountId")
                    )
                    apiRequestTask.execute(newObject)
                }
            }
        }

        // Code 4 carries a full request body as a JSON string in "data", which is sent unchanged
        // and answered through handleLeaveUpdateResponse.
        if (reqCode == 4) {
            if (resultCode == RESULT_OK) {
                val response = JsonUtils.prepareJsonObject(data?.getStringExtra("data"))
                val apiRequestTask = ApiRequestTask(
                    applicationContext,
                    { statusResponse, statusCode, leaveId ->
                        handleLeaveUpdateResponse(
                            this,
                            statusResponse,
                            statusCode,
                            leaveId
                        )
                    },
                    2,
                    response.optString("_id"),
                    accountId
                )
                apiRequestTask.execute(response)
            }
        }
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("leave_updated", leaveUpdated)
        // The caller gets 400 as the result code whether or not anything changed, and reads
        // "leave_updated" to tell.
        setResult(400, intent)
        finish()
    }

    /**
     * Builds the body for the update endpoint, shaped as {url, data:{leaves:[{leave_id, version,
     * status, reject_reason}], user_id, accountId}}. For a row with _id "a1" and version 3, the
     * single array entry is {leave_id:"a1", version:"3", status, reject_reason}; optString copies
     * version as a string.
     */
    fun buildLeaveUpdateJson(
        leaveData: JSONObject,
        status: String,
        reason: String
    ): JSONObject {
        val leavesArray = JSONArray()
        val parentObj = JSONObject()
        val leaveObj = JSONObject()
        val requestObj = JSONObject()
        // Writes the reason into the caller's row object as well as into the request.
        JsonUtils.putValue(leaveData, "reject_reason", reason)
        JsonUtils.putValue(leaveObj, "leave_id", leaveData.optString("_id"))
        JsonUtils.putValue(leaveObj, "version", leaveData.optString("version"))
        JsonUtils.putValue(leaveObj, "status", status)
        JsonUtils.putValue(leaveObj, "reject_reason", reason)
        leavesArray.put(leaveObj)
        JsonUtils.putValue(parentObj, "leaves", leavesArray)
        JsonUtils.putValue(parentObj, "user_id", userData.optString("userId"))
        JsonUtils.putValue(parentObj, "accountId", userData.optString("accountId"))
        JsonUtils.putValue(
            requestObj,
            "url",
            ApiConfig.baseUrl + "leave/update-leave/"
        )
        JsonUtils.putValue(requestObj, "data", parentObj)
        return requestObj
    }

    private fun handleLeaveUpdateResponse(
        activity: LeaveFragmentPreviewActivity,
        response: String,
        statusCode: Int,
        leaveId: String
    ) {
        val parentObj = JSONObject()
        JsonUtils.putValue(parentObj, "leave_id", leaveId)
        val resp = JsonUtils.prepareJsonObject(response)
        // Only a 200 reply is processed; any other status leaves the lists and leaveUpdated
        // unchanged.
        if (statusCode == 200) {
            val result = resp.optJSONObject("result")
            // Set before the success flag is checked, so a 200 reply with "success" false still
            // reports an update to the caller.
            activity.leaveUpdated = true
            if(resp.optBoolean("success")){
                val tempList = ArrayList<JSONObject>()
                // Casts currentFragment to the individual details fragment; this handler is
                // reached only from request code 4 results.
                val fragment: IndividualDetailScreen =
                    (activity.currentFragment as IndividualDetailScreen?)!!
                val adapter: AppliedLeavesAdapter? =
                    fragment.leaveTabFragment.adapter

                val leaveFragmentData = adapter?.data ?: JSONArray()
                val details = fragment.balanceFragment.appliedLeaveAdapter.data

                // Copies every row into a new list and changes only the row whose "_id" equals the
                // reply's "leave_id"; the rows are the adapter's own objects, so the edits also
                // reach the old array.
                for (i in 0 until leaveFragmentData.length()) {
                    val childArray0 = leaveFragmentData.optJSONObject(i)
                    val childArray = leaveFragmentData.optJSONObject(i)

                    if (childArray?.optString("_id") == result.optString("leave_id")) {
                        if (result.has("status"))
                            JsonUtils.putValue(
                                childArray0,
                                "status",
                                result.optString("status")
                            )

                        JsonUtils.putValue(
                            childArray0,
                            "updating",
                            false
                        )

                        // The local version goes up by one, so 3 becomes 4; a missing version
                        // reads as 0 and becomes 1.
                        JsonUtils.putValue(
                            childArray0,
                            "version",
                            childArray0.optInt("version") + 1
                        )
                        tempList.add(childArray0)
                    } else {
                        tempList.add(leaveFragmentData.optJSONObject(i))
                    }
                }
                val updatedArray = JSONArray(tempList)
                fragment.leaveTabFragment.setAppliedLeaves(updatedArray)

                // The reply's leave_type goes through Gson into LeaveBalanceObj and back to JSON,
                // so the replacement balance entry keeps only the fields that class maps.
                val leaveType = result.optJSONObject("leave_type")
                val leaveBalanceObj: LeaveBalanceObj =
                    Gson().fromJson(leaveType.toString(), LeaveBalanceObj::class.java)
                for (i in 0 until details.length()) {
                    val balanceObj: JSONObject = details.optJSONObject(i)
                    // Each balance entry whose "_id" matches the reply's leave type id is replaced
                    // at its index, and the adapter gets the new array.
                    if (balanceObj.optString("_id") == leaveBalanceObj.id) {
                        val array: JSONArray = JsonUtils.replaceAt(
                            details, JSONObject(Gson().toJson(leaveBalanceObj)), i
                        )
                        fragment.balanceFragment.appliedLeaveAdapter.updateData(array)
                    }
                }
            }

        }
    }

    private fun handleStatusResponse(
        activity: LeaveFragmentPreviewActivity,
        position: Int,
        response: String,
        statusCode: Int,
        leaveId: String
    ) {
        val parentObj = JSONObject()
        val inputArray = JSONArray()
        JsonUtils.putValue(parentObj, "leave_id", leaveId)
        inputArray.put(parentObj)
        if (statusCode == 200) {
            // Each "result" entry is read for "leave_id" and "status"; only an entry whose id
            // matches the row at position changes that row's status.
            val array = JsonUtils.prepareJsonObject(response).optJSONArray("result")
            val fragment =
                activity.currentFragment as ManagerInboxFragment
            var item: JSONObject? = null
            item = fragment.adapter.data.get(position) as JSONObject
            // An empty result array gives -1 here, so the loop is skipped and the row keeps its
            // old status.
            val length = array.length() - 1
            if (length >= 0)
                for (i in 0..length) {
                    if (array.getJSONObject(i)
                            .optString("leave_id") == item!!.optString("_id")
                    )
                        JsonUtils.putValue(
                            item,
                            "status",
                            array.getJSONObject(i).optString("status")
                        )
                    // The adapter is refreshed after each entry is checked, so the list redraws
                    // even when no entry matched.
                    val fragment: ManagerInboxFragment =
                        activity.currentFragment as ManagerInboxFragment
                    fragment.adapter.notifyDataSetChanged()

                }
        }
    }

    private fun showFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace removes whatever fragment is in the container, so only one screen shows at a
        // time.
        transaction.replace(R.id.fragment_preview, fragment)
        transaction.commit()
    }

    private fun openScreen(screen: String?) {
        // Each known screen key picks a fragment and usually a title; a key that matches no branch
        // leaves currentFragment unset.
        when (screen) {
            "leave_balance" -> {
                currentFragment = AppliedLeaveFragment()
                actionBarTitle = getString(R.string.my_leave_details)
            }
            "ManagerLeaveInbox" -> {
                currentFragment = ManagerInboxFragment()
                actionBarTitle = getString(R.string.approvals)
                setActionBarTitle(getString(R.string.approvals))
            }
            "top_leave_takers" -> {
                actionBarTitle = getString(R.string.top_leave_takers)
                currentFragment = TopLeaveTakersFragment()
            }
            "holidays" -> {
                actionBarTitle = getString(R.string.holidays)
                currentFragment = HolidayListFragment()
            }
            "on_leave_users_preview" -> {
                actionBarTitle = getString(R.string.on_leave)
                currentFragment = UserOnLeaveFragment()
            }
            "individual_details" -> {
                currentFragment = IndividualDetailScreen()
            }
            "cancel_leave_fragment" -> {
                actionBarTitle = getString(R.string.leave)
                currentFragment = CancelLeaveFragment()
                // Only the cancel screen gets the intent's "data" bundle as fragment arguments.
                if (intent.getBundleExtra("data") != null)
                    currentFragment.arguments = intent.getBundleExtra("data")
            }
            "my_team" -> {
                currentFragment = TeamMembersFragment()
                actionBarTitle = getString(R.string.my_tab_team)
            }
        }
        // The isInitialized check catches unknown screen keys and shows a toast instead of
        // committing a fragment.
        if (::currentFragment.isInitialized)
            showFragment(currentFragment)
        else
            Toast.makeText(
                applicationContext,
                getString(R.string.incorrect_option_selected),
                Toast.LENGTH_SHORT
            ).show()
    }

    private fun loadUserProfile() {
        val extras = intent.extras
        userProfile =
            if (extras != null) extras.getParcelable<UserProfile>("user_profile_data") else null

        // The view model gets the profile, possibly null, in both modes before the profile-mode
        // check.
        viewModel.userProfile = userProfile
        // The profile views are only bound in profile mode
        if (!profileMode) return
        // The profile is serialized with Gson into a JSONObject because bindProfileSection takes a
        // JSONObject.
        DialogUtils.bindProfileSection(this.profile_image, JSONObject(Gson().toJson(userProfile).toString()))
        reportee_name.text = userProfile?.name
        reportee_designation.text = userProfile?.designations
    }


    private fun setActionBarTitle(title: String) {
        // Depends on toolbarController, which initTheme creates, so it must not be called before
        // initTheme.
        toolbarController.setTitle(title)
    }
}
