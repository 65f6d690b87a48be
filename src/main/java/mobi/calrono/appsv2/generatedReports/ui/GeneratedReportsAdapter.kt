/*
 * Shows generated reports as rows of names and passes the tapped report to the callback. The owner
 * replaces items wholesale and then notifies the adapter.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData

class GeneratedReportsAdapter(
    val callback: GeneratedReportCallback
) : RecyclerView.Adapter<GeneratedReportsAdapter.ReportViewHolder>() {
    /**
     * Holders look up taps by position in this list, so a newly assigned list needs a notify call
     * before taps can index it correctly.
     */
    var items = arrayListOf<GeneratedReportData>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.generated_report_item, parent, false)
        return ReportViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        holder.bind(items[position])
    }


    inner class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView = itemView.findViewById<TextView>(R.id.name)

        init {
            itemView.setOnClickListener {
                // NO_POSITION means the row is leaving or not yet bound; such a tap is ignored
                // rather than indexing the list with -1.
                val position = absoluteAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    callback.onReportClicked(items[position])
                }
            }
        }

        fun bind(report: GeneratedReportData) {
            nameView.text = report.name
        }

    }

}
