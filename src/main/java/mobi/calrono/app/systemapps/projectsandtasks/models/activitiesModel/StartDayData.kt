/*
 * Holds a Firestore Timestamp from before and after a change, both defaulting to null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import com.google.firebase.Timestamp

data class StartDayData(
    var newValue: Timestamp? = null,
    var oldValue: Timestamp? = null
)
