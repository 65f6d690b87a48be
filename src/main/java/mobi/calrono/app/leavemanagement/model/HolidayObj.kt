/*
 * Gson-mapped holiday with from and to date strings, an id, a name and a nullable list of types.
 * Each type may flag itself as an optional holiday. The class extends BaseData.
 */
package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

data class HolidayObj(
    @SerializedName("to_date") var toDate: String,
    @SerializedName("from_date") var fromDate: String,
    @SerializedName("_id") var id: String,
    var name: String,
    @SerializedName("type") val type: List<Type>?
) : BaseData() {
    data class Type(
        @SerializedName("_id") val id: String,
        @SerializedName("name") val name: String,
        @SerializedName("is_optional_holiday") val isOptionalHoliday: Boolean = false
    )
}
