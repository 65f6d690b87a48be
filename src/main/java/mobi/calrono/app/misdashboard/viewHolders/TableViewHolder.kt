package mobi.calrono.app.misdashboard.viewHolders

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.misdashboard.WidgetsFragment
import mobi.calrono.app.misdashboard.adapters.DashboardRecyclerAdapter
import org.json.JSONArray
import org.json.JSONObject

/**
 * The head of a table: its name, sub name and column headers, with a filter button. A
 * "table_summary" row also opens or closes its data rows when tapped.
 */
class TableViewHolder(itemView: View, fragment: WidgetsFragment, private val adapter: DashboardRecyclerAdapter) :
    DashboardBaseViewHolder(itemView, fragment) {

    private val name: TextView = itemView.findViewById(R.id.tableName)
    private val subName: TextView = itemView.findViewById(R.id.tableSubName)
    private val headers: TextView = itemView.findViewById(R.id.tableHeaders)
    private val filter: TextView = itemView.findViewById(R.id.filterBtn)
    private val progress: ProgressBar = itemView.findViewById(R.id.widgetProgress)

    override fun bind(item: JSONObject) {
        name.text = item.optString("name")
        subName.text = item.optString("sub_name")
        headers.text = headerLabels(item.optJSONArray("headers")).joinToString(" | ")
        progress.visibility = if (item.optBoolean("downloading")) View.VISIBLE else View.GONE
        val type = item.optString("type")
        filter.setOnClickListener { openFilter(item, type, -1) }
        if (type == "table_summary") {
            itemView.setOnClickListener { adapter.toggleTable(adapterPosition) }
        } else {
            itemView.setOnClickListener(null)
        }
    }

    companion object {
        /**
         * A header is either the column name or an object with "name" (and "key" for the row
         * field, the name when absent).
         */
        fun headerLabels(headers: JSONArray?): List<String> {
            val labels = ArrayList<String>()
            if (headers == null) return labels
            for (i in 0 until headers.length()) {
                val header = headers.optJSONObject(i)
                labels.add(header?.optString("name") ?: headers.optString(i))
            }
            return labels
        }

        fun headerKeys(headers: JSONArray?): List<String> {
            val keys = ArrayList<String>()
            if (headers == null) return keys
            for (i in 0 until headers.length()) {
                val header = headers.optJSONObject(i)
                keys.add(if (header != null) header.optString("key", header.optString("name")) else headers.optString(i))
            }
            return keys
        }
    }
}
