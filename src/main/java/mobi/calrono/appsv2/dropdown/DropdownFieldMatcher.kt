package mobi.calrono.appsv2.dropdown

import org.json.JSONObject

/**
 * All checks need exact, case-sensitive matches. optString yields "" for a missing type or source,
 * so such fields never match. The system variants also need display_fields to be a JSON array.
 */
class DropdownFieldMatcher {
    companion object {
        // Check if current field is of a type Dropdown && has a source equals to `app`
        fun isDropdownApp(field: JSONObject) = field.optString("type") == ("dd") && field.optString("source") == ("app")

        // Check if current field is of a type MultiSelect && has a source equals to `app`
        fun isMultiSelectApp(field: JSONObject) = field.optString("type") == ("multiSelect") && field.optString("source") == ("app")

        // Check if current field is of a type Dropdown && has a source equals to `system`
        fun isDropdownSystem(field: JSONObject) = field.optString("type") == ("dd") && field.optString("source") == ("system") && field.optJSONArray("display_fields") != null

        // Check if current field is of a type MultiSelect && has a source equals to `system`
        fun isMultiSelectSystem(field: JSONObject) = field.optString("type") == ("multiSelect") && field.optString("source") == ("system") && field.optJSONArray("display_fields") != null
    }
}
