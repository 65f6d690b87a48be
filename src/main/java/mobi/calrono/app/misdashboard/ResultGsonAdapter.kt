/*
 * Gson deserializer that builds a Result from a JSON object. It takes the id from "_id", or from
 * "app_id" when "_id" is JSON null, and keeps the "data" array as raw JSON text.
 */
package mobi.calrono.app.misdashboard

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class ResultGsonAdapter : JsonDeserializer<DashboardResponse.Result> {
    override fun deserialize(json: JsonElement?,
                             typeOfT: Type?,
                             context: JsonDeserializationContext?): DashboardResponse.Result {
        val resultObj: JsonObject = json!!.asJsonObject
        val appId: String
        appId = if (resultObj.get("_id").isJsonNull) {
            resultObj.get("app_id").asString
        } else {
            resultObj.get("_id").asString
        }
        // "data" must be an array; it is stored re-serialized, so [{"a":1}] becomes the string
        // [{"a":1}].
        val resultsString: String = resultObj.get("data").asJsonArray.toString()
        return DashboardResponse.Result(resultsString, appId)
    }
}
