package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a search result block (matched_count and matched_results) through
 * SearchHuddlesUtils.parseSearchTask, which copies the highlighted fields into the models.
 */
class TasksGsonAdapter : JsonDeserializer<TopResultResponse.Result.TasksResult> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TopResultResponse.Result.TasksResult {
        val (count, results) = SearchHuddlesUtils.parseSearchTask(json)
        return TopResultResponse.Result.TasksResult(count, results)
    }
}
