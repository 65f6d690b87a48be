/*
 * Shows an app's generated reports. On creation it reads the app id argument and starts a
 * repository fetch. Its view observes the repository's reports and loading state to fill the list,
 * the empty image and the progress bar. Tapping a report opens the files screen with that report's
 * id and name.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.appsv2.generatedReports.GeneratedAppReportsRepo
import mobi.calrono.appsv2.generatedReports.GeneratedReportsRequest
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData

class GeneratedReportsFragment : Fragment(), GeneratedReportCallback {
    private lateinit var appId: String
    lateinit var repo: GeneratedAppReportsRepo

    companion object {
        /**
         * Use this factory: onCreate requires the appId argument and throws at !! when it is
         * absent.
         */
        fun newInstance(appId: String): GeneratedReportsFragment {
            val fragment = GeneratedReportsFragment()
            val args = Bundle()
            args.putString("appId", appId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appId = arguments?.getString("appId")!!

        // The fetch starts once per fragment instance rather than per view, and the view-scoped
        // observers attached later pick up its results.
        repo = GeneratedAppReportsRepo()

        repo.getReports(GeneratedReportsRequest(appId))

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_generated_app_reports, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        val emptyImage = view.findViewById<ImageView>(R.id.emptyImage)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress)


        val adapter = GeneratedReportsAdapter(this)
        recyclerView.adapter = adapter

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed and
        // re-adds them on the next onCreateView.
        repo.reports.observe(viewLifecycleOwner) {
            bindList(adapter, emptyImage, it)
        }

        repo.loadingState.observe(viewLifecycleOwner) {
            bindLoading(progressBar, it)
        }

        return view
    }

    private fun bindList(adapter: GeneratedReportsAdapter, view: ImageView, list: ArrayList<GeneratedReportData>) {
        adapter.items = list
        adapter.notifyDataSetChanged()
        // The empty image is shown only when the list has zero items.
        view.visibility = if (adapter.items.size == 0) View.VISIBLE else View.GONE
    }

    private fun bindLoading(progressBar: ProgressBar, state: String) {
        // Only the exact string loading shows the spinner; any other state hides it.
        progressBar.visibility = if (state == "loading") View.VISIBLE else View.GONE
    }

    override fun onReportClicked(generatedReportData: GeneratedReportData) {
        val intent = Intent(activity, GeneratedFilesActivity::class.java)
        // These keys must match the extras GeneratedFilesActivity reads in onCreate.
        intent.putExtra("reportId", generatedReportData._id)
        intent.putExtra("repName", generatedReportData.name)
        startActivity(intent)
    }
}
