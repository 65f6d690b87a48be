/*
 * Holds one email summary; every property is mutable and eight of eleven default to null.
 */
package mobi.calrono.app.email.models

/**
 * Only sender_profile_pic_thumbnail and sender_name lack defaults, so every caller must pass both.
 */
data class MydayEmail
(
    var _id:String?=null,
    var Subject:String?=null,
    var date:Long?=null,
    var from_mail:String?=null,
    var thread_parent_id: String?=null,
    var snippet:String?=null,
    var sender_profile_pic_thumbnail:String?,
    var sender_name:String?,
    var message_id:String="",
    var labelIds:List<String>?=null,
    var unread_message_ids: List<String>? = null


)
