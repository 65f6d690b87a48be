package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

/**
 * An applied leave as the leave map holds it.
 */
data class LeaveObj(
    @SerializedName("_id") var id: String = "",
    @SerializedName("user_id") var userId: String = "",
    var version: Int = 0,
    var status: String = "",
    @SerializedName("leave_reason") var leaveReason: String = "",
    var duration: Double = 0.0,
    @SerializedName("type") var typeRoot: Type = Type("", ""),
    @SerializedName("applied_from") var appliedFrom: DATE = DATE("", ""),
    @SerializedName("applied_to") var appliedTo: DATE = DATE("", ""),
    @SerializedName("applied_on") var appliedOn: String = "",
    @SerializedName("is_reportee") var isReportee: Boolean = false
)
