package mobi.calrono.appsv2.dropdown.ui.i

import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.h.BaseDropdownViewHolder

/**
 * Holds the rows of a dropdown list. items is the same list as dataSet.
 */
abstract class BaseDropdownAdapter : RecyclerView.Adapter<BaseDropdownViewHolder>() {
    val dataSet = ArrayList<DropdownListItem>()

    val items: ArrayList<DropdownListItem>
        get() = dataSet

    abstract fun setItems(dataSet: ArrayList<DropdownListItem>)
}
