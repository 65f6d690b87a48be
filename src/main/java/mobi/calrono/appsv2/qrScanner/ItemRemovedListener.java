/*
 * Callback that receives a dropdown item removed from a selection list.
 */
package mobi.calrono.appsv2.qrScanner;

import mobi.calrono.appsv2.dropdown.models.DropdownListItem;

public interface ItemRemovedListener {
    void onItemRemoved(DropdownListItem dropdownListItem);
}
