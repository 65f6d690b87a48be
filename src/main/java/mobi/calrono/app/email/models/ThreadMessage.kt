/*
 * Holds one thread message whose Gson annotations map JSON keys onto differently named properties,
 * with date read through ThreadMessageGsonAdapter.
 */
package mobi.calrono.app.email.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class ThreadMessage {
    var thread_parent_id: String? = null

    /**
     * The JSON key "message-id" fills this property, kept apart from message_id below.
     */
    @SerializedName("message-id")
    var message_reply_id: String? = null

    var message_id: String = ""
    var auto_id: Int? = null


    var cc: List<String>? = null

    @SerializedName("from")
    var from_mail: String? = null

    @JsonAdapter(ThreadMessageGsonAdapter::class)
    var date: Long? = null

    var text_body: String? = null
    var html_body: String? = null

    var snippet: String? = null

    /**
     * Read from the JSON key is_actionable; stays false when not set.
     */
    @SerializedName("is_actionable")
    var actionable: Boolean = false

    var unread_message: Boolean = false


    var labelIds: List<String>? = null
    var to: List<String>? = null

    var attachments: ArrayList<Attachments>? = null


    var sender: Sender? = null


    var viewType:Int=0

}
