/*
 * Maps a project document between Firestore and the app, and lets it pass between Android
 * components as a Parcelable. Every property has a default, so Kotlin emits the no-argument
 * constructor that Firestore needs to build instances. The nested Counters and MultiColor types
 * map nested objects the same way.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcelable
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import kotlinx.parcelize.Parcelize

/**
 * documentId comes from the document's id rather than a stored field. createdDate and lastUpdated,
 * if null, are set to server time on write. isProjectProcessing is stored under the key
 * isProcessing. Unknown stored fields are ignored.
 */
@Parcelize
@IgnoreExtraProperties
data class Projects(
    @DocumentId
    var documentId: String? = null,
    var version: String = "3.0",
    var color: String? = null,
    var counters: Counters? = null,
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var creator: Creator? = Creator(),
    var deleted: Boolean? = null,
    var endDate: Timestamp? = null,
    var maxStartDate: Timestamp? = null,
    var minEndDate: Timestamp? = null,
    @ServerTimestamp var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var minShrinkDate: Timestamp? = null,
    var multiColor: MultiColor? = MultiColor(),
    var name: String? = null,
    @get:PropertyName("isProcessing")
    @set:PropertyName("isProcessing")
    var isProjectProcessing: Boolean? = false,
    var nameLowerCase: String? = null,
    var projectDescription: String? = null,
    var duplicationInProgress: Boolean?=false,
    var startDate: Timestamp? = null,
    var status: String? = null,
    var tags: List<String>? = emptyList(),
    var tagsDetails: List<TagsDetail>? = emptyList(),
    var users: List<String>? = emptyList(),
    var usersDetails: List<UsersDetail>? = emptyList(),
    var tagsMap: Map<String, Boolean>? = emptyMap(),
    var taskStatuses: List<TaskStatus>? = emptyList()
) : Parcelable {

    /**
     * Fields missing from the stored map read as zero.
     */
    @Parcelize
    @IgnoreExtraProperties
    data class Counters(
        var activitiesCount: Int = 0,
        var closedTasksCount: Int = 0,
        var yetToStartTasksCount: Int = 0,
        var tasksCount: Int = 0,
        var openedTasksCount: Int = 0
    ) : Parcelable

    @Parcelize
    @IgnoreExtraProperties
    data class MultiColor(
        var color1: String? = null,
        var color2: String? = null
    ) : Parcelable
}
