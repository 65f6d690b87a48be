/*
 * Shows the paged list of generated files for one report, whose id comes from the fragment
 * arguments. onCreate builds the repository and request, starts the first fetch, and observes the
 * shared download status so each row's state can follow its download. onCreateView ties the
 * repository's files and status LiveData to the list, spinner and empty image. It also adds a
 * scroll listener that asks for the next page once the last row shows. Rows are opened from a
 * fixed folder under the app storage directory, and downloads are queued through CalronoFiles.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.FileUtils
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.appsv2.DownloadListener
import mobi.calrono.appsv2.files.FileDownloadState
import mobi.calrono.appsv2.files.FileDownloadStatus
import mobi.calrono.appsv2.files.CalronoFiles
import mobi.calrono.appsv2.generatedReports.GeneratedReportFilesRepo
import mobi.calrono.appsv2.generatedReports.GeneratedReportsRequest
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportFilesData

/**
 * Acts as the adapter's callback for opening and downloading files, and as a download listener.
 */
class GeneratedFilesFragment : Fragment(), GeneratedFilesCallback, DownloadListener {
    /**
     * Never filled here; onDestroyView only clears it.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Holds the last list instance taken from repo.files. It lives on the fragment, not the view,
     * so it survives view recreation.
     */
    private var appendedPage: ArrayList<GeneratedReportFilesData>? = null
    lateinit var repo: GeneratedReportFilesRepo
    lateinit var adapter: GeneratedReportFilesAdapter
    lateinit var params: GeneratedReportsRequest

    companion object {
        /**
         * The id is stored under "reportId", the key onCreate reads back. A fragment made without
         * this factory has no such argument and fails in onCreate.
         */
        fun newInstance(reportId: String) : GeneratedFilesFragment {
            val fragment = GeneratedFilesFragment ()
            val bundle = Bundle ()

            bundle.putString("reportId", reportId)

            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = GeneratedReportFilesRepo()

        params = GeneratedReportsRequest(
            reportId = this.arguments?.getString("reportId")!!
        )

        // The first fetch starts before any view exists. Its result reaches the list only once
        // onCreateView observes repo.files.
        repo.getGeneratedReportFiles(params)

        adapter = GeneratedReportFilesAdapter(this)

        // Observed with the fragment as owner, not the view, so status updates keep arriving while
        // the view is gone. Downloads queued by downloadFile report back here.
        FileDownloadStatus.getInstance().statusLiveData.observe(this) {
            fileDownloadState: FileDownloadState -> updateItemState(this, fileDownloadState);
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_generated_app_reports, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress)
        val emptyImage = view.findViewById<ImageView>(R.id.emptyImage)
        recyclerView.adapter = this.adapter

        // LiveData replays its last value to a new observer. After view recreation this calls
        // updateList again with the same list, which updateList then skips appending.
        this.repo.files.observe(viewLifecycleOwner) {
            updateList(this, emptyImage, it)
        }

        this.repo.statusLiveData.observe(viewLifecycleOwner) {
            updateLoading(progressBar, this, it)
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Paging needs network, a non-empty repository and at least one loaded row.
                if (NetworkUtils.isNetworkAvailable(getContext()) && !repo.isEmpty) {
                    if (adapter.items != null && adapter.items.size > 0) {
                        // Despite its name this holds the total item count. The check below fires
                        // when the last visible position plus one reaches that count. For example,
                        // with 20 rows and position 19 as the last visible, index is 20 and 20 <=
                        // 20 fetches.
                        val firstVisiblePosition: Int =
                            (recyclerView.layoutManager as LinearLayoutManager).itemCount
                        val index: Int =
                            (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() + 1
                        val datumAtIndex: GeneratedReportFilesData =
                            adapter.items.get(adapter.items.size - 1)

                        // Skipped while status is "loading", so repeated scroll events during the
                        // first load do not queue more fetches.
                        if (!repo.statusLiveData.value.equals("loading") && firstVisiblePosition <= index) {
                            repo.fetchNextPage(params)
                        }
                    }
                }
            }
        })

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private fun updateItemState(fragment: GeneratedFilesFragment, state: FileDownloadState) {
        val url = state.url
        // Rows are matched by export_link against the download URL, and only the first match gets
        // the new status. The list is redrawn even when nothing matched.
        val items = fragment.adapter.items.filter { it.export_link == url }

        if (items.size > 0) {
            items[0].state = state.status
        }

        fragment.adapter.notifyDataSetChanged()
    }

    private fun updateList(fragment: GeneratedFilesFragment, emptyImage: ImageView, items: ArrayList<GeneratedReportFilesData>) {
        // An identity check, not equality. A list object already appended is not added twice, so
        // the adapter holds every page in arrival order.
        if (items !== appendedPage) {
            appendedPage = items
            fragment.adapter.items.addAll(items)
        }
        fragment.adapter.notifyDataSetChanged()

        emptyImage.visibility = if (fragment.adapter.items.size == 0) View.VISIBLE else View.GONE

        // While the request is still on page 1, each delivery asks for another page straight away.
        if (fragment.params.page == 1) {
            fragment.repo.fetchNextPage(fragment.params)
        }
    }

    private fun updateLoading(progressBar: ProgressBar, fragment: GeneratedFilesFragment, status: String) {
        // Status "loading" shows the full spinner and "pagination" shows the bottom section. Any
        // other value hides both.
        progressBar.visibility = if (status == "loading") View.VISIBLE else View.GONE

        val paginationProgress = fragment.view?.findViewById<LinearLayout>(R.id.bottomSection)

        if (paginationProgress != null) {
            paginationProgress.visibility = if (status == "pagination") View.VISIBLE else View.GONE
        }
    }

    private fun clearViewCache() {
        viewCache.clear()
    }

    override fun openReport(generatedReportData: GeneratedReportFilesData) {
        // The file name is name plus extension, so "summary" and "pdf" open "summary.pdf" in the
        // folder openFile uses.
        openFile(activity!!, generatedReportData.name + "." + generatedReportData.extension)
    }

    override fun onLoadingChanged(loading: Boolean) {}

    override fun onCountUpdated(filteredCount: Int) {}

    /**
     * Only queues the download. Progress comes back through FileDownloadStatus into
     * updateItemState.
     */
    override fun downloadFile(url: String, name: String) {
        CalronoFiles().enqueue(url, name)
    }

    /**
     * The file is expected at <storage dir>/CalronoDocs/<filename>.
     */
    fun openFile(activity: Activity, filename: String) {
        try {
            // Builds <storage dir>/CalronoDocs/<filename> from the application context, whatever
            // activity is passed.
            val fileName = "${FileUtils.getStorageDir(CalronoApplication.getInstance().applicationContext).toString()}/CalronoDocs/${filename}"
            val file = File(fileName)
            val intentChooser =
                Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
            intentChooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // From Android N on, the file is shared as a content URI from the
            // "<package>.fileprovider" authority with read permission granted. Older versions use
            // a plain file URI with FLAG_ACTIVITY_NEW_TASK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val intentChooser = Intent(
                    Intent.ACTION_VIEW,
                    FileProvider.getUriForFile(
                        activity.applicationContext, activity.packageName + ".fileprovider",
                        file
                    )
                )
                intentChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    activity.startActivity(intentChooser)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
                }
            } else {
                try {
                    activity.startActivity(intentChooser)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
