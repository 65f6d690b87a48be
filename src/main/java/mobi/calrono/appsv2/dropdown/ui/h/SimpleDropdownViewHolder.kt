/*
 * Shows a text-only dropdown row with three lines and a checkbox. Clicks on the row toggle the
 * item through the base holder and then sync the checkbox from the item.
 */
package mobi.calrono.appsv2.dropdown.ui.h

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.DropdownAdapterCallback

class SimpleDropdownViewHolder(view: View, viewHolderReqCallBack: DropdownAdapterCallback): BaseDropdownViewHolder(view, viewHolderReqCallBack) {

    private val text1View = itemView.findViewById<TextView>(R.id.value1)
    private val text2View = itemView.findViewById<TextView>(R.id.value2)
    private val text3View = itemView.findViewById<TextView>(R.id.value3)
    private val checkBox = itemView.findViewById<CheckBox>(R.id.chk)

    init {
        // Only the row view gets a listener here. After toggling, the checkbox is set from the
        // item's flag, not flipped locally.
        itemView.setOnClickListener(View.OnClickListener {
            toggleSelection()
            checkBox.isChecked = getCallback().getItem(adapterPosition).selected
        })
    }


    override fun bind(item: DropdownListItem?) {
        text1View.text = item?.displayItem1
        text2View.text = item?.displayItem2
        text3View.text = item?.displayItem3
        // A null item throws here through the !!, so the adapter must always pass an existing
        // item.
        checkBox.isChecked = item?.selected!!
    }

}
