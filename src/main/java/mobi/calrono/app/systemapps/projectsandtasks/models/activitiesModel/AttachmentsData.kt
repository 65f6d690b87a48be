package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

/**
 * The attachment an "attachment added" activity records.
 */
data class AttachmentsData(
    var contentType: String? = null,
    var fileUrl: String? = null,
    var id: String? = null,
    var name: String? = null
)
