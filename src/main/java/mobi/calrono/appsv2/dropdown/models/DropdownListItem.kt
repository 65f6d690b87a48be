/*
 * One dropdown row: the raw option in value, an id, up to three display strings, plus selection
 * and pagination markers.
 */
package mobi.calrono.appsv2.dropdown.models

import com.google.gson.JsonObject

class DropdownListItem {
    lateinit var id: String
    var name: String? = null
    var color: String? = null
    var image: String? = null
    var displayItem1: String? = null
    var displayItem2: String? = null
    var displayItem3: String? = null
    var selected: Boolean = false
    var pagination: String?=null
    var value: JsonObject? = null
}
