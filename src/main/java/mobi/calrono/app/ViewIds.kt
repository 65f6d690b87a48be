/*
 * Republishes a set of layout view ids from R.id under the same names, in one Kotlin object.
 * Because each value carries @JvmField, Java code reads them as plain static fields,
 * ViewIds.toolbar for instance, with no INSTANCE reference or getter call. Each value is read from
 * R.id when the object is first used and, being a val, never changes afterwards.
 */
package mobi.calrono.app

import mobi.calrono.app.fair_exports.R

/**
 * View ids looked up from Kotlin code, each the R.id of the same name.
 */
object ViewIds {
    /**
     * Names keep the exact spelling and case of their R.id counterparts, upper case and
     * underscores included, so a lookup here matches the id written in the layout.
     */
    @JvmField val COPY_TASKS = R.id.COPY_TASKS
    @JvmField val CURSOR = R.id.CURSOR
    @JvmField val about = R.id.about
    @JvmField val apps = R.id.apps
    @JvmField val appsRecyclerView = R.id.appsRecyclerView
    @JvmField val avatarImage = R.id.avatarImage
    @JvmField val avatarText = R.id.avatarText
    @JvmField val cardCount = R.id.cardCount
    @JvmField val cardTitle = R.id.cardTitle
    @JvmField val channels = R.id.channels
    @JvmField val designation = R.id.designation
    @JvmField val directory = R.id.directory
    @JvmField val directory_progress_bar = R.id.directory_progress_bar
    @JvmField val emptyStateImage = R.id.emptyStateImage
    @JvmField val emptyStateLayout = R.id.emptyStateLayout
    @JvmField val emptyStateMessage = R.id.emptyStateMessage
    @JvmField val emptyStateTitle = R.id.emptyStateTitle
    @JvmField val empty_search_text = R.id.empty_search_text
    @JvmField val events = R.id.events
    @JvmField val exitFullscreenButton = R.id.exitFullscreenButton
    @JvmField val fabMenu = R.id.fabMenu
    @JvmField val fabNewCompOff = R.id.fabNewCompOff
    @JvmField val fabNewLeave = R.id.fabNewLeave
    @JvmField val fabOverlay = R.id.fabOverlay
    @JvmField val feedback = R.id.feedback
    @JvmField val groups = R.id.groups
    @JvmField val helpCenter = R.id.helpCenter
    @JvmField val image = R.id.image
    @JvmField val leave_date = R.id.leave_date
    @JvmField val leave_name = R.id.leave_name
    @JvmField val leavesRecyclerView = R.id.leavesRecyclerView
    @JvmField val load_more_progress = R.id.load_more_progress
    @JvmField val loadingSpinner = R.id.loadingSpinner
    @JvmField val logOut = R.id.logOut
    @JvmField val memberDesignation = R.id.memberDesignation
    @JvmField val memberImage = R.id.memberImage
    @JvmField val memberJoinDate = R.id.memberJoinDate
    @JvmField val memberName = R.id.memberName
    @JvmField val memberStatName = R.id.memberStatName
    @JvmField val memberStatValue = R.id.memberStatValue
    @JvmField val messages = R.id.messages
    @JvmField val mis = R.id.mis
    @JvmField val myFeeds = R.id.myFeeds
    @JvmField val name = R.id.name
    @JvmField val owner = R.id.owner
    @JvmField val playerView = R.id.playerView
    @JvmField val profileName = R.id.profileName
    @JvmField val profileSection = R.id.profileSection
    /**
     * progressBar and progress_bar are two separate ids; a view declared with one is not found
     * through the other.
     */
    @JvmField val progressBar = R.id.progressBar
    @JvmField val progress_bar = R.id.progress_bar
    @JvmField val radioBtn = R.id.radioBtn
    /**
     * Likewise recyclerView and recycler_view name different ids and cannot be swapped for each
     * other.
     */
    @JvmField val recyclerView = R.id.recyclerView
    @JvmField val recycler_view = R.id.recycler_view
    @JvmField val rv_member_directory = R.id.rv_member_directory
    @JvmField val rv_member_list = R.id.rv_member_list
    @JvmField val rv_memberstat = R.id.rv_memberstat
    @JvmField val rv_new_members = R.id.rv_new_members
    @JvmField val savedVideos = R.id.savedVideos
    @JvmField val selectedDate = R.id.selectedDate
    @JvmField val settings = R.id.settings
    @JvmField val swipeRefreshLayout = R.id.swipeRefreshLayout
    @JvmField val titleText = R.id.titleText
    @JvmField val toolbar = R.id.toolbar
    /**
     * txtDateCount, txtDateFrom and txtDateTo are three distinct ids, each matching only the view
     * declared with that exact name.
     */
    @JvmField val txtDateCount = R.id.txtDateCount
    @JvmField val txtDateFrom = R.id.txtDateFrom
    @JvmField val txtDateTo = R.id.txtDateTo
    @JvmField val txtName = R.id.txtName
    @JvmField val txt_fromSession = R.id.txt_fromSession
    @JvmField val txt_hypen = R.id.txt_hypen
    @JvmField val txt_toSession = R.id.txt_toSession
    @JvmField val volumeIcon = R.id.volumeIcon
    @JvmField val webSessions = R.id.webSessions
}
