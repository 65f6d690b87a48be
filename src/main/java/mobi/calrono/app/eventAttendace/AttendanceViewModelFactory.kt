/*
 * Creates the attendance ViewModel with its event parameters, returning AttendanceViewModel
 * whatever class is requested.
 */
package mobi.calrono.app.eventAttendace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams

class AttendanceViewModelFactory(private val params: AttendanceUserParams) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AttendanceViewModel(params) as T
    }
}
