/*
 * Builds a TagsViewModel bound to the given SuggestionsFragment for any requested class, returned
 * through an unchecked cast.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.app.TagsViewModel

class TagsViewModelFactory(
        private val fragment: SuggestionsFragment
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = TagsViewModel(fragment)
        return viewModel as T
    }
}
