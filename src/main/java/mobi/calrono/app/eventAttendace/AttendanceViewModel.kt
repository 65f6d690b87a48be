/*
 * Gives the attendance screen a ViewModel that outlives configuration changes and passes every
 * call to one AttendanceRepository built with the application context. The LiveData getters hand
 * out the repository's own objects, so observers see exactly what the repository posts.
 */
package mobi.calrono.app.eventAttendace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams

class AttendanceViewModel(attendanceUserParams: AttendanceUserParams) : ViewModel() {
    private val repository = AttendanceRepository(CalronoApplication.getCalronoApp().applicationContext, attendanceUserParams)

    val userLiveData: MutableLiveData<AttendanceUser>
        get() = repository.userLiveData

    val userListLiveData: MutableLiveData<ArrayList<AttendanceUser>>
        get() = repository.userListLiveData

    val networkState: MutableLiveData<String>
        get() = repository.networkState

    /**
     * The seen ids are kept, so users already delivered are left out of the reloaded first page.
     */
    fun refresh() {
        repository.loadUsers(null, null)
    }

    /**
     * The seen ids are cleared first, so matches that were shown before the search can be
     * delivered again.
     */
    fun search(searchKey: String) {
        repository.clearAttendedIds()
        repository.loadUsers(null, searchKey)
    }

    fun updateStatus(attendanceUser: AttendanceUser, status: String) {
        repository.updateStatus(attendanceUser, status)
    }

    fun addUser(newUser: AttendanceUser) {
        repository.addNewUser(newUser)
    }

    fun createUser(name: String): AttendanceUser {
        return repository.createUser(name)
    }

    fun loadUsers(seqId: String, searchKey: String) {
        repository.loadUsers(seqId, searchKey)
    }
}
