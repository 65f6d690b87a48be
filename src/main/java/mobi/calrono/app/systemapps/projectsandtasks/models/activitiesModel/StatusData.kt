/*
 * Holds the previous and updated TaskStatus of one change; either may be null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus

data class StatusData(
    var newValue: TaskStatus? = null,
    var oldValue: TaskStatus? = null
)
