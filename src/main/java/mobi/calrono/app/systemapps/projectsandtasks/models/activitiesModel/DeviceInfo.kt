package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

/**
 * The device an activity was recorded from.
 */
data class DeviceInfo(
    var platform: String? = null,
    var model: String? = null,
    var osVersion: String? = null
)
