/*
 * Shows the inventory's product list, fetched from an inventory API, with pull-to-refresh,
 * page-by-page loading on scroll, a filter screen, a delayed search box and a cart button in the
 * toolbar. onCreateView inflates the layout once, binds the views, wires the listeners, installs
 * the adapter on the host activity and starts the first load. loadProducts gathers account, user,
 * mode, filters, search text and, for later pages, a sequence into one JSON object. It posts that
 * object as a multipart form and then either replaces the adapter's items or merges a new page
 * into them. The `loading` flag and `filters` are shared by the scroll listener, pull refresh, the
 * filter result and every request.
 */
package mobi.calrono.app.inventory

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.IOException

import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.JsonUtils

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

class ProductListFragment : Fragment() {
    /**
     * Set in bindViews, so it stays null until onCreateView has run for the first time.
     */
    var inventoryActivity: BaseInventoryActivity? = null
        private set
    private var contentView: View? = null
    var recyclerView: RecyclerView? = null
        private set
    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set
    var layoutManager: LinearLayoutManager? = null
        private set
    /**
     * Set to true by the scroll listener before a page request, and reset to false in every
     * response callback, so only one page request runs at a time.
     */
    var loading: Boolean = false
    private var cartView: View? = null
    private var cartItem: MenuItem? = null
    /**
     * Sent with the filter screen's intent and compared in onActivityResult to recognise that
     * screen's result.
     */
    private val filterRequestCode: Int = 1

    /**
     * Null or empty means no filtering: the request and the filter icon only use it when it holds
     * at least one entry, and pull refresh resets it to an empty array.
     */
    private var filters: JSONArray? = null
    private var filterItem: MenuItem? = null
    /**
     * Assigned only when the options menu builds the search view, so requests made before that
     * carry no searchKey.
     */
    private var searchEditText: EditText? = null

    /**
     * Created in onCreateView and used only to delay search reloads.
     */
    private var handler: Handler? = null
    /**
     * Posted by the search listener after typing pauses; it reloads the first page with the
     * spinner shown.
     */
    val searchRunnable: Runnable = Runnable {
        reloadFromSearch()
    }

    private fun reloadFromSearch() {
        loadProducts(false, false)
    }

    /**
     * Dismisses the shared dialog before leaving the screen through navigateBack.
     */
    private fun onDiscardConfirmed(view: View?) {
        DialogUtils.dialog.dismiss()
        navigateBack()
    }

    /**
     * Must run after contentView is inflated; the cast throws ClassCastException if the host is
     * not a BaseInventoryActivity.
     */
    private fun bindViews() {
        inventoryActivity = activity as BaseInventoryActivity
        recyclerView = contentView!!.findViewById<RecyclerView>(R.id.recyclerView)
        swipeRefreshLayout = contentView!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    }

