/*
 * Holds one video record that Gson fills from JSON, reading actualFilename and id from the keys
 * "actual_filename" and "_id". The generated equals compares all seven constructor properties,
 * while the custom hashCode combines only the six nullable ones.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

data class VideoObj(
    @SerializedName("actual_filename") var actualFilename: String? = null,
    var fileUuid: String? = null,
    @SerializedName("_id") var id: String = "", var filename: String? = null, var filepath: String? = null, var thumbnail: String? = null, var lastPlayPos: Long? = null
) {
    // The id is left out of the hash; equals still compares it.
    override fun hashCode(): Int {
        // Folds the fields together with the usual multiply-by-31 step, and a null field adds 0.
        // For example, two records whose fields are all null get the hash 0 even if their ids
        // differ.
        var result = actualFilename?.hashCode() ?: 0
        result = 31 * result + (fileUuid?.hashCode() ?: 0)
        result = 31 * result + (filename?.hashCode() ?: 0)
        result = 31 * result + (filepath?.hashCode() ?: 0)
        result = 31 * result + (thumbnail?.hashCode() ?: 0)
        result = 31 * result + (lastPlayPos?.hashCode() ?: 0)
        return result
    }
}
