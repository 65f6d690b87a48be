/*
 * Maps one activity log entry to a Firestore document; the nested Data pairs the old and new
 * timestamp of a change.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class StartEndDayActivities(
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
    var data :Data = Data()
){
    data class Data(
        var newValue: Timestamp? = null,
        var oldValue: Timestamp? = null
    )
}
