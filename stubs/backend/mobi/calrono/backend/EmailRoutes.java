/*
 * Backend stand-in: the email routes the app calls (issue 14) — sending a message (a new thread,
 * or a reply into its thread), reading one thread with its messages, and marking messages read;
 * and (issue 46) the search of the threads of some apps (or of one record) by a key, paged by
 * offset as email/list/ pages them.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

        backend.route("POST", "integrations/google/device/threads/get/", r -> search(backend, r));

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

    /**
     * The threads ("email_threads") of the apps in app_ids, or of the record _id (of app_id when
     * sent), whose subject or a message's sender, recipients, snippet or body holds search_key, a
     * page of FormsRoutes.EMAIL_PAGE from "offset", with the offset after it.
     */
    private static JsonObject search(Backend backend, Backend.Request r) {
        JsonArray appIds = r.body.has("app_ids") && r.body.get("app_ids").isJsonArray() ? r.body.getAsJsonArray("app_ids") : null;
        if (appIds == null) r.require("_id");
        String key = r.string("search_key") == null ? "" : r.string("search_key").toLowerCase(Locale.ROOT);
        int offset = r.string("offset") == null ? 0 : Integer.parseInt(r.string("offset"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject thread : backend.collection("email_threads")) {
            if (appIds != null ? !appIds.contains(thread.get("app_id"))
                    : !r.string("_id").equals(text(thread, "report_id"))
                    || r.string("app_id") != null && !r.string("app_id").equals(text(thread, "app_id"))) continue;
            StringBuilder words = new StringBuilder(text(thread, "Subject"));
            for (JsonElement message : thread.has("thread_messages") ? thread.getAsJsonArray("thread_messages") : new JsonArray()) {
                for (String field : new String[]{"from", "to", "snippet", "html_body"}) words.append(' ').append(text(message.getAsJsonObject(), field));
            }
            if (words.toString().toLowerCase(Locale.ROOT).contains(key)) found.add(thread);
        }
        List<JsonObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + FormsRoutes.EMAIL_PAGE, found.size()));
        JsonObject answer = Backend.ok("threads", null);
        answer.add("result", Backend.array(page));
        answer.addProperty("next_offset", offset + page.size());
        return answer;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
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
