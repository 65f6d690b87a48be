/*
 * Lists the members of one group in a paged list, with a debounced search box in the toolbar. The
 * intent's "_id" and "type" extras tell the view model what to load. Its networkState string
 * decides which of the main spinner, the load-more spinner and the empty-search text are visible,
 * and its memberList pages go to the adapter. Each keystroke restarts a 400 ms timer. When the
 * timer fires, the query goes to the view model and the current data source is invalidated. Back
 * first collapses search and only leaves the screen when search was already collapsed.
 */
package mobi.calrono.app.MemberDirectory

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.MenuItemCompat
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.ViewIds
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.AppTheme

class MemberListActivity : BaseActivity() {

    override fun getScreenTitle(): String? = null

    private var searchMenuItem : MenuItem? = null
    lateinit var memberDetailsViewModel : MemberDetailsViewModel
    lateinit var newMemberListAdapter : MemberListAdapter
    lateinit var progressBar: ProgressBar
    private var searchView : SearchView? = null
    /**
     * Created without a looper argument, so it posts to the thread that built the activity. It is
     * used only for the search delay, which lets removeCallbacksAndMessages(null) clear everything
     * on it.
     */
    val handler = Handler()
    /**
     * Holds the latest text. The delayed search reads it when it fires, so it uses the last query
     * typed.
     */
    var searchQuery = ""
    val viewCache = mutableMapOf<Int, View>()
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(viewId: Int): T? {
        // The first lookup for an id is stored, and later calls reuse it. A lookup that finds
        // nothing is not stored.
        return (viewCache[viewId] ?: findViewById<T>(viewId)?.also { viewCache[viewId] = it }) as T?
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_list)
        setupToolbar()

        progressBar = findCachedView<ProgressBar>(ViewIds.progress_bar)!!
        // With clipToPadding off, rows can draw into the bottom padding added when the load-more
        // spinner shows.
        findCachedView<RecyclerView>(ViewIds.rv_member_list)!!.clipToPadding = false
        findCachedView<RecyclerView>(ViewIds.rv_member_list)!!.layoutManager = LinearLayoutManager(applicationContext)
        findCachedView<RecyclerView>(ViewIds.rv_member_list)!!.invalidateItemDecorations()
        newMemberListAdapter = MemberListAdapter(this)
        findCachedView<RecyclerView>(ViewIds.rv_member_list)!!.adapter = newMemberListAdapter

