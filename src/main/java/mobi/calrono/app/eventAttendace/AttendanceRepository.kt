/*
 * Holds the attendee data for one event and exposes it to the UI as LiveData. loadUsers asks
 * AttendanceRequestService for a page and posts only users whose ids were not delivered before. On
 * every outcome, networkState moves from loading or pagination to loaded. addNewUser sends a name
 * to the server and posts the first user of the reply if its id is new. attendedIds is shared by
 * both paths and is emptied only through clearAttendedIds.
 */
package mobi.calrono.app.eventAttendace

import android.content.Context
import androidx.lifecycle.MutableLiveData
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.eventAttendace.models.AttendanceUserListResponse
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams
import java.io.IOException
import java.util.UUID

class AttendanceRepository(context: Context, attendanceUserParams: AttendanceUserParams) {
    val userLiveData: MutableLiveData<AttendanceUser>  = MutableLiveData()
    val userListLiveData: MutableLiveData<ArrayList<AttendanceUser>> = MutableLiveData()
    val networkState: MutableLiveData<String> = MutableLiveData()
    private val service: AttendanceRequestService
    /**
     * Ids already handed to the UI, so a user repeated across pages is posted only once.
     */
    private val attendedIds = HashSet<String>()

    init {
        this.service = AttendanceRequestService(context, attendanceUserParams)
    }

    // Keeps only users whose id has not been delivered before.
    private fun collectNewUsers(users: ArrayList<AttendanceUser>): ArrayList<AttendanceUser> {
        val newUers = ArrayList<AttendanceUser>()
        for (user in users) {
            if (!attendedIds.contains(user._id)) {
                attendedIds.add(user._id!!)
                newUers.add(user)
            }
        }
        return newUers
    }

    fun clearAttendedIds() {
        attendedIds.clear()
    }

    /**
     * Builds a local user only. It is sent nowhere until passed to addNewUser, and its random id
     * is not part of that request.
     */
    fun createUser(name: String): AttendanceUser {
        val user = AttendanceUser()
        user.name = name
        user.type = "participants"
        user._id = UUID.randomUUID().toString()
        return user
    }

    fun updateStatus(attendanceUser: AttendanceUser, type: String) {
        service.updateStatus(attendanceUser, type)
    }

    fun addNewUser(newUser: AttendanceUser) {
        service.addUser(newUser, object : ApiCallback<AttendanceUserListResponse> {
            override fun onSuccess(response: AttendanceUserListResponse) {
                if (response.result != null) {
                    // Only the first entry of the reply is used. The failure callbacks below do
                    // nothing, so on failure nothing is posted.
                    if (response.result.size > 0 && !attendedIds.contains(response.result.get(0)._id)) {
                        attendedIds.add(response.result[0]._id!!)
                        userLiveData.postValue(response.result[0])
                    }
                }
            }

            override fun onIOFailure(e: IOException) {}

            override fun onThrowable(t: Throwable) {}

            override fun onErrorMessage(errorMessage: String) {}
        })
    }

    fun loadUsers(seqId: String?, searchKey: String?) {
        // A missing or empty seqId means the first page, which is signalled as loading. Any other
        // seqId is a later page.
        networkState.setValue(if ((seqId == null || seqId == "")) "loading" else "pagination")

        service.fetchUsers(seqId, searchKey, object : ApiCallback<AttendanceUserListResponse> {
            override fun onIOFailure(e: IOException) {
                networkState.setValue("loaded")
            }

            override fun onThrowable(t: Throwable) {
                networkState.setValue("loaded")
            }

            override fun onErrorMessage(errorMessage: String) {
                networkState.setValue("loaded")
            }

            override fun onSuccess(response: AttendanceUserListResponse) {
                networkState.setValue("loaded")
                if (response.result != null) {
                    userListLiveData.postValue(collectNewUsers(response.result))
                }
            }

        })
    }

    companion object {
        private val fullyAttendedStatus: String? = "fully_attended"
        private val partiallyAttendedStatus: String? = "partially_attended"
        private val notAttendedStatus: String = "not_attended"
        /**
         * Sent as sub_type in list requests.
         */
        val eventAttendeesKey = "event_attendees"
    }
}
