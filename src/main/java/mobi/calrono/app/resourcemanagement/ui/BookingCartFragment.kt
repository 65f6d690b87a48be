/*
 * Shows a booking cart built from a booking JSON response and lets the user either confirm it or
 * go back to change the time. newInstance stores the JSON as a string plus a cart-screen flag, and
 * onCreate parses them back. onCreateView gets the activity-scoped ResourceManagementViewModel,
 * works out editable and timeSlotHidden from its app schema and the booking status, then calls
 * initToolbar, which wires the toolbar and calls renderBookings to fill parentLinearLayout with
 * rows. Done hands the unchanged response string and the schema back to the activity as its
 * result. Closing, or a release() call from the host, either finishes the activity or calls the
 * host's execute(), depending on isCartScreen.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import java.time.LocalDate
import java.time.LocalTime
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.resourcemanagement.ResourceCallback
import mobi.calrono.app.resourcemanagement.ResourceManagementUtil
import mobi.calrono.app.resourcemanagement.ResourceManagementViewModel
import mobi.calrono.app.resourcemanagement.ResourceReleasable
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.appsv2.SummaryFieldResolver
import org.json.JSONObject

/**
 * The host context must implement both SlotResetListener and ResourceCallback, because onAttach
 * casts it to each. The host can call release() through ResourceReleasable to leave the cart.
 */
class BookingCartFragment : Fragment(), ResourceReleasable {

    private lateinit var viewModel: ResourceManagementViewModel
    /**
     * Parsed from returnResponseString in onCreate. It stays uninitialized when the fragment has
     * no arguments, and any later read then throws.
     */
    private lateinit var returnResponse: JSONObject
    /**
     * Kept as the raw text so submitResult can return exactly what was received.
     */
    private lateinit var returnResponseString: String
    /**
     * When true, leaving the cart finishes the activity; otherwise it hands control back through
     * navigationHost.execute().
     */
    private var isCartScreen = false
    private lateinit var toolbar: Toolbar
    /**
     * When true, the Date & Time row shows only the date, and a reset passes null instead of the
     * time list.
     */
    private var timeSlotHidden = false
    private var resetListener: SlotResetListener? = null
    private lateinit var parentLinearLayout: LinearLayout
    private var navigationHost: ResourceCallback? = null
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Starts true, and onCreateView may only switch it off. When false, the done button and every
     * edit icon are hidden.
     */
    private var editable = true

