/*
 * Holds an activity record with the same header fields as OwnerActivities, but its Data carries an
 * old and a new Long value instead of lists; the defaults give Firestore a no-argument
 * constructor.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class PriorityActivities(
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
     * Both values are nullable, so a missing old or new value reads as null rather than zero.
     */
    data class Data(
        var newValue: Long? = null,
        var oldValue: Long? = null
    )
}
