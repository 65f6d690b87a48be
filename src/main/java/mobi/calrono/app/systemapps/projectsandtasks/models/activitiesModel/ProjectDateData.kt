/*
 * Standalone copy of ProjectDateActivities.Data: old and new start/end timestamps, each defaulting
 * to null, with both halves defaulting to empty objects.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp

data class ProjectDateData(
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
