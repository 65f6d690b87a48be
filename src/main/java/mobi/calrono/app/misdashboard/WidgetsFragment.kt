/*
 * Shows one dashboard's widgets in a RecyclerView and applies filter results to single widgets in
 * place. The view model's JSON response is flattened by handleResponse into the adapter's items
 * list: one group item per critical-number or graph block, and a summary item plus row items for
 * tables. When a filter screen returns, handleResult marks the target as downloading and sends the
 * request through LeaderboardRequestTask. onApiResponse then either applies the result
 * (replaceWidget, replaceTableWithRows, collapseTable) or calls clearDownloadState to remove the
 * flag. Each applied edit changes adapter.items in place and then stores a fresh copy in
 * adapter.snapshot. The arguments from newInstance must be present before onCreate reads them, and
 * setupRecyclerView runs in onCreateView before any view-model data arrives.
 */
package mobi.calrono.app.misdashboard

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import mobi.calrono.app.databinding.WidgetsFragmentBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leaderboard.LeaderboardRequestTask
import mobi.calrono.app.misdashboard.adapters.DashboardRecyclerAdapter
import mobi.calrono.app.misdashboard.viewHolders.CriticalItemListViewHolder
import mobi.calrono.app.misdashboard.viewHolders.DashboardBaseViewHolder
import mobi.calrono.app.misdashboard.viewHolders.GraphItemViewHolder
import mobi.calrono.app.misdashboard.viewHolders.WidgetChildren
import mobi.calrono.appsv2.theme.AppTheme
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WidgetsFragment : Fragment() {

    var dashboardId: String? = null
    var dashboardName: String? = null
    /**
     * Readable from outside but set only from the arguments; when it is null, onViewCreated also
     * starts a database load.
     */
    var appId: String? = null
        private set
    private var userId: String? = null
    private var accountId: String? = null
    /**
     * Keeps onCreateView from inflating again when the view is recreated, so the first binding,
     * adapter and layout manager are reused.
     */
    private var inflated = false
    lateinit var theme: AppTheme
    private lateinit var viewModel: WidgetsViewModel
    private lateinit var binding: WidgetsFragmentBinding
    /**
     * Assigned in setupRecyclerView; the many adapter!! accesses below rely on onCreateView having
     * run first.
     */
    private var adapter: DashboardRecyclerAdapter? = null
    private var handler: Handler? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * The last filter request started by handleResult; refreshWidgets cancels it while it is still
     * pending or running.
     */
    private var dataTask: LeaderboardRequestTask? = null
    /**
     * Both flags are set true when a filter request starts and false once it is applied or its
     * download state is cleared; the scroll listener also writes scrolling.
     */
    var loading: Boolean? = false
    var scrolling: Boolean? = false

    /**
     * Swipe-to-refresh handler: cancels an unfinished filter request, then asks the view model to
     * reload; the new list arrives through the titleData observer.
     */
    private fun refreshWidgets() {
        val task = dataTask
        // The safe calls make a null task, meaning no filter request has been made yet, skip the
        // cancel.
        if (task?.status == AsyncTask.Status.RUNNING || task?.status == AsyncTask.Status.PENDING) task?.cancel(true)
        viewModel.makeNetworkCall()
    }

    /**
     * Builds a new group holding only the source's widgets array and the given type. With
     * org.json, putting a null array removes the key, so a null source or a block without widgets
     * yields a group with only "type".
     */
    private fun createWidgetGroup(source: JSONObject?, type: String): JSONObject {
        val `object` = JSONObject()
        try {
            val widgets = source?.optJSONArray("widgets")
            `object`.put("widgets", widgets)
            `object`.put("type", type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return `object`
    }

    /**
     * Removes the downloading flag after a failed or unsent request. Widget types clear it on the
     * child inside the group and redraw just that child through the group's view holder; table
     * types clear it on the summary item itself. A childPosition of -1 skips the widget cases.
     */
    private fun clearDownloadState(groupPosition: Int, childPosition: Int, type: String) {
        try {
            when (type) {
                "critical_number" -> if (childPosition != -1) {
                    adapter!!.items[groupPosition].optJSONArray("widgets")
                        .optJSONObject(childPosition).remove("downloading")
                    val criticalItem =
                        binding.recyclerView.findViewHolderForAdapterPosition(groupPosition) as CriticalItemListViewHolder
                    criticalItem.adapter.notifyItemChanged(childPosition)
                }
                "graph" -> if (childPosition != -1) {
                    adapter!!.items[groupPosition].optJSONArray("widgets")
                        .optJSONObject(childPosition).remove("downloading")
                    val graphItem =
                        binding.recyclerView.findViewHolderForAdapterPosition(groupPosition) as GraphItemViewHolder
                    graphItem.refreshGraph(childPosition)
                }
                "table_summary", "table" -> {
                    adapter!!.items[groupPosition].remove("downloading")
                    adapter!!.notifyItemChanged(groupPosition)
                }
            }
            loading = false
            scrolling = false
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e))
        }
    }

    /**
     * Mirrors the request state on the swipe-refresh spinner; FAILED also shows a short toast, and
     * other states leave the spinner as it is.
     */
    private fun handleStatus(status: RequestStatus?) {
        when (status!!.networkState) {
            RequestStatus.NetworkStates.LOADING -> binding.swipeRefresh.isRefreshing = true
            RequestStatus.NetworkStates.LOADED -> binding.swipeRefresh.isRefreshing = false
            RequestStatus.NetworkStates.FAILED -> {
                binding.swipeRefresh.isRefreshing = false
                Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show()
            }
            else -> {}
        }
    }

    /**
     * Flattens the response into adapter items. Example:
     * [{type:"graph",widgets:[a,b]},{type:"table",widgets:[t]}] where t.data has 3 rows gives 5
     * items: the graph group, t's summary and the 3 rows. Blocks of any other type are dropped.
     */
    private fun handleResponse(response: String?) {
        response?.let {
            val items = JSONArray()
            val data = JSONArray(response)
            // An empty array shows the empty view and clears the adapter instead of keeping stale
            // widgets.
            if (data.length() > 0) {
                for (i in 0 until data.length()) {
                    val json = data.getJSONObject(i)
                    when (json.optString("type")) {
                        "critical_number" -> items.put(createWidgetGroup(json, "critical_number"))
                        "graph" -> items.put(createWidgetGroup(json, "graph"))
                        "table" -> try {
                            val widgets = json.optJSONArray("widgets")
                            // With several tables in one block, each table becomes its own item
                            // retyped "table_summary" and none of its rows are inserted. For
                            // example, 2 tables give 2 items.
                            if (widgets.length() > 1) {
                                for (k in 0 until widgets.length()) {
                                    widgets.optJSONObject(k).put("type", "table_summary")
                                    items.put(widgets.optJSONObject(k))
                                }
                            } else {
                                // A single table becomes a "table" summary followed directly by
                                // its data rows.
                                for (k in 0 until widgets.length()) {
                                    val widgetObject = widgets.optJSONObject(k)
                                    val summary = convertTable(widgetObject)
                                    items.put(summary)
                                    val rows = widgetObject.optJSONArray("data")
                                    for (j in 0 until rows.length()) {
                                        val row = rows.optJSONObject(j)
                                        // Each row carries the summary's headers so it can be
                                        // drawn on its own.
                                        row.put("headers", summary.optJSONArray("headers"))
                                        items.put(row)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                binding.recyclerView.visibility = View.VISIBLE
                binding.emptyView.visibility = View.INVISIBLE
                adapter?.setItems(items)
                adapter?.notifyDataSetChanged()
            } else {
                binding.recyclerView.visibility = View.INVISIBLE
                binding.emptyView.visibility = View.VISIBLE
                adapter?.setItems(JSONArray())
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Applies a filtered result to one child widget of a group. The result is flagged as filtered,
     * and a new widgets array and group object replace the old group at the same index. When
     * childPosition is -1, nothing is changed and the downloading flag stays set.
     */
    private fun replaceWidget(filter: JSONObject, childPosition: Int, groupPosition: Int, type: String, widgetObject: JSONObject) {
        if (childPosition > -1) {
            JsonUtils.put(widgetObject, "downloading", false)
            JsonUtils.put(widgetObject, "filter_applied", true)
            JsonUtils.put(widgetObject, "filter", filter)
            try {
                adapter!!.items[groupPosition].optJSONArray("widgets")
                    .optJSONObject(childPosition).remove("downloading")
                val updatedGroup = JSONObject()
                val widgets = adapter!!.items[groupPosition].optJSONArray("widgets")
                // Example: widgets [w0,w1,w2] with childPosition 1 become [w0,result,w2].
                val tmpWidgets = JSONArray()
                for (i in 0 until widgets.length()) {
                    when (i) {
                        childPosition -> tmpWidgets.put(i, widgetObject)
                        else -> tmpWidgets.put(i, widgets.optJSONObject(i))
                    }
                }
                updatedGroup.put("widgets", tmpWidgets)
                updatedGroup.put("type", type)
                // Removing and adding at the same index keeps the list size and every other item's
                // position unchanged.
                adapter!!.items.removeAt(groupPosition)
                adapter!!.items.add(groupPosition, updatedGroup)
                val viewHolder =
                    binding.recyclerView.findViewHolderForAdapterPosition(groupPosition) as DashboardBaseViewHolder?
                // A group row that is not laid out (scrolled away) is redrawn from items instead.
                if (viewHolder != null) viewHolder.bindWidget(widgetObject, childPosition) else adapter!!.notifyItemChanged(groupPosition)
                // The snapshot is refreshed with a copy after every applied edit, so it holds the
                // filtered state.
                adapter!!.snapshot = DashboardJsonHelper.copyList(adapter!!.items)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles a filtered "table" result. Example: items [.., summary@2, row, row, graphGroup] with
     * groupPosition 2 removes both rows at index 3, replaces the summary with
     * convertTable(response), then inserts the response rows from index 3 onward.
     */
    private fun replaceTableWithRows(filter: JSONObject, groupPosition: Int, response: JSONObject) {
        val widgets = adapter!!.items
        var childPosition = groupPosition + 1
        // Removes this table's data rows after groupPosition, stopping at the next group, table
        // or summary row. The loop always removes at the same index.
        while (childPosition < widgets.size && widgets[childPosition].optString("type") !in setOf("critical_number", "graph", "table", "table_summary")) {
            widgets.removeAt(childPosition)
        }
        adapter!!.items[groupPosition].remove("downloading")
        // convertTable builds a new object, so the new summary carries no downloading flag and its
        // type is "table".
        val summary = convertTable(response)
        adapter!!.items.removeAt(groupPosition)
        JsonUtils.put(summary, "filter_applied", true)
        JsonUtils.put(summary, "filter", filter)
        adapter!!.items.add(groupPosition, summary)
        val dataArray = response.optJSONArray("data")
        for (i in 0 until dataArray.length()) {
            val widgetObject = dataArray.optJSONObject(i)
            JsonUtils.put(widgetObject, "headers", summary.optJSONArray("headers"))
            widgets.add(childPosition, widgetObject)
            childPosition++
        }
        // The item count can change here, so the whole data set is redrawn rather than single
        // positions.
        adapter!!.notifyDataSetChanged()
        adapter!!.snapshot = DashboardJsonHelper.copyList(adapter!!.items)
    }

    // Drops the summary's current rows and inserts the filtered ones below it
    private fun collapseTable(filter: JSONObject, groupPosition: Int, response: JSONObject) {
        // expansionMap is keyed by the index just below the summary (groupPosition + 1) and holds
        // how many child rows are shown there. Example: a summary at 4 with 3 rows has
        // expansionMap[5] = 3. Those 3 items are removed, and a response with 2 children leaves
        // expansionMap[5] = 2.
        val widgets = adapter!!.items
        val childPosition = groupPosition + 1
        // Precondition: the summary must be expanded; without a map entry this throws.
        val size = adapter!!.expansionMap[childPosition]!!
        for (i in 0 until size) {
            widgets.removeAt(childPosition)
        }
        adapter!!.expansionMap.remove(childPosition)
        adapter!!.notifyExpansion(childPosition, size, "collapse")
        adapter!!.items[groupPosition].remove("downloading")
        adapter!!.items[groupPosition].remove("expanded")
        // The response object itself becomes the new summary. It is marked expanded because its
        // children are inserted right below it.
        JsonUtils.put(response, "type", "table_summary")
        JsonUtils.put(response, "filter_applied", true)
        JsonUtils.put(response, "expanded", true)
        JsonUtils.put(response, "filter", filter)
        adapter!!.items.removeAt(groupPosition)
        adapter!!.items.add(groupPosition, response)
        val dataArray = WidgetChildren.childrenOf(response)
        var k = childPosition
        var i = 0
        while (i < dataArray.length()) {
            adapter!!.items.add(k, dataArray.optJSONObject(i))
            k++
            i++
        }
        adapter!!.notifyExpansion(childPosition, dataArray.length(), "expand")
        adapter!!.expansionMap[childPosition] = dataArray.length()
        adapter!!.notifyDataSetChanged()
        adapter!!.snapshot = DashboardJsonHelper.copyList(adapter!!.items)
    }

    /**
     * Reads the group index ("viewHolderPosition"), child index ("position"), type, request body
     * ("data") and widget id ("_id") from the returned intent. Only RESULT_OK does anything.
     * Missing indexes default to -1.
     */
    private fun handleResult(intent: Intent, resultCode: Int) {
        try {
            val position = intent.getIntExtra("viewHolderPosition", -1)
            val childPosition = intent.getIntExtra("position", -1)
            val type = intent.getStringExtra("type")
            if (resultCode == Activity.RESULT_OK) {
                type?.let {
                    // Errors while marking the item are only printed, so the request is still
                    // sent.
                    try {
                        when (it) {
                            "critical_number" -> setWidgetDownloading(childPosition, position)
                            "graph" -> setWidgetDownloading(childPosition, position)
                            "table" -> setTableDownloading(position)
                            "table_summary" -> setTableDownloading(position)
                            else -> {
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Adds the dashboard and app ids to the filter body; this same object is later
                // stored as the applied filter.
                val requestObject = JsonUtils.parse(intent.getStringExtra("data"))
                JsonUtils.put(requestObject, "dashboardId", dashboardId)
                JsonUtils.put(requestObject, "app_id", appId)
                val url = "${ApiConfig.BASE_URL}mis/dashboard-data/" + intent.getStringExtra("_id") + "/"
                loading = true
                scrolling = true
                // The callback captures the request object, positions and type from this result,
                // and onApiResponse applies the response to those positions.
                dataTask = LeaderboardRequestTask(context, 2) { response, statusCode ->
                    onApiResponse(requestObject, position, childPosition, type, response, statusCode)
                }
                val params = JSONObject()
                JsonUtils.put(params, "accountId", accountId)
                JsonUtils.put(params, "userId", userId)
                // When offline, the item is restored at once and no request is made.
                if (NetworkUtils.isConnected(this.context))
                    dataTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, accountId, requestObject.toString())
                else {
                    clearDownloadState(position, childPosition, type!!)
                    Toast.makeText(this.context, R.string.no_connectivity, Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e))
        }
    }

    /**
     * A response counts as a success only with HTTP 200 and a "success" flag of true. A false flag
     * shows the server's "error" text, any other status shows the generic server message, and both
     * cases clear the download state.
     */
    private fun onApiResponse(requestObject: JSONObject, position: Int, childPosition: Int, type: String?, response: String?, statusCode: Int) {
        if (statusCode == 200) {
            val responseObject = response.let { JsonUtils.parse(it) }
            if (responseObject.optBoolean("success")) {
                applyResult(requestObject, responseObject, position, childPosition, type!!)
            } else {
                Toast.makeText(this.context, responseObject.optString("error"), Toast.LENGTH_LONG).show()
                clearDownloadState(position, childPosition, type!!)
            }
        } else {
            Toast.makeText(this.context, getString(R.string.server_error_msg), Toast.LENGTH_LONG).show()
            clearDownloadState(position, childPosition, type!!)
        }
    }

    /**
     * Does nothing while layoutManager is null, that is, before setupRecyclerView has run.
     */
    private fun scrollToPosition(smoothScroller: RecyclerView.SmoothScroller, position: Int) {
        smoothScroller.targetPosition = position
        layoutManager?.startSmoothScroll(smoothScroller)
    }

    /**
     * Sets the flag on the child widget stored in items, then asks the laid-out group view holder
     * to show that child as downloading. The non-null cast throws when the group row is not laid
     * out.
     */
    private fun setWidgetDownloading(childPosition: Int, groupPosition: Int) {
        val argument = adapter!!.items[groupPosition].optJSONArray("widgets").optJSONObject(childPosition)
        JsonUtils.put(argument, "downloading", true)
        val viewHolder =
            binding.recyclerView.findViewHolderForAdapterPosition(groupPosition) as DashboardBaseViewHolder
        viewHolder.showDownloading(adapter!!.items[groupPosition].optJSONArray("widgets"), childPosition)
    }

    /**
     * Sets the flag on a copy made through a toString/parse round trip and swaps the copy in, so
     * the object that was stored in items before is left unchanged.
     */
    private fun setTableDownloading(groupPosition: Int) {
        try {
            val summary = JsonUtils.parse(adapter!!.items[groupPosition].toString())
            JsonUtils.put(summary, "downloading", true)
            adapter!!.items.removeAt(groupPosition)
            adapter!!.items.add(groupPosition, summary)
            adapter!!.notifyItemChanged(groupPosition)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e))
        }
    }

    /**
     * Routes the result by type: critical numbers and graphs go to replaceWidget, "table" to
     * replaceTableWithRows, and "table_summary" to collapseTable. With a position of -1, nothing
     * is applied and the loading flags stay set.
     */
    private fun applyResult(requestObject: JSONObject, responseObject: JSONObject, position: Int, childPosition: Int, type: String) {
        if (position > -1) {
            val result = responseObject.optJSONObject("result")
            when (type) {
                "critical_number" -> replaceWidget(requestObject, childPosition, position, type, result)
                "graph" -> replaceWidget(requestObject, childPosition, position, type, result)
                "table" -> replaceTableWithRows(requestObject, position, result)
                "table_summary" -> collapseTable(requestObject, position, result)
                else -> {}
            }
            loading = false
            scrolling = false
        }
    }

    /**
     * Creates a new scroller for each call and starts it 100 ms later through the handler. Before
     * onCreate, handler is null and no scroll happens.
     */
    fun smoothScrollTo(position: Int, offset: Int) {
        val scroller: RecyclerView.SmoothScroller = NoSnapScroller(this.context!!)
        handler?.postDelayed({
            this.scrollToPosition(
                scroller,
                position
            )
        }, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 23 is routed here, and that path expects a non-null result intent.
        if (requestCode == 23) handleResult(data!!, resultCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These argument keys must match the ones written in newInstance.
        dashboardId = arguments?.getString("dashboardID")
        appId = arguments?.getString("app_id")
        accountId = arguments?.getString("accountId")
        dashboardName = arguments?.getString("dashboard_name")
        userId = arguments?.getString("user_id")
        theme = AppTheme(context, 1)
        // Created in onCreate and used by smoothScrollTo to post delayed scrolls.
        handler = Handler()
        viewModel = ViewModelProviders.of(this).get(WidgetsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only the first call inflates; later calls return the same root view.
        if (!inflated) {
            binding = DataBindingUtil.inflate(inflater, R.layout.widgets_fragment, container, false)
            setupRecyclerView()
        }
        inflated = true
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ids must be passed to the view model before either call so that the requests use
        // them.
        viewModel.setAccountId(accountId)
        viewModel.setDashboardId(dashboardId)
        viewModel.setAppId(appId)
        if (appId == null) viewModel.makeDatabaseCall()
        viewModel.makeNetworkCall()
        // LiveData delivers its latest value when observed, so results from the calls above are
        // still received. Observing with viewLifecycleOwner stops updates when the view is
        // destroyed.
        viewModel.requestStatus?.observe(viewLifecycleOwner, Observer {
            this.handleStatus(it)
        })
        viewModel.titleData.observe(viewLifecycleOwner, Observer {
            this.handleResponse(it)
        })
    }

    private fun setupRecyclerView() {
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Zero is RecyclerView.SCROLL_STATE_IDLE, so scrolling is true while the list is
                // being dragged or is settling.
                scrolling = newState != 0
            }
        })
        layoutManager = LinearLayoutManager(context)
        binding.recyclerView.layoutManager = layoutManager
        // The adapter starts empty and is filled by handleResponse.
        adapter = DashboardRecyclerAdapter(JSONArray(), this)
        binding.recyclerView.adapter = adapter
        binding.swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue)
        binding.swipeRefresh.setOnRefreshListener { this.refreshWidgets() }
    }

    companion object {

        /**
         * Kept in the companion object, so every instance shares this one map for the life of the
         * process; getCache returns the map itself, not a copy.
         */
        private var dataCache = HashMap<String, JSONArray>()

        @JvmStatic
        fun getCache(): HashMap<String, JSONArray> {
            return dataCache
        }

        @JvmStatic
        fun convertTable(tableObject: JSONObject): JSONObject {
            val summary = JSONObject()
            try {
                summary.put("headers", tableObject.optJSONArray("headers"))
                summary.put("name", tableObject.optString("name"))
                summary.put("sub_name", tableObject.optString("sub_name"))
                summary.put("app_id", tableObject.optString("app_id"))
                summary.put("frequency", tableObject.optString("frequency"))
                summary.put("frequency_applicable", tableObject.optString("frequency_applicable"))
                summary.put("_id", tableObject.optString("_id"))
                summary.put("type", "table")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return summary
        }

        /**
         * The only place in this class that writes the argument keys onCreate reads; id and appId
         * may be null.
         */
        fun newInstance(id: String?, accountId: String, dashboardName: String, userId: String, appId: String?): WidgetsFragment {
            val args = Bundle()
            args.putString("dashboardID", id)
            args.putString("accountId", accountId)
            args.putString("dashboard_name", dashboardName)
            args.putString("user_id", userId)
            args.putString("app_id", appId)
            val fragment = WidgetsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
