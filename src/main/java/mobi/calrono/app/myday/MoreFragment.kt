/*
 * Builds the "more" screen: onCreateView inflates the layout once and caches it, loads account
 * details and theme, and records the host if it is the landing activity. onViewCreated hides feed
 * entries for restricted accounts, sets the MIS dashboard row from the host flag and then lets a
 * Room live query override it, and wires each row to open a screen, mostly passing the host's
 * accountDetailsDto as a string extra. onResume refreshes the owner's avatar, name and
 * designations each time the fragment comes back. Logout runs a background LogoutBlockerTask whose
 * result picks one of three dialogs: plain confirm, trip meter warning, or attendance prompt. Many
 * handlers cast the host to CalronoLandingFragmentActivity, so they need that host.
 */
package mobi.calrono.app.myday

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import mobi.calrono.app.BaseActivity as CalronoAccountsBaseActivity
import mobi.calrono.app.ViewIds
import mobi.calrono.app.WebLoginSessionsActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.feeds.FeedListAdapter
import mobi.calrono.app.feeds.FileUtils
import mobi.calrono.app.feeds.NewPost
import mobi.calrono.app.feedsV2.AppsListActivity
import mobi.calrono.app.feedsV2.ChannelListActivity
import mobi.calrono.app.feedsV2.EventsListActivity
import mobi.calrono.app.feedsV2.GroupsListActivity
import mobi.calrono.app.feedsV2.MyFeedsActivity
import mobi.calrono.app.feedsV2.downloadedVideo.DownloadedVideoActivity
import mobi.calrono.app.helpcenter.HelpCenterActivity
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.landing.CalronoAboutActivity
import mobi.calrono.app.landing.CalronoLandingFragmentActivity
import mobi.calrono.app.landing.LogoutBlockerTask
import mobi.calrono.app.misdashboard.DashboardActivity
import mobi.calrono.app.myday.utils.loadAvatar
import mobi.calrono.app.room.CalronoDBTools
import mobi.calrono.app.settings.SettingsActivity
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity
import mobi.calrono.app.systemapps.attendance.PendingActionsNotifier
import mobi.calrono.app.systemapps.messaging.MessagesInbox
import mobi.calrono.app.systemapps.tripmeter_v2.TripMeterV2Main
import mobi.calrono.app.util.CircularImageView
import mobi.calrono.app.views.AutoHideTextView
import mobi.calrono.app.views.BoldTextView
import mobi.calrono.app.views.SemiBoldTextView
import mobi.calrono.appsv2.FeedNavigator
import mobi.calrono.appsv2.theme.ThemeConfig

import org.json.JSONObject

/**
 * Its fields are set in onCreateView and outlive the view, so a recreated view reuses them.
 */
class MoreFragment : Fragment() {
    /**
     * Reloaded on every onCreateView from the account id stored under the "currentAccountId"
     * preference.
     */
    private var accountDetails: JSONObject? = null
    /**
     * Inflated on the first onCreateView only; later calls return this same View instance.
     */
    private var rootView: View? = null
    private var themeConfig: ThemeConfig? = null
    /**
     * Stays null unless the host is a CalronoLandingFragmentActivity, and in that case
     * onViewCreated skips the showMisDashboard step.
     */
    private var landingActivity: CalronoLandingFragmentActivity? = null

