/*
 * Shows a calendar and a grid of time slots so the user can pick a booking day and times, then
 * hands a booking payload to the host. onCreate reads the arguments written by newInstance,
 * onCreateView binds the views, and onViewCreated runs setupCalendar and then setupTimeSlots,
 * which set selectedDate, startTime and endTime. submitSelection reads those three values and the
 * adapter's picks, builds the JSON payload and passes it to the SlotSelectionListener taken from
 * the context in onAttach. The schema's date mode and date validation decide which day is chosen
 * first and whether the calendar can move at all.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidListener
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Date
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.resourcemanagement.ResourceManagementAppSchema
import mobi.calrono.app.resourcemanagement.ResourceManagementUtil
import mobi.calrono.app.resourcemanagement.ResourceManagementViewModel
import mobi.calrono.app.resourcemanagement.ResourceReleasable
import mobi.calrono.appsv2.f5.BookingDateRange
import org.json.JSONObject

class SlotSelectionFragment: Fragment(), ResourceReleasable {

    /**
     * Scoped to the host activity through ViewModelProvider, and assigned only when an activity is
     * present in onCreateView.
     */
    private lateinit var viewModel: ResourceManagementViewModel

    // Top Level Views
    private lateinit var toolbar: Toolbar
    private lateinit var timeSlotTitle: TextView
    private lateinit var timeList: RecyclerView
    private lateinit var submitButton: Button
    private lateinit var slotGuideline: Guideline
    private lateinit var shadowView: View

    // Time List Recycler View
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Holds the slot list and the user's picks; it is created in setupTimeSlots, which must run
     * before the submit button can read getSelectedTimes().
     */
    private lateinit var viewAdapter: TimeSlotAdapter

    // Calendar Variables
    private var fieldSchema: Boolean = false
    /**
     * Set only when the caller passed a date to newInstance; in setupCalendar it beats today's
     * date but not a "field" date mode.
     */
    private var preSelectedDate: LocalDate? = null
    /**
     * First set in setupCalendar, then replaced by each calendar tap unless the date mode is
     * "field".
     */
    private lateinit var selectedDate: LocalDate
    private lateinit var caldroidFragment: CaldroidFragment

    /**
     * Bounds of the slot window set in setupTimeSlots; submitSelection passes them again so the
     * payload uses the same window as the grid.
     */
    private lateinit var startTime: LocalTime
    private lateinit var endTime: LocalTime

    private var listener: SlotSelectionListener? = null
    /**
     * Decides how the screen closes: finish the activity when true, pop the back stack when false.
     */
    private var fromActivity: Boolean = true

    /**
     * Times shown as already chosen when the adapter is first built.
     */
    private var preSelectedSlots: ArrayList<LocalTime>? = null

    private lateinit var appSchema: ResourceManagementAppSchema

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always stores an appSchema; without one this lateinit stays unset and the
        // first read throws.
        arguments?.getParcelable<ResourceManagementAppSchema>("appSchema")?.let {
            appSchema = it
        }
        // Bundle.getBoolean returns false for a missing key, so the true default applies only when
        // arguments itself is null.
        arguments?.getBoolean("fromActivity").let {
            fromActivity = it ?: true
        }
        arguments?.getSerializable("preSelectedDate").let {
            if(it != null) {
                preSelectedDate = it as LocalDate?
            }
        }
        arguments?.getSerializable("preSelectedSlots").let {
            if(it != null) {
                preSelectedSlots = it as ArrayList<LocalTime>?
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.slot_selection_fragment, container, false)
        activity?.let {
            viewModel = ViewModelProvider(it).get(ResourceManagementViewModel::class.java)
        }
        bindViews(rootView)
        return rootView
    }
    /**
     * Runs from onCreateView, before onViewCreated, so every view field exists when setupCalendar
     * and setupTimeSlots use them.
     */
    private fun bindViews(root: View){
        toolbar = root.findViewById(R.id.toolbar)
        timeList = root.findViewById(R.id.time_list)
        submitButton = root.findViewById(R.id.submitButton)
        slotGuideline = root.findViewById(R.id.guideline6)
        shadowView = root.findViewById(R.id.view)
        timeSlotTitle = root.findViewById(R.id.timeSlotTitle)

        toolbar.setNavigationOnClickListener {
            handleNavigation(it)
        }
        submitButton.setOnClickListener {
            submitSelection(it)
        }
    }

    private fun handleNavigation(view: View){
        if(fromActivity){
            activity?.finish()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    private fun submitSelection(view: View){
        val selectedTime = viewAdapter.getSelectedTimes()
        // Duration falls back to 0 minutes and format to an empty string when slotConfig lacks
        // them, the same way as in setupTimeSlots.
        val slotDurationInMins = appSchema.slotConfig?.duration?.toLong() ?: 0L
        val timeFormat = appSchema.slotConfig?.format ?: ""
        val bookingDates = ResourceManagementUtil.buildBookingDatesPayload(selectedTime, selectedDate, slotDurationInMins, timeFormat, startTime, endTime)

        // listener is null after onDetach, and a tap then does nothing.
        listener?.onSlotsSelected(bookingDates, selectedDate, viewAdapter.getSelectedTimes())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupCalendar may finish the activity when a fixed date is out of range, but
        // setupTimeSlots still runs afterwards.
        setupCalendar()
        setupTimeSlots()
    }

    /**
     * Caldroid reads "selectedDates" as yyyy-MM-dd strings; only the single current day goes in.
     */
    private fun putSelectedDates(formatter2: DateTimeFormatter, args: Bundle) {
        val dates = ArrayList<String>()
        dates.add(selectedDate.format(formatter2))
        args.putStringArrayList("selectedDates", dates)
    }

    private fun setupCalendar() {
        val args = Bundle()
        caldroidFragment = CaldroidFragment()

        // formatter1 parses the schema's field date and formats the out-of-range message;
        // formatter2 is the form given to Caldroid.
        val formatter1 = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        val formatter2 = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        args.putBoolean("enableSwipe", true)
        args.putBoolean("sixWeeksInCalendar", true)

        var minDate: LocalDate? = null
        var maxDate: LocalDate? = null

        if (appSchema.hasDateValidation) {
            val schedules = JSONObject(appSchema.dateValidation as Map<*, *>)

            val dateRange = BookingDateRange(context, schedules)
            // Converting through the system zone turns the range's java.util.Date bounds into
            // local calendar days.
            minDate = LocalDateTime.ofInstant(dateRange.minDate.toInstant(), ZoneId.systemDefault()).toLocalDate()
            maxDate = LocalDateTime.ofInstant(dateRange.maxDate.toInstant(), ZoneId.systemDefault()).toLocalDate()

            args.putString("minDate", minDate.format(formatter2))
            args.putString("maxDate", maxDate.format(formatter2))
        }

        val todayDate = LocalDate.now()

        // Priority runs from the "field" date mode, to preSelectedDate, to today clamped to the
        // range, to plain today. For example, if minDate is three days ahead, today is not after
        // it, so minDate is chosen; if today lies strictly between the bounds, today is kept.
        selectedDate = if (appSchema.dateMode.type == "field") {
            fieldSchema = true

            //Fix for date format with and without time
            try{
                // The value is tried as a bare date and then with a time part; a second parse
                // failure is not caught and leaves onViewCreated.
                LocalDate.parse(appSchema.dateMode.value, formatter1)
            } catch(e1: DateTimeParseException){
                val formatter1T = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
                LocalDate.parse(appSchema.dateMode.value, formatter1T)
            }
        } else if(preSelectedDate != null){ //Previously selected date
            preSelectedDate!!
        }
        else if (appSchema.hasDateValidation) {
            if (todayDate.isAfter(minDate)) {
                if (todayDate.isBefore(maxDate)) LocalDate.now()
                else minDate!!
            } else {
                minDate!!
            }
        } else LocalDate.now()

        // Both bounds become the fixed day and swiping is turned off, so only that day can be
        // shown selected; these puts replace any bounds stored earlier because a Bundle keeps one
        // value per key.
        if (fieldSchema) {
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, false)
            args.putString("minDate", selectedDate.format(formatter2))
            args.putString("maxDate", selectedDate.format(formatter2))
        }

        if (appSchema.dateMode.type == "field") {
            // If date-mode is 'field', then check if selected date is between min and max date
            // if selected date is not within range then show a message and finish the activity
            val isWithInMinMax = if (appSchema.hasDateValidation) {
                !selectedDate.isBefore(minDate) && !selectedDate.isAfter(maxDate)
            } else {
                true
            }

            // isWithInMinMax is false only when hasDateValidation is true, so minDate and maxDate
            // are set for the message below.
            if (!isWithInMinMax) {
                Toast.makeText(
                    context,
                    getString(
                        R.string.date_out_of_bound,
                        selectedDate.format(formatter1), minDate!!.format(formatter1), maxDate!!.format(formatter1)
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                activity?.finish()
            }
        }

        putSelectedDates(formatter2, args)

        // The served caldroid (3.0.1) has no class-wide selected-date drawable: it draws the selected
        // day from its own theme.

        caldroidFragment.setCaldroidListener(object : CaldroidListener() {
            override fun onSelectDate(date: Date, view: View?) {
                // In field mode taps are ignored, so selectedDate stays at the schema's date.
                if (!fieldSchema) {
                    // Get selected date
                    selectedDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()

                    // Marks the tapped day as the only selected date and redraws the grid.
                    caldroidFragment.setSelectedDates(date, date)
                    caldroidFragment.refreshView()
                }
            }
        })
        // Arguments are attached before the commit, so Caldroid sees the bounds and selected date
        // when it builds its view.
        caldroidFragment.arguments = args

        caldroidFragment.refreshView()
        // commitNow attaches the calendar at once, replacing any earlier fragment in that
        // container.
        childFragmentManager.beginTransaction().replace(R.id.calendar, caldroidFragment).commitNow()
    }

    private fun setupTimeSlots(){
        // "24hr" uses the whole day; otherwise from and to are parsed as ISO times such as
        // "09:00", and a null or bad value falls back to the whole day.
        if (appSchema.timeSlotAvailability?.type == "24hr") {
            startTime = LocalTime.MIN
            endTime = LocalTime.MAX
        } else {
            try {
                startTime = LocalTime.parse(appSchema.timeSlotAvailability?.from)
                endTime = LocalTime.parse(appSchema.timeSlotAvailability?.to)
            } catch (e: Exception) {
                startTime = LocalTime.MIN
                endTime = LocalTime.MAX
            }
        }

        val slotDurationInMins = appSchema.slotConfig?.duration?.toLong() ?: 0L
        val timeFormat = appSchema.slotConfig?.format ?: ""
        // The same window, duration and format later go to buildBookingDatesPayload when the user
        // submits.
        val slots = ResourceManagementUtil.generateTimeSlots(startTime, endTime, slotDurationInMins, timeFormat)

        // Three slots per row.
        viewManager = GridLayoutManager(requireContext(), 3)
        viewAdapter = TimeSlotAdapter(preSelectedSlots)
        timeList.setHasFixedSize(true)
        timeList.layoutManager = viewManager
        timeList.adapter = viewAdapter

        viewAdapter.setTimes(slots)

        // Comparing with false keeps the grid visible when showTimeSlots is null; when hidden, the
        // guideline moves to the bottom edge.
        if(appSchema.showTimeSlots == false){
            timeList.visibility = View.GONE
            shadowView.visibility = View.GONE
            timeSlotTitle.visibility = View.GONE
            slotGuideline.setGuidelinePercent(1.0f)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement SlotSelectionListener, or this cast throws
        // ClassCastException.
        listener = context as SlotSelectionListener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment keeps no reference to a detached activity.
        listener = null
    }

    companion object {
        /**
         * Optional values are stored only when non-null, so onCreate leaves the matching fields
         * null.
         */
        fun newInstance(appSchema: ResourceManagementAppSchema, fromActivity: Boolean, preSelectedDate: LocalDate? = null, preSelectedSlots: ArrayList<LocalTime>? = null): SlotSelectionFragment = SlotSelectionFragment().apply {
            val bundle = Bundle()
            bundle.putParcelable("appSchema", appSchema)
            bundle.putBoolean("fromActivity", fromActivity)
            if(preSelectedDate != null) {
                bundle.putSerializable("preSelectedDate", preSelectedDate)
            }
            if(preSelectedSlots != null) {
                bundle.putSerializable("preSelectedSlots", preSelectedSlots)
            }
            arguments = bundle
        }
    }

    /**
     * Closes the screen the same way as the toolbar's navigation button.
     */
    override fun release() {
        if(fromActivity){
            activity?.finish()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }


    /**
     * Gets the payload, the chosen day and the adapter's selected times when submit is tapped.
     */
    interface SlotSelectionListener {
        fun onSlotsSelected(payload: JSONObject, selectedDate: LocalDate, selectedTimes: List<LocalTime>)
    }
}
