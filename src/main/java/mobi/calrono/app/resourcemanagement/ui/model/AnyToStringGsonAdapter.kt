/*
 * Gson deserializer that yields a String for any JSON element: an object becomes its JSON text,
 * other elements become their string value, and a null element becomes an empty string.
 */
package mobi.calrono.app.resourcemanagement.ui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class AnyToStringGsonAdapter : JsonDeserializer<String> {
    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): String {
        return if (json != null && json.isJsonObject) {
            json.asJsonObject.toString()
        } else json?.asString ?: ""
    }
}
