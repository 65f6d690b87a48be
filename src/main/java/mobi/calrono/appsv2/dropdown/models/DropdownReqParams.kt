package mobi.calrono.appsv2.dropdown.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parameters of one options request. A null seq_id asks for the first page.
 */
class DropdownReqParams {
    var search: String? = null
    var seq_id: String? = null
    var reportId: String? = null
    var filterValues: JSONObject? = null
    var nodes: JSONArray? = null
}
