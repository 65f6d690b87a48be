/*
 * Models a dashboard response read by Gson: top-level fields bind by their serialized names. The
 * nested result is parsed by ResultGsonAdapter, and Extras has no fields, so any keys under
 * "extras" are not kept.
 */
package mobi.calrono.app.misdashboard

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class DashboardResponse(
    @SerializedName("accountId") var accountId: String,
    @SerializedName("extras") var extras: Extras,
    @SerializedName("register_fcm_token") var registerFcmToken: Boolean,
    @SerializedName("result") var result: Result?,
    @SerializedName("success") var success: Boolean,
    @SerializedName("userId") var userId: String?
){
    class Extras

    /**
     * Gson parses this type with ResultGsonAdapter in place of its usual field mapping.
     */
    @JsonAdapter(ResultGsonAdapter::class)
    data class Result(
        val data: String,
        val id: String
    )

}