    /**
     * isPullRefresh skips the layout animation, and isSequence marks a next-page request: the
     * spinner stays hidden and a sequence built from the current items is added.
     */
    private fun loadProducts(isPullRefresh: Boolean, isSequence: Boolean) {
        if (!isSequence) {
            swipeRefreshLayout?.setRefreshing(true)
        }

        val json = JSONObject()
        JsonUtils.putSafe(json, "accountId", inventoryActivity?.getAccountId())
        JsonUtils.putSafe(json, "userId", inventoryActivity?.getUserId())

        // optString returns an empty string for a missing key, so this check fails only when the
        // activity or its inventory is null; otherwise mode may be sent as "".
        val inventoryType: String? = inventoryActivity?.inventory?.optString("inventoryType")
        if (inventoryType != null) {
            JsonUtils.putSafe(
                json,
                "mode",
                inventoryActivity?.inventory?.optString("inventoryType")
            )
        }

        if (isSequence) {
            val sequence =
                inventoryActivity?.buildSequence(inventoryActivity?.adapter?.items)

            JsonUtils.putSafe(json, "sequence", sequence)
        }

        if (filters != null && filters!!.length() > 0) {
            JsonUtils.putSafe(json, "filters", filters!!)
        }

        // Sends the search box text even when it is empty, so clearing the search reloads the list
        // without a search key.
        if (searchEditText != null) {
            JsonUtils.putSafe(json, "searchKey", searchEditText?.getText().toString())
        }
        val bData: String = json.toString()

        // The whole request travels as a single form field, bulkData, holding the JSON text.
        val body = MultipartBody.Builder().setType(
            MultipartBody.FORM
        ).addFormDataPart("bulkData", bData).build()

        val call = ApiClient.forActivity(inventoryActivity).create(
            InventoryApi::class.java
        ).fetchProducts(
            body
        )
        // Every callback clears `loading` and the spinner; error, network and failure paths leave
        // the items unchanged.
        call?.enqueue(object : ApiCallback<ResponseBody> {
            override fun onError(errorMessage: String) {
                loading = false
                swipeRefreshLayout?.setRefreshing(false)
            }

            override fun onNetworkError(e: IOException) {
                loading = false
                swipeRefreshLayout?.setRefreshing(false)
            }

            override fun onFailure(t: Throwable) {
                loading = false
                swipeRefreshLayout?.setRefreshing(false)
            }

            override fun onSuccess(response: ResponseBody) {
                loading = false
                swipeRefreshLayout?.setRefreshing(false)
                // An unreadable body becomes an empty object, whose missing "success" reads as
                // false, so nothing in the list changes.
                val json: JSONObject = try {
                    JsonUtils.parseJson(response.string())
                } catch (e: Exception) {
                    JSONObject()
                }
                if (json.optBoolean("success")) {
                    // When loadOnScroll is set, the page is merged into the existing items instead
                    // of replacing them.
                    if (json.optBoolean("loadOnScroll")) {
                        inventoryActivity?.adapter?.items =
                            inventoryActivity?.mergeProducts(
                                inventoryActivity?.adapter?.items,
                                json.optJSONArray("result")
                            )
                        // An empty page means the server has no more items; the list is only ended
                        // when it already holds more than 10. For example, with 25 items and an
                        // empty page, endLongList is called; with 8 items it is not.
                        if (json.optJSONArray("result") != null && json.optJSONArray("result")
                                .length() == 0
                        ) {
                            if (inventoryActivity?.adapter?.items?.length()!! > 10) {
                                inventoryActivity?.endLongList(inventoryActivity?.adapter?.items)
                            }
                        }
                    } else {
                        // A full replacement; the entry animation is replayed for normal loads but
                        // not for pull refresh.
                        inventoryActivity?.adapter?.setItems(json.optJSONArray("result"))

                        if (!isPullRefresh) {
                            recyclerView?.scheduleLayoutAnimation()
                        }
                    }
                    // Runs after either branch, so the adapter is attached to the list whenever
                    // the response succeeds.
                    inventoryActivity?.adapter?.attachTo(recyclerView)
                }
            }
        })
    }

