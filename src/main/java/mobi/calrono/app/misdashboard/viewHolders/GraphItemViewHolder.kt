/*
 * Draws each graph in a group as a text card that lists its points. It reuses the critical-number
 * strip, its single-card updates and its filter button.
 */
package mobi.calrono.app.misdashboard.viewHolders

import android.view.View
import android.widget.TextView
import mobi.calrono.app.misdashboard.WidgetsFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * A group of graphs, one card per graph. Each card lists the graph's points as "label: value"
 * lines.
 */
class GraphItemViewHolder(itemView: View, fragment: WidgetsFragment) :
    CriticalItemListViewHolder(itemView, fragment) {

    override val type = "graph"

    override fun bindCard(valueView: TextView, widget: JSONObject) {
        val points = widget.optJSONArray("data") ?: JSONArray()
        val lines = StringBuilder()
        for (i in 0 until points.length()) {
            val point = points.optJSONObject(i) ?: continue
            // Lines are joined by newlines, and points that are not objects are skipped. A missing
            // label falls back to "name". E.g. [{label:"a",value:5},{name:"b",value:7}] gives "a:
            // 5\nb: 7".
            if (lines.isNotEmpty()) lines.append("\n")
            lines.append(point.optString("label", point.optString("name")))
                .append(": ").append(point.optString("value"))
        }
        valueView.text = lines
    }

    fun refreshGraph(childPosition: Int) {
        adapter.notifyItemChanged(childPosition)
    }
}
