/*
 * Holds the reply to posting a My Day order as read by Gson; only the success flag is exposed, and
 * it reads false when the field is absent.
 */
package mobi.calrono.app.settings.reOrderMyDay

import com.google.gson.annotations.SerializedName

data class MyDayOrderPostResponse(
    @SerializedName("accountId")
    private val accountId: String? = null,
    @SerializedName("result")
    private val result: List<*>? = null,
    @SerializedName("success")
    private val success: Boolean = false,
    @SerializedName("userId")
    private val userId: String? = null
) {
    fun isSuccess(): Boolean {
        return success
    }
}
