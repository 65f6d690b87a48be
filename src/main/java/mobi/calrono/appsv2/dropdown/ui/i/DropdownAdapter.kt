/*
 * Adapter for the plain dropdown list. It inflates dd_api_list_item for every row and wraps it in
 * a SimpleDropdownViewHolder. It hands itself to each holder as the DropdownAdapterCallback, so
 * holders read and mutate items through getItem. Selections are forwarded unchanged to the
 * ApiSelectionCallback given at construction.
 */
package mobi.calrono.appsv2.dropdown.ui.i

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import mobi.calrono.app.fair_exports.R
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.ApiSelectionCallback
import mobi.calrono.appsv2.dropdown.ui.DropdownAdapterCallback
import mobi.calrono.appsv2.dropdown.ui.h.BaseDropdownViewHolder
import mobi.calrono.appsv2.dropdown.ui.h.SimpleDropdownViewHolder

class DropdownAdapter(private val callBack: ApiSelectionCallback): BaseDropdownAdapter(), DropdownAdapterCallback {

    override fun onItemSelected(dropdownListItem: DropdownListItem) {
        callBack.onItemSelected(dropdownListItem)
    }

    /**
     * Items are appended to the existing list rather than replacing it. Calling this twice with
     * the same three items yields six rows. The whole list is then redrawn.
     */
    override fun setItems(dataSet: ArrayList<DropdownListItem>) {
        this.dataSet.addAll(dataSet)

        notifyDataSetChanged()
    }

    override fun getItem(position: Int): DropdownListItem {
        // The inherited list is cast on every read. Any entry that is not a DropdownListItem
        // throws ClassCastException here.
        return dataSet[position] as DropdownListItem
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: BaseDropdownViewHolder, position: Int) {
        holder.bind(dataSet[position] as DropdownListItem)
    }

    /**
     * viewType is ignored, so every row uses the same layout and holder type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseDropdownViewHolder {

        val view: View = LayoutInflater.from(parent.context).inflate( R.layout.dd_api_list_item, parent,false)
        val viewHolder = SimpleDropdownViewHolder(view, this)

        return viewHolder
    }

}
