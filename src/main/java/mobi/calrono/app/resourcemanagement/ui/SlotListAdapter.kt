/*
 * Shows the time slots for one resource key and records the user's picks in a map shared with the
 * caller, keyed by resource id. Each bound row reads the map to decide whether it is styled as
 * selected or unselected. A tap toggles the slot under this adapter's id, restyles the tapped view
 * directly, and rebinds the previously picked row when only one slot may be held. Unless other
 * selections are kept, the tap then drops every other key with a non-empty list, reports each
 * dropped key through callbackForRefresh, and finally calls callbackOnClick.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.resourcemanagement.ResourceManagementUtil
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse.ResourceResult.Slot

/**
 * selectedResourcesWithSlots is held by reference and changed in place, so the caller sees every
 * toggle and removal; a null slots list simply shows no rows.
 */
class SlotListAdapter(
    private val slots: List<Slot>?,
    private val selectedResourcesWithSlots: HashMap<String, ArrayList<Slot>>,
    private val id: String,
    private val keepOtherSelections: Boolean,
    private val multiSelect: Boolean,
    private val callbackForRefresh: (key: String) -> Unit,
    private val callbackOnClick: () -> Unit
) : RecyclerView.Adapter<SlotListAdapter.TimeSlotViewHolder>() {

    inner class TimeSlotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val timeText: TextView = view.findViewById(R.id.timeTextView)

        fun bind(slot: Slot) {

            timeText.text = ResourceManagementUtil.formatTimeOfDay(slot.from)

            // Membership uses Slot.equals, which compares only from and to, so a slot parsed
            // separately with the same times still counts as selected; a missing key counts as
            // unselected.
            val isSelected = selectedResourcesWithSlots[id]?.contains(slot) == true
            if (isSelected)
                styleAsSelected(timeText, itemView.context)
            else styleAsUnselected(timeText, itemView.context)

            timeText.setOnClickListener {

                toggleSlot(id, slot, timeText, itemView.context)

                // This runs after the toggle, so this adapter's own key always survives. Removing
                // through the iterator avoids the ConcurrentModificationException that removing
                // from the map directly inside the loop would raise.
                if (!keepOtherSelections) {
                    // Clear selection for other keys
                    val iterator = selectedResourcesWithSlots.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next()
                        // Keys whose list is already empty stay in the map, and no refresh is sent
                        // for them.
                        if (entry.key != id && !entry.value.isNullOrEmpty()) {
                            iterator.remove() // safely remove during iteration
                            callbackForRefresh(entry.key)
                        }
                    }
                }
                callbackOnClick()
            }
        }

        private fun toggleSlot(key: String, slot: Slot, textView: TextView, context: Context) {
            // The first pick for a key creates its list, whatever multiSelect says.
            if (selectedResourcesWithSlots[key] == null) {
                selectedResourcesWithSlots[key] = arrayListOf(slot)
                styleAsSelected(textView, context)
            } else if (multiSelect) {
                if (selectedResourcesWithSlots[key]!!.contains(slot)) {
                    selectedResourcesWithSlots[key]!!.remove(slot)
                    styleAsUnselected(textView, context)
                } else {
                    selectedResourcesWithSlots[key]!!.add(slot)
                    styleAsSelected(textView, context)
                }
            } else {
                // In single-select mode the list holds at most one slot. For example, the list
                // holds the slot at position 0 and the user taps position 3: indexOfPrevious is 0,
                // the list becomes just the new slot, the tapped view is styled as selected, and
                // row 0 is rebound as unselected.
                if (selectedResourcesWithSlots[key]!!.contains(slot)) {
                    selectedResourcesWithSlots[key]!!.remove(slot)
                    styleAsUnselected(textView, context)
                } else if (selectedResourcesWithSlots[key]!!.isNotEmpty()) {

                    // This must be read before clear, because afterwards the previous slot is gone
                    // from the list.
                    val indexOfPrevious = slots?.indexOf(selectedResourcesWithSlots[key]!![0])

                    selectedResourcesWithSlots[key]!!.clear()
                    selectedResourcesWithSlots[key]!!.add(slot)
                    styleAsSelected(textView, context)

                    indexOfPrevious?.let { notifyItemChanged(it) }

                } else if (selectedResourcesWithSlots[key]!!.isEmpty()) {
                    selectedResourcesWithSlots[key]!!.add(slot)
                    styleAsSelected(textView, context)
                }
            }
        }
    }

    override fun getItemCount(): Int = slots?.size ?: 0
    override fun onBindViewHolder(holder: TimeSlotViewHolder, position: Int) {
        slots?.let { holder.bind(it[position]) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.time_slot_resource_item, parent, false)
        return TimeSlotViewHolder(view)
    }

    private fun styleAsSelected(textView: TextView, context: Context) {
        textView.background = ContextCompat.getDrawable(context, R.drawable.time_slot_selected_background)
        textView.setTextColor(ContextCompat.getColor(context, R.color.pure_white))
    }

    private fun styleAsUnselected(textView: TextView, context: Context) {
        textView.background = ContextCompat.getDrawable(context, R.drawable.tags_bg_rounded)
        textView.setTextColor(ContextCompat.getColor(context, R.color.def_text_color))
    }

}
