/*
 * Models a search response parsed by Gson: identifiers, a success flag, an optional error text,
 * and a result split into matched projects, tasks and users. Gson hands each of the three groups
 * to the adapter named on its class, so how a group is read depends on that adapter, not on the
 * annotations inside it.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName



/**
 * Only error is nullable; the other fields are expected to be present in every response.
 */
data class TopResultResponse(

    @SerializedName("accountId")
    var accountId: String,

    @SerializedName("success")
    var success: Boolean,

    @SerializedName("userId")
    var userId: String,

    @SerializedName("result")
    var result: Result,

    @SerializedName("error")
    var error: String?

){


    /**
     * The matched people come from the JSON key users and are exposed as peoples.
     */
    data class Result(

        @SerializedName( "projects")
        var projects: ProjectsResult,

        @SerializedName("tasks")
        var tasks: TasksResult,

        @SerializedName("users")
        var peoples: PeoplesResult

    ){

        @JsonAdapter(ProjectGsonAdapter::class)
        data class ProjectsResult(

            @SerializedName("matched_count")
            var matchedCount: Int = 0,

            @SerializedName("matched_results")
            var matchedResults: List<Projects> = emptyList()

        )

        @JsonAdapter(TasksGsonAdapter::class)
        data class TasksResult(

            @SerializedName( "matched_count")
            var matchedCount: Int =0,

            @SerializedName("matched_results")
            var matchedResults: List<Tasks> = emptyList()

        )

        @JsonAdapter(PeoplesGsonAdapter::class)
        data class PeoplesResult(

            @SerializedName("matched_count")
            var matchedCount: Int=0,

            @SerializedName("matched_results")
            var matchedResults: List<UserNew> = emptyList()

        )

    }
}
