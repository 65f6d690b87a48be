/*
 * Holds a field's id, name and type; the constructor takes all three, even if they are null.
 */
package mobi.calrono.app.feedsV2.models

data class Field(
    var _id: String?,
    var name: String?,
    var type: String?
)
