package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

/**
 * The project an activity is about, by id and name.
 */
data class Project(
    var id: String? = null,
    var name: String? = null
)
