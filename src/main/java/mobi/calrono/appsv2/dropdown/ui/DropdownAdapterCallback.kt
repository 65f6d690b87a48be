/*
 * Gives an adapter items by position and a way to report a selection.
 */
package mobi.calrono.appsv2.dropdown.ui

import mobi.calrono.appsv2.dropdown.models.DropdownListItem

interface DropdownAdapterCallback {
    fun getItem(position: Int): DropdownListItem

    fun onItemSelected(dropdownListItem: DropdownListItem)
}
