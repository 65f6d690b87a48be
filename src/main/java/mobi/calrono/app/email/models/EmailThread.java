package mobi.calrono.app.email.models;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/**
 * A mail_inbox row with its thread_message rows, joined on thread_parent_id = _id.
 */
public class EmailThread {

    @Embedded
    public EmailModel emailModel;

    @Relation(parentColumn = "_id", entityColumn = "thread_parent_id")
    public List<ThreadMessage> thread_messages;
}
