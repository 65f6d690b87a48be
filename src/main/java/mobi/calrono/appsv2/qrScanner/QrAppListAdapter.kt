/*
 * Lists the dropdown items picked for one field, with a clear button on each row. Label texts come
 * from the field's "summary_fields" and are set once per view holder. bind then fills only the
 * per-item values. Clearing a row tells adapterCallback about the item first, then removes it from
 * dataset and animates the removal.
 */
package mobi.calrono.appsv2.qrScanner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.fair_exports.R
import mobi.calrono.appsv2.dropdown.models.DropdownListItem

import org.json.JSONObject

class QrAppListAdapter(
    val field: JSONObject,
    val adapterCallback: ItemRemovedListener
) : RecyclerView.Adapter<QrAppListAdapter.ItemViewHolder>() {
    /**
     * Filled only through addItem and emptied by the clear buttons. The same item can be added
     * twice.
     */
    val dataset = ArrayList<DropdownListItem>()

    fun addItem(item: DropdownListItem) {
        dataset.add(item)
        // Rebinds every row rather than notifying an insert.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    inner class ItemViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        private val titleLabel: TextView = view.findViewById(R.id.lbl1)
        private val clearButton: ImageView = view.findViewById(R.id.clearBtn);
        private val leftTopLabel: TextView = view.findViewById(R.id.leftTopLbl)
        private val leftMiddleLabel: TextView = view.findViewById(R.id.leftBottom1LblVal)
        private val leftBottomLabel: TextView = view.findViewById(R.id.leftBottom2LblVal)
        private val leftBottom1Value: TextView = view.findViewById(R.id.leftBottom1Val)
        private val leftBottom2Value: TextView = view.findViewById(R.id.leftBottom2Val)

        fun bind(item: DropdownListItem) {
            leftTopLabel.text = item.displayItem1
            leftBottom1Value.text = item.displayItem2
            leftBottom2Value.text = item.displayItem3
        }

        /**
         * The labels depend only on the field, not on the row, so they are set when the holder is
         * created. Recycled holders keep them. A missing entry leaves the layout's own text.
         */
        init {
            val fields = field.optJSONObject("summary_fields")

            if (fields != null) {
                // "leftTopLbl" fills the title view (lbl1), while the item's displayItem1 goes to
                // the leftTopLbl view in bind.
                if (fields.optJSONObject("leftTopLbl") != null) {
                    titleLabel.text = fields.optJSONObject("leftTopLbl").optString("lbl")
                }

                if (fields.optJSONObject("leftMiddleLbl") != null) {
                    leftMiddleLabel.text = fields.optJSONObject("leftMiddleLbl").optString("lbl")
                }

                if (fields.optJSONObject("leftBottomLbl") != null) {
                    leftBottomLabel.text = fields.optJSONObject("leftBottomLbl").optString("lbl")
                }
            }

            clearButton.setOnClickListener { view -> onClearClicked(this@QrAppListAdapter, this, view) };
        }

        private fun onClearClicked(
            adapter: QrAppListAdapter,
            holder: ItemViewHolder,
            view: View
        ) {
            // The position is read at click time because earlier removals shift it. NO_POSITION
            // means the holder is no longer bound, so the click is ignored.
            val position = holder.absoluteAdapterPosition
            if (position == RecyclerView.NO_POSITION) return
            // The callback runs before removal so it still gets the item, which dataset would no
            // longer hold after removeAt.
            adapter.adapterCallback.onItemRemoved(adapter.dataset[position])
            adapter.dataset.removeAt(position)
            adapter.notifyItemRemoved(position)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(dataset[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.qr_app_view_list_item, parent, false)

        return ItemViewHolder(itemView)
    }
}
