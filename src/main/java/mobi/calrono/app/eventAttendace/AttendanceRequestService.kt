/*
 * Builds and sends the attendance network requests for the event whose id is in params. Every
 * request body is a multipart form with one bulkData part holding a JSON object, and each one
 * carries the event id. List requests are tracked in activeCall so only the latest stays live.
 * Adding users and status updates are fired independently, and status results are only logged
 * through ResponseLogger.
 */
package mobi.calrono.app.eventAttendace

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import mobi.calrono.app.network.ApiCall
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.eventAttendace.models.AttendanceUserListResponse
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams
import okhttp3.MultipartBody

class AttendanceRequestService(private val context: Context, private val params: AttendanceUserParams) {
    /**
     * Only list requests are stored here, so add and status calls are never cancelled.
     */
    private var activeCall: ApiCall<AttendanceUserListResponse>? = null

    fun buildUserListRequest(searchKey: String?, seqId: String?): MultipartBody {
        val jsonObject = JsonObject()
        jsonObject.addProperty("_id", params.id)
        jsonObject.addProperty("type", "event")
        jsonObject.addProperty("sub_type", AttendanceRepository.eventAttendeesKey)
        jsonObject.addProperty("search_key", searchKey)
        jsonObject.addProperty("seq_id", seqId)
        return MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", jsonObject.toString())
                .build()
    }

    /**
     * Only the new user's name is sent, inside a one-element members array. The server's reply
     * supplies the stored user.
     */
    fun buildAddUserRequest(newUser: AttendanceUser): MultipartBody {

        val payload = JsonObject()
        payload.addProperty("_id", params.id)
        payload.addProperty("type", "event")
        payload.addProperty("action", "participants")
        val memberList = JsonArray()
        val member = JsonObject()
        member.addProperty("name", newUser.name)
        memberList.add(member)
        payload.add("members", memberList)

        return MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", payload.toString())
                .build()
    }

    fun fetchUsers(seqId: String?, searchKey: String?, callback: ApiCallback<AttendanceUserListResponse>) {
        val body = buildUserListRequest(searchKey, seqId)
        // A newer list request replaces the one still in flight.
        if (activeCall != null) {
            activeCall!!.cancel()
        }

        // A new ApiService is created from ApiClient on each call.
        activeCall = ApiClient.getClient(context)
                .create(ApiService::class.java)
                .getAttendees(body)
        activeCall?.enqueue(callback)

    }

    fun addUser(newUserInfo: AttendanceUser, callback: ApiCallback<AttendanceUserListResponse>) {
        val payload: MultipartBody = buildAddUserRequest(newUserInfo)
        val caller = ApiClient.getClient(context)
                .create(ApiService::class.java)

        caller.addParticipants(payload)
                .enqueue(callback)
    }

    fun updateStatus(attendanceUser: AttendanceUser, status: String) {
        val payload = buildStatusRequest(attendanceUser, status)
        ApiClient.getClient(context).create(ApiService::class.java)
                .updateAttendanceStatus(payload)
                ?.enqueue(ResponseLogger())
    }

    /**
     * The user is named by its id and type, with the event id alongside.
     */
    fun buildStatusRequest(attendanceUser: AttendanceUser, status: String?): MultipartBody {

        val payload = JsonObject()
        payload.addProperty("_id", attendanceUser._id)
        payload.addProperty("status", status)
        payload.addProperty("event_id", params.id)
        payload.addProperty("type", attendanceUser.type)


        return MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", payload.toString())
                .build()
    }
}
