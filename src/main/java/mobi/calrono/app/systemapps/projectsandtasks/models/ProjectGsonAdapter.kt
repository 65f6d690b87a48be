package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a search result block (matched_count and matched_results) through
 * SearchHuddlesUtils.parseSearchProject, which copies the highlighted fields into the models.
 */
class ProjectGsonAdapter : JsonDeserializer<TopResultResponse.Result.ProjectsResult> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TopResultResponse.Result.ProjectsResult {
        val (count, results) = SearchHuddlesUtils.parseSearchProject(json)
        return TopResultResponse.Result.ProjectsResult(count, results)
    }
}
