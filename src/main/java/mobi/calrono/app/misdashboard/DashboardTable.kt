/*
 * Holds one dashboard row; accountID and data have no @SerializedName, so Gson matches them by
 * their Kotlin names.
 */
package mobi.calrono.app.misdashboard

import com.google.gson.annotations.SerializedName

data class DashboardTable(
    var accountID: String,
    @SerializedName("_id") var id: String,
    @SerializedName("version") var version: String?,
    @SerializedName("name") var name: String?,
    var data: String?
)
