/*
 * Profile data; _id, name and template have no defaults and must be passed, while fields defaults
 * to null and both flags to false.
 */
package mobi.calrono.app.feedsV2.models

data class ProfileData(
    var _id: String?,
    var name: String?,
    var template: Double?,
    var fields: FieldsProfile? = null,
    var enable_bio: Boolean = false,
    var cover_pic_editable: Boolean = false,
)
