/*
 * Holds an id, label and type for a quick action field; all three are nullable with no defaults.
 */
package mobi.calrono.app.feedsV2.models

data class QuickActionsFieldsModel(
    var _id: String?,
    var lbl: String?,
    var type: String?,
)