    /**
     * The view lifecycle owner is used, so updates arrive only while it is at least started and
     * stop when the view is destroyed.
     */
    private fun observeDashboard() {
        // Watches the dashboard names for the host's account id; the cast requires the landing
        // activity as host.
        CalronoDBTools.getInstance(context).misDashboardDao()
            .observeDashboardNames((activity as CalronoLandingFragmentActivity).accountId)
            .observe(
                viewLifecycleOwner
            ) { data ->
                if (data != null) {
                    // A non-empty list shows the MIS row and an empty list hides it; a null
                    // emission changes nothing, so the visibility set from showMisDashboard stays.
                    if (!data.isEmpty()) requireView().findViewById<View>(
                        ViewIds.mis
                    ).setVisibility(View.VISIBLE)
                    else requireView().findViewById<View>(
                        ViewIds.mis
                    ).setVisibility(View.GONE)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating only when rootView is null means a view that comes back after onDestroyView is
        // not rebuilt; attachToRoot is false because the fragment manager adds the returned view
        // to the container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_more, container, false)
        }

        // The account id here comes from stored preferences, not from the host activity.
        accountDetails = JsonUtils.getAccountDetails(
            getActivity(), PrefsHelper.getPreference(
                getActivity(), "currentAccountId"
            )
        )

        themeConfig = ThemeConfig.getInstance(getContext(), 1)
        // Checked with "is" so that a different host leaves landingActivity null instead of
        // throwing.
        if (getActivity() is CalronoLandingFragmentActivity) {
            landingActivity = getActivity() as CalronoLandingFragmentActivity
        }

        return rootView
    }

    /**
     * Runs on every return to the fragment, so profile changes made on other screens show up
     * without recreating the view.
     */
    override fun onResume() {
        super.onResume()

        // The reads below expect an "owner" object in this profile; for an absent key inside it,
        // optString gives an empty string.
        val ownerInfo = DialogUtils.getUserProfileData(getActivity(), DialogUtils.getAccountId(getActivity()))

        val profileImage = requireView().findViewById<CircularImageView>(ViewIds.image)
        // The owner's name is used both by the avatar loader and by the name label below; no
        // mobile number is passed.
        loadProfileImage(
            profileImage,
            ownerInfo.optJSONObject("owner").optString("profile_pic_thumbnail"),
            ownerInfo.optJSONObject("owner").optString("name"),
            null
        )

        val name = requireView().findViewById<BoldTextView>(ViewIds.profileName)
        name.text = ownerInfo.optJSONObject("owner").optString("name")

        val designation = requireView().findViewById<AutoHideTextView>(ViewIds.designation)
        designation.text = ownerInfo.optJSONObject("owner").optString("designations")
    }

    /**
     * Forwards to the loadAvatar extension on the given ImageView.
     */
    private fun loadProfileImage(
        imageView: ImageView, photoUrl: String?,
        fullName: String?, mobileNumber: String?
    ) {
        imageView.loadAvatar(photoUrl, fullName, mobileNumber)
    }

    /**
     * rootView is kept here, so the next onCreateView hands back the same inflated layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Order matters: restriction hiding and the host flag set the starting visibility, and then
     * observeDashboard may override the MIS row once the Room query emits.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts with "calrono" only; the help center check below matches against this list by
        // name.
        val visibleApps = mutableListOf<String>("calrono")

        // Restricted accounts lose six rows: channels, events, directory, my feeds, groups and
        // saved videos. The cast needs a CalronoAccountsBaseActivity host.
        if (FileUtils.isRestrictedAccount(context, (getActivity() as CalronoAccountsBaseActivity).accountId)) {
            requireView().findViewById<View>(ViewIds.channels).setVisibility(View.GONE)
            requireView().findViewById<View>(ViewIds.events).setVisibility(View.GONE)
            requireView().findViewById<View>(ViewIds.directory).setVisibility(View.GONE)
            requireView().findViewById<View>(ViewIds.myFeeds).setVisibility(View.GONE)
            requireView().findViewById<View>(ViewIds.groups).setVisibility(View.GONE)
            requireView().findViewById<View>(ViewIds.savedVideos).setVisibility(View.GONE)
        }

        // The help center entry is shown only when "fairexports" is in the app list
        val helpCenter = requireView().findViewById<RelativeLayout>(ViewIds.helpCenter)
        // With visibleApps holding only "calrono", contains("fairexports") is false, so this
        // evaluates to View.GONE.
        helpCenter.setVisibility(if (visibleApps.contains("fairexports")) View.VISIBLE else View.GONE)

        // Sets the starting MIS visibility from the host flag; any non-null list that
        // observeDashboard later receives replaces it.
        if (landingActivity != null) {
            if (landingActivity!!.showMisDashboard) {
                requireView().findViewById<View>(ViewIds.mis).setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<View>(ViewIds.mis).setVisibility(View.GONE)
            }
        }
        observeDashboard()

        val logOut = requireView().findViewById<SemiBoldTextView>(ViewIds.logOut)
        // The blocker check runs on AsyncTask.THREAD_POOL_EXECUTOR with the activity as its
        // argument, so it does not queue behind serial AsyncTasks; the isAdded guard drops the
        // result if the fragment was detached meanwhile.
        logOut.setOnClickListener(View.OnClickListener { view ->
            LogoutBlockerTask { accountProfile ->
                if (!isAdded) return@LogoutBlockerTask
                // With no profile returned, the plain logout confirmation is shown; otherwise the
                // trip_meter flag is checked before falling back to the attendance dialog.
                if (accountProfile == null) {
                    showLogoutConfirm()
                } else if (accountProfile.optBoolean("trip_meter")) {
                    showTripMeterWarning(accountProfile)
                } else {
                    showLogoutDialog(accountProfile)
                }
            }
                .executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    getActivity()
                )
        })

        // This row and the about, settings, feedback, web sessions, my feeds and apps rows read
        // accountDetailsDto through a cast to CalronoLandingFragmentActivity, which throws for any
        // other host.
        val messagesLayout = requireView().findViewById<RelativeLayout>(ViewIds.messages)
        messagesLayout.setOnClickListener(View.OnClickListener { view ->
            val intent: Intent = Intent(getContext(), MessagesInbox::class.java)
            intent.putExtra(
                "accountDetailsDto",
                (getActivity() as CalronoLandingFragmentActivity).accountDetailsDto.toString()
            )
            startActivity(intent)
        })

        // Although stored as helpLayout, this row is the about entry and opens
        // CalronoAboutActivity.
        val helpLayout = requireView().findViewById<RelativeLayout>(ViewIds.about)
        helpLayout.setOnClickListener(View.OnClickListener { view ->
            val intent: Intent = Intent(getContext(), CalronoAboutActivity::class.java)
            intent.putExtra(
                "accountDetailsDto",
                (getActivity() as CalronoLandingFragmentActivity).accountDetailsDto.toString()
            )
            startActivity(intent)
        })

        val settings = requireView().findViewById<RelativeLayout>(ViewIds.settings)
        settings.setOnClickListener(View.OnClickListener { view ->
            val intent: Intent = Intent(getContext(), SettingsActivity::class.java)
            intent.putExtra(
                "accountDetailsDto",
                (getActivity() as CalronoLandingFragmentActivity).accountDetailsDto.toString()
            )
            startActivity(intent)
        })

        val feedBack = requireView().findViewById<RelativeLayout>(ViewIds.feedback)
        feedBack.setOnClickListener(View.OnClickListener { view ->
            val intent: Intent = Intent(getContext(), NewPost::class.java)
            intent.putExtra(
                "accountDetailsDto",
                (getActivity() as CalronoLandingFragmentActivity).accountDetailsDto.toString()
            )
            // Opens the same NewPost screen as a normal post, marked with the isFeedback extra.
            intent.putExtra("isFeedback", true)
            startActivity(intent)
        })
        // A second lookup of the help center row; it only adds the click handler, since visibility
        // was already set above.
        val helpCenterl = requireView().findViewById<RelativeLayout>(ViewIds.helpCenter)
        helpCenterl.setOnClickListener(View.OnClickListener { view ->
            startActivity(
                Intent(getContext(), HelpCenterActivity::class.java)
            )
        })

        val webSessions = requireView().findViewById<RelativeLayout>(ViewIds.webSessions)
        webSessions.setOnClickListener(View.OnClickListener { view ->
            val intent: Intent = Intent(getContext(), WebLoginSessionsActivity::class.java)
            intent.putExtra(
                "accountDetailsDto",
                (getActivity() as CalronoLandingFragmentActivity).accountDetailsDto.toString()
            )
            startActivity(intent)
        })

        val myfeeds = requireView().findViewById<RelativeLayout>(ViewIds.myFeeds)
        myfeeds.setOnClickListener(View.OnClickListener { view ->
            val intent: Intent = Intent(getContext(), MyFeedsActivity::class.java)
            intent.putExtra(
                "accountDetailsDto",
                (getActivity() as CalronoLandingFragmentActivity).accountDetailsDto.toString()
            )
            startActivity(intent)
        })

        val channels = requireView().findViewById<RelativeLayout>(ViewIds.channels)
        // Channels, MIS, groups and saved videos open their screens with no account extras.
        channels.setOnClickListener(View.OnClickListener { view ->
            startActivity(
                Intent(getActivity(), ChannelListActivity::class.java)
            )
        })
        // Tapping works whenever the row is visible, and its visibility comes from the host flag
        // and observeDashboard.
        val mis = requireView().findViewById<RelativeLayout>(ViewIds.mis)
        mis.setOnClickListener(View.OnClickListener { view ->
            startActivity(
                Intent(getActivity(), DashboardActivity::class.java)
            )
        })

        val groups = requireView().findViewById<RelativeLayout>(ViewIds.groups)
        groups.setOnClickListener(View.OnClickListener { view ->
            startActivity(
                Intent(getActivity(), GroupsListActivity::class.java)
            )
        })

        val events = requireView().findViewById<RelativeLayout>(ViewIds.events)
        // This is the only row started for a result, tagged with
        // FeedListAdapter.REQUEST_CODE_EVENTS.
        events.setOnClickListener(View.OnClickListener { view ->
            startActivityForResult(
                Intent(getActivity(), EventsListActivity::class.java),
                FeedListAdapter.REQUEST_CODE_EVENTS
            )
        })

        val directory = requireView().findViewById<RelativeLayout>(ViewIds.directory)
        // The directory is opened through FeedNavigator, not with a direct Intent.
        directory.setOnClickListener(View.OnClickListener { view -> FeedNavigator.openDirectory(getActivity()) })

        val savedVideos = requireView().findViewById<RelativeLayout>(ViewIds.savedVideos)
        savedVideos.setOnClickListener(View.OnClickListener { view ->
            startActivity(
                Intent(getActivity(), DownloadedVideoActivity::class.java)
            )
        })
        // Opens AppsListActivity with the host's account details string, like the other
        // account-aware rows.
        val thirdPartyApps = requireView().findViewById<RelativeLayout>(ViewIds.apps)
        thirdPartyApps.setOnClickListener(View.OnClickListener { view ->
            val intent: Intent = Intent(getContext(), AppsListActivity::class.java)
            intent.putExtra(
                "accountDetailsDto",
                (getActivity() as CalronoLandingFragmentActivity).accountDetailsDto.toString()
            )
            startActivity(intent)
        })
    }

    /**
     * Used when the blocker profile lacks the trip_meter flag; the message is the profile's
     * errorMessage followed by its name, and the action button opens attendance for that account.
     */
    private fun showLogoutDialog(accountProfile: JSONObject) {
        // With a null fallback, a missing key gives null, and string concatenation renders that as
        // the text "null" in the message.
        val name = accountProfile.optString("name", null)
        val accountId = accountProfile.optString("accountId", null)
        DialogUtils.showDialog(
            getActivity(), accountProfile.optString("errorMessage") + name,
            R.drawable.icon_logout_header, ContextCompat.getColor(
                getContext()!!, R.color.logout_header
            ),
            object : View.OnClickListener {
                // Builds account details from the blocker's accountId instead of reusing the
                // host's; SINGLE_TOP avoids a second AttendanceMainActivity when one is already on
                // top.
                override fun onClick(view: View?) {
                    val intent: Intent = Intent(getActivity(), AttendanceMainActivity::class.java)
                    intent.putExtra(
                        "accountDetailsDto",
                        JsonUtils.getAccountDetails(getActivity(), accountId).toString()
                    )
                    intent.putExtra("accountId", accountId)
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    // Closes the dialog through the shared DialogUtils.dialog field, which must
                    // still refer to this dialog.
                    DialogUtils.dialog.dismiss()
                }
            },
            getString(R.string.cancel),
            getString(R.string.open_attendance)
        )
    }

    /**
     * Used when the profile's trip_meter flag is set; the button opens the trip meter with account
     * details built from accountId and _id, not loaded from preferences.
     */
    private fun showTripMeterWarning(accountProfile: JSONObject) {
        val accountId = accountProfile.optString("accountId")
        val id = accountProfile.optString("_id")
        val accountName = accountProfile.optString("accountName")
        // getContext()!! is reached only after the isAdded check in the logout callback, and the
        // same holds for the other two dialogs.
        DialogUtils.showDialog(
            getActivity(),
            getActivity()?.getString(R.string.complete_the_trip_warning) + accountName,
            R.drawable.icon_logout_header, ContextCompat.getColor(
                getContext()!!, R.color.logout_header
            ),
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent: Intent = Intent(getActivity(), TripMeterV2Main::class.java)
                    intent.putExtra("accountDetailsDto", JsonUtils.createAccountDetails(accountId, id).toString())
                    startActivity(intent)
                    DialogUtils.dialog.dismiss()
                }
            },
            getString(R.string.cancel),
            getString(R.string.open_trip_meter)
        )
    }

    /**
     * Plain confirmation with a null cancel label; its one action logs out, closes the dialog and
     * stops the notifier service.
     */
    private fun showLogoutConfirm() {
        DialogUtils.showDialog(
            getActivity(),
            getActivity()?.getString(R.string.sure_to_logout),
            R.drawable.icon_logout_header, ContextCompat.getColor(
                getContext()!!, R.color.logout_header
            ),
            View.OnClickListener {
                // Logout runs first, then the dialog is dismissed; the activity is checked again
                // before stopService because the fragment may be detached by the time the button
                // is tapped.
                JsonUtils.logout(getActivity())
                // Dismiss dialog
                DialogUtils.dialog.dismiss()
                // Stop the PendingActionsNotifier service
                if (getActivity() != null) {
                    val intent: Intent = Intent(getActivity(), PendingActionsNotifier::class.java)
                    getActivity()?.stopService(intent)
                }
            },
            null,
            getActivity()?.getString(R.string.logout)
        )
    }
}
