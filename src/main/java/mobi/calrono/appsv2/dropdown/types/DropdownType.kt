/*
 * Common contract for dropdown sources. Each subtype fetches options into the shared
 * DropdownCallback, supplies the adapter that displays them, and turns one chosen row, or an
 * ordered map of chosen rows, into a result Intent. The field JSON and the callback are fixed when
 * the object is built.
 */
package mobi.calrono.appsv2.dropdown.types

import android.content.Intent

import mobi.calrono.appsv2.dropdown.DropdownCallback
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.ApiSelectionCallback
import mobi.calrono.appsv2.dropdown.ui.i.BaseDropdownAdapter

import org.json.JSONObject

abstract class DropdownType(
    val dropdownField: JSONObject,
    callback: DropdownCallback
) {

    /**
     * Subtypes can read the callback, but only this class can reassign it.
     */
    var callback: DropdownCallback = callback
        private set

    abstract fun loadOptions(params: DropdownReqParams?)

    abstract fun createSelectionView(
        apiSelectionCallBack: ApiSelectionCallback
    ): BaseDropdownAdapter

    abstract fun buildSelectionIntent(
        dropdownListItem: java.util.LinkedHashMap<String, DropdownListItem>
    ): Intent

    abstract fun buildItemIntent(dropdownListItem: DropdownListItem): Intent

}
