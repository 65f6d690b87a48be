/*
 * Plain holder of an id and a display name, both nullable.
 */
package mobi.calrono.app.feedsV2.models

data class Value(
    var _id: String?,
    var name: String?
)
