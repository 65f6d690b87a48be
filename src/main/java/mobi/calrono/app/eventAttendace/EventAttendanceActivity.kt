/*
 * Lists the guests of one event so attendance can be marked, backed by an AttendanceViewModel
 * created from the event id. onCreate must bind views, set up the toolbar and read the extras
 * before building the ViewModel, because its factory takes the params built from those extras.
 * Three LiveData streams then feed the adapter and the two loaders. A new guest goes from
 * AddUserDialog to onUserAdded and the ViewModel, then comes back through userLiveData into the
 * adapter. Search text and the scroll listener ask the ViewModel for more users, and the adapter
 * reports status changes back through onUserAttendance.
 */
package mobi.calrono.app.eventAttendace

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.MenuItemCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.ThemeConfig

class EventAttendanceActivity : BaseActivity(), AttendanceUserCallback, AttendanceCallback {

    /**
     * Built with this activity as its callback, and shared with PaginationScrollListener, which
     * reads its users list to find the paging cursor.
     */
    val adapter = AttendanceAdapter(this);

    private fun readIntentExtras() {
        // The "_id" extra is required, and the !! throws a NullPointerException when it is absent.
        val eventId = intent.getStringExtra("_id")!!;
        params = AttendanceUserParams(eventId);
        if (intent.hasExtra("attendance_status")) {
            val statuses = intent.getParcelableArrayListExtra<AttendanceStatus>("attendance_status");
            adapter.setStatuses(statuses!!)
        }
    }

    private fun bindViews() {
        this.tool_bar = findViewById(R.id.tool_bar)
        progressSection = findViewById(R.id.progressSection)
        initialLoader = findViewById(R.id.initialLoader)
        ivEmpty = findViewById(R.id.emptyImage)
        fab_btn = findViewById(R.id.fab_btn);
        // The floating button starts hidden, so new guests are normally added from the toolbar
        // menu item.
        fab_btn.visibility = View.GONE
    }

    private fun showAddUserDialog() {
        val addUsersDialog = AddUserDialog()
        addUsersDialog.show(supportFragmentManager, "new_user")
    }

    /**
     * Starting empty means a text change to "" does not reload the list.
     */
    private var searchQuery: String = ""

    private fun performSearch(query: String) {
        // Only a changed query clears the list and searches again. If the text goes from "ab" back
        // to "ab", nothing is reloaded.
        if (searchQuery != query) {
            adapter.clearUsers();
            viewModel.search(query);
            searchQuery = query;
        }
    }

    override fun initToolbar() {
        // 1 selects the white theme
        feedsThemes = ThemeConfig.getInstance(applicationContext, 1)
        // tool_bar must already be bound, which is why onCreate calls bindViews first.
        toolbarController = ToolbarController(tool_bar, feedsThemes);
        applyThemeColor(feedsThemes.statusBarColor);
        setSupportActionBar(tool_bar)
    }


    lateinit var viewModel: AttendanceViewModel
    lateinit var params: AttendanceUserParams
    lateinit var searchEditText: EditText;
    lateinit var tool_bar: Toolbar
    lateinit var fab_btn: FloatingActionButton
    lateinit var initialLoader: ProgressBar
    lateinit var progressSection: View
    lateinit var feedsThemes: ThemeConfig;
    lateinit var ivEmpty: ImageView;

    /**
     * The created user is not added to the adapter here. It reaches the list when the ViewModel
     * posts it to userLiveData.
     */
    override fun onUserAdded(name: String) {
        val newUser = viewModel.createUser(name);
        viewModel.addUser(newUser);
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_attendance)
        bindViews();
        initToolbar();
        readIntentExtras()
        // params comes from readIntentExtras, so that call has to run before this line.
        this.viewModel = ViewModelProvider(this, AttendanceViewModelFactory(this.params)).get(AttendanceViewModel::class.java)
        val recyclerView: RecyclerView = findViewById(R.id.list)
        recyclerView.adapter = adapter;
        // Each emitted batch goes to addUsers, and the empty image is shown whenever the adapter
        // then holds no items.
        viewModel.userListLiveData.observe(this, {
            adapter.addUsers(it);
            ivEmpty.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE;
        })
        // "loading" shows the full-screen first-load spinner and "pagination" shows the bottom
        // progress section. Any other value leaves both as they are.
        viewModel.networkState.observe(this, {
            when {
                it == "loaded" -> {
                    progressSection.visibility = View.GONE;
                    initialLoader.visibility = View.GONE;
                }
                it == "loading" -> {
                    initialLoader.visibility = View.VISIBLE;
                    progressSection.visibility = View.GONE;
                }
                it == "pagination" -> {
                    progressSection.visibility = View.VISIBLE;
                    initialLoader.visibility = View.GONE;
                }
            }
        })
        viewModel.userLiveData.observe(this, {
            // Null values are ignored, so only real new users are added.
            if (it != null) {
                adapter.addUser(it)
            }
        })
        // Without a network the first load is skipped and only a toast is shown.
        if (NetworkUtils.isNetworkAvailable(applicationContext)) {
            viewModel.refresh();
        } else {
            Toast.makeText(applicationContext, applicationContext.getString(R.string.no_network_available), Toast.LENGTH_SHORT).show()
        }
        recyclerView.addOnScrollListener(PaginationScrollListener(recyclerView, this))
        fab_btn.setOnClickListener(View.OnClickListener { showAddUserDialog() });
    }

    override fun onUserAttendance(attendanceUser: AttendanceUser, status: String) {
        viewModel.updateStatus(attendanceUser, status);
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.event_attendance_list, menu);
        val search = menu!!.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(search) as SearchView
        val customMenu: TextView = menu.findItem(R.id.done).getActionView() as TextView
        customMenu.setTextColor(Color.parseColor("#1e88e5"))
        customMenu.setText(getString(R.string.add_guest));
        toolbarController.setSearchMenuItem(search);
        // The scroll listener reads this field for the current query, so it has to be set before
        // any next-page request.
        searchEditText = searchView.findViewById(R.id.search_src_text)
        searchEditText.hint = getString(R.string.search)
        toolbarController.setTitle(getString(mobi.calrono.app.fair_exports.R.string.mark_attendence))
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke calls performSearch, and performSearch skips the search when the
                // text has not changed.
                performSearch(s.toString());
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        toolbarController.setNavigationOnClickListener {
            finish()
        }

        customMenu.setOnClickListener(View.OnClickListener { showAddUserDialog() })
        return super.onCreateOptionsMenu(menu)
    }

    class PaginationScrollListener(private val list: RecyclerView, private val activity: EventAttendanceActivity) : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The request fires when the last visible position plus one reaches the item count.
            // For example, 20 items with position 19 visible gives 20 <= 20, so it fires. The
            // non-empty check stops an empty list (count 0, position -1) from firing.
            val totalItemCount = list.layoutManager?.getItemCount() ?: 0
            val lastVisibleItem = (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition();
            // Request the next page, after the last loaded user, once the end of the list is reached
            if (("loading" != activity.viewModel.networkState.value) and (totalItemCount <= (lastVisibleItem + 1)) and activity.adapter.users.isNotEmpty()) {
                // The last user's seq_id is the cursor for the next page. The current search text
                // is sent with it, so further pages follow the same query. A null seq_id throws at
                // the !!.
                val lastUser: AttendanceUser = activity.adapter.users.get(activity.adapter.users.size - 1);
                activity.viewModel.loadUsers(lastUser.seq_id!!, activity.searchEditText.text.toString())
            }
        }


    }

    override fun getScreenName(): String {
        // An empty screen name is returned to BaseActivity.
        return "";
    }
}
