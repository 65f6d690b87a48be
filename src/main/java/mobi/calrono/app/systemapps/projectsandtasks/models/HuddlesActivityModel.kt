package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.User
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One record of the account's activities/ collection, as ProjectsUtils.createActivityMap writes
 * it. text and date are what the activity rows show.
 */
@IgnoreExtraProperties
data class HuddlesActivityModel(
    @DocumentId
    var documentId: String? = null,
    var action: String? = null,
    var component: String? = null,
    var module: String? = null,
    var user: User? = null,
    var createdDate: Timestamp? = null
) {
    /**
     * For example "Asha Rao updated endDate".
     */
    val text: String
        get() = listOfNotNull(user?.name, action, component).joinToString(" ")

    val date: String
        get() = createdDate?.let { SimpleDateFormat("dd MMM yy, hh:mm a", Locale.getDefault()).format(it.toDate()) } ?: ""
}
