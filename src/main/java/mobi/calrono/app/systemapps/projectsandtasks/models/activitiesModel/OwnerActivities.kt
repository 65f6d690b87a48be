/*
 * Holds one activity record in a shape Firestore can map: every property has a default, so a
 * no-argument constructor exists, and the @ServerTimestamp fields, if still null when written, are
 * filled with server time.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class OwnerActivities(
    var action: String? = null,
    var component: String? = null,
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var deviceInfo: DeviceInfo = DeviceInfo(),
    @ServerTimestamp
    var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy = LastUpdatedBy(),
    var module: String? = null,
    var project: Project = Project(),
    var user: User = User(),
    var task: Task = Task(),
    var data: Data = Data()
) {
    /**
     * Payload of added and removed string lists plus per-user details; each defaults to an empty
     * list, so a document without these fields maps to empty collections, not null.
     */
    data class Data(
        var added: List<String> = emptyList(),
        var removed: List<String> = emptyList(),
        var usersDetails: List<UsersDetail> = emptyList()
    ) {
        data class UsersDetail(var id: String? = null, var name: String? = null, var photoUrl: String? = null)
    }
}
