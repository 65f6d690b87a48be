/*
 * Holds the state of one dropdown page and chooses, during construction, the handler that loads
 * its options. System-sourced fields with display_fields get the user handler, app-sourced fields
 * get the report handler, and all other fields get the API handler. The handler receives this
 * object as both DropdownCallback and DropdownRepo and reports back through postStatus, postError
 * and postItems, which feed the three LiveData fields the UI observes. loadOptions and
 * createApiSelection only forward to that handler.
 */
package mobi.calrono.appsv2.dropdown

import androidx.lifecycle.MutableLiveData

import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.types.ApiDropdownType
import mobi.calrono.appsv2.dropdown.types.UserDropdownType
import mobi.calrono.appsv2.dropdown.types.DropdownType
import mobi.calrono.appsv2.dropdown.types.DropdownTypes
import mobi.calrono.appsv2.dropdown.types.ReportDropdownType
import mobi.calrono.appsv2.dropdown.ui.ApiSelectionCallback
import mobi.calrono.appsv2.dropdown.ui.i.BaseDropdownAdapter

import org.json.JSONObject

/**
 * Dropdown State
 */
class DropdownState(
        private val pageInputs: DropdownPageInputs,
):
        DropdownCallback, DropdownRepo  {

    lateinit var type: DropdownTypes
    private var loading = false
    val itemsById = LinkedHashMap<String, DropdownListItem>()


    // Live report list
    val itemsLiveData = MutableLiveData<ArrayList<DropdownListItem>>()
    // Loading status live data
    val statusLiveData = MutableLiveData<String>()
    // Error live data
    val errorLiveData = MutableLiveData<String>()


    /**
     * Initialised after itemsById and the LiveData fields, so they already exist when a handler is
     * constructed; createTypeHandler also assigns the lateinit type.
     */
    val typeHandler = createTypeHandler()

    private fun createTypeHandler(): DropdownType {
        // The system check runs first and needs a display_fields array, so a system field without
        // one falls through to the API handler.
        val isDropDownSystem = DropdownFieldMatcher.isDropdownSystem(dropdownField) || DropdownFieldMatcher.isMultiSelectSystem(dropdownField)
        if (isDropDownSystem) {
            type = DropdownTypes.USER
            return UserDropdownType(dropdownField, this, this)
        }
        if (DropdownFieldMatcher.isDropdownApp(dropdownField) || DropdownFieldMatcher.isMultiSelectApp(dropdownField)) {
            type = DropdownTypes.APP
            return ReportDropdownType(dropdownField, this, this)
        }
        type = DropdownTypes.API
        return ApiDropdownType(dropdownField, this, this)
    }

    // Set the loading variable
    override fun setLoading(value: Boolean) {
        loading = value
    }

    /**
     * The dropdown field from the page inputs
     */
    override val dropdownField: JSONObject
        get() = this.pageInputs.dropdownField

    override fun postStatus(status: String) {
        // setValue must be called on the main thread and updates observers at once; postError
        // instead uses postValue, which may be called from any thread and delivers later.
        statusLiveData.setValue(status)
    }

    override fun postError(status: String) {
        errorLiveData.postValue(status)
    }

    // Post Items
    override fun postItems(newReports: ArrayList<DropdownListItem>) {
        itemsLiveData.setValue(newReports)
    }

    /**
     * Load options
     */
    fun loadOptions(params: DropdownReqParams?) {
        typeHandler.loadOptions(params)
    }

    fun createApiSelection(apiSelectionCallBack: ApiSelectionCallback): BaseDropdownAdapter {
        return typeHandler.createSelectionView(apiSelectionCallBack)
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun isDropdownType(): Boolean {
        // True only for single-select "dd" fields; multiSelect fields return false.
        return dropdownField.optString("type").equals("dd")
    }
}
