package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a search result block (matched_count and matched_results) through
 * SearchHuddlesUtils.parseSearchProject, which copies the highlighted fields into the models.
 */
class SearchProjectGsonAdapter : JsonDeserializer<SearchProjectsResponse.Result> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SearchProjectsResponse.Result {
        val (count, results) = SearchHuddlesUtils.parseSearchProject(json)
        return SearchProjectsResponse.Result(count, results)
    }
}
