/*
 * Builds the tag picker's list, search box and loader, then ties them to a TagsViewModel. The view
 * model's tags LiveData supplies suggestions, and its networkState drives the loader and holds
 * back extra page loads. selected seeds the adapter's chosen tags, and typing cuts the list back
 * to the selected ones before a new search.
 */
package mobi.calrono.app.feedsV2

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.TagsViewModel
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils

/**
 * Lists the tags of one type ("type" argument) for picking. The tags already chosen ("tags"
 * argument, a JSON array of names) come first and start selected; the search box filters the
 * server's suggestions, and scrolling to the end loads the next page.
 */
class SuggestionsFragment : Fragment() {
    var type: String = ""
    var searchText: String = ""
    private lateinit var adapter: TagAdapter
    private lateinit var viewModel: TagsViewModel
    private val selected = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.suggestions_fragment, container, false)
        type = arguments?.getString("type") ?: ""
        val pins = JsonUtils.parseArray(arguments?.getString("tags"))
        // With no "tags" argument, or when parseArray returns null, nothing starts selected.
        if (pins != null) {
            for (i in 0 until pins.length()) {
                selected.add(pins.optString(i))
            }
        }
        adapter = TagAdapter(null)
        adapter.setSelectedTags(selected)
        val list = view.findViewById<RecyclerView>(R.id.tagsList)!!
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // More is loaded only on a downward scroll that can go no further, and not while
                // networkState reports "loading".
                if (dy > 0 && !recyclerView.canScrollVertically(1) && viewModel.networkState.value != "loading") {
                    viewModel.loadMore()
                }
            }
        })
        val loader = view.findViewById<View>(R.id.loader)!!
        view.findViewById<EditText>(R.id.search)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString() ?: ""
                // Selected tags stay listed while the suggestions are replaced.
                adapter.tags.clear()
                adapter.tags.addAll(selected)
                adapter.notifyDataSetChanged()
                viewModel.search()
            }
        })

        // viewModel is lateinit and is read inside the scroll and text listeners, so it must be
        // assigned before they act. The scroll listener tests dy first, so the layout-time call
        // with dy 0 never reaches it.
        viewModel = ViewModelProvider(this, TagsViewModelFactory(this)).get(TagsViewModel::class.java)
        viewModel.networkState.observe(viewLifecycleOwner, { state ->
            loader.visibility = if (state == "loading") View.VISIBLE else View.GONE
        })
        viewModel.tags.observe(viewLifecycleOwner, { tags ->
            adapter.submitList(tags.filter { !adapter.tags.contains(it) })
        })
        // The first search runs as soon as the view is built, while searchText is still empty.
        viewModel.search()
        return view
    }

    /**
     * The chosen tag names, in the order they were picked.
     */
    fun getSelectedTags(): List<String> {
        return adapter.selectedTags
    }
}
