/*
 * Shows a searchable, paged list of dropdown options and returns the user's choice to the calling
 * screen as a result intent with code 1. The field definition arrives as JSON in the "field" extra
 * and drives a DropdownViewModel. The view model's item and status LiveData feed the adapter and
 * the progress bar. Typing in the toolbar search box restarts paging with the new query after a
 * pause, and scrolling to the last row asks for the next page. A tap either returns one item at
 * once or toggles it in a selection that the done menu item submits.
 */
package mobi.calrono.appsv2.dropdown.ui

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.dropdown.DropdownViewModelFactory
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdown.types.DropdownTypes
import mobi.calrono.appsv2.dropdown.ui.i.BaseDropdownAdapter
import mobi.calrono.appsv2.theme.AppTheme

class ApiDropdownList : BaseActivity(), ApiSelectionCallback {

    lateinit var viewModel: DropdownViewModel
    lateinit var adapter: BaseDropdownAdapter
    lateinit var progress: ProgressBar
    lateinit var toolBar: Toolbar
    lateinit var editText: EditText
    var searchHandler = Handler()

    // Debounces typing: the search runs 400 ms after the last change
    private val searchWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Clearing every pending message on this handler before posting lets only the last
            // keystroke's search survive, so typing three letters within 400 ms triggers one
            // request.
            searchHandler.removeCallbacksAndMessages(null)
            searchHandler.postDelayed(searchRunnable, 400)
        }
    }

    /**
     * The text is read when the runnable fires, not when it was posted, so the search always uses
     * the final query.
     */
    var searchRunnable = Runnable {
        applySearch(editText.text.toString())
    }

    class ScrollListener(
        private val listView: RecyclerView,
        private val dropdownList: ApiDropdownList
    ) : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val layoutManager = listView.layoutManager as LinearLayoutManager
            // Despite its name, this holds the total item count, which is compared below with the
            // last visible position.
            val firstVisibleItem = layoutManager.itemCount
            var lastVisibleItem = layoutManager.findLastVisibleItemPosition()

            val adapter = listView.adapter as BaseDropdownAdapter
            val ds = adapter.items;
            // Paging starts only once the list holds items, and only while neither the repository
            // nor the view model reports loading, so at most one page request is in flight.
            if (ds.size > 0) {
                val lastItem = ds[ds.size - 1]
                // Requests the next page, keyed by the last item's pagination value
                if (!dropdownList.viewModel.repository.isLoading()) {
                    if (!dropdownList.viewModel.isLoading()) {
                        // The pre-increment turns the last visible position into a count: with 20
                        // items and position 19 visible, 20 <= 20 holds and the next page loads.
                        if (firstVisibleItem <= ++lastVisibleItem) {
                            dropdownList.loadMore(lastItem.pagination!!)
                        }
                    }
                }
            }
        }
    }

    private fun createPageInputs(): DropdownPageInputs {
        val dropdownField = JsonUtils.prepareJsonObject(intent.getStringExtra("field"))
        return DropdownPageInputs(dropdownField)
    }

    /**
     * The done action closes the screen only when at least one item is toggled on; otherwise it
     * shows a toast and the screen stays open.
     */
    private fun submitSelection() {
        if (!viewModel.hasNoSelection()) {
            setResult(1, viewModel.buildResultIntent())
            finish()
            return
        }
        Toast.makeText(applicationContext, R.string.select_item, Toast.LENGTH_LONG).show()
    }

    private fun loadMore(paginationKey:String){
        // The current search text stays in reqParams, so further pages continue the same query.
        viewModel.reqParams.seq_id = paginationKey;
        viewModel.fetchPage()
    }

    private fun applySearch(query: String) {
        // Clearing the items and seq_id makes the new query start from the first page instead of
        // appending to the old results.
        adapter.items.clear()
        viewModel.reqParams.search = query
        viewModel.reqParams.seq_id = null
        viewModel.fetchPage()
    }

    private fun finishWithItem(item: DropdownListItem) {
        setResult(1, viewModel.buildSingleResultIntent(item))
        finish()
    }

    private fun setupViews() {
        val listView = findViewById<RecyclerView>(R.id.list)
        toolBar = findViewById<Toolbar>(R.id.tool_bar)
        progress = findViewById<ProgressBar>(R.id.progress)

        setupToolbar()
        listView.setLayoutManager(LinearLayoutManager(applicationContext))
        // The adapter comes from the view model, so setupViews must run after viewModel is
        // assigned in onCreate.
        adapter = viewModel.createAdapter(this)
        listView.adapter = adapter
        // Fields of type DropdownTypes.API get no scroll listener and therefore never request
        // further pages.
        if(DropdownTypes.API == viewModel.repository.type){
            return
        }
        listView.addOnScrollListener(ScrollListener(listView, this))
    }

    fun setupToolbar() {
        setSupportActionBar(toolBar)
        val theme: AppTheme = AppTheme(applicationContext, AppTheme.TYPE_LIGHT)
        // toolbarController is set here and used in onCreateOptionsMenu, so setupToolbar must run
        // before the menu is built.
        toolbarController = ToolbarController(toolBar, theme)
        setStatusBarColor(theme.statusBarColor);
    }

    override fun onItemSelected(dropdownListItem: DropdownListItem) {
        // When isMultiSelect reports true, a tap returns that item at once; otherwise the tap only
        // toggles it in the pending selection.
        if (viewModel.isMultiSelect()) {
            finishWithItem(dropdownListItem)
            return
        }
        viewModel.toggleSelection(dropdownListItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_api_dropdown_list)

        viewModel = ViewModelProvider(
            this,
            DropdownViewModelFactory(createPageInputs())
        ).get(DropdownViewModel::class.java)
        setupViews()
        // The first page is requested before the observers attach, and LiveData still hands them
        // its latest value once the activity is started.
        viewModel.fetchPage()

        viewModel.itemsLiveData.observe(this) { items: ArrayList<DropdownListItem>? ->
            adapter.setItems(items!!)
        }

        viewModel.networkState.observe(this){ status: String? ->
            if ("loading" == status) {
                progress.setVisibility(View.VISIBLE)
            } else {
                progress.setVisibility(View.GONE)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.api_dd_list, menu)
        toolbarController.setHomeIcon(androidx.core.content.ContextCompat.getDrawable(applicationContext, R.drawable.baseline_arrow_back_white_24))
        toolbarController.setTitleText(viewModel.getDropdownJson().optString("lbl"))
        toolbarController.setBackClickListener { v -> finish() }

        val type = viewModel.getDropdownJson().optString("type")
        // For fields of type "dd" the done item is hidden, which leaves tapping an item as the way
        // to return.
        if (type == "dd" && menu != null) {
            val item = menu.findItem(R.id.menu_item_done)
            if (item != null) {
                item.setVisible(false)
            }
        }

        val searchView = menu!!.findItem(R.id.search).actionView as SearchView
        // editText is first assigned here, and the search runnable reads it, so searching depends
        // on the menu having been created.
        editText = searchView.findViewById(R.id.search_src_text)
        if (editText != null) {
            editText.setHint(getString(R.string.search))
            editText.addTextChangedListener(searchWatcher)
        }

        toolbarController.bindSearchItem(menu.findItem(R.id.search))
        return true
    }

    override fun onOptionsItemSelected (item: MenuItem): Boolean {
        if (item.getItemId() == R.id.menu_item_done) {
            submitSelection()
        }
        // Returning true marks every menu item as handled, including items other than done.
        return true;
    }

    override fun getAnalyticsScreenName(): String {
        return ""
    }
}
