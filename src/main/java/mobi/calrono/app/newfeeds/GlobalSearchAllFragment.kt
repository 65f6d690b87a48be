/*
 * Shows search results as a feed list backed by a fragment-scoped `NewFeedsViewModel`.
 * `onCreateView` creates the view model and adapter and wires three LiveData observers: the feed
 * list, the loading spinner and the empty-state image. `search` is the entry point for a new query
 * and needs both `lateinit` fields, so it must only be called after `onCreateView` has run.
 */
package mobi.calrono.app.newfeeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R

class GlobalSearchAllFragment : Fragment() {

	companion object {
		fun newInstance() = GlobalSearchAllFragment()
	}

	lateinit var viewModel: NewFeedsViewModel
	lateinit var adapter: FeedsAdapter

	/**
	 * The query is stored and the cache cleared before `fetchFeeds`, so the fetch runs against the
	 * new term rather than cached old results. The adapter then gets the same term.
	 */
	fun search(search: String) {
		
		
		viewModel.query.setValue(search)
		viewModel.clearCache()
		viewModel.fetchFeeds()
		adapter.setSearchQuery(search)
	
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.global_search_all_fragment, container, false)
		// Scoped to this fragment, so each fragment instance gets its own view model and feed
		// state.
		viewModel = ViewModelProvider(this).get(NewFeedsViewModel::class.java)
		viewModel.refresh()
	    adapter = FeedsAdapter(this, "myday", "")
		view.findViewById<RecyclerView>(ViewIds.recycler_view).adapter = adapter
		
		// If `feeds` is null, no observer is attached and the list never fills.
		viewModel.feeds?.observe(viewLifecycleOwner, Observer {
				feedList -> adapter.submitList(feedList)
		})
		viewModel.networkState.observe(viewLifecycleOwner, Observer { networkState ->
			if ("loading" == networkState) {
				view.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
			} else {
				view.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
			}
		})
		viewModel.hasResults.observe(viewLifecycleOwner, Observer { hasResults ->
			if (hasResults) {
				view.findViewById<ImageView>(ViewIds.emptyStateImage).visibility = View.GONE
			} else {
				view.findViewById<ImageView>(ViewIds.emptyStateImage).visibility = View.VISIBLE
			}
		})
		return view
	}

	override fun onDestroyView() {
		super.onDestroyView()

	}


}
