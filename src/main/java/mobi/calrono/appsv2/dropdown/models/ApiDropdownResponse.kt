/*
 * Response of the dropdown options call: option objects, success flag, error text.
 */
package mobi.calrono.appsv2.dropdown.models

import com.google.gson.JsonObject

import java.util.ArrayList

data class ApiDropdownResponse(
    var options: ArrayList<JsonObject>,
    var success: Boolean,
    var error: String
)
