/*
 * Keeps a dashboard page as a flat list of JSON rows and picks a holder for each row by its
 * "type". Table heads get this adapter, so a tap can call toggleTable. Opening a table_summary
 * splices its data rows into items right below it and records them in expansionMap. WidgetChildren
 * first copies the table's headers into each of those rows. Closing the summary removes the rows
 * again. Every open summary is keyed by a position, so each splice shifts the keys after it, and
 * snapshot is recopied from items after each change. setItems drops all of this and starts from a
 * new array.
 */
package mobi.calrono.app.misdashboard.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.misdashboard.DashboardJsonHelper
import mobi.calrono.app.misdashboard.WidgetsFragment
import mobi.calrono.app.misdashboard.viewHolders.CriticalItemListViewHolder
import mobi.calrono.app.misdashboard.viewHolders.DashboardBaseViewHolder
import mobi.calrono.app.misdashboard.viewHolders.GraphItemViewHolder
import mobi.calrono.app.misdashboard.viewHolders.TableRowViewHolder
import mobi.calrono.app.misdashboard.viewHolders.TableViewHolder
import mobi.calrono.app.misdashboard.viewHolders.WidgetChildren
import org.json.JSONArray
import org.json.JSONObject

/**
 * The rows of one dashboard page, by "type": critical_number and graph groups, table and
 * table_summary heads, and table data rows (no type). expansionMap holds, for each opened
 * table_summary, its first data row's position and how many data rows are shown.
 */
class DashboardRecyclerAdapter(items: JSONArray, private val fragment: WidgetsFragment) :
    RecyclerView.Adapter<DashboardBaseViewHolder>() {

    var items: ArrayList<JSONObject> = DashboardJsonHelper.toJsonObjectList(items)
    var snapshot: ArrayList<JSONObject> = DashboardJsonHelper.copyList(this.items)
    val expansionMap = HashMap<Int, Int>()

    fun setItems(items: JSONArray) {
        this.items = DashboardJsonHelper.toJsonObjectList(items)
        snapshot = DashboardJsonHelper.copyList(this.items)
        // The old keys point at positions in the previous list, so they are dropped. No change
        // notice is sent here.
        expansionMap.clear()
    }

    fun notifyExpansion(position: Int, count: Int, action: String) {
        // Any action other than "expand" is treated as a removal.
        if (action == "expand") {
            notifyItemRangeInserted(position, count)
        } else {
            notifyItemRangeRemoved(position, count)
        }
    }

    private fun shiftExpansionKeys(after: Int, delta: Int) {
        // Only keys strictly after the toggled summary move. All of them are taken out before any
        // is put back, so a moved key cannot overwrite one that has not moved yet. E.g. keys {4,
        // 10}, after 3 with delta 5, become {9, 15}.
        val moved = expansionMap.filterKeys { it > after }
        moved.keys.forEach { expansionMap.remove(it) }
        moved.forEach { (key, count) -> expansionMap[key + delta] = count }
    }

    /**
     * Opens the data rows of the table_summary at position below it, or closes them when open.
     */
    fun toggleTable(position: Int) {
        // adapterPosition is -1 (RecyclerView.NO_POSITION) when the holder has no current
        // position, so the tap is ignored.
        if (position < 0) return
        val summary = items[position]
        val childPosition = position + 1
        val shown = expansionMap[childPosition]
        if (shown != null) {
            for (i in 0 until shown) {
                items.removeAt(childPosition)
            }
            expansionMap.remove(childPosition)
            // The summary's own key is removed before shifting, since childPosition is greater
            // than position and would otherwise be moved too. E.g. a summary at 3 has 4 rows open
            // and another summary is open at 10: rows 4 to 7 go, and key 10 becomes 6.
            shiftExpansionKeys(position, -shown)
            summary.remove("expanded")
            notifyExpansion(childPosition, shown, "collapse")
        } else {
            val rows = WidgetChildren.childrenOf(summary)
            for (i in 0 until rows.length()) {
                items.add(childPosition + i, rows.optJSONObject(i))
            }
            // Shifting runs before the new key is put, for the same reason: otherwise the new key
            // would be moved by its own row count.
            shiftExpansionKeys(position, rows.length())
            expansionMap[childPosition] = rows.length()
            summary.put("expanded", true)
            notifyExpansion(childPosition, rows.length(), "expand")
        }
        snapshot = DashboardJsonHelper.copyList(items)
    }

    override fun getItemViewType(position: Int): Int {
        // A missing "type" reads as "". Data rows carry no type, so they fall to TYPE_ROW.
        return when (items[position].optString("type")) {
            "critical_number" -> TYPE_CRITICAL
            "graph" -> TYPE_GRAPH
            "table", "table_summary" -> TYPE_TABLE
            else -> TYPE_ROW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardBaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Critical-number and graph groups share one layout. The graph holder differs only in
            // how a card body is drawn.
            TYPE_CRITICAL -> CriticalItemListViewHolder(
                inflater.inflate(R.layout.dashboard_widget_list, parent, false), fragment)
            TYPE_GRAPH -> GraphItemViewHolder(
                inflater.inflate(R.layout.dashboard_widget_list, parent, false), fragment)
            TYPE_TABLE -> TableViewHolder(
                inflater.inflate(R.layout.dashboard_table_item, parent, false), fragment, this)
            else -> TableRowViewHolder(
                inflater.inflate(R.layout.dashboard_table_row, parent, false), fragment)
        }
    }

    override fun onBindViewHolder(holder: DashboardBaseViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    companion object {
        const val TYPE_CRITICAL = 1
        const val TYPE_GRAPH = 2
        const val TYPE_TABLE = 3
        const val TYPE_ROW = 4
    }
}
