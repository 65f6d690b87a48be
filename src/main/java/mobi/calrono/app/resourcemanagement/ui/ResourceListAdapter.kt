/*
 * Shows resource results in a RecyclerView and lets the user pick them, either several at once or
 * one at a time. The selection lives in the selectedIds list passed in by the caller. The adapter
 * edits that list in place on each row click and returns the same list from getSelectedIds, so
 * caller and adapter share it. Each row's three labels are filled by resolving entries of
 * summaryJson against the item's JSON; a slot text and a profile section are added as well. In
 * single-select mode a click drops the other ids and refreshes their rows with a payload, and the
 * payload-aware bind turns that payload into only hiding the check icon.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.resourcemanagement.ResourceManagementUtil
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.appsv2.SummaryFieldResolver
import org.json.JSONObject

/**
 * All rows use one holder type, SummaryViewHolder; onItemClicked fires on every row click, once
 * selectedIds has been updated.
 */
class ResourceListAdapter(
    private val multiSelect: Boolean,
    private val summaryJson: JSONObject,
    private val selectedIds: MutableList<String>,
    private val onItemClicked: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list in display order; the positions passed to the notify calls index into it.
     */
    private val items = ArrayList<ResourceItemResponse.ResourceResult>()
    private var summaryFields = SummaryFieldResolver("summary_fields")

    override fun getItemCount() = items.size

    fun addItems(listItems: List<ResourceItemResponse.ResourceResult>) {
        if (listItems.isEmpty()) return
        items.addAll(listItems)
        // Only the new range is announced: with 10 rows and 5 added, the size becomes 15 and the
        // range starts at 15 - 5 = 10 with count 5. Empty input returns early, so no zero-length
        // notify is sent.
        notifyItemRangeInserted(items.size - listItems.size, listItems.size)
    }

    fun getSelectedIds(): List<String> {
        // This is the shared list itself, so it reflects later clicks.
        return selectedIds
    }

    fun getItems(): List<ResourceItemResponse.ResourceResult> {
        return items
    }

    fun replaceItems(listItems: List<ResourceItemResponse.ResourceResult>) {
        // selectedIds is left untouched here, so ids of replaced items stay selected.
        items.clear()
        items.addAll(listItems)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // Any non-empty payload, such as the "unSelectItem" sent from the single-select loop, only
        // hides the check icon instead of rebinding the whole row.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            (holder as SummaryViewHolder).hideDone()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_resource_list_item, parent, false)
        return SummaryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as SummaryViewHolder).bind(item)
        // The listener reads items[position] using the position captured at bind time, while item
        // is the object that was bound then.
        holder.itemView.setOnClickListener {
            if (selectedIds.contains(items[position].id)) {
                selectedIds.remove(items[position].id)
                (holder as SummaryViewHolder).hideDone()
            } else {
                selectedIds.add(items[position].id)
                (holder as SummaryViewHolder).showDone()
            }
            // In single-select mode, drop every other selection and refresh its row
            if (!multiSelect) {
                // An explicit iterator lets ids be removed during the walk; because the clicked id
                // is kept, at most that one id remains.
                val iterator = selectedIds.iterator()
                while (iterator.hasNext()) {
                    val id = iterator.next()
                    if (id != item.id) {
                        iterator.remove()
                        // An id that is not among the current items gives -1, so there is no row
                        // to refresh.
                        val index = items.indexOfFirst { data -> data.id == id }
                        if (index >= 0) {
                            notifyItemChanged(index, "unSelectItem")
                        }
                    }
                }
            }
            // Called last, so the callback sees the final selection.
            onItemClicked()
        }
    }

    inner class SummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val leftTopLabel = view.findViewById<TextView>(R.id.leftTopLbl)
        private val leftBottom1Label = view.findViewById<TextView>(R.id.leftBottom1Lbl)
        private val leftBottom2Label = view.findViewById<TextView>(R.id.leftBottom2Lbl)
        private val parentLayout = view.findViewById<LinearLayout>(R.id.parentLayout)
        private val profilePicSection = view.findViewById<View>(R.id.profilePicSection)
        private val timeSlotsText = view.findViewById<TextView>(R.id.time_slots_tv)
        private val doneIcon = view.findViewById<ImageView>(R.id.doneIv)

        fun showDone() {
            doneIcon.visibility = View.VISIBLE
        }

        fun hideDone() {
            // INVISIBLE keeps the icon's space, so the row layout does not shift when it toggles.
            doneIcon.visibility = View.INVISIBLE
        }

        fun bind(item: ResourceItemResponse.ResourceResult) {

            // optJSONObject yields null for a missing key; the resolved value must be a String,
            // since the cast fails otherwise.
            val leftTopValue =
                summaryFields.resolveValue(summaryJson.optJSONObject("leftTopLbl"), item.jsonObjectValue) as String
            leftTopLabel.text = leftTopValue

            val leftBottom1Value =
                summaryFields.resolveValue(summaryJson.optJSONObject("leftBottom1Lbl"), item.jsonObjectValue) as String
            leftBottom1Label.text = leftBottom1Value


            val leftBottom2Value =
                summaryFields.resolveValue(summaryJson.optJSONObject("leftBottom2Lbl"), item.jsonObjectValue) as String
            leftBottom2Label.text = leftBottom2Value

            timeSlotsText.text = ResourceManagementUtil.formatSlotsText(item.slots)

            // The icon is set from selectedIds on every bind, so a recycled holder does not keep
            // another row's state.
            if (getSelectedIds().contains(item.id))
                showDone()
            else
                hideDone()

            DialogUtils.bindProfileSection(profilePicSection, item.jsonObjectValue)
        }
    }
}