        val methodObj = MemberDirMethodObj()
        methodObj.id = intent.getStringExtra("_id")
        methodObj.type = intent.getStringExtra("type")
        // ViewModelProviders returns the same view model across configuration changes, so the
        // factory's method object only matters the first time.
        memberDetailsViewModel = ViewModelProviders.of(this, MemberViewModelFactory(methodObj)).get(MemberDetailsViewModel::class.java)
        memberDetailsViewModel.networkState.observe(this) {
            it.let { state ->
                if (state == "loaded") {
                    progressBar.visibility = View.GONE
                    // More than 6 rows shows the load-more spinner and adds 150 pixels of bottom
                    // padding so the last row is not covered. Six or fewer hides the spinner and
                    // removes the padding.
                    if (newMemberListAdapter.itemCount > 6) {
                        findCachedView<ProgressBar>(ViewIds.load_more_progress)!!.visibility = View.VISIBLE
                        findCachedView<RecyclerView>(ViewIds.rv_member_list)!!.setPadding(0, 0, 0, 150)
                    } else {
                        findCachedView<ProgressBar>(ViewIds.load_more_progress)!!.visibility = View.GONE
                        findCachedView<RecyclerView>(ViewIds.rv_member_list)!!.setPadding(0, 0, 0, 0)
                    }
                    findCachedView<CalronoTextView>(ViewIds.empty_search_text)!!.visibility = View.GONE
                }
                // The states are tested one by one. Any other string changes no views here and
                // only reaches the adapter below.
                if (state == "search_result_empty") {
                    findCachedView<CalronoTextView>(ViewIds.empty_search_text)!!.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    findCachedView<ProgressBar>(ViewIds.load_more_progress)!!.visibility = View.GONE
                }
                if (state == "all_loaded") {
                    progressBar.visibility = View.GONE
                    findCachedView<ProgressBar>(ViewIds.load_more_progress)!!.visibility = View.GONE
                    findCachedView<CalronoTextView>(ViewIds.empty_search_text)!!.visibility = View.GONE
                    findCachedView<RecyclerView>(ViewIds.rv_member_list)!!.setPadding(0, 0, 0, 0)
                }
                // The adapter receives every state, including ones not handled above.
                newMemberListAdapter.setNetworkState(state)
            }
        }
        memberDetailsViewModel.memberList.observe(this) {
            newMemberListAdapter.submitList(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The search item is kept so onPrepareOptionsMenu can tint it and onBackPressed can
        // collapse it.
        val title = intent.getStringExtra("name")
        menuInflater.inflate(R.menu.member_list_menu, menu)
        val searchItem = menu?.findItem(R.id.action_search)
        searchMenuItem = searchItem
        searchItem?.let{setupSearchView(it)}
        supportActionBar?.setTitle(title)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        toolbarController.tintMenu(menu)
        toolbarController.tintMenuItem(searchMenuItem)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        searchView?.clearFocus()
        // Read before the search view is reset below. If search was open, back only closes and
        // clears it. A second back, with search now iconified, leaves the screen.
        val viewIsIconified = searchView?.isIconified ?: false
        searchView?.setIconifiedByDefault(true)
        searchView?.setQuery("", false)
        searchView?.setIconified(true)
        searchView?.clearFocus()
        searchMenuItem?.collapseActionView()
        if (viewIsIconified) super.onBackPressed()
    }

    fun setupToolbar() {
        val appTheme = AppTheme(applicationContext, AppTheme.TYPE_LIGHT)
        val toolbar = findCachedView<Toolbar>(ViewIds.toolbar) as Toolbar
        toolbarController = ToolbarController(toolbar, appTheme)
        setSupportActionBar(toolbar)
        applyTheme(appTheme.statusBarColor)
        requireActionBar().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))
        requireActionBar().setNavigationOnClickListener { v -> finishDelayed(v) }
    }

    private fun finishDelayed(v: View) {
        v.postDelayed({goBack()}, 50)
    }
    private fun goBack() {
        onBackPressed()
    }

    fun setupSearchView(searchItem: MenuItem) {
        val searchManager: SearchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        // search_src_text is the SearchView's inner text field, which gets white text and the
        // search hint.
        val textView = searchView?.findViewById<View>(R.id.search_src_text) as EditText
        textView.setTextColor(Color.WHITE)
        textView.hint = getString(R.string.search)
        // This is the same action view fetched just above, reached through the item directly.
        val searchViewX = searchItem.actionView as SearchView
        toolbarController.tintIcon(searchItem.icon)
        searchViewX.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        val searchRunnable = Runnable {
            memberDetailsViewModel.searchMembers(searchQuery)
            progressBar.visibility = View.VISIBLE
            findCachedView<CalronoTextView>(ViewIds.empty_search_text)!!.visibility = View.GONE
            findCachedView<ProgressBar>(ViewIds.load_more_progress)!!.visibility = View.GONE

            // Invalidating the current data source drops its loaded pages, so paging has to load
            // from a new source.
            memberDetailsViewModel.dataSource.getValue()?.invalidate()
        }
        searchViewX.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery = newText
                handler.removeCallbacksAndMessages(null)
                // Each change cancels any pending search and schedules a new one. Typing "ann"
                // quickly therefore runs one search, for "ann", 400 ms after the last key.
                // Clearing the text also runs a search, with an empty query.
                handler.postDelayed(searchRunnable, 400)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Searching already follows text changes. Returning true marks the submit as
                // handled, so SearchView does not launch its own search intent.
                return true
            }
        })
    }

}
