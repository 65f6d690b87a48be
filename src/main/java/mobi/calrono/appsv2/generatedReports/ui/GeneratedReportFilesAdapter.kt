/*
 * Lists a report's files and turns each row tap into an action chosen by the file's state string.
 * A file that is downloading ignores taps, a file that finished is handed to the callback to open,
 * and any other state starts a download. Starting a download marks the item in the shared items
 * list and asks the callback to fetch its export_link under a built file name. It then rebinds the
 * row so bind can show the progress bar.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.FileUtils
import mobi.calrono.appsv2.files.FileDownloadStatus
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportFilesData

class GeneratedReportFilesAdapter(val callback: GeneratedFilesCallback) :
    RecyclerView.Adapter<GeneratedReportFilesAdapter.FileViewHolder>() {
    /**
     * The owner replaces this list; holders index it by adapter position, so it must match what
     * the RecyclerView was last notified about.
     */
    var items = arrayListOf<GeneratedReportFilesData>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.generated_report_files_item, parent, false)
        return FileViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        holder.bind(items[position])
    }


    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView = itemView.findViewById<ImageView>(R.id.image)
        private val nameView = itemView.findViewById<TextView>(R.id.name)
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.progress)
        private val downloadButton = itemView.findViewById<ImageView>(R.id.downloadBtn)

        init {
            itemView.setOnClickListener {
                // Drops taps on rows that are being removed or not yet laid out, which would
                // otherwise index the list at -1.
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                when {
                    items[absoluteAdapterPosition].state == FileDownloadStatus.downloadingStatus -> {
                    }
                    items[absoluteAdapterPosition].state == FileDownloadStatus.successStatus -> {
                        callback.openReport(items[absoluteAdapterPosition])
                    }
                    else -> {
                        startDownload()
                    }
                }
            }

            downloadButton.setOnClickListener {
                startDownload()
            }
        }

        private fun startDownload() {
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return
            items[absoluteAdapterPosition].state = "downloading"
            // The saved name joins name and extension, e.g. name report with extension pdf gives
            // report.pdf.
            callback.downloadFile(
                items[absoluteAdapterPosition].export_link,
                items[absoluteAdapterPosition].name + "." + items[absoluteAdapterPosition].extension
            )
            // Rebinds only this row so bind reflects the state just written.
            notifyItemChanged(absoluteAdapterPosition)
        }

        /**
         * Downloading shows only the progress bar, success hides both views, and any other state,
         * including the empty default, shows the download button.
         */
        fun bind(report: GeneratedReportFilesData) {
            nameView.text = report.name

            if (report.state == FileDownloadStatus.downloadingStatus) {
                progressBar.visibility = View.VISIBLE
                downloadButton.visibility = View.GONE
            } else if (report.state == FileDownloadStatus.successStatus) {
                progressBar.visibility = View.GONE
                downloadButton.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
                downloadButton.visibility = View.VISIBLE
            }

            iconView.setImageResource(FileUtils.getFileIcon(report.extension))
        }

    }

}
