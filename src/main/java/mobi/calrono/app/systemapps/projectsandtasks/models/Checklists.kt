package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A checklist entry of a task, stored in the task's checkList subcollection. status is "opened"
 * or "closed"; the entry row of the detail list uses "create".
 */
@IgnoreExtraProperties
data class Checklists(
    @DocumentId
    var documentId: String? = null,
    var name: String? = null,
    var status: String? = null,
    var creator: Creator? = null,
    var deleted: Boolean? = null,
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    @ServerTimestamp
    var lastUpdated: Timestamp? = null
) {
    @IgnoreExtraProperties
    data class Creator(
        var id: String? = null,
        var name: String? = null,
        var photoUrl: String? = null
    )
}