    /**
     * Opens the cart only when it has products and a count above zero; otherwise a toast tells the
     * user that nothing was added.
     */
    private fun onCartClicked(view: View?) {
        if (inventoryActivity?.cart?.getProducts() != null && inventoryActivity?.cart
                ?.count()!! > 0
        ) {
            val params = Bundle()
            inventoryActivity?.openCart(params, true)
        } else {
            Toast.makeText(
                inventoryActivity?.applicationContext, inventoryActivity
                    ?.getString(R.string.product_not_added_in_cart),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun onToolbarBack(view: View?) {
        onBackRequested()
    }


    /**
     * Current filters go to the filter screen as a string under "filters"; its result comes back
     * under "filter" and is read in onActivityResult.
     */
    private fun openFilterScreen() {
        val intent = Intent(inventoryActivity, InventoryFilterActivity::class.java)
        if (filters != null && filters!!.length() > 0) {
            intent.putExtra("filters", filters.toString())
        }
        startActivityForResult(intent, filterRequestCode)
    }

    /**
     * The adapter is stored on the activity, where loadProducts and the scroll listener read it.
     * Turning off change animations stops items from cross-fading on notify calls.
     */
    private fun setupRecyclerView() {
        layoutManager = LinearLayoutManager(inventoryActivity?.applicationContext)
        recyclerView?.setLayoutManager(layoutManager)
        inventoryActivity?.let { it.adapter = ProductAdapter(it, this) }
        recyclerView?.setAdapter(inventoryActivity?.adapter)
        (recyclerView?.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
    }


    /**
     * Called after a filter result and after refresh. Before the menu exists, filterItem is null
     * and no icon is set on it.
     */
    private fun updateFilterIcon() {
        if (filters != null && filters!!.length() > 0) {
            filterItem?.setIcon(R.drawable.ic_filter_set)
            inventoryActivity?.toolbarController?.setToolbarIcon(filterItem?.icon)
        } else {
            filterItem?.setIcon(R.drawable.ic_filter_black_white)
            inventoryActivity?.toolbarController?.setToolbarIcon(filterItem?.icon)
        }
    }

    private fun setupListeners() {
        swipeRefreshLayout?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            onRefresh()
        })
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Paging starts when the last visible position reaches the end. For example, with
                // 20 items and the last visible at position 19, 20 <= 20 triggers a load. A last
                // item whose action is "ended" stops paging.
                val totalItemCount: Int? = layoutManager?.getItemCount()
                val lastVisibleItem: Int? = layoutManager?.findLastVisibleItemPosition()

                val items: JSONArray? = inventoryActivity?.adapter?.items

                val currentItem: JSONObject? =
                    if (items != null) items.optJSONObject(items.length() - 1) else null

                if (!loading) {
                    if ((totalItemCount!!) <= ((lastVisibleItem!!) + 1) &&
                        currentItem?.optString("action") != "ended"
                    ) {
                        // The flag is set before the loader item is appended and the request is
                        // sent, so scroll events during the request are ignored.
                        loading = true

                        // Append a placeholder item while the next page loads
                        inventoryActivity?.adapter?.items?.put(inventoryActivity?.createLoaderItem())

                        inventoryActivity?.adapter?.notifyDataSetChanged()
                        loadProducts(false, true)
                    }
                }
            }
        })
    }

    /**
     * Clearing filters before reloading makes pull refresh show the unfiltered list; any search
     * text is still sent.
     */
    private fun onRefresh() {
        filters = JSONArray()
        updateFilterIcon()

        loadProducts(true, false)
    }

    /**
     * Pops this fragment when the back stack has entries or its count cannot be read; with an
     * empty stack the activity finishes instead.
     */
    private fun navigateBack() {
        val backStackCount: Int? = inventoryActivity?.supportFragmentManager?.backStackEntryCount
        if (backStackCount == null || backStackCount != 0) {
            inventoryActivity?.supportFragmentManager?.popBackStack()
        } else {
            inventoryActivity?.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result from the filter screen replaces the filters; a cancelled screen keeps
        // the current filters and list.
        if (requestCode == filterRequestCode && resultCode == Activity.RESULT_OK) {
            filters = JsonUtils.parseFilters(data?.getStringExtra("filter"))

            loadProducts(false, false)

            updateFilterIcon()
        }
    }


    /**
     * Styles the toolbar from the activity's style colors and captures the cart, filter and search
     * items. The cart action view's label and count holder are handed to the activity so
     * updateCartBadge can show the count.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflaterMenu: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflaterMenu)
        inflaterMenu.inflate(R.menu.inventory_list, menu)

        val toolbarController = inventoryActivity?.getToolbar()
        toolbarController?.setupMenu(menu, inventoryActivity?.style?.primaryColor!!)

        toolbarController?.setTitle(
            inventoryActivity?.getString(R.string.inventory_products_title),
            inventoryActivity?.style?.titleColor!!
        )
        toolbarController?.setTint(inventoryActivity?.style?.buttonColor!!)

        inventoryActivity?.setStatusColor(inventoryActivity?.style?.statusBarColor!!)
        cartItem = menu.findItem(R.id.menu_item_cart)
        filterItem = menu.findItem(R.id.menu_item_filter)

        val searchItem = menu.findItem(R.id.action_search)
        inventoryActivity?.toolbarController?.setSearchItem(searchItem)

        setupSearchView(searchItem)

        cartView = cartItem?.getActionView()
        if (cartView != null) {
            inventoryActivity?.cartLabel = cartView!!.findViewById<TextView>(R.id.lbl)
            inventoryActivity?.cartCountHolder =
                cartView!!.findViewById<RelativeLayout>(R.id.countHolder)

            val icon = cartView!!.findViewById<ImageView>(R.id.icon)
            if (icon != null) {
                icon.setColorFilter(inventoryActivity?.style?.primaryColor!!)
            }
        }
        inventoryActivity?.updateCartBadge()
        cartView?.setOnClickListener(View.OnClickListener { view: View ->
            onCartClicked(view)
        })
        val navigationToolbar = inventoryActivity?.getToolbar()

        if (navigationToolbar != null) {
            val navigationIcon: Drawable? =
                ContextCompat.getDrawable(inventoryActivity?.applicationContext!!, R.drawable.ic_back)
            navigationToolbar.setNavigationIcon(
                navigationIcon,
                inventoryActivity?.style?.primaryColor!!
            )
        }

        // This toolbar click listener leads to onToolbarBack, which uses the same back handling as
        // the back button.
        inventoryActivity?.getToolbar()
            ?.setFilterClickListener(View.OnClickListener { view ->
                onToolbarBack(
                    view
                )
            })
    }

    /**
     * contentView is kept across view recreation, so returning to this fragment reuses the same
     * list without reloading; only the first creation binds views and loads.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // set this to have access to the menu
        setHasOptionsMenu(true)

        if (contentView == null) {
            contentView = inflater.inflate(R.layout.product_list_fragment, container, false)

            handler = Handler()
            bindViews()
            setupListeners()
            setupRecyclerView()

            loadProducts(false, false)
        }

        return contentView
    }

    /**
     * Selecting filter opens the filter screen, but every item is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_filter) {
            openFilterScreen()
        }
        // Handle item selection
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * With products in the cart, leaving first asks for confirmation; with an empty cart it
     * navigates back directly.
     */
    fun onBackRequested() {
        if (inventoryActivity?.cart?.count()!! > 0) {
            DialogUtils.showDiscardDialog(
                inventoryActivity,
                getResources().getString(R.string.discard_confirmation_text),
                R.drawable.icon_discard_header,
                getResources().getColor(R.color.logout_header),
                { view: View? -> this.onDiscardConfirmed(view) },
                null,
                getResources().getString(R.string.yes)
            )
        } else {
            navigateBack()
        }
    }

    fun setupSearchView(item: MenuItem?) {
        val searchManager =
            inventoryActivity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?

        val searchView = MenuItemCompat.getActionView(item!!) as SearchView
        searchEditText = searchView.findViewById<View>(R.id.search_src_text) as EditText
        if (searchEditText != null) {
            searchEditText!!.hint = "Search"

            try {
                val textViewClass: Class<TextView> = TextView::class.java
                textViewClass.getDeclaredField("mCursorDrawableRes").setAccessible(
                    true
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        (item.getActionView() as SearchView).setSearchableInfo(
            searchManager!!.getSearchableInfo(
                inventoryActivity?.getComponentName()
            )
        )
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting is reported as handled without an immediate reload; searches rely on the
            // delayed text-change reload.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            // Each change removes everything pending on the handler and posts again, after
            // 1000*7/10 = 700 ms. Typing "abc" quickly posts three times, but only the post after
            // "c" runs.
            override fun onQueryTextChange(newText: String): Boolean {
                try {
                    handler?.removeCallbacksAndMessages(null)
                    handler?.postDelayed(
                        searchRunnable,
                        1000 * 7 / 10.toLong()
                    )
                } catch (e: java.lang.Exception) {
                    Log.e("IOException", "" + e.message)
                }

                return true
            }
        })

        // Replaces the magnifier icon; any lookup or resource failure is only printed, and the
        // search view keeps working.
        try {
            val searchIconView = searchView.findViewById<ImageView>(R.id.search_mag_icon)
            searchIconView.setImageResource(R.drawable.search_vector)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
