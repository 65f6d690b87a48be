/*
 * Backend stand-in: the attendance, address lookup and messaging routes the app calls —
 * work-day actions uploaded and kept per user, the attendance history, the reminder settings, the
 * address of a point (from the places the server knows), and the message inbox, a conversation's
 * messages, sending, and the files of drawn messages (kept with their bytes).
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AttendanceRoutes {

    /** A place further than this from a point gives it no address. */
    static final double ADDRESS_RADIUS_M = 200;

    private AttendanceRoutes() {
    }

    public static void register(Backend backend) {
        // Pending work-day actions of a user: each kept once (by its time and kind); the answer is
        // all the actions the server holds for the user, in sequence, which the app keeps as synced.
        backend.route("POST", "attendance/actions/", r -> {
            String user = r.require("user");
            String account = r.require("accountId");
            JsonElement data = r.body.get("data");
            if (data == null || !data.isJsonArray()) throw new Backend.Fail(400, "data is required");
            for (JsonElement element : data.getAsJsonArray()) {
                JsonObject action = element.getAsJsonObject();
                String kind = action.has("action") ? action.get("action").getAsString() : "";
                if (!kind.equals("login") && !kind.equals("pause") && !kind.equals("resume") && !kind.equals("logout")) {
                    throw new Backend.Fail(400, "unknown action " + kind);
                }
                boolean known = false;
                for (JsonObject stored : actionsOf(backend, user, account)) {
                    known |= stored.get("action").equals(action.get("action"))
                            && stored.get("action_time").equals(action.get("action_time"));
                }
                if (known) continue;
                JsonObject stored = action.deepCopy();
                stored.addProperty("user", user);
                stored.addProperty("accountId", account);
                backend.insert("attendance_actions", stored);
            }
            JsonObject answer = Backend.ok("saved", null);
            answer.addProperty("accountId", account);
            answer.add("result", Backend.array(actionsOf(backend, user, account)));
            return answer;
        });

        // The user's attendance history: break-ups of the actions the server holds (login to
        // pause/logout, resume to pause/logout).
        backend.route("POST", "attendance/history/", r -> {
            String user = r.require("user");
            String account = r.require("accountId");
            List<JsonObject> actions = actionsOf(backend, user, account);
            JsonArray breakUps = new JsonArray();
            JsonObject open = null;
            for (JsonObject action : actions) {
                String kind = action.get("action").getAsString();
                if (kind.equals("login") || kind.equals("resume")) {
                    open = action;
                } else if (open != null) {
                    JsonObject breakUp = new JsonObject();
                    breakUp.add("start", open.get("action_time"));
                    breakUp.add("end", action.get("action_time"));
                    breakUp.addProperty("end_action", kind);
                    breakUps.add(breakUp);
                    open = null;
                }
            }
            JsonObject data = new JsonObject();
            data.add("break_ups", breakUps);
            JsonObject result = new JsonObject();
            result.addProperty("attendance_history_present", !actions.isEmpty());
            result.add("attendance_data", data);
            JsonObject answer = Backend.ok("history", null);
            answer.add("result", result);
            answer.addProperty("accountId", account);
            return answer;
        });

        // The reminder settings of a user, replaced on each change.
        backend.route("PUT", "attendance/settings/", r -> {
            String user = r.require("userId");
            String account = r.require("accountId");
            JsonElement attendance = r.body.get("attendance");
            if (attendance == null || !attendance.isJsonObject()) throw new Backend.Fail(400, "attendance is required");
            backend.collection("attendance_settings").removeIf(s -> s.get("userId").getAsString().equals(user)
                    && s.get("accountId").getAsString().equals(account));
            JsonObject settings = attendance.getAsJsonObject().deepCopy();
            settings.addProperty("userId", user);
            settings.addProperty("accountId", account);
            return Backend.ok("saved", backend.insert("attendance_settings", settings));
        });

        // The address of a point: the nearest known place within ADDRESS_RADIUS_M.
        backend.route("GET", "maps/reverse-geocode/", r -> {
            double lat = Double.parseDouble(r.require("lat"));
            double lng = Double.parseDouble(r.require("lng"));
            JsonObject nearest = null;
            double best = ADDRESS_RADIUS_M;
            for (JsonObject place : backend.collection("places")) {
                double d = distance(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
                if (d <= best) {
                    best = d;
                    nearest = place;
                }
            }
            if (nearest == null) throw new Backend.Fail(404, "no address for this point");
            JsonObject result = new JsonObject();
            result.add("address", nearest.get("address"));
            result.addProperty("lat", lat);
            result.addProperty("lng", lng);
            JsonObject answer = Backend.ok("address", null);
            answer.add("result", result);
            return answer;
        });

        // Messages to one or more users; each kept with its conversation (the pair of users).
        backend.route("POST", "messages/send/", r -> {
            String from = r.require("userId");
            JsonElement to = r.body.get("to");
            JsonElement messages = r.body.get("messages");
            if (to == null || !to.isJsonArray() || to.getAsJsonArray().size() == 0) throw new Backend.Fail(400, "to is required");
            if (messages == null || !messages.isJsonArray() || messages.getAsJsonArray().size() == 0) {
                throw new Backend.Fail(400, "messages are required");
            }
            JsonArray sent = new JsonArray();
            String at = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date());
            for (JsonElement recipient : to.getAsJsonArray()) {
                if (backend.find("users", "_id", recipient.getAsString()).isEmpty()) throw new Backend.Fail(404, "no user " + recipient.getAsString());
            }
            for (JsonElement recipient : to.getAsJsonArray()) {
                for (JsonElement element : messages.getAsJsonArray()) {
                    JsonObject message = new JsonObject();
                    message.addProperty("from", from);
                    message.addProperty("to", recipient.getAsString());
                    message.addProperty("conversation_id", conversationId(from, recipient.getAsString()));
                    message.add("text", element.getAsJsonObject().get("text"));
                    message.add("temp_id", element.getAsJsonObject().get("temp_id"));
                    message.addProperty("type", r.string("type") == null ? "text" : r.string("type"));
                    // A drawing names a file uploaded before.
                    if ("drawing".equals(r.string("type")) && backend.find("uploads", "name", message.get("text").getAsString()).isEmpty()) {
                        throw new Backend.Fail(404, "no file " + message.get("text").getAsString());
                    }
                    message.addProperty("at", at);
                    message.addProperty("read", false);
                    sent.add(backend.insert("messages", message));
                }
            }
            JsonObject answer = Backend.ok("sent", null);
            answer.add("result", sent);
            return answer;
        });

        // A drawing's file, sent as a post's images are: kept under a new name, which the answer gives.
        backend.route("POST", "messages/upload/", r -> {
            if (r.fileContents.isEmpty()) throw new Backend.Fail(400, "a file is required");
            Map.Entry<String, byte[]> part = r.fileContents.entrySet().iterator().next();
            JsonObject upload = new JsonObject();
            upload.addProperty("name", "drawing-" + (backend.collection("uploads").size() + 1) + "-" + r.files.get(part.getKey()));
            upload.addProperty("size", part.getValue().length);
            upload.addProperty("content", java.util.Base64.getEncoder().encodeToString(part.getValue()));
            backend.insert("uploads", upload);
            JsonObject result = new JsonObject();
            result.add("name", upload.get("name"));
            JsonObject answer = Backend.ok("uploaded", null);
            answer.add("result", result);
            return answer;
        });

        // The messages between the user and another (user_id), oldest first.
        backend.route("POST", "messages/conversation/", r -> {
            JsonObject result = new JsonObject();
            result.add("messages", Backend.array(backend.find("messages", "conversation_id",
                    conversationId(r.require("userId"), r.require("user_id")))));
            JsonObject answer = Backend.ok("conversation", null);
            answer.add("result", result);
            return answer;
        });

        // The conversations of a user, latest first: the other user, the latest message and the
        // count of unread messages to this user.
        backend.route("POST", "messages/inbox/", r -> {
            String me = r.require("userId");
            Map<String, JsonObject> byConversation = new LinkedHashMap<>();
            for (JsonObject message : backend.collection("messages")) {
                String from = message.get("from").getAsString();
                String to = message.get("to").getAsString();
                if (!from.equals(me) && !to.equals(me)) continue;
                String other = from.equals(me) ? to : from;
                JsonObject conversation = byConversation.get(message.get("conversation_id").getAsString());
                if (conversation == null) {
                    conversation = new JsonObject();
                    conversation.add("_id", message.get("conversation_id"));
                    List<JsonObject> users = backend.find("users", "_id", other);
                    JsonObject user = users.isEmpty() ? new JsonObject() : users.get(0).deepCopy();
                    if (users.isEmpty()) user.addProperty("_id", other);
                    conversation.add("user", user);
                    conversation.addProperty("unread", 0);
                    byConversation.put(message.get("conversation_id").getAsString(), conversation);
                }
                conversation.add("message", message);
                conversation.add("at", message.get("at"));
                if (to.equals(me) && !message.get("read").getAsBoolean()) {
                    conversation.addProperty("unread", conversation.get("unread").getAsInt() + 1);
                }
            }
            List<JsonObject> conversations = new ArrayList<>(byConversation.values());
            conversations.sort(Comparator.comparing((JsonObject c) -> Long.parseLong(c.getAsJsonObject("message").get("_id").getAsString())).reversed());
            JsonObject result = new JsonObject();
            result.add("conversations", Backend.array(conversations));
            JsonObject answer = Backend.ok("inbox", null);
            answer.add("result", result);
            return answer;
        });
    }

    static List<JsonObject> actionsOf(Backend backend, String user, String account) {
        List<JsonObject> actions = new ArrayList<>();
        for (JsonObject action : backend.find("attendance_actions", "user", user)) {
            if (action.get("accountId").getAsString().equals(account)) actions.add(action);
        }
        actions.sort(Comparator.comparingInt(a -> a.has("action_sequence") ? a.get("action_sequence").getAsInt() : 0));
        return actions;
    }

    static String conversationId(String a, String b) {
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }
}
