/*
 * Records one assignee change as a Firestore document, with action, component and module strings,
 * nested device, project, user and task objects, and Data listing added and removed entries plus
 * short user summaries.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.firestore.ServerTimestamp
import com.google.firebase.Timestamp

/**
 * Firestore fills createdDate and lastUpdated with the server time when they are null on write.
 */
data class AssigneesActivities(
    var action: String? = null,
    var component: String? = null,
    @ServerTimestamp var createdDate: Timestamp? = null,
    var deviceInfo: DeviceInfo? = DeviceInfo(),
    @ServerTimestamp var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var module: String? = null,
    var project: Project? = Project(),
    var user: User? = User(),
    var task: Task? = Task(),
    var data: Data? = Data()
) {
    data class Data(
        var added: List<String>? = emptyList(),
        var removed: List<String>? = emptyList(),
        var usersDetails: List<UsersDetail>? = emptyList(),
    ){
        /**
         * usersDetails in Data uses this nested type, which keeps only id, name and photoUrl.
         */
        data class UsersDetail(
            var id: String? = null,
            var name: String? = null,
            var photoUrl: String? = null,
        )

    }
}
