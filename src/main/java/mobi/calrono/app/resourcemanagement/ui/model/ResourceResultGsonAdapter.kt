/*
 * Builds a ResourceResult from a Gson element by re-parsing the element's text as an org.json
 * JSONObject and reading each field with the opt getters. That same JSONObject is stored in the
 * result as jsonObjectValue. Slots are turned into Slot objects one array entry at a time, using a
 * plain Gson instance.
 */
package mobi.calrono.app.resourcemanagement.ui.model

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse.ResourceResult
import org.json.JSONArray
import org.json.JSONObject

class ResourceResultGsonAdapter : JsonDeserializer<ResourceResult> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?, context: JsonDeserializationContext?
    ): ResourceResult {
        val jsonObjectString =
            json?.asJsonObject?.toString() ?: ""
        // The opt getters fall back to defaults for absent keys (an empty string, false or 0), so
        // a missing key does not leave these fields null.
        val jsonObject = JSONObject(jsonObjectString)
        return ResourceResult(
            jsonObject.optString("cover_pic"),
            jsonObject.optBoolean("deactivate"),
            jsonObject.optString("employee_id"),
            jsonObject.optString("_id"),
            jsonObject.optString("pic_color"),
            jsonObject.optString("name"),
            jsonObject.optString("sequence"),
            parseSlots(jsonObject.optJSONArray("slots")),
            jsonObject.optInt("template"),
            jsonObject.optString("type"),
            jsonObject
        )
    }

    /**
     * A null or empty array yields an empty list; otherwise the slots keep the array's order.
     */
    private fun parseSlots(jsonArray: JSONArray?): List<ResourceResult.Slot> {
        val slotList: MutableList<ResourceResult.Slot> = ArrayList()
        // A plain Gson instance with no custom adapters is enough here, since Slot has only two
        // string fields mapped by SerializedName.
        val gson = Gson()
        if (jsonArray != null && jsonArray.length() > 0) {
            var i = 0
            val length = jsonArray.length()
            while (i < length) {
                val slotJsonObject =
                    jsonArray.optJSONObject(i)
                val slot =
                    gson.fromJson(
                        slotJsonObject.toString(),
                        ResourceResult.Slot::class.java
                    )
                slotList.add(slot)
                i++
            }
        }
        return slotList
    }
}
