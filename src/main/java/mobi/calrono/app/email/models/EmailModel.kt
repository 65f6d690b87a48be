/*
 * Holds one email thread's ids, its email and unread id lists and its attachment flag. Unlike
 * CustomerEmail, receiver_open_mail_count here is non-null.
 */
package mobi.calrono.app.email.models

data class EmailModel(var _id: String = "", var Subject: String?, var thread_id: String?,
                      var report_id: String?, var account_id: String?,var app_id: String?,
                      var thread_emails: List<String>? = null, var unread_message_ids: List<String>? = null,
                      var has_attachment: Boolean = false,var  receiver_open_mail_count: Int = 0) {

}
