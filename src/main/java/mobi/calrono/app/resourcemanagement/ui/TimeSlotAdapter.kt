/*
 * Shows a list of times as tappable items and tracks which of them the user has chosen. The
 * constructor seeds the selection, setTimes supplies the times to show, and getSelectedTimes
 * returns the live selection list. Each tap toggles a time in selectedTimes and rebinds that row,
 * so bindTime restyles it from the selection.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

class TimeSlotAdapter(list: ArrayList<LocalTime>?) :
    RecyclerView.Adapter<TimeSlotAdapter.TimeSlotViewHolder>() {
    /**
     * The times shown; this list is empty until setTimes is called.
     */
    private val allTimes = ArrayList<LocalTime>()
    /**
     * Compared by LocalTime equality. It may hold times that are not in allTimes, for example from
     * the constructor, and those still appear in getSelectedTimes.
     */
    private val selectedTimes = ArrayList<LocalTime>()


    init {
        // A null list starts with nothing selected.
        if (list != null) {
            selectedTimes.addAll(list)
        }
    }

    override fun getItemCount() = allTimes.size

    fun getSelectedTimes(): List<LocalTime> {
        return selectedTimes
    }

    fun setTimes(list: List<LocalTime>) {
        allTimes.clear()
        allTimes.addAll(list)
        notifyDataSetChanged()
    }

    private fun setSelectedStyle(timeView: TextView, context: Context) {
        timeView.background = ContextCompat.getDrawable(
            context, R.drawable.time_slot_selected_background
        )
        timeView.setTextColor(ContextCompat.getColor(context, R.color.pure_white))
    }

    private fun setUnselectedStyle(timeView: TextView, context: Context) {
        timeView.background = ContextCompat.getDrawable(
            context, R.drawable.tags_bg_rounded
        )
        timeView.setTextColor(ContextCompat.getColor(context, R.color.def_text_color))
    }

    override fun onBindViewHolder(holder: TimeSlotViewHolder, position: Int) {
        holder.bindTime(allTimes[position])
        holder.rootView.setOnClickListener {

            // Toggles by value: tapping 09:00 removes it if it is selected and adds it otherwise.
            // notifyItemChanged then re-runs bindTime for this row to swap the style.
            if (selectedTimes.contains(allTimes[position]))
                selectedTimes.remove(allTimes[position])
            else
                selectedTimes.add(allTimes[position])

            notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.time_select_item, parent, false)
        return TimeSlotViewHolder(view)
    }

    inner class TimeSlotViewHolder(val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        private var timeTextView = rootView.findViewById<TextView>(R.id.timeTextView)
        /**
         * Twelve-hour pattern with an AM/PM marker, taken from the default locale: 14:05 gives
         * 02:05 PM, then lowercased to 02:05 pm.
         */
        private val timeFormatter = DateTimeFormatter.ofPattern("hh:mm a")
        fun bindTime(time: LocalTime) {
            // java.time formatting is used from API 26. Older versions format the same pattern
            // through SimpleDateFormat in Locale.US, setting only the hour and minute on the
            // current calendar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                timeTextView.text = timeFormatter.format(time).lowercase()
            } else {
                try {
                    val sdf = SimpleDateFormat("hh:mm a", Locale.US)
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.HOUR_OF_DAY, time.hour)
                    calendar.set(Calendar.MINUTE, time.minute)
                    timeTextView.text = sdf.format(calendar.time).lowercase()
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            val context = rootView.context

            // The style follows membership in selectedTimes, so the rebind after a tap shows the
            // toggle.
            if (selectedTimes.contains(time))
                setSelectedStyle(timeTextView, context)
            else
                setUnselectedStyle(timeTextView, context)
        }
    }
}
