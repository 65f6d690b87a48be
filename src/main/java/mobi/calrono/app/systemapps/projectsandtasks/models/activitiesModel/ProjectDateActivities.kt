/*
 * Holds one project date-change activity as a Firestore-mapped record: text fields, nested
 * DeviceInfo, LastUpdatedBy, Project, User and Task objects, and old/new dates under data. Every
 * property defaults, so Kotlin builds a no-argument constructor for deserialization.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class ProjectDateActivities(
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
    var data: Data? = Data(),
    var task: Task? = Task()
) {
    /**
     * Pairs the start and end timestamps before and after the change.
     */
    data class Data(
        var newValue: NewValue? = NewValue(),
        var oldValue: OldValue? = OldValue()
    ) {
        data class NewValue(
            var endDate: Timestamp? = null,
            var startDate: Timestamp? = null
        )

        data class OldValue(
            var endDate: Timestamp? = null,
            var startDate: Timestamp? = null
        )
    }
}
