/*
 * Shows tasks matching the tags selected in a view model shared with the host activity, loading
 * them in pages of 20. Observers registered in onCreateView drive the flow: a change in selected
 * tags clears the list and restarts from page 0, a new task list redraws it and decides whether
 * the end was reached, and the load status toggles the loader and the isLoading guard. The scroll
 * listener asks for further pages only while no load is running and the end has not been reached.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TasksAdapter

class TaskTagFilterFragment : Fragment() {

    companion object {
        fun newInstance() = TaskTagFilterFragment()
    }


    /**
     * Scoped to the activity, so every fragment in it shares the same selectedTags and task data;
     * it is lazy and needs the fragment attached when first used.
     */
    private val viewModel: TagFilterViewModel by lazy {
        ViewModelProviders.of(activity!!).get(TagFilterViewModel::class.java)
    }

    private lateinit var tasksList: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var emptySearchLayout: LinearLayout
    private lateinit var noResultLayout: LinearLayout

    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var adapter: TasksAdapter

    /**
     * isLoading and endReached gate the scroll listener; page counts requested pages from 0 and is
     * rolled back on a failed later page.
     */
    private var isLoading = false
    private var endReached = false
    val pageSize= 20
    private var page = 0


    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val totalItemCount = layoutManager.childCount
            val lastItem = layoutManager.itemCount
            val lastVisibleItem = layoutManager.findFirstVisibleItemPosition()

            if (isLoading || endReached) {
                //Do nothing
            } else if (totalItemCount + lastVisibleItem >= lastItem) {
                //End of the list item reached

                if (lastVisibleItem >= 0 && lastItem >= pageSize) {
                    page++
                    viewModel.loadTasksPage(page)
                }
            }
        }
    }



    override fun onCreateView(
        inflater : LayoutInflater, container : ViewGroup?,
        savedInstanceState : Bundle?
    ) : View? {
        val layout = inflater.inflate(R.layout.huddles_tag_filter_fragment, container, false)
        tasksList = layout.findViewById(R.id.projectTasksList)
        loader = layout.findViewById(R.id.loader)
        emptySearchLayout = layout.findViewById(R.id.empty_search_layout)
        noResultLayout = layout.findViewById(R.id.no_result_layout)
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        tasksList.layoutManager = layoutManager
        // Tapping a tag in a task row adds that tag to the shared selection.
        adapter = TasksAdapter(requireNotNull(context).applicationContext, false, null, true, { holder ->
            onTagSelected(holder)
        })
        tasksList.adapter = adapter
        tasksList.addOnScrollListener(scrollListener)

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed.
        viewModel.selectedTags.observe(viewLifecycleOwner) { list -> onSelectedTagsChanged(list) }
        viewModel.tasks.observe(viewLifecycleOwner) { tasks -> onTasksChanged(tasks) }
        viewModel.tasksStatus.observe(viewLifecycleOwner) { state -> onLoadingStateChanged(state) }
        return layout
    }

    private fun onTagSelected(tag: TagsDetail){
        // Expects selectedTags to already hold a list; a tag already present is ignored, otherwise
        // a fresh copy is set so observers receive a new value.
        if(!viewModel.selectedTags.value!!.contains(tag)){
           val tags = ArrayList<TagsDetail>()
            tags.addAll(viewModel.selectedTags.value!!)
            tags.add(tag)
            viewModel.selectedTags.setValue(tags)
        }
    }

    private fun onSelectedTagsChanged(tags : List<TagsDetail>){
        // Clears the list and resets paging before any new load, so tasks for the old tag set
        // never mix with the new one.
        adapter.items.clear()
        adapter.notifyDataSetChanged()
        page = 0
        endReached = false
        when {
            tags.isEmpty() -> {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                tasksList.visibility = View.GONE
            }
            else -> {
                viewModel.loadTasks()
            }
        }
    }

    private fun onTasksChanged(tasks : List<Tasks>){
        adapter.items.clear()
        when {
            tasks.isNotEmpty() -> {
                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.GONE
                tasksList.visibility = View.VISIBLE
                adapter.items.addAll(tasks)
                adapter.notifyDataSetChanged()
                // Treats the list as everything loaded so far: on page 1, 35 tasks is under 40, so
                // no further page is requested.
                if (tasks.size < pageSize * (page + 1)) {
                    endReached = true
                }
            }
            else -> {
                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.VISIBLE
                tasksList.visibility = View.GONE
            }
        }
    }

    private fun onLoadingStateChanged(state : String?){
        // An error on the first page shows the empty-search layout; on a later page the counter
        // steps back so the next scroll asks for the same page again.
        if (state == "error") {
            if (page == 0) {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                tasksList.visibility = View.GONE
            } else {
                page -= 1
            }
        }
        // Any state other than "loading", including null and "error", clears the guard and hides
        // the loader.
        if (state == "loading") {
            isLoading = true
            loader.visibility = View.VISIBLE
        } else {
            isLoading = false
            loader.visibility = View.GONE
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
