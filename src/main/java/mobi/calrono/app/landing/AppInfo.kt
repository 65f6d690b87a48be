/*
 * Holds one app's details for display; name is lateinit and must be assigned before it is read.
 */
package mobi.calrono.app.landing

import org.json.JSONArray

class AppInfo {
    lateinit var name: String
    var description: String? = null
    var categories: JSONArray? = null
    var media: JSONArray? = null
    var icon:String? = null
}
