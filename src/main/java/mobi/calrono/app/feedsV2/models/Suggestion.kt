/*
 * Named suggestion with an id and a nullable list of Value entries; no parameter has a default.
 */
package mobi.calrono.app.feedsV2.models

data class Suggestion(
    var _id: String?,
    var name: String?,
    var values: List<Value>?
)
