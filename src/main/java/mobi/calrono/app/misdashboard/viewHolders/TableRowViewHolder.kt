package mobi.calrono.app.misdashboard.viewHolders

import android.view.View
import android.widget.TextView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.misdashboard.WidgetsFragment
import org.json.JSONObject

/**
 * One data row of a table: its values in the order of the headers it carries.
 */
class TableRowViewHolder(itemView: View, fragment: WidgetsFragment) :
    DashboardBaseViewHolder(itemView, fragment) {

    private val cells: TextView = itemView.findViewById(R.id.rowText)

    override fun bind(item: JSONObject) {
        cells.text = TableViewHolder.headerKeys(item.optJSONArray("headers"))
            .joinToString(" | ") { item.optString(it) }
    }
}
