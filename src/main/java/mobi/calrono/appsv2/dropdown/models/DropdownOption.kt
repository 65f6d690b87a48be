/*
 * Wraps a list of org.json option objects for a dropdown.
 */
package mobi.calrono.appsv2.dropdown.models

import java.util.ArrayList

import org.json.JSONObject

data class DropdownOption(
    var dropdownOptions: ArrayList<JSONObject>
)
