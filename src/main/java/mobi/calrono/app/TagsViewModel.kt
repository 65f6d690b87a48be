package mobi.calrono.app

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import mobi.calrono.app.feedsV2.SuggestionsFragment
import mobi.calrono.app.feedsV2.TagFeedsLoader
import mobi.calrono.app.feedsV2.TagsCallBack

/**
 * Holds the tag pages loaded for the fragment's type and search text. Each page is posted on
 * tags by itself; the fragment appends it.
 */
class TagsViewModel(private val tagsMethodObj: SuggestionsFragment) : ViewModel(), TagsCallBack {
    val networkState = MutableLiveData<String>()
    val tags = MutableLiveData<List<String>>()
    private val loader = TagFeedsLoader(networkState, this)

    /**
     * Loads the next page for the current search text.
     */
    fun loadMore() {
        loader.fetchTags(tagsMethodObj)
    }

    /**
     * Starts again from the first page, for a new search text.
     */
    fun search() {
        loader.offset = 0
        loader.fetchTags(tagsMethodObj)
    }

    override fun onTagsLoaded(tags: List<*>) {
        val names = ArrayList<String>()
        for (tag in tags) {
            when (tag) {
                is String -> names.add(tag)
                is Map<*, *> -> tag["name"]?.let { names.add(it.toString()) }
            }
        }
        this.tags.postValue(names)
    }
}
