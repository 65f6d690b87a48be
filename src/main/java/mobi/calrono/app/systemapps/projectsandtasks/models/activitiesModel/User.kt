/*
 * Describes a user by id, name, photo URL and picture colour, all optional.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class User(
    var id: String? = null,
    var name: String? = null,
    var photoUrl: String? = null,
    var picColor: String? = null
)
