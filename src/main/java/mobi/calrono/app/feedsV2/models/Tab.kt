/*
 * Tab data with id, name, type and nullable lists of Field and Value entries; no parameter has a
 * default.
 */
package mobi.calrono.app.feedsV2.models

data class Tab(
    var _id: String?,
    var fields: List<Field>?,
    var name: String?,
    var type: String?,
    var values: List<Value>?
)
