/*
 * Post field model; Gson reads id from the JSON key _id, defaulting to empty, while name and type
 * default to null.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

data class PostFieldsModel(
    @SerializedName("_id")
    var id: String = "",
    var name: String? = null,
    var type: String? = null,
)