    companion object {
        /**
         * JSONObject cannot go into a Bundle, so it is stored as its string form and parsed again
         * in onCreate.
         */
        fun newInstance(returnResponseJson: JSONObject, isCartScreen: Boolean): BookingCartFragment {
            val fragment = BookingCartFragment()
            val args = Bundle().apply {
                putString("return_response", returnResponseJson.toString())
                putBoolean("is_cart_screen", isCartScreen)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * dateOnly and listTime are null when the booking has no slots; listTime is also null when
     * time slots are hidden.
     */
    interface SlotResetListener {
        fun resetTimeSlots(dateOnly: LocalDate?, listTime: ArrayList<LocalTime>?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts throw ClassCastException if the context lacks the interface. The references
        // are cleared in onDetach.
        resetListener = context as SlotResetListener
        navigationHost = context as ResourceCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            returnResponseString = args.getString("return_response", "")
            isCartScreen = args.getBoolean("is_cart_screen")
            returnResponse = JSONObject(returnResponseString)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_resource_cart, container, false)

        // The ViewModel is scoped to the activity, so the schema is shared with other fragments of
        // that activity. The next line needs it set.
        activity?.let {
            viewModel = ViewModelProvider(it).get(ResourceManagementViewModel::class.java)
        }
        val appSchema = viewModel.appSchemaJson
        // Any one of three conditions turns editing off: schema "disabled", schema "dataFetchSub",
        // or a booking_status other than "pending". For example, status "confirmed" hides the done
        // button and the edit icons.
        if (appSchema.optBoolean("disabled", false)) {
            editable = false
        } else if (appSchema.optBoolean("dataFetchSub", false)) {
            editable = false
        } else if (returnResponse.optString("booking_status") != "pending") {
            editable = false
        }

        val appSchemaSubMapping = viewModel.appSchemaJson

        // A missing "showTimeSlot" counts as true, so times are hidden only when the schema sets
        // it to false.
        if (!appSchemaSubMapping.optBoolean("showTimeSlot", true)) {
            timeSlotHidden = true
        }

        // The bookings are rendered from here too, so the rows are built once each time the view
        // is created.
        initToolbar(view)
        return view
    }

    private fun initToolbar(view: View) {
        toolbar = view.findViewById(R.id.tool_bar)
        toolbar.subtitle = "Cart"

        toolbar.inflateMenu(R.menu.done_menu)

        // Assumes the first item of done_menu carries an action view with done_tv. Tapping that
        // view submits the result.
        val menuItem = toolbar.menu.getItem(0)
        val actionView = menuItem.actionView
        if (actionView != null) {
            val doneTextView = actionView.findViewById<TextView>(R.id.done_tv)
            if (doneTextView != null) {
                doneTextView.setOnClickListener {
                    submitResult()
                }
            }
        }

        // Set the navigation icon (close button)
        toolbar.navigationIcon =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_close_toolbar)
        // When nothing can be edited, the result cannot be submitted either; the user can only
        // close.
        if (!editable) {
            toolbar.menu.getItem(0).isVisible = false
        }
        // Uses the same branching as release(): finish the activity on the cart screen, otherwise
        // hand back to the host.
        toolbar.setNavigationOnClickListener {
            if (isCartScreen) {
                activity?.finish()
            } else {
                navigationHost?.execute()
            }
        }
        parentLinearLayout = view.findViewById(R.id.parent_linear_layout)

        renderBookings()
    }

    private fun renderBookings() {
        val bookings = returnResponse.optJSONArray("bookings")
        // Exactly one booking takes this path. Zero or several bookings take the else path; with
        // zero, that path adds only a Date & Time row with an empty date.
        if (bookings.length() == 1) {
            // single booking: one date/time row, then each of its resources
            val booking = bookings.optJSONObject(0)
            val jsonArrayTimeSlots = booking.optJSONArray("slots")
            val listSlots =
                ResourceManagementUtil.parseTimeSlots(jsonArrayTimeSlots)
            val formattedSlotsTime =
                ResourceManagementUtil.formatSlotsText(listSlots)

            // The date comes only from the first slot's start, so the slots are taken to share one
            // day.
            var formattedSlotDate = ""
            if (listSlots.isNotEmpty()) {
                formattedSlotDate =
                    ResourceManagementUtil.formatDateString(listSlots[0].from)
            }

            var dateOnly: LocalDate? = null
            if (listSlots.isNotEmpty()) {
                dateOnly =
                    ResourceManagementUtil.parseDate(listSlots[0].from)
            }
            var listTimeOnly: ArrayList<LocalTime>? = null
            if (listSlots.isNotEmpty()) {
                // One start time per slot. For example, slots 10:00–10:30 and 10:30–11:00 give
                // [10:00, 10:30], which is passed to the reset callback.
                listTimeOnly =
                    ArrayList(listSlots.map { ResourceManagementUtil.parseTime(it.from) })
            }
            // Only this row gets an edit icon, and only when editing is allowed.
            val bookingRow = createBookingRow(
                "Date & Time",
                if (timeSlotHidden) formattedSlotDate else "$formattedSlotDate - $formattedSlotsTime",
                editable,
                dateOnly,
                listTimeOnly
            )
            parentLinearLayout.addView(bookingRow)

            val jSONArrayResourcePlaceholder = booking.optJSONArray("resources")
            // Each resource gets its own detail view. Its summary layout comes from the schema
            // mapping whose _id equals the resource's mapping_id.
            for (j in 0 until jSONArrayResourcePlaceholder.length()) {
                val jSONObjectResourcePlaceholder =
                    jSONArrayResourcePlaceholder.optJSONObject(j)
                val titleResource =
                    jSONObjectResourcePlaceholder.optString("title",
                    )
                val mappingId =
                    jSONObjectResourcePlaceholder.optString("mapping_id")
                val summaryFields =
                    findMappingSummary(mappingId)

                val resourceItemView = createResourceItemView(
                    titleResource,
                    summaryFields, jSONObjectResourcePlaceholder
                )
                parentLinearLayout.addView(resourceItemView)
            }
            // Never editable. It adds the total duration, built from the whole response, in
            // parentheses after the slot times.
            val bookedRow = createBookingRow(
                "Booked time", formattedSlotsTime + " (" +
                        ResourceManagementUtil.buildDurationText(
                            returnResponse,
                        ) + ")", false, null, null
            )
            parentLinearLayout.addView(
                bookedRow
            )
        } else {
            // several bookings: a resource row and a booked-time row per booking
            val listAllSlots: ArrayList<ResourceItemResponse.ResourceResult.Slot> =
                ArrayList()
            // Views are buffered because the Date & Time row, which needs every slot, must be
            // added before them.
            val listAllViews: ArrayList<View> = ArrayList()
            for (i in 0 until bookings.length()) {
                val booking = bookings.optJSONObject(i)

                val jSONArrayResourcePlaceholder = booking.optJSONArray("resources")

                // Only the first resource of each booking is shown. getJSONObject throws
                // JSONException if a booking has no resources.
                val jSONObjectResourcePlaceholder =
                    jSONArrayResourcePlaceholder.getJSONObject(0)
                val titleResource = jSONObjectResourcePlaceholder
                    .optString("title",)
                val mappingId = jSONObjectResourcePlaceholder
                    .optString("mapping_id",)
                val summaryFields =
                    findMappingSummary(mappingId)

                val resourceItemView = createResourceItemView(
                    titleResource,
                    summaryFields, jSONObjectResourcePlaceholder
                )
                val jsonArrayTimeSlots = booking.optJSONArray("slots")

                val listSlots =
                    ResourceManagementUtil.parseTimeSlots(jsonArrayTimeSlots)
                val formattedSlotsTime =
                    ResourceManagementUtil.formatSlotsText(listSlots)

                // This row lists only this booking's own slots, with no duration, unlike the
                // single-booking path.
                val bookedRow = createBookingRow(
                    "Booked time", formattedSlotsTime, false, null, null
                )
                listAllViews.add(resourceItemView)
                listAllViews.add(bookedRow)
                for (slot in listSlots) {
                    if (!listAllSlots.contains(slot)) {
                        listAllSlots.add(slot)
                    }
                }
            }
            val formattedAllSlotsTime =
                ResourceManagementUtil.formatSlotsText(listAllSlots)
            // The date comes from the first collected slot, which is the first slot of the first
            // booking that has slots.
            var formattedSlotDate = ""
            if (listAllSlots.isNotEmpty()) {
                formattedSlotDate =
                    ResourceManagementUtil.formatDateString(listAllSlots[0].from)
            }

            var dateOnly: LocalDate? = null
            if (listAllSlots.isNotEmpty()) {
                dateOnly =
                    ResourceManagementUtil.parseDate(listAllSlots[0].from)
            }
            var listTimeOnly: ArrayList<LocalTime>? = null
            if (listAllSlots.isNotEmpty()) {
                listTimeOnly =
                    ArrayList(listAllSlots.map { ResourceManagementUtil.parseTime(it.from) })
            }
            val bookingRow = createBookingRow(
                "Date & Time",
                if (timeSlotHidden) formattedSlotDate else "$formattedSlotDate - $formattedAllSlotsTime",
                editable,
                dateOnly,
                listTimeOnly
            )
            parentLinearLayout.addView(bookingRow)
            // Final order: the Date & Time row, then a resource row and a booked-time row for each
            // booking.
            for (i in 0 until listAllViews.size) {
                parentLinearLayout.addView(listAllViews[i])
            }
        }
    }

    private fun submitResult() {
        // The response string is returned as received; nothing in this fragment changes it. The
        // current schema goes along with it under "field".
        val resultIntent = Intent().apply {
            putExtra("booking_field_data", returnResponseString)
            putExtra("field", viewModel.appSchemaJson.toString())
        }
        activity?.setResult(Activity.RESULT_OK, resultIntent)
        activity?.finish()
    }

    private fun createResourceItemView(
        titleResource: String,
        summaryFields: JSONObject,
        jSONObjectResourcePlaceholder: JSONObject
    ): View {
        // The two label lookups must each resolve to a String; any other result, including null,
        // makes the casts throw.
        val summaryFieldResolver = SummaryFieldResolver("summary_fields")
        // Inflating with a null root drops the layout's root layout attributes, so the row gets
        // whatever parameters the parent's addView gives it.
        val resourceItemView = LayoutInflater.from(context)
            .inflate(R.layout.cart_resource_item_detail, null)
        val leftTopLbl = resourceItemView.findViewById<TextView>(R.id.leftTopLbl)
        val title = resourceItemView.findViewById<TextView>(R.id.title)
        val leftBottom1Lbl = resourceItemView.findViewById<TextView>(R.id.leftBottom1Lbl)
        val profilePicSection = resourceItemView.findViewById<View>(R.id.profilePicSection)
        val resolved1 = summaryFieldResolver.resolve(
            summaryFields.optJSONObject("leftTopLbl"),
            jSONObjectResourcePlaceholder
        ) as String
        val resolved2 = summaryFieldResolver.resolve(
            summaryFields.optJSONObject("leftBottom1Lbl"),
            jSONObjectResourcePlaceholder
        ) as String
        leftTopLbl.text = resolved1
        leftBottom1Lbl.text = resolved2
        title.text = titleResource
        DialogUtils.bindProfileSection(
            profilePicSection, jSONObjectResourcePlaceholder
        )
        return resourceItemView
    }

    /**
     * Searches the schema mappings in order and returns the summary_fields of the first one whose
     * _id matches. With no match it returns an empty object, so both label lookups then get null
     * specs.
     */
    private fun findMappingSummary(mappingId: String): JSONObject {
        val appSchemaSubMapping = viewModel.appSchemaJson
        val mappings = appSchemaSubMapping.optJSONArray("mappings")
        for (k in 0 until mappings.length()) {
            val mapping = mappings.optJSONObject(k)
            if (mapping.optString("_id") == mappingId) {
                return mapping.optJSONObject("summary_fields")
            }
        }
        return JSONObject()
    }

    @SuppressLint("InflateParams")
    private fun createBookingRow(
        title: String,
        value: String,
        editable: Boolean,
        dateOnly: LocalDate?,
        listTimeOnly: ArrayList<LocalTime>?
    ): View {
        val row =
            LayoutInflater.from(context).inflate(R.layout.cart_resource_item, null)
        val editIcon = row.findViewById<TextView>(R.id.editTv)
        val titleTextView = row.findViewById<TextView>(R.id.title)
        val valueTextView = row.findViewById<TextView>(R.id.value)

        titleTextView.text = title
        valueTextView.text = value

        // The parameter shadows the field: booked-time rows pass false even when the cart is
        // editable. The dialog sends the reset on OK and does nothing on cancel.
        if (editable) {
            editIcon.visibility = View.VISIBLE
            editIcon.setOnClickListener {
                val builder = AlertDialog.Builder(requireContext())
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    resetListener?.resetTimeSlots(dateOnly, if (timeSlotHidden) null else listTimeOnly)
                }
                builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                builder.setMessage(R.string.resource_reset_warning)
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
            }
        } else {
            editIcon.visibility = View.GONE
        }

        return row
    }

    /**
     * Lets the host leave the cart the same way the close button does.
     */
    override fun release() {
        if (isCartScreen) {
            activity?.finish()
        } else {
            navigationHost?.execute()
        }
    }

    /**
     * Clearing the references stops the fragment from holding the activity after detach. Later
     * callbacks then become no-ops through the safe calls.
     */
    override fun onDetach() {
        super.onDetach()
        resetListener = null
        navigationHost = null
    }

    /**
     * The cache is emptied with the view, so no entry outlives the views it refers to.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

}
