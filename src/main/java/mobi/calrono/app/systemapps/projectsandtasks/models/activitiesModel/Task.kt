package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

/**
 * The task an activity is about, by id and name.
 */
data class Task(
    var id: String? = null,
    var name: String? = null
)
