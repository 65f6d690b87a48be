/*
 * Maps one task-linked activity entry to a Firestore document; its data holds the old and new
 * TaskStatus through StatusData.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default, which gives the no-argument constructor Firestore needs to read
 * the document back.
 */
data class StatusActivities(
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
    var data :StatusData = StatusData()
)
