package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Activity of a whole project, such as closing or reopening it. data holds the old and new
 * project status.
 */
data class ProjectActivities(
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
    var data: Data = Data()
) {
    data class Data(
        var newValue: String? = null,
        var oldValue: String? = null
    )
}
