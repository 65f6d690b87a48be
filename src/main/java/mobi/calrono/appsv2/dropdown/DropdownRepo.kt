package mobi.calrono.appsv2.dropdown

import org.json.JSONObject

/**
 * Gives a dropdown type the field it loads options for.
 */
interface DropdownRepo {
    val dropdownField: JSONObject

    val field: JSONObject
        get() = dropdownField
}
