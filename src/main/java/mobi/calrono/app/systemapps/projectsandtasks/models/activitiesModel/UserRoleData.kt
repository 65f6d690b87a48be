/*
 * Describes a role change as lists of earlier and new role-to-user-id pairs, alongside name and
 * photo details for the users involved.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class UserRoleData(
    var newValue: List<NewValue>? = emptyList(),
    var oldValue: List<OldValue>? = emptyList(),
    var usersDetails: List<UsersDetail>? = emptyList()
) {
    /**
     * Same shape as OldValue; only the list holding it marks it as new.
     */
    data class NewValue(
        var role: String? = null,
        var userId: String? = null
    )

    data class OldValue(
        var role: String? = null,
        var userId: String? = null
    )

    data class UsersDetail(
        var id: String? = null,
        var name: String? = null,
        var photoUrl: String? = null
    )
}
