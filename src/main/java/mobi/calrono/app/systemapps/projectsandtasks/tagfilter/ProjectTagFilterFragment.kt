/*
 * Lists projects that match the tags selected in the shared TagFilterViewModel, and loads further
 * pages as the list is scrolled. A change in selectedTags resets paging and asks the model for the
 * first page. The projects LiveData then refills the adapter, and projectsStatus drives the loader
 * and the error view. Tapping a project adds it to the selection, which restarts the load. The
 * currentPage, loading and endReached fields are state shared by these observers and the scroll
 * listener.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsAdapter

class ProjectTagFilterFragment : Fragment() {

    /**
     * Looked up by activity with no factory, so it reuses the instance the host activity created
     * with its projectId.
     */
    private val viewModel: TagFilterViewModel by lazy {
        ViewModelProviders.of(activity!!).get(TagFilterViewModel::class.java)
    }

    private lateinit var projectsList: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var emptySearchLayout: LinearLayout
    private lateinit var noResultLayout: LinearLayout

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ProjectsAdapter

    /**
     * loading follows the last projectsStatus value, and endReached is set once a load returns
     * fewer items than the pages requested so far. Either one blocks further page requests from
     * the scroll listener.
     */
    private var loading = false
    private var endReached = false

    val pageSize = 20
    private var currentPage = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root =
            inflater.inflate(R.layout.huddles_tag_filter_fragment, container, false) as View
        projectsList = root.findViewById(R.id.projectTasksList)
        loader = root.findViewById(R.id.loader)
        emptySearchLayout = root.findViewById(R.id.empty_search_layout)
        noResultLayout = root.findViewById(R.id.no_result_layout)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        projectsList.layoutManager = layoutManager
        // Tapping a row adds that project to the tag selection through addTag.
        adapter = ProjectsAdapter(true) { project ->
            addTag(project)
        }
        projectsList.adapter = adapter
        projectsList.addOnScrollListener(scrollListener)
        viewModel.selectedTags.observe(viewLifecycleOwner, Observer {
            onTagsChanged(it)
        })
        viewModel.projects.observe(viewLifecycleOwner, Observer {
            onProjectsLoaded(it)
        })
        viewModel.projectsStatus.observe(viewLifecycleOwner, Observer {
            onLoadStateChanged(it)
        })

        return root
    }

    private fun addTag(project: TagsDetail) {

        // contains skips a project already in the selection. Otherwise a new list is built and
        // assigned, so the LiveData emits and every observer reacts, including onTagsChanged here,
        // which reloads.
        if (!viewModel.selectedTags.value!!.contains(project)) {

            val tags = arrayListOf<TagsDetail>()
            tags.addAll(viewModel.selectedTags.value!!)
            tags.add(project)
            viewModel.selectedTags.value = tags
        }
    }

    private fun onProjectsLoaded(projects: List<Projects>) {

        // The adapter is refilled with the whole list each time, so the received list is treated
        // as every item loaded so far, not just the newest page.
        adapter.items.clear()

        if (projects.isNotEmpty()) {
            emptySearchLayout.visibility = View.GONE
            noResultLayout.visibility = View.GONE
            projectsList.visibility = View.VISIBLE
            adapter.items.addAll(projects)
            adapter.notifyDataSetChanged()

            // Fewer items than all requested pages would hold means no more exist. With pageSize
            // 20 and currentPage 1, a list of 35 is below 40, so paging stops.
            if (projects.size < pageSize * (currentPage + 1)) {
                endReached = true
            }
        } else {
            emptySearchLayout.visibility = View.GONE
            noResultLayout.visibility = View.VISIBLE
            projectsList.visibility = View.GONE
        }
    }

    private fun onLoadStateChanged(it: String?) {
        if (it == "error") {
            // A failure on the first page shows the empty search view. On a later page the counter
            // steps back, so the next qualifying scroll asks for the same page again.
            if (currentPage == 0) {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                projectsList.visibility = View.GONE
            } else {
                currentPage--
            }
        }
        // Any status other than loading, including error or null, hides the loader and allows new
        // page requests.
        if (it == "loading") {
            loading = true
            loader.visibility = View.VISIBLE
        } else {
            loading = false
            loader.visibility = View.GONE
        }
    }

    private fun onTagsChanged(it: List<TagsDetail>) {

        // A new selection discards the loaded rows and the paging state, so loading starts again
        // from page 0.
        adapter.items.clear()
        adapter.notifyDataSetChanged()
        currentPage = 0
        endReached = false

        // With no tags selected, nothing is loaded and the empty search view is shown instead.
        if (it.isEmpty()) {
            emptySearchLayout.visibility = View.VISIBLE
            noResultLayout.visibility = View.GONE
            projectsList.visibility = View.GONE
            return
        }
        viewModel.loadProjects()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            // A page is requested only when no load is running, more pages may exist, the last
            // item is visible, the list has items, and at least one full page is present. For
            // example, 20 items with 6 visible from position 14 gives 20 >= 20, so page 1 is
            // requested.
            if (!loading && !endReached &&
                visibleItemCount + firstVisibleItemPosition >= totalItemCount
                && firstVisibleItemPosition >= 0 && totalItemCount >= pageSize
            ) {
                currentPage++;
                viewModel.loadProjectsPage(currentPage);
            }
        }
    }

    companion object {
        fun newInstance(): ProjectTagFilterFragment {
            return ProjectTagFilterFragment()
        }
    }
}
