/*
 * Shared base for dropdown rows. Subclasses override bind to fill their views. toggleSelection
 * flips the selected flag of the item at this holder's adapter position through the adapter
 * callback, then reports that item through onItemSelected.
 */
package mobi.calrono.appsv2.dropdown.ui.h

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.DropdownAdapterCallback

open class BaseDropdownViewHolder(view: View, viewHolderRequestCallBack: DropdownAdapterCallback): RecyclerView.ViewHolder(view) {
    private val callback: DropdownAdapterCallback = viewHolderRequestCallBack

    fun getCallback(): DropdownAdapterCallback {
        return this.callback
    }

    open fun bind(item: DropdownListItem?) {}

    fun toggleSelection() {
        // The item is mutated in place, so the adapter's list and any later bind see the new
        // value.
        callback.getItem(adapterPosition).selected = !callback.getItem(adapterPosition).selected
        callback.onItemSelected(callback.getItem(adapterPosition))
    }
}
