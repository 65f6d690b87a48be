/*
 * Lets a dropdown list report the one item the user picked.
 */
package mobi.calrono.appsv2.dropdown.ui

import mobi.calrono.appsv2.dropdown.models.DropdownListItem

interface ApiSelectionCallback {
    fun onItemSelected(dropdownListItem: DropdownListItem)
}
