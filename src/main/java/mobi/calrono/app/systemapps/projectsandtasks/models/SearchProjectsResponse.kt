/*
 * Gson model for the project search response: account and user ids, a success flag, an optional
 * error message, and a result whose decoding the @JsonAdapter on Result hands to
 * SearchProjectGsonAdapter, producing a count and a Projects list.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class SearchProjectsResponse(
    @SerializedName("accountId")
    var accountId: String,

    @SerializedName("result")
    var result: Result,
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("userId")
    var userId: String,

    @SerializedName("error")
    var `error`: String?
){

    @JsonAdapter(SearchProjectGsonAdapter::class)
    data class Result(
        @SerializedName("matched_count")
        var matchedCount: Int = 0,

        @SerializedName("matched_results")
        var matchedResults: List<Projects>  = emptyList()
    )
}
