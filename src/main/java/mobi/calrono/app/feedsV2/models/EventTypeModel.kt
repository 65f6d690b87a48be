/*
 * Holds an event type's id, name and type, all nullable and defaulting to null.
 */
package mobi.calrono.app.feedsV2.models

data class EventTypeModel(
    var _id: String? = null,
    var name: String? = null,
    var type: String? = null
)
