package mobi.calrono.app.myday

/**
 * What the on-leave list is asked for: the My Day card's _id and its type.
 */
class LeaveDetailsParams {
    var id: String? = null
    var type: String? = null
}
