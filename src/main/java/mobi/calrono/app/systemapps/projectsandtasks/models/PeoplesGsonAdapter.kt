package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a search result block (matched_count and matched_results) through
 * SearchHuddlesUtils.parseSearchPeople, which copies the highlighted fields into the models.
 */
class PeoplesGsonAdapter : JsonDeserializer<TopResultResponse.Result.PeoplesResult> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TopResultResponse.Result.PeoplesResult {
        val (count, results) = SearchHuddlesUtils.parseSearchPeople(json)
        return TopResultResponse.Result.PeoplesResult(count, results)
    }
}
