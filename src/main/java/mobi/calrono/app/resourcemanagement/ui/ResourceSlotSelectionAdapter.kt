/*
 * Lists resources in a RecyclerView, with each row showing three summary labels, a profile section
 * and its own nested list of time slots. Every row's nested SlotListAdapter gets the same
 * selectedResourcesWithSlots map, so slot selection state is shared across rows and kept outside
 * this adapter. When a slot adapter reports a change for a resource id, the outer adapter finds
 * that row and sends a payload update. That update triggers a partial bind, which only refreshes
 * the row's existing slot adapter instead of rebuilding the row.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.appsv2.SummaryFieldResolver

import org.json.JSONObject

class ResourceSlotSelectionAdapter(
    private val multiSelect: Boolean,
    private val editable: Boolean,
    private val summaryJson: JSONObject,
    val selectedResourcesWithSlots: HashMap<String, ArrayList<ResourceItemResponse.ResourceResult.Slot>>,
    val onItemClicked: () -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for positions; appendItems and replaceItems change it and send the matching
     * RecyclerView notifications.
     */
    val items = mutableListOf<ResourceItemResponse.ResourceResult>()
    private val summaryFields = SummaryFieldResolver("summary_fields")

    override fun getItemCount() = items.size

    fun appendItems(list: List<ResourceItemResponse.ResourceResult>) {
        if (list.isNotEmpty()) {
            items.addAll(list)
            // The start index is computed after adding: with 10 rows and 5 new ones, the size
            // becomes 15, so the insert starts at 15 - 5 = 10 with a count of 5.
            notifyItemRangeInserted(items.size - list.size, list.size)
        }
    }

    fun replaceItems(list: List<ResourceItemResponse.ResourceResult>) {
        items.clear()
        items.addAll(list)
        // A full reset, so every visible row is rebound and gets a fresh slot adapter.
        notifyDataSetChanged()
    }

    /**
     * Any non-empty payload list takes the slot-only path, which needs slotAdapter to have been
     * set by an earlier full bind of this holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // A payload means only the slot list needs refreshing
            (holder as UserViewHolder).slotAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.resource_selectable_slot_item, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as UserViewHolder).bindItem(item)
    }

    inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val topLabel: TextView = view.findViewById(R.id.leftTopLbl)
        private val bottomLabel1: TextView = view.findViewById(R.id.leftBottom1Lbl)
        private val bottomLabel2: TextView = view.findViewById(R.id.leftBottom2Lbl)
        private val slotList: RecyclerView = view.findViewById(R.id.time_slot_list)
        private val profileSection: View = view.findViewById(R.id.profilePicSection)
        lateinit var slotAdapter: SlotListAdapter

        /**
         * Each label is looked up through its own key in summaryJson and resolved against the
         * item's JSON, and the result is cast to String.
         */
        fun bindItem(item: ResourceItemResponse.ResourceResult) {
            topLabel.text = summaryFields.resolveField(
                summaryFieldObj = summaryJson.optJSONObject("leftTopLbl"),
                fieldJson = item.jsonObjectValue
            ) as String
            bottomLabel1.text = summaryFields.resolveField(
                summaryFieldObj = summaryJson.optJSONObject("leftBottom1Lbl"),
                fieldJson = item.jsonObjectValue
            ) as String
            bottomLabel2.text = summaryFields.resolveField(
                summaryFieldObj = summaryJson.optJSONObject("leftBottom2Lbl"),
                fieldJson = item.jsonObjectValue
            ) as String
            // Built again on every full bind, so a recycled holder never keeps the previous item's
            // slots.
            slotAdapter = SlotListAdapter(
                slots = item.slots,
                selectedResourcesWithSlots = selectedResourcesWithSlots,
                id = item.id,
                keepOtherSelections = multiSelect,
                multiSelect = editable,
                callbackForRefresh = { resourceId ->
                    val index = items.indexOfFirst { it.id == resourceId }
                    if (index != -1) {
                        this@ResourceSlotSelectionAdapter.notifyItemChanged(
                            index, "refresh_only_slots"
                        )
                    }
                },
                callbackOnClick = {
                    onItemClicked.invoke()
                })
            slotList.adapter = slotAdapter

            DialogUtils.bindProfileSection(profileSection, item.jsonObjectValue)
        }
    }
}
