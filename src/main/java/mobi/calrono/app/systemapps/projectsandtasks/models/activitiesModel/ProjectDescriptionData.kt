/*
 * Holds a string value from before and after a change, both defaulting to null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class ProjectDescriptionData(
    var newValue: String? = null,
    var oldValue: String? = null
)
