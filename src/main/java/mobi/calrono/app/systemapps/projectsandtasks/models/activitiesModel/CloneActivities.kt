/*
 * Holds an activity record that Firestore maps to and from documents, with a nested pair of old
 * and new id-name values.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Firestore's object mapping gets a no-argument constructor, and
 * either timestamp left null is filled with server time on write.
 */
data class CloneActivities(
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
    var data: Data? = Data()
) {
    /**
     * Both sides default to empty objects, so neither is ever null.
     */
    data class Data(
        var newValue: NewValue = NewValue(),
        var oldValue: OldValue = OldValue()
    ) {
        data class OldValue(
            var id: String? = null,
            var name: String? = null
        )

        data class NewValue(
            var id: String? = null,
            var name: String? = null
        )
    }

}
