package mobi.calrono.app.misdashboard.viewHolders

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.misdashboard.DashboardFilterActivity
import mobi.calrono.app.misdashboard.WidgetsFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * One row of a dashboard page. Grouped rows (critical numbers, graphs) redraw a single child with
 * bindWidget and mark one as loading with showDownloading; the others only bind whole rows.
 */
abstract class DashboardBaseViewHolder(itemView: View, val fragment: WidgetsFragment) :
    RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: JSONObject)

    open fun bindWidget(widget: JSONObject, childPosition: Int) {}

    open fun showDownloading(widgets: JSONArray, childPosition: Int) {}

    /**
     * Opens the filter screen for a widget; its result comes back to the fragment under request
     * code 23 with the same type and positions.
     */
    fun openFilter(widget: JSONObject, type: String, childPosition: Int) {
        val intent = Intent(fragment.context, DashboardFilterActivity::class.java)
        intent.putExtra("appData", widget.toString())
        intent.putExtra("type", type)
        intent.putExtra("viewHolderPosition", adapterPosition)
        intent.putExtra("position", childPosition)
        if (widget.optBoolean("filter_applied") && widget.optJSONObject("filter") != null) {
            intent.putExtra("data", widget.optJSONObject("filter").toString())
        }
        fragment.startActivityForResult(intent, 23)
    }
}
