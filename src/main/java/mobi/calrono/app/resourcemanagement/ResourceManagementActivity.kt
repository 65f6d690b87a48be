/*
 * Runs a resource booking flow: it reads the schema, report and page data from intent extras into
 * a view model, resolves schema values that depend on report fields, and keeps only the visible
 * mappings. It then shows either a booking cart or a slot picker. The picker reports back through
 * onSlotsSelected, which builds the booking payload and swaps in a ResourceFragment in place of
 * the whole back stack. Back presses go to the topmost fragment's release, and execute asks for
 * confirmation before closing.
 */
package mobi.calrono.app.resourcemanagement

import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import java.time.LocalDate
import java.time.LocalTime
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.resourcemanagement.ui.BookingCartFragment
import mobi.calrono.app.resourcemanagement.ui.ResourceFragment
import mobi.calrono.app.resourcemanagement.ui.SlotSelectionFragment
import mobi.calrono.appsv2.VisibilityEvaluator
import mobi.calrono.appsv2.FieldValueResolver
import mobi.calrono.appsv2.fieldviews.FieldViewHolder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the callback target for the slot picker, calendar, cart and resource fragments, so each
 * screen change passes through this activity.
 */
class ResourceManagementActivity : BaseActivity(), SlotSelectionFragment.SlotSelectionListener,
    ResourceFragment.CalendarListener, BookingCartFragment.SlotResetListener, ResourceCallback {

    /**
     * Set first in onCreate; every other method reads its schema, report, page and resource data.
     */
    private lateinit var viewModel: ResourceManagementViewModel
    /**
     * Parsed from appSchemaJson by Gson, then changed in place by applyDependentFields, so
     * fragments created later receive the resolved field and slot values.
     */
    private lateinit var appSchema: ResourceManagementAppSchema

    override fun getScreenName(): String {
        return ""
    }

    /**
     * Drops mappings flagged deleted. A mapping with visibilitySettings true and a non-empty
     * visibilityConditions array is kept only if isMappingVisible passes; any other mapping is
     * kept as is. For example, three mappings (one deleted, one whose conditions give hidden, one
     * plain) yield a list of one. A null or empty array yields an empty list.
     */
    private fun filterMappings(
        mappings: JSONArray?,
        reportJson: JSONObject,
        resources: List<JSONObject>
    ): ArrayList<JSONObject> {
        val filteredList = ArrayList<JSONObject>()
        if (mappings != null && mappings.length() > 0) {
            for (i in 0 until mappings.length()) {
                if (!mappings.optJSONObject(i).optBoolean("deleted", false)) {
                    if (mappings.optJSONObject(i).optBoolean("visibilitySettings") && mappings
                            .optJSONObject(i).optJSONArray("visibilityConditions") != null && mappings
                            .optJSONObject(i).optJSONArray("visibilityConditions").length() > 0
                    ) {
                        if (isMappingVisible(
                                mappings.optJSONObject(i), reportJson,
                                resources
                            )
                        ) filteredList.add(mappings.optJSONObject(i))
                    } else {
                        filteredList.add(mappings.optJSONObject(i))
                    }
                }
            }
        }
        return filteredList
    }

    // The last condition that is either the default or satisfied decides visibility.
    private fun isMappingVisible(
        mappingJson: JSONObject,
        reportJson: JSONObject,
        resources: List<JSONObject>
    ): Boolean {
        var isMappingVisible = false
        val conditions = mappingJson.optJSONArray("visibilityConditions")
        // Conditions are checked against the report, the current page's fields and accountId.
        val visibilityEvaluator: VisibilityEvaluator = VisibilityEvaluator(
            reportJson, resources,
            accountId
        )
        var defaultData: JSONObject? = null
        // Conditions are walked in order, and each later match overwrites an earlier one. So
        // [default show=false, met show=true] is visible, while [met show=true, default
        // show=false] is hidden because the default comes last.
        for (i in 0 until conditions.length()) {
            val condition = conditions.optJSONObject(i)
            if (condition.optString("fieldType") == "default" || visibilityEvaluator.isConditionMet(condition)) {
                defaultData = condition
            }
        }
        // If nothing matched and there is no default, the mapping stays hidden.
        if (defaultData != null && defaultData.optBoolean("show")) {
            isMappingVisible = true
        }
        return isMappingVisible
    }

    // Back presses are handed to the topmost fragment.
    private fun handleBackPress() {
        // super.onBackPressed is not called, so only the fragment's release reacts to back. The
        // cast requires the top fragment to implement ResourceReleasable.
        val currentFragment = supportFragmentManager.fragments.last()
        (currentFragment as ResourceReleasable).release()
    }

    private fun showSlotSelection(
        highlightSlots: Boolean, selectedDate: LocalDate?, selectedTimes: ArrayList<LocalTime>?
    ) {
        val fragment = SlotSelectionFragment.newInstance(
            appSchema,
            highlightSlots, selectedDate, selectedTimes
        )
        // Added on top of the current fragment and pushed to the back stack, so the screen below
        // stays in place under the picker.
        supportFragmentManager.beginTransaction().add(R.id.container, fragment)
            .addToBackStack(null).commit()
    }

    override fun onSlotsSelected(
        bookingSlots: JSONObject,
        selectedDate: LocalDate,
        selectedSlots: List<LocalTime>
    ) {
        // Clears stored page state from index 0 before the new date and times are recorded.
        viewModel.clearPagesFrom(0)
        viewModel.date = selectedDate
        // An empty selection is stored as null, and onCalendarClick passes that null back to the
        // picker.
        if (selectedSlots.isNotEmpty()) {
            viewModel.times = ArrayList(selectedSlots)
        } else {
            viewModel.times = null
        }
        // Only the first visible mapping is used to build the payload.
        val resource = viewModel.resources[0]
        if (resource.optJSONArray("conditions") != null) {
            // With conditions present, the util fills the booking condition from the converted
            // page, the report and the schema _id.
            ResourceManagementUtil.buildBookingCondition(
                bookingSlots,
                resource,
                viewModel.convertedCurrentPage,
                viewModel.report,
                viewModel.appSchemaJson.optString("_id")
            )
        } else {
            // Without conditions, the report, conditions and reportId keys are removed from the
            // payload.
            bookingSlots.remove("report")
            bookingSlots.remove("conditions")
            bookingSlots.remove("reportId")
        }
        // The mapping pair becomes the single entry of custom_nodes; a pair (k, v) gives {"k": v}.
        val mPair = ResourceManagementUtil.getMappingPair(resource)
        val mappingKey = mPair.first
        val mappingValue = mPair.second
        val objectCustomFields = JSONObject()
        objectCustomFields.put(mappingKey, mappingValue)
        bookingSlots.put("custom_nodes", objectCustomFields)
        showResourceFragment(bookingSlots)
    }

    override fun onCalendarClick() {
        // Reopens the picker on the earlier date and times, without slot highlighting.
        showSlotSelection(false, viewModel.date, viewModel.times)
    }

    override fun resetTimeSlots(selectedDate: LocalDate?, selectedTimes: ArrayList<LocalTime>?) {
        showSlotSelection(false, selectedDate, selectedTimes)
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.resource_management_activity)
        viewModel =
            ViewModelProvider(this)[ResourceManagementViewModel::class.java]
        // The extras are the schema (field), the report (workingCopy), the current page (node) and
        // its converted form (convertedNode). They must be loaded before validateDependentData and
        // applyDependentFields, which read them.
        viewModel.appSchemaJson = JsonUtils.prepareJsonObject(intent.getStringExtra("field"))
        viewModel.report = JsonUtils.prepareJsonObject(intent.getStringExtra("workingCopy"))
        viewModel.currentPage = JsonUtils.toList(JsonUtils.prepareJsonArray(intent.getStringExtra("node")))
        viewModel.convertedCurrentPage = JsonUtils.toList(
            JsonUtils.prepareJsonArray(intent.getStringExtra(
                "convertedNode"
            ))
        )
        val gson = Gson()
        appSchema = gson.fromJson(viewModel.appSchemaJson.toString(), ResourceManagementAppSchema::class.java)
        // Dependent values are applied only when every required dependent field has a value.
        if (validateDependentData(viewModel.report)) {
            applyDependentFields(appSchema, viewModel.report)
        }
        val mappings = viewModel.appSchemaJson
            .optJSONArray("mappings")
        viewModel.resources = filterMappings(mappings, viewModel.report, viewModel.currentPage)
        // Page slots are sized to the number of visible mappings.
        viewModel.initPageSlots(viewModel.resources.size)
        if (viewModel.resources!!.size == 0) {
            Toast.makeText(this, R.string.no_visible_mapping, Toast.LENGTH_SHORT).show()
            finish()
        }
        setStatusColor(ContextCompat.getColor(applicationContext, R.color.pure_white))
        // Fragments are only created on a fresh start; after recreation the fragment manager
        // restores them.
        if (savedInstanceState == null && intent.getBooleanExtra("is_cart_screen", false)) {
            // The cart path takes its data from the cart_data extra and replaces the container
            // directly, with no back stack entry.
            val data = JSONObject(intent.getStringExtra("cart_data")!!)
            supportFragmentManager.beginTransaction().replace(
                R.id.container, BookingCartFragment.newInstance(data, true)
            ).commit()
        } else if (savedInstanceState == null) {
            // The toast is only a notice; the picker opens with highlighting in either case.
            if (appSchema.defaultViewType != "calendar") {
                Toast.makeText(this, "defaultViewType not calender", Toast.LENGTH_SHORT).show()
            }
            showSlotSelection(true, null, null)
        }
    }

    /**
     * Called through ResourceCallback. OK closes the whole activity, and Cancel only dismisses the
     * dialog.
     */
    override fun execute() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
            onResetConfirmed(
                dialog
            )
        }
        dialogBuilder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
            onResetCancelled(
                dialog
            )
        }
        dialogBuilder.setMessage(R.string.dialog_resource_reset)
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    private fun onResetConfirmed(dialog: DialogInterface) {
        dialog.dismiss()
        finish()
    }

    private fun onResetCancelled(dialog: DialogInterface) {
        dialog.dismiss()
    }

    private fun showResourceFragment(bulkData: JSONObject) {
        // Popping with a null name and INCLUSIVE clears every back stack entry, so back from the
        // resource screen does not return to the picker.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(
            R.id.container,
            ResourceFragment.newInstance(0, bulkData.toString())
        ).commit()
    }

    /**
     * Resolves each required dependentData field against the report and the current page. At the
     * first value that is null or blank after trimming, it shows that field's label, finishes the
     * activity and returns false. With no dependentData it returns true.
     */
    private fun validateDependentData(reportJson: JSONObject): Boolean {
        val dependentData = viewModel.appSchemaJson.optJSONArray("dependentData")
        if (dependentData != null && dependentData.length() > 0) {
            val fieldValueResolver = FieldValueResolver("field_copy", viewModel.currentPage)
            for (i in 0 until dependentData.length()) {
                val requiredDependentData = dependentData.optJSONObject(i)
                if (requiredDependentData.optBoolean("required")) {
                    val field = requiredDependentData.optJSONObject("field")
                    val resolvedValue = fieldValueResolver.resolve(field, reportJson)
                    val fieldName = FieldViewHolder.resolveLabel(field)
                    if (resolvedValue == null || resolvedValue.toString().trim() == "") {
                        Toast.makeText(
                            this,
                            getString(R.string.dependent_fields_fill, fieldName),
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * For a field whose type is "field", value holds field JSON. It is resolved against the
     * report, and the field's type and value are replaced by the resolved type and the trimmed
     * value. A blank result closes the activity.
     */
    private fun applyDependentFields(schema: ResourceManagementAppSchema, report: JSONObject) {
        if (schema.field!!.type == "field") {
            val name = FieldViewHolder.resolveLabel(JSONObject(schema.field!!.value))
            val type = FieldViewHolder.resolveType(JSONObject(schema.field!!.value))
            val fieldValueResolver = FieldValueResolver("field_copy", viewModel.currentPage)
            val fieldValue = fieldValueResolver.resolve(JSONObject(schema.field!!.value), report)
            schema.field!!.type = type
            schema.field!!.value = (fieldValue?.toString()?.trim()?.toString())
            if (schema.field!!.value == null || schema.field!!.value!!.isBlank()) {
                Toast.makeText(this, getString(R.string.dependent_fields_fill, name), Toast.LENGTH_SHORT).show()
                finish()
                return
            }
        }
        val slotsVal = schema.slot
        // A slot of type "field" is resolved the same way. An empty result closes with a config
        // error, and "0" closes with an invalid duration message.
        if (slotsVal != null && slotsVal.type == "field") {
            val fieldValueResolver = FieldValueResolver("field_copy", viewModel.currentPage)
            val sloValue = fieldValueResolver.resolve(JSONObject(slotsVal.value), report)
            slotsVal.value = sloValue?.toString()?.trim()
            val checkTime = slotsVal.value.isNullOrEmpty()
            if (checkTime) {
                Toast.makeText(this, R.string.app_config_wrong, Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            if (slotsVal.value == "0") {
                Toast.makeText(
                    this,
                    getString(R.string.duration_invalid, 0),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return
            }
        }

        // Runs for every slot, including one that is null or not of type "field". A missing or
        // empty value, or a value of "0", closes the activity.
        if (slotsVal?.value.isNullOrEmpty()) {
            Toast.makeText(this, R.string.dependent_fields_fill_unkwn, Toast.LENGTH_SHORT).show()
            finish()
        } else if (slotsVal?.value == "0") {
            Toast.makeText(
                this,
                getString(R.string.duration_invalid, 0),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }
}
