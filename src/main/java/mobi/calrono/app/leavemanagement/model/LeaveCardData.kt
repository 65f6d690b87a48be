package mobi.calrono.app.leavemanagement.model

/**
 * One leave on the "on leave" strip: the key of the leave in the leave map and the day it is
 * shown under (yyyy-MM-dd).
 */
data class LeaveCardData(
    var leaveId: String = "",
    var date: String? = null
) : BaseData()
