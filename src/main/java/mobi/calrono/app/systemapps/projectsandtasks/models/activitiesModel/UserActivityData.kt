/*
 * Lists string ids added and removed, plus id, name and photo for the users involved.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

/**
 * Only added is non-nullable; the other two lists default to empty but may be null.
 */
data class UserActivityData(
    var added: List<String> = emptyList(),
    var removed: List<String>? = emptyList(),
    var usersDetails: List<UsersDetail>? = emptyList()
) {


    data class UsersDetail(
        var id: String? = null,
        var name: String? = null,
        var photoUrl: String? = null
    )
}
