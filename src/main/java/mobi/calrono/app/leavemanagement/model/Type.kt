/*
 * Gson maps JSON "_id" to id; type holds plain text.
 */
package mobi.calrono.app.leavemanagement.model

import com.google.gson.annotations.SerializedName

data class Type(
    @SerializedName("_id")
    var id: String,

    var type: String
)
