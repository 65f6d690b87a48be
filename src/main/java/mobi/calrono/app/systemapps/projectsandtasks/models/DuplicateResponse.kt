package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.annotations.SerializedName

/**
 * Reply of the project duplicate call.
 */
data class DuplicateResponse(
    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("error")
    var error: String? = null
)
