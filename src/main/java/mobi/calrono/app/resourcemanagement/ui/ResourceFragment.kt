/*
 * Runs one step of a multi-step resource picker: each instance is created for a step position with
 * a JSON bulk-data string, lists that step's resources from the activity-scoped
 * ResourceManagementViewModel, and stores the user's choice as JSON objects in
 * viewModel.pages[position], where null means nothing chosen. Adapter selection callbacks go
 * through updateButtons, which writes the page and enables Next or Done. Next builds the following
 * step's bulk data and adds a new instance at position + 1 on top of this one. Done builds a
 * booking request from all pages and opens BookingCartFragment. The first page of results arrives
 * through listingStatus and later pages through a scroll listener and nextPageStatus; both
 * observers act only while this instance is the fragment shown in R.id.container, since stacked
 * steps share one view model.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.resourcemanagement.ResourceCallback
import mobi.calrono.app.resourcemanagement.ResourceManagementUtil
import mobi.calrono.app.resourcemanagement.ResourceManagementViewModel
import mobi.calrono.app.resourcemanagement.ResourceReleasable
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse.ResourceResult.Slot

import org.json.JSONArray
import org.json.JSONObject

class ResourceFragment : Fragment(), ResourceReleasable {


    /**
     * Implemented by the host activity, which onAttach casts to this type and to ResourceCallback.
     */
    interface CalendarListener {
        fun onCalendarClick()
    }

    companion object Factory {
        /**
         * The two argument keys written here are read back under the same names in onCreate.
         */
        fun newInstance(position: Int, bulkData: String): ResourceFragment =
            ResourceFragment().apply {
                val bundle = Bundle()
                bundle.putInt("frag_position", position)
                bundle.putString("bulkData", bulkData)
                arguments = bundle
            }
    }

    /**
     * Read from the step mapping's "multiselect" flag; it also decides whether selecting an item
     * auto-advances and is passed to buildBookingRequest.
     */
    private var multiSelect = false
    private var multiSelectSlot = false

    lateinit var linearLayoutManager: LinearLayoutManager
    private var loading = false
    private var allLoaded = false
    /**
     * A fetch that returns exactly this many items is taken to mean more may follow, and a shorter
     * one ends paging.
     */
    private val pageSize = 8
    /**
     * Sent as the page index of the next fetch and incremented once per page shown: the first
     * fetch uses 0, populateList raises it to 1, the scroll fetch asks for 1, and its "loaded"
     * result raises it to 2.
     */
    private var pageLoadCount = 0

    private var calendarListener: CalendarListener? = null
    private var navigationListener: ResourceCallback? = null

    private var position = 0
    private lateinit var bulkData: String

    private lateinit var viewModel: ResourceManagementViewModel
    private lateinit var resourceAdapter: ResourceListAdapter
    private lateinit var resourceSlotSelectionAdapter: ResourceSlotSelectionAdapter
    private lateinit var mapping: JSONObject
    private lateinit var recyclerView: RecyclerView
    private lateinit var nextButton: TextView
    private lateinit var backButton: TextView
    private lateinit var doneButton: TextView
    private lateinit var noResourceLayout: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var calenderView: RelativeLayout
    private lateinit var toolbar: Toolbar
    private lateinit var dateTimeTv: TextView


    /**
     * Set in onCreateView to true only when no earlier step has a selection; it chooses between
     * the slot adapter and the plain id adapter for the life of the view.
     */
    private var useSlotAdapter = true
    private var required = true


    /**
     * Checks pages 0 to position - 1, so position 2 checks pages[0] and pages[1]; at position 0
     * there is nothing to check and the result is true.
     */
    private fun hasNoPreviousSelections(): Boolean {
        if (position != 0) {
            for (i in 0..(position - 1)) {
                if (viewModel.pages[i] != null) {
                    return false
                }
            }
        }
        return true
    }


    /**
     * Syncs the adapter selection into pages[position] first, so the enabled state reflects the
     * current choice. Steps that are not required keep the enabled buttons set in bindViews.
     */
    private fun updateButtons() {
        getSelectedItemArrayPopulated()
        if (required) {
            if (position == viewModel.lastIndex) {
                setButtonState(
                    viewModel.pages[position] != null,
                    doneButton
                )
            } else {
                setButtonState(
                    viewModel.pages[position] != null,
                    nextButton
                )
            }
        }
    }

    /**
     * Shows the cached first page from viewModel.resourceList[position], with resources already
     * chosen in other steps filtered out by removeSelectedResources, and installs scroll paging
     * when that page was full.
     */
    private fun populateList() {
        pageLoadCount++
        progressBar.visibility = View.GONE
        val list =
            (viewModel.resourceList[position] as ResourceItemResponse?)?.resourceResult
                ?: listOf()
        val filteredList = ResourceManagementUtil.removeSelectedResources(list, viewModel.pages, position)
        if (filteredList.isEmpty()) {
            noResourceLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            noResourceLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            if (useSlotAdapter) {
                resourceSlotSelectionAdapter.replaceItems(filteredList)
            } else {
                resourceAdapter.replaceItems(filteredList)
            }
            // The raw list size is compared, not the filtered one, so filtering does not end
            // paging early.
            if (list.size == pageSize) {
                loading = false
                allLoaded = false;
                // populateList can run again for the same view, so older listeners are dropped to
                // avoid firing duplicate fetches.
                recyclerView.clearOnScrollListeners()
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val visibleItemCount: Int = linearLayoutManager.getChildCount()
                        val totalItemCount: Int = linearLayoutManager.getItemCount()
                        val pastVisibleItems: Int = linearLayoutManager.findFirstVisibleItemPosition()
                        if (!loading && !allLoaded) {
                            // Fires when the last visible row reaches the end: with 3 rows
                            // visible, first visible at 5 and 8 items in total, 3 + 5 >= 8
                            // requests the next page. A first position of -1, meaning no visible
                            // row, is skipped.
                            if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                                if (pastVisibleItems >= 0) {
                                    viewModel.getResourceListingNext(
                                        bulkData,
                                        pageSize,
                                        pageLoadCount
                                    )
                                }
                            }
                        }
                    }
                })
                // Removing earlier observers first keeps one observer per view even if this block
                // runs again.
                viewModel.nextPageStatus.removeObservers(viewLifecycleOwner)
                // Steps are added on top of each other, so the check against the fragment in
                // R.id.container stops hidden steps from reacting to the shared status.
                viewModel.nextPageStatus.observe(viewLifecycleOwner) { nextPageStatus ->
                    if (activity?.supportFragmentManager?.findFragmentById(R.id.container) !== this) return@observe
                    when (nextPageStatus) {
                        "loading" -> {
                            progressBar.visibility = View.VISIBLE
                            // Setting loading here stops the scroll listener from asking for the
                            // same page again while the fetch is running.
                            loading = true
                        }
                        "error" -> {
                            progressBar.visibility = View.GONE
                            loading = false
                            Toast.makeText(
                                context,
                                R.string.check_internet_conn,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                        "server_error" -> {
                            progressBar.visibility = View.GONE
                            loading = false
                            Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_SHORT)
                                .show()
                        }
                        "loaded" -> {
                            progressBar.visibility = View.GONE
                            loading = false
                            pageLoadCount++
                            val list = viewModel.selectedResource?.resourceResult.orEmpty()
                            val filteredList =
                                ResourceManagementUtil.removeSelectedResources(list, viewModel.pages, position)
                            // Like the first page, a short raw result ends paging: 5 items with a
                            // page size of 8 sets allLoaded.
                            if (list.size < pageSize) {
                                allLoaded = true
                            }
                            if (useSlotAdapter) {
                                resourceSlotSelectionAdapter.appendItems(filteredList)
                            } else {
                                resourceAdapter.addItems(filteredList)
                            }
                        }
                        else -> {

                        }
                    }
                }
            }
        }
    }

    /**
     * Requires a selection in at least one step, not necessarily this one, before building the
     * booking request from all pages.
     */
    private fun doneButtonClicked() {
        val isSelected = viewModel.pages.stream().filter { it != null }.findAny().isPresent
        if (!isSelected) {
            Toast.makeText(context, R.string.select_resource, Toast.LENGTH_SHORT).show()
            return
        }
        val request = ResourceManagementUtil.buildBookingRequest(bulkData, viewModel.resources, viewModel.pages, multiSelect)
        // Replaces the container contents but keeps the transaction on the back stack, so back
        // returns to the picker.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(
                R.id.container, BookingCartFragment.newInstance(
                    request,
                    false
                )
            )
            ?.addToBackStack(null)
            ?.commit()
    }


    /**
     * Disabled buttons are dimmed to 40 percent opacity as well as made non-clickable.
     */
    private fun setButtonState(isEnabled: Boolean, view: View) {
        if (isEnabled) {
            view.isEnabled = true
            view.alpha = 1f
        } else {
            view.isEnabled = false
            view.alpha = 0.4f
        }
    }

    /**
     * Converts the adapter's current selection into pages[position]. In the slot branch, each
     * resource that has selected slots becomes its JSON object with "slots" set to those slots
     * serialized through Gson. In the id branch, each selected id becomes the matching item's JSON
     * object.
     */
    private fun getSelectedItemArrayPopulated() {
        if (useSlotAdapter) {
            //store selected adapteritems
            val selectedResources = resourceSlotSelectionAdapter.selectedResourcesWithSlots

            //handle empty selection
            if (selectedResources.values.all { it.isEmpty() }) {
                // An empty map, or one where every resource has an empty slot list, counts as no
                // selection.
                viewModel.pages[position] = null
                return
            }

            val itemJsonList = mutableListOf<JSONObject>()
            val gson = Gson()
            selectedResources.keys.forEach { key ->
                val selectedSlots = selectedResources[key]
                if (!selectedSlots.isNullOrEmpty()) {
                    val slotJsonArray = JSONArray()
                    requireNotNull(selectedResources[key]).forEach { slot ->
                        slotJsonArray.put(JSONObject(gson.toJson(slot)))
                    }

                    // Expects every selected key to be among the adapter's items, since
                    // Optional.get throws when nothing matches.
                    val resourceResult =
                        resourceSlotSelectionAdapter.items.stream().filter { it.id == key }.findFirst().get()

                    //update slots in resource
                    val resourceJson = resourceResult.jsonObjectValue
                    resourceJson.remove("slots")
                    resourceJson.put("slots", slotJsonArray)

                    // store json model to refresh filter on page loads
                    itemJsonList.add(resourceJson)
                }
            }
            viewModel.pages[position] = itemJsonList

        } else {
            //store selected adapteritems
            val selectedResources = resourceAdapter.getSelectedIds()
            // Each selected id is looked up among the adapter items in the same way and must be
            // present there.
            if (selectedResources.isEmpty()) viewModel.pages[position] = null
            else {
                val itemJsonList = mutableListOf<JSONObject>()
                selectedResources.forEach {
                    itemJsonList.add(
                        resourceAdapter.getItems().stream().filter { item -> item.id == it }.findFirst().get().jsonObjectValue
                    )
                }
                viewModel.pages[position] = itemJsonList
            }
        }
    }

    /**
     * Gathers the distinct slots across every resource chosen on this step and passes them on. A
     * null page passes null, so the next step receives this step's bulk data unchanged.
     */
    private fun submitSelectedSlots() {
        var selectedSlots: MutableList<Slot>?
        if (viewModel.pages[position] == null) {
            openNextFragment(null)
            return
        } else {
            selectedSlots = mutableListOf()
            val gson = Gson()
            requireNotNull(viewModel.pages[position]).forEach { jsonItem ->
                jsonItem.optJSONArray("slots")?.let { slotsJsonArray ->
                    for (i in 0 until slotsJsonArray.length()) {
                        val slot = gson.fromJson(
                            slotsJsonArray.get(i).toString(),
                            Slot::class.java
                        )
                        // Uses Slot equality, so a slot shared by two chosen resources is passed
                        // on only once.
                        if (!selectedSlots.contains(slot)) {
                            selectedSlots.add(slot)
                        }
                    }
                }
            }
        }
        openNextFragment(selectedSlots)
    }


    /**
     * Handles the first-page status for this step: "loaded" fills the list, "error" offers a
     * retry, and unknown values are ignored.
     */
    private fun handleStateChange(view: View, it: String?) {
        when (it) {
            "error" -> {
                progressBar.visibility = View.GONE
                Snackbar.make(
                    view,
                    R.string.check_internet_conn,
                    Snackbar.LENGTH_INDEFINITE
                )
                    .setAction(R.string.retry) {
                        // The indefinite snackbar stays until the user retries, which repeats the
                        // first-page request.
                        retryLoad(it)
                    }.show()
            }
            "server_error" -> {
                progressBar.visibility = View.GONE
                Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_SHORT).show()
            }
            "loading" -> {
                progressBar.visibility = View.VISIBLE
            }
            "loaded" -> {
                populateList()
            }
            else -> {

            }
        }
    }

    /**
     * Repeats the listing request for this step with the current page count, which is still 0 when
     * the first fetch failed.
     */
    private fun retryLoad(it: View) {
        viewModel.getResourceListing(bulkData, position, pageSize, pageLoadCount)
    }

    /**
     * Clears the selections of every later step, because they were filtered against choices that
     * may have changed, then builds the next step's bulk data and shows that step.
     */
    private fun openNextFragment(selectedSlots: MutableList<Slot>?) {
        viewModel.clearPagesFrom(position + 1)
        val customNodes: JSONObject?
        val bulkDataForNextFrag = if (selectedSlots == null) {
            JSONObject(bulkData)
        } else {
            ResourceManagementUtil.buildBulkBookingData(bulkData, selectedSlots)
        }
        // Reached only when this is not the last step: the Next button is hidden on the last step
        // and auto-advance checks lastIndex.
        val nextResource = viewModel.resources[position + 1]
        ResourceManagementUtil.getMappingPair(nextResource).let { pair ->
            customNodes = JSONObject().apply {
                // The next resource's mapping pair becomes the single entry of custom_nodes, which
                // replaces any earlier value under that key.
                put(pair.first, pair.second)
            }
            // A next step with conditions has booking conditions built from the view model's
            // current page, report and app schema id; otherwise the report, conditions and
            // reportId keys are removed from the data passed on.
            if ((nextResource as JSONObject).optJSONArray("conditions") != null) {
                ResourceManagementUtil.buildBookingCondition(
                    bulkDataForNextFrag,
                    nextResource,
                    viewModel.convertedCurrentPage,
                    viewModel.report,
                    viewModel.appSchemaJson.optString("_id")
                );
            } else {
                bulkDataForNextFrag.remove("report")
                bulkDataForNextFrag.remove("conditions")
                bulkDataForNextFrag.remove("reportId")
            }
            bulkDataForNextFrag.put("custom_nodes", customNodes);
        }

        // Adds rather than replaces, so this step stays below the new one and back pops to it with
        // its view model state intact.
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(
                R.id.container,
                newInstance(position + 1, bulkDataForNextFrag.toString())
            )
            ?.addToBackStack(null)
            ?.commit()
    }


    /**
     * Rebuilds the adapter's initial selection from pages[position] so a step reached again
     * through back shows its earlier choice. The slot adapter gets a map from "_id" to the stored
     * slots, and the list adapter gets the stored ids.
     */
    private fun setupRecyclerView(multiSelectEnabled: Boolean) {
        if (useSlotAdapter) {
            val selectedResources = HashMap<String, ArrayList<Slot>>()
            viewModel.pages[position]?.forEach {
                val slots = ArrayList<Slot>()
                val gson = Gson()
                it.optJSONArray("slots")?.let { slotsJsonArray ->
                    for (i in 0 until slotsJsonArray.length())
                        slots.add(gson.fromJson(slotsJsonArray.optJSONObject(i).toString(), Slot::class.java))
                }
                selectedResources[it.optString("_id")] = slots
            }

            resourceSlotSelectionAdapter =
                ResourceSlotSelectionAdapter(
                    multiSelectEnabled,
                    multiSelectSlot,
                    mapping.optJSONObject("summary_fields"),
                    selectedResources,
                    {
                        // Single-select steps other than the last move on to the next step as soon
                        // as a choice is recorded.
                        updateButtons()
                        //autoload next fragment on single selection
                        if (position != viewModel.lastIndex && !multiSelectEnabled) {
                            if (viewModel.pages[position] != null) {
                                submitSelectedSlots()
                            }
                        }
                    })
        } else {
            val selectedResources = mutableListOf<String>()
            viewModel.pages[position]?.forEach {
                selectedResources.add(it.optString("_id"))
            }
            resourceAdapter =
                ResourceListAdapter(
                    multiSelectEnabled,
                    mapping.optJSONObject("summary_fields"),
                    selectedResources,
                    {
                        updateButtons()
                        //autoload next fragment on single selection
                        if (position != viewModel.lastIndex && !multiSelectEnabled) {
                            if (viewModel.pages[position] != null) {
                                submitSelectedSlots()
                            }
                        }
                    })
        }

        linearLayoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = if (useSlotAdapter) resourceSlotSelectionAdapter else resourceAdapter
    }


    /**
     * Relies on viewModel and mapping having been set in onCreateView before it runs.
     */
    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.list)
        nextButton = view.findViewById(R.id.nextButton)
        backButton = view.findViewById(R.id.backButton)
        doneButton = view.findViewById(R.id.doneButton)
        progressBar = view.findViewById(R.id.progressBar)
        calenderView = view.findViewById(R.id.dateSection)
        toolbar = view.findViewById(R.id.tool_bar)
        dateTimeTv = view.findViewById(R.id.selectedDate)
        noResourceLayout = view.findViewById(R.id.no_resource_layout)
        dateTimeTv.text = ResourceManagementUtil.formatDateWithTimes(viewModel.date, viewModel.times)
        toolbar.title = mapping.optString("lbl")
        context?.let {
            toolbar.navigationIcon =
                ContextCompat.getDrawable(it, R.drawable.ic_close_toolbar)
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        calenderView.setOnClickListener(this::onCalendarButtonClick)
        // Back appears from the second step on, and Done takes the place of Next on the last step.
        if (position > 0) backButton.visibility = View.VISIBLE
        else backButton.visibility = View.GONE
        if (position == viewModel.lastIndex) {
            nextButton.visibility = View.GONE
            doneButton.visibility = View.VISIBLE
        } else {
            nextButton.visibility = View.VISIBLE
            doneButton.visibility = View.GONE
        }
        //disable done and next buttons if required resource
        setButtonState(!required, doneButton)
        setButtonState(!required, nextButton)

        backButton.setOnClickListener(::onBackClicked)
        doneButton.setOnClickListener(::onDoneButtonClick)
        nextButton.setOnClickListener(::onNextButtonClick)

    }

    private fun onBackClicked(view: View) {
        // On the first step, back closes the host activity. On other steps it pops to the previous
        // step.
        if (position == 0) activity?.finish() else activity?.supportFragmentManager?.popBackStack()
    }

    private fun onDoneButtonClick(view: View) {
        doneButtonClicked()
    }

    private fun onNextButtonClick(view: View) {
        submitSelectedSlots()
    }

    private fun onNavigationClick(view: View) {
        navigationListener?.execute()
    }

    private fun onCalendarButtonClick(view: View) {
        calendarListener?.onCalendarClick()
    }

    /**
     * Release runs the same navigation callback as the toolbar close icon.
     */
    override fun release() {
        navigationListener?.execute()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement both interfaces, since either cast throws ClassCastException
        // otherwise.
        calendarListener = context as CalendarListener
        navigationListener = context as ResourceCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            position = it.getInt("frag_position")
            // A missing bulk-data argument falls back to an empty string.
            bulkData = it.getString("bulkData", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_resource, container, false)
        activity?.apply {
            // Scoped to the activity, so every step sees the same pages, resources and listing
            // cache.
            viewModel = ViewModelProvider(this).get(ResourceManagementViewModel::class.java)
            mapping = viewModel.resources[position] as JSONObject
        }
        useSlotAdapter = hasNoPreviousSelections()
        multiSelect = mapping.optBoolean("multiselect", false)
        // A mapping without a "required" flag counts as required, which starts Next and Done
        // disabled.
        required = mapping.optBoolean("required", true)
        multiSelectSlot = mapping.optBoolean("multiSelectSlot", false)

        bindViews(view)
        setupRecyclerView(multiSelect)
        return view
    }

    override fun onDestroyView() {
        viewModel.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        calendarListener = null
        navigationListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A step revisited through back reuses its cached first page without a new fetch; a new
        // step starts at page 0 and waits for listingStatus.
        if (viewModel.resourceList[position] != null) {
            populateList()
            updateButtons()
        } else {
            pageLoadCount = 0
            viewModel.getResourceListing(bulkData, position, pageSize, pageLoadCount)
            // The same current-fragment guard as in populateList keeps hidden steps from handling
            // status updates meant for the visible one.
            viewModel.listingStatus.observe(viewLifecycleOwner) {
                if (activity?.supportFragmentManager?.findFragmentById(R.id.container) === this) {
                    handleStateChange(view, it)
                }
            }
        }
    }
}
