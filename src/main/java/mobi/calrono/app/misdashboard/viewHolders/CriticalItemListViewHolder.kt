/*
 * Shows one group row as a horizontal strip of cards, each drawn from one JSON widget of the
 * group's "widgets" array. bind replaces the whole array. bindWidget and showDownloading change
 * the array and redraw a single card, so one widget can update on its own. Subclasses change what
 * a card body shows through bindCard, and what type the filter screen receives through type.
 */
package mobi.calrono.app.misdashboard.viewHolders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.misdashboard.WidgetsFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * A group of critical numbers shown side by side, one card per widget with its name, value and a
 * filter button. A card whose widget is marked "downloading" shows progress instead of the value.
 */
open class CriticalItemListViewHolder(itemView: View, fragment: WidgetsFragment) :
    DashboardBaseViewHolder(itemView, fragment) {

    /**
     * Read only when a filter button is tapped, so a subclass's override is the value that is
     * sent.
     */
    open val type = "critical_number"
    val adapter = WidgetCardAdapter()

    init {
        val list = itemView.findViewById<RecyclerView>(R.id.widgetList)
        list.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        list.adapter = adapter
    }

    override fun bind(item: JSONObject) {
        // A group with no "widgets" array shows an empty strip.
        adapter.widgets = item.optJSONArray("widgets") ?: JSONArray()
        adapter.notifyDataSetChanged()
    }

    override fun bindWidget(widget: JSONObject, childPosition: Int) {
        // JSONArray.put at an index replaces that entry, and pads with nulls when the index is
        // past the end. A null entry is drawn as a card with blank text.
        adapter.widgets.put(childPosition, widget)
        adapter.notifyItemChanged(childPosition)
    }

    override fun showDownloading(widgets: JSONArray, childPosition: Int) {
        // The whole array is swapped, but only the card at childPosition is redrawn.
        adapter.widgets = widgets
        adapter.notifyItemChanged(childPosition)
    }

    /**
     * Fills the body of one card below its name.
     */
    open fun bindCard(valueView: TextView, widget: JSONObject) {
        valueView.text = widget.optString("value")
    }

    inner class WidgetCardAdapter : RecyclerView.Adapter<WidgetCardAdapter.CardHolder>() {
        var widgets = JSONArray()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
            return CardHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.dashboard_widget_card, parent, false))
        }

        override fun onBindViewHolder(holder: CardHolder, position: Int) {
            val widget = widgets.optJSONObject(position) ?: JSONObject()
            holder.name.text = widget.optString("name")
            val downloading = widget.optBoolean("downloading")
            holder.progress.visibility = if (downloading) View.VISIBLE else View.GONE
            // INVISIBLE, not GONE, keeps the value's space, so the card keeps its size while
            // progress shows. bindCard still sets the text underneath.
            holder.value.visibility = if (downloading) View.INVISIBLE else View.VISIBLE
            bindCard(holder.value, widget)
            // adapterPosition is read at tap time, so it matches the card's current place in the
            // strip.
            holder.filter.setOnClickListener { openFilter(widget, type, holder.adapterPosition) }
        }

        override fun getItemCount(): Int = widgets.length()

        inner class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.widgetName)
            val value: TextView = view.findViewById(R.id.widgetValue)
            val filter: TextView = view.findViewById(R.id.filterBtn)
            val progress: ProgressBar = view.findViewById(R.id.widgetProgress)
        }
    }
}
