/*
 * Holds a record id with its new and old string values.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class ChecklistData(
    var id: String? = null,
    var newValue: String? = null,
    var oldValue: String? = null
)
