/*
 * Builds a MemberDetailsViewModel holding the given MemberDirMethodObj and ignores the requested
 * class, so asking for any other ViewModel type ends in a ClassCastException.
 */
package mobi.calrono.app.MemberDirectory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj

class MemberViewModelFactory(private val memberDirMethodObj: MemberDirMethodObj) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MemberDetailsViewModel(memberDirMethodObj) as T
    }
}
