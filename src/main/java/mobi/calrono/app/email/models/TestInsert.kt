/*
 * Groups a thread's messages and email list with its thread, account, report and app identifiers.
 */
package mobi.calrono.app.email.models

/**
 * thread_emails is non-null without a default, so it must always be supplied; _id starts empty.
 */
data class TestInsert
(
    var _id:String="",
    var Subject:String?,
    var thread_id: String?,
    var account_id: String?,
    var report_id:String?,
    var app_id:String?,
    var thread_messages:List<ThreadMessage>?,
    var thread_emails: List<String>,
    var has_attachment:Boolean=false,
    var receiver_open_mail_count: Int = 0,
    var unread_message_ids: List<String>?=null

)
