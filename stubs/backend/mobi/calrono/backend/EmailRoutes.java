/*
 * Backend stand-in: the email routes the app calls — sending a message (a new thread,
 * or a reply into its thread), reading one thread with its messages, and marking messages read.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class EmailRoutes {

    private EmailRoutes() {
    }

    public static void register(Backend backend) {
        backend.route("POST", "email/send/", r -> {
            String from = r.require("from");
            JsonElement to = r.body.get("to");
            if (to == null || !to.isJsonArray() || to.getAsJsonArray().size() == 0) throw new Backend.Fail(400, "at least one recipient is required");
            JsonObject thread;
            String threadId = r.string("thread_id");
            if (threadId != null && !threadId.isEmpty()) {
                thread = backend.get("email_threads", "_id", threadId);
            } else {
                thread = new JsonObject();
                thread.addProperty("Subject", r.require("subject"));
                thread.add("thread_emails", new JsonArray());
                thread.add("unread_message_ids", new JsonArray());
                thread.add("thread_messages", new JsonArray());
                thread.addProperty("has_attachment", false);
                if (r.string("report_id") != null) thread.addProperty("report_id", r.string("report_id"));
                thread = backend.insert("email_threads", thread);
                thread.addProperty("thread_id", thread.get("_id").getAsString());
            }
            JsonObject message = new JsonObject();
            message.addProperty("message_id", "m" + (thread.getAsJsonArray("thread_messages").size() + 1) + "-" + thread.get("_id").getAsString());
            message.addProperty("from", from);
            message.add("to", to);
            message.add("cc", r.body.has("cc") ? r.body.get("cc") : new JsonArray());
            message.addProperty("html_body", r.string("html_body"));
            message.addProperty("date", java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")));
            JsonArray attachments = r.body.has("attachments") && r.body.get("attachments").isJsonArray()
                    ? r.body.getAsJsonArray("attachments") : new JsonArray();
            message.add("attachments", attachments);
            if (attachments.size() > 0) thread.addProperty("has_attachment", true);
            thread.getAsJsonArray("thread_messages").add(message);
            JsonArray emails = thread.getAsJsonArray("thread_emails");
            addOnce(emails, from);
            for (JsonElement address : to.getAsJsonArray()) addOnce(emails, address.getAsString());
            return result("sent", thread);
        });

        backend.route("GET", "email/thread/{threadId}", r -> result("thread", backend.get("email_threads", "_id", r.param("threadId"))));

        backend.route("POST", "email/read-status/", r -> {
            JsonObject thread = backend.get("email_threads", "_id", r.require("thread_id"));
            JsonArray unread = thread.getAsJsonArray("unread_message_ids");
            JsonElement read = r.body.get("message_ids");
            JsonArray left = new JsonArray();
            for (JsonElement id : unread) {
                if (read == null || !read.isJsonArray() || !read.getAsJsonArray().contains(id)) left.add(id);
            }
            thread.add("unread_message_ids", left);
            return result("read", thread);
        });
    }

    /** {"success":true,"message":...,"result":thread} as the mail screens read it. */
    private static JsonObject result(String message, JsonObject thread) {
        JsonObject answer = Backend.ok(message, null);
        answer.add("result", thread);
        return answer;
    }

    private static void addOnce(JsonArray array, String value) {
        if (!array.contains(new JsonPrimitive(value))) array.add(value);
    }
}
