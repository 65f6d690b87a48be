/*
 * Shows paged people search results from a SearchViewModel shared with the host activity. A change
 * to the query resets paging and starts a search, and each result list it observes replaces the
 * adapter contents and updates which of the list, empty-search or no-result layouts shows. Status
 * strings set the loading flag, which the scroll listener checks before asking the view model for
 * the next page.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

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

class PeopleSearchFragment : Fragment() {

    private lateinit var peopleList: RecyclerView
    private lateinit var adapter: PeopleAdapter
    private lateinit var loader: ProgressBar
    private lateinit var emptySearchLayout: LinearLayout
    private lateinit var noResultLayout: LinearLayout
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Set once a result batch holds fewer than pageSize items, and cleared only by a new query, so
     * paging stops until the search text changes.
     */
    private var endReached = false
    /**
     * Mirrors peopleStatus: true only while the status is "loading", which keeps scrolling from
     * firing overlapping page requests.
     */
    private var loading = false

    val pageSize = 20
    var page = 0

    /**
     * Scoped to the host activity, so this fragment shares query and results with other users of
     * that activity's SearchViewModel; activity!! throws if this is first read while the fragment
     * is detached.
     */
    val viewModel: SearchViewModel by lazy {
        ViewModelProviders.of(activity!!).get(SearchViewModel::class.java)
    }

    companion object {

        @JvmStatic
        fun newInstance(): PeopleSearchFragment {
            return PeopleSearchFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_people_search, container, false)

        peopleList = view.findViewById(R.id.peopleList)
        loader = view.findViewById(R.id.loader)
        emptySearchLayout = view.findViewById(R.id.empty_search_layout)
        noResultLayout = view.findViewById(R.id.no_result_layout)

        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        peopleList.layoutManager = layoutManager

        adapter = PeopleAdapter()
        peopleList.adapter = adapter
        peopleList.addOnScrollListener(scrollListener)

        // Each new query drops the current rows and paging state before searching; a null or empty
        // query shows the empty-search layout instead.
        viewModel.searchQuery.observe(viewLifecycleOwner, Observer {
            adapter.users.clear()
            adapter.notifyDataSetChanged()
            endReached = false
            page = 0
            if (it == null || it == "") {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                peopleList.visibility = View.GONE
                return@Observer
            }

            viewModel.searchPeople()
        })

        viewModel.usersResult.observe(viewLifecycleOwner, Observer {
            adapter.users.clear()

            if (it.isEmpty()) {
                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.VISIBLE
                peopleList.visibility = View.GONE

                return@Observer
            }

            emptySearchLayout.visibility = View.GONE
            noResultLayout.visibility = View.GONE
            peopleList.visibility = View.VISIBLE

            adapter.users.addAll(it)
            adapter.notifyDataSetChanged()

            // A full batch of 20 leaves paging open, while a batch of 13 marks the end.
            if (it.size < pageSize) {
                endReached = true
            }
        })

        viewModel.peopleStatus.observe(viewLifecycleOwner, Observer {
            if (it == "loading") {
                loading = true
                loader.visibility = View.VISIBLE
            } else {
                loading = false
                loader.visibility = View.GONE
            }

            // An error keeps the loader hidden through the else branch above and falls back to the
            // empty-search layout.
            if (it == "error") {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                peopleList.visibility = View.GONE
            }
        })

        return view
    }

    // Requests the next page once the list is scrolled to its end
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount: Int = layoutManager.childCount
            val totalItemCount: Int = layoutManager.itemCount
            val pastVisibleItems: Int = layoutManager.findLastVisibleItemPosition()

            // With 20 rows, 6 children attached and the last visible at position 14, the sum 6 +
            // 14 = 20 reaches the total, so page 1 is requested. Requiring totalItemCount >=
            // pageSize stops paging when the first page came back short, and pastVisibleItems >= 0
            // skips the -1 returned when no row is visible.
            if (
                !loading &&
                !endReached &&
                visibleItemCount + pastVisibleItems >= totalItemCount &&
                pastVisibleItems >= 0 &&
                totalItemCount >= pageSize
            ) {
                page++
                viewModel.loadMorePeople(page)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties viewCache when the view is torn down.
        clearViews()
    }

    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    fun clearViews() {
        viewCache.clear()
    }
}
