/*
 * Holds the dropdown screen's state across configuration changes. It keeps a DropdownState that
 * owns the items, the status and the selection, plus request parameters that are reused for every
 * page fetch. Most methods forward to that state or to its type handler.
 */
package mobi.calrono.appsv2.dropdown.ui

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import mobi.calrono.appsv2.dropdown.DropdownState
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.i.BaseDropdownAdapter
import org.json.JSONObject

class DropdownViewModel(dropdownPageInputs: DropdownPageInputs) : ViewModel() {

    val repository = DropdownState(dropdownPageInputs)
    /**
     * search and seq_id persist here between fetches, and the activity edits them before each
     * fetchPage call.
     */
    var reqParams: DropdownReqParams = DropdownReqParams()

    val networkState: MutableLiveData<String>
        get() = repository.statusLiveData

    val itemsLiveData: MutableLiveData<ArrayList<DropdownListItem>>
        get() = repository.itemsLiveData

    fun fetchPage() {
        repository.loadOptions(reqParams)
    }

    fun getDropdownJson(): JSONObject {
        return repository.dropdownField
    }

    fun isMultiSelect(): Boolean {
        return repository.isDropdownType()
    }

    /**
     * Only the exact status "loading" counts as busy; null or any other status counts as idle.
     */
    fun isLoading(): Boolean {
        return "loading" == networkState.value
    }

    fun hasNoSelection(): Boolean {
        return repository.itemsById.isEmpty()
    }

    fun createAdapter(callback: ApiSelectionCallback): BaseDropdownAdapter {
        return repository.createApiSelection(callback)
    }

    fun buildResultIntent(): Intent {
        return repository.typeHandler.buildSelectionIntent(repository.itemsById)
    }

    fun buildSingleResultIntent(dropdownListItem: DropdownListItem): Intent {
        return repository.typeHandler.buildItemIntent(dropdownListItem)
    }

    /**
     * The selection is keyed by item id, so tapping the same item twice removes it, and an item
     * with a null id throws.
     */
    fun toggleSelection(dropdownListItem: DropdownListItem) {
        val id = dropdownListItem.id!!;
        if (repository.itemsById.containsKey(id)) {
            repository.itemsById.remove(id)
        } else {
            repository.itemsById.put(id, dropdownListItem)
        }
    }
}
