/*
 * Shows optional holidays as rows with the holiday name, a reformatted date and a tick on the row
 * whose from-date text matches the given selected date. Binding parses each from-date into a Date
 * and stores it in the row's tag. One click listener, shared by all rows, reads that tag back and
 * passes the Date to the date-select listener.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.model.OptionalHolidayData
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.appsv2.theme.fonts.FontProvider

class OptionalHolidayAdapter(
    private val selectedDate: String?,
    private val mValues: List<OptionalHolidayData.Holiday>,
    private val listener: OptionalLeaveSelectFragment.DateSelectListener?
) :
    RecyclerView.Adapter<OptionalHolidayAdapter.OptionalHolidayViewHolder>() {

    /**
     * One listener instance serves every row, so the clicked row is identified only by the tag set
     * during binding.
     */
    private val itemClickListener = View.OnClickListener { v -> v.invoke(this, v) }

    // the clicked item's tag holds its parsed holiday date
    private fun View.invoke(adapter: OptionalHolidayAdapter, v: View) {
        val date = v.tag as Date
        // With a null listener a click is silently ignored.
        adapter.listener?.onDateSelected(date)
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    override fun onBindViewHolder(holder: OptionalHolidayViewHolder, position: Int) {
        val currentHoliday = mValues[position]
        // The from-date must be day-month-year with dashes; Locale.US keeps parsing independent of
        // the device locale.
        val date = SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(currentHoliday.fromDate)

        // The match compares raw strings, so selectedDate must use the same dd-MM-yyyy text; a
        // null selectedDate leaves every tick hidden.
        if (selectedDate != null && currentHoliday.fromDate == selectedDate) {
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.selectedIcon.visibility = View.GONE
        }

        // Gives day number, full English month name and full English weekday, whatever the device
        // language.
        val dateString = SimpleDateFormat("dd MMMM, EEEE", Locale.US).format(date)
        holder.nameView.text = currentHoliday.name
        holder.dateView.text = dateString
        // Must be a Date, because the click handler casts the tag to Date.
        holder.itemView.tag = date
        holder.itemView.setOnClickListener(itemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionalHolidayViewHolder {
        return OptionalHolidayViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.optional_leave_select_item,
                parent,
                false
            )
        )
    }

    inner class OptionalHolidayViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Views are looked up once per holder and reused on every rebind.
         */
        val nameView: TextView = itemView.findViewById<CalronoTextView>(ViewIds.leave_name)
        val dateView: TextView = itemView.findViewById<CalronoTextView>(ViewIds.leave_date)
        val selectedIcon: ImageView = itemView.findViewById<ImageView>(ViewIds.selectedDate)

        init {
            // Only the date text gets the FontProvider typeface.
            dateView.typeface = FontProvider.getInstance(mView.context).getTypeface()
        }
    }
}
