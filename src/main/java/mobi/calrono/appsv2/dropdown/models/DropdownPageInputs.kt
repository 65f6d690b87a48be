package mobi.calrono.appsv2.dropdown.models

import org.json.JSONObject

/**
 * Inputs of one dropdown page: the field whose options are listed.
 */
data class DropdownPageInputs(
    val dropdownField: JSONObject
)
