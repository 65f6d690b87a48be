package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

/**
 * One leave type of a balance list: what is left (balance) out of what the profile grants
 * (available).
 */
data class LeaveBalanceObj(
    @SerializedName("_id") var id: String = "",
    var type: String = "",
    var balance: Double = 0.0,
    var available: Double = 0.0,
    @SerializedName("sub_type") var subType: String? = null
) : BaseData()
