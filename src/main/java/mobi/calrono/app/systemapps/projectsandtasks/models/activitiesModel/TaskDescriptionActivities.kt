/*
 * A Firestore-mapped activity record pairing action, component and module strings with user,
 * project, task and device references, and an old/new value pair in Data.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Kotlin creates the no-argument constructor Firestore needs;
 * createdDate and lastUpdated left null are filled with server time on write.
 */
data class TaskDescriptionActivities(
    var action: String? = null,
    var component: String? = null,
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var deviceInfo: DeviceInfo? = DeviceInfo(),
    @ServerTimestamp
    var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var module: String? = null,
    var project: Project? = Project(),
    var user: User? = User(),
    var task: Task? = Task(),

    var data: Data? = Data()
) {

    data class Data(
        var newValue: String? = null,
        var oldValue: String? = null
    )
}
