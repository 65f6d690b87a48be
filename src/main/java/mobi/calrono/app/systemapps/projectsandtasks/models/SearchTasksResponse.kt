package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.annotations.SerializedName

/**
 * Reply of the task search. The result block has the same shape as the tasks block of the top
 * results, so it is read by the same adapter.
 */
data class SearchTasksResponse(
    @SerializedName("accountId")
    var accountId: String,

    @SerializedName("result")
    var result: TopResultResponse.Result.TasksResult,
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("userId")
    var userId: String,

    @SerializedName("error")
    var `error`: String?
)
