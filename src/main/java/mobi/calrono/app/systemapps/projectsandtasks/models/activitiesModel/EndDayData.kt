/*
 * Holds the new and old Firestore timestamps of a change, both nullable.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp

data class EndDayData(
    var newValue: Timestamp? = null,
    var oldValue: Timestamp? = null
)
