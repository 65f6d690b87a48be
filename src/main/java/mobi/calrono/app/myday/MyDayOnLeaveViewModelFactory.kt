/*
 * Lets a ViewModelProvider build MyDayOnLeaveViewModel with given leave params, which a
 * no-argument construction cannot supply.
 */
package mobi.calrono.app.myday

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MyDayOnLeaveViewModelFactory(private val detailsParams: LeaveDetailsParams) :
    ViewModelProvider.NewInstanceFactory() {
    /**
     * Returns MyDayOnLeaveViewModel whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MyDayOnLeaveViewModel(detailsParams) as T
    }
}
