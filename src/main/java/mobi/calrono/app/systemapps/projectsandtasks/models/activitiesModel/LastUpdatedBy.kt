package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

/**
 * The user who made the change an activity records.
 */
data class LastUpdatedBy(
    var id: String? = null,
    var name: String? = null,
    var photoUrl: String? = null
)
