/*
 * Lists the holidays from the account's stored holiday profile that have an optional type and fall
 * on one of the account's working days. The host must be ApplyLeaveActivity, whose account id
 * selects the PrefsHelper keys for both profiles. The working days are loaded before filtering
 * because isWorkingDay reads them. The toDate argument from newInstance and the listener both go
 * into OptionalHolidayAdapter when the view is created, so setListener has to be called before
 * that.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.util.Strings
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.leavemanagement.ApplyLeaveActivity
import mobi.calrono.app.leavemanagement.model.OptionalHolidayData

class OptionalLeaveSelectFragment : Fragment() {

    private var listener: DateSelectListener? = null
    /**
     * Holds the "day" strings from the workday profile. They match only when they equal the
     * lowercased English weekday name, such as "monday".
     */
    private val workingDays = ArrayList<String>()

    private lateinit var recyclerView: RecyclerView
    private lateinit var noOptionalText: TextView

    /**
     * Appends without clearing, so repeated calls add duplicates. Duplicates do not change the
     * contains check.
     */
    private fun loadWorkingDays() {
        val context = context
        val activity = (activity as ApplyLeaveActivity)
        // Only the first workday profile in the stored array is used.
        val workdayJsonObject = PrefsHelper.getJsonArray(context, "workdayProfiles_" + activity.getAccountId()).optJSONObject(0)
        val days = workdayJsonObject.optJSONArray("workdays")
        for (index in 0 until days.length()) {
            val day = days.getJSONObject(index)
            workingDays.add(day.optString("day"))
        }
    }

    fun setListener(listner: DateSelectListener) {
        this.listener = listner
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_optional_leave_select_list, container, false)

        val holidayGM = Gson()
        val context = context

        val activity = (activity as ApplyLeaveActivity)
        // Only the first holiday profile is used. It is turned back into a string and parsed by
        // Gson into OptionalHolidayData.
        val x = PrefsHelper.getJsonArray(context, "holidayProfiles_" + activity.getAccountId()).get(0)
        val optionalHolidayProfile = holidayGM.fromJson(x.toString(), OptionalHolidayData::class.java)

        loadWorkingDays();

        val toDate = arguments?.getString("toDate")

        val list = ArrayList<OptionalHolidayData.Holiday>()
        // A holiday is kept if it has at least one type, its from date is a working day, and any
        // of its types is optional. The break stops the same holiday from being added once per
        // matching type.
        for (x in optionalHolidayProfile.holidays) {
            if (x.type.isEmpty())
                continue
            if (!isWorkingDay(x.getFromDate()))
                continue
            for (y in x.type) {
                if (y.isOptionalHoliday()) {
                    list.add(x)
                    break
                }
            }
        }

        recyclerView = view.findViewById(R.id.list)
        noOptionalText = view.findViewById<TextView>(R.id.no_optional_text)

        // With no matches, only the message shows and no adapter is attached.
        if (list.isEmpty()) {
            noOptionalText.visibility = View.VISIBLE
        } else {
            noOptionalText.visibility = View.GONE
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = OptionalHolidayAdapter(toDate, list, listener)
        }
        return view
    }

    /**
     * Parses the date as dd-MM-yyyy and formats its weekday in English. A date on a Monday gives
     * "Monday", which is lowercased to "monday" and looked up in workingDays. A string in another
     * format makes parse throw ParseException.
     */
    fun isWorkingDay(fromDate: String): Boolean {
        val formatter = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        val dateDDN = formatter.parse(fromDate)
        val simpleDayformat = SimpleDateFormat("EEEE", Locale.US) // the day of the week spelled out completely

        val dateNow = simpleDayformat.format(dateDDN)

        return workingDays.contains(dateNow.lowercase(Locale.getDefault()))
    }

    interface DateSelectListener {
        fun onDateSelected(selectedDate: Date)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(date: String): OptionalLeaveSelectFragment {
            val fragment = OptionalLeaveSelectFragment()
            val bundle = Bundle()

            // A blank or whitespace-only date leaves toDate out of the bundle, so onCreateView
            // reads it as null.
            if (!Strings.isEmptyOrWhitespace(date)) {
                bundle.putString("toDate", date)
            }

            fragment.arguments = bundle
            return fragment
        }
    }
}
