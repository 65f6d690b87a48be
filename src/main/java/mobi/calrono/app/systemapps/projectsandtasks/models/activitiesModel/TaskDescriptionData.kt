/*
 * Holds an old and a new string value, both null until set.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class TaskDescriptionData(
    var newValue: String? = null,
    var oldValue: String? = null
)
