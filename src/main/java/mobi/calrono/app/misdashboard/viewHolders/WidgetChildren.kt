package mobi.calrono.app.misdashboard.viewHolders

import mobi.calrono.app.helpers.JsonUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * The data rows of a table, each carrying the table's headers so it can be drawn on its own.
 */
object WidgetChildren {

    @JvmStatic
    fun childrenOf(table: JSONObject): JSONArray {
        val rows = table.optJSONArray("data") ?: return JSONArray()
        for (i in 0 until rows.length()) {
            JsonUtils.put(rows.optJSONObject(i), "headers", table.optJSONArray("headers"))
        }
        return rows
    }
}
