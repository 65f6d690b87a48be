/*
 * Models one role-change activity record read from and written to Firestore. The nested Data class
 * carries the new and old role/user pairs plus user details. Every property has a default, so
 * Kotlin generates the no-argument constructor that Firestore's object mapping needs.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

/**
 * Firestore fills either timestamp with server time on write when it is left null; a value that is
 * already set is kept.
 */
data class UserRoleActivities(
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
) {
    /**
     * The lists default to empty, but a read document can still set them to null or hold null
     * entries.
     */
    data class Data(
        var newValue: List<NewValue?>? = emptyList(),
        var oldValue: List<OldValue?>? = emptyList(),
        var usersDetails: List<UsersDetail?>? = emptyList()
    ) {
        data class NewValue(
            var role: String? = null,
            var userId: String? = null
        )

        data class OldValue(
            var role: String? = null,
            var userId: String? = null
        )

        data class UsersDetail(
            var id: String? = null,
            var name: String? = null,
            var photoUrl: String? = null
        )
    }
}
