package mobi.calrono.app.leavemanagement.model

/**
 * A count card of the landing screen; type is the card title ("My Request", "Team's Request",
 * "My Team", "Organization").
 */
data class RequestCardModel(
    var _id: String = "",
    var type: String = "",
    var value: Int = 0
) : BaseData()
