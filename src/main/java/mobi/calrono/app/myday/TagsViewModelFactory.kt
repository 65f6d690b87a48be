package mobi.calrono.app.myday

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TagsViewModelFactory(private val tagsMethodObj: LeaveDetailsParams) :
    ViewModelProvider.NewInstanceFactory() {
    /**
     * Returns MyDayOnLeaveViewModel whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MyDayOnLeaveViewModel(tagsMethodObj) as T
    }
}
