/*
 * Backend stand-in: the routes of the small work apps — event attendance (attendees,
 * guests, attendance status), leaderboards ranked from the entries the server holds, and the
 * member directory (new members, the groups with their member counts). A group's members
 * (feeds/members) are served by FeedsV2Routes, from the groups' "members" lists. Also
 * the record calls beside the forms: a customer's contacts, a record's nodes for a dataFetch
 * field, and a field's webhook, on the records FormsRoutes keeps in "reports".
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class WorkRoutes {

    /** Attendees sent per page. */
    static final int ATTENDEES_PAGE = 10;
    /** Members who joined within this many days are new. */
    static final int NEW_MEMBER_DAYS = 30;

    private WorkRoutes() {
    }

    public static void register(Backend backend) {
        registerMembers(backend);
        registerRecords(backend);
        // The attendees of an event, filtered by search_key on the name, paged after seq_id.
        backend.route("POST", "feeds/event/attendees/", r -> {
            List<JsonObject> rows = new ArrayList<>();
            String search = r.string("search_key");
            for (JsonObject attendee : backend.find("attendees", "event_id", r.require("_id"))) {
                if (search == null || attendee.get("name").getAsString().toLowerCase().contains(search.toLowerCase())) {
                    rows.add(attendee);
                }
            }
            int start = 0;
            String after = r.string("seq_id");
            if (after != null && !after.isEmpty()) {
                for (int i = 0; i < rows.size(); i++) {
                    if (after.equals(rows.get(i).get("seq_id").getAsString())) start = i + 1;
                }
            }
            return list(rows.subList(start, Math.min(rows.size(), start + ATTENDEES_PAGE)), rows.size());
        });

        // Guests added to an event by name; the stored guests come back.
        backend.route("POST", "feeds/event/participants/", r -> {
            String eventId = r.require("_id");
            JsonElement members = r.body.get("members");
            if (members == null || !members.isJsonArray() || members.getAsJsonArray().size() == 0) {
                throw new Backend.Fail(400, "members are required");
            }
            List<JsonObject> added = new ArrayList<>();
            for (JsonElement member : members.getAsJsonArray()) {
                JsonObject guest = new JsonObject();
                guest.addProperty("event_id", eventId);
                guest.addProperty("name", member.getAsJsonObject().get("name").getAsString());
                guest.addProperty("type", r.string("action"));
                guest.addProperty("status", "");
                guest = backend.insert("attendees", guest);
                guest.addProperty("seq_id", guest.get("_id").getAsString());
                added.add(guest);
            }
            return list(added, added.size());
        });

        // Marks (or, with an empty status, clears) an attendee's attendance.
        backend.route("POST", "feeds/event/attendance-status/", r -> {
            JsonObject attendee = backend.get("attendees", "_id", r.require("_id"));
            if (!attendee.get("event_id").getAsString().equals(r.require("event_id"))) {
                throw new Backend.Fail(400, "not an attendee of this event");
            }
            attendee.addProperty("status", r.string("status") == null ? "" : r.string("status"));
            return Backend.ok("status updated", attendee);
        });

        // The account's leaderboards, each with its entries ranked by value, highest first.
        backend.route("POST", "calrono/leader-boards/", r -> {
            JsonArray boards = new JsonArray();
            for (JsonObject stored : backend.find("leaderboards", "accountId", r.require("accountId"))) {
                JsonObject board = stored.deepCopy();
                List<JsonObject> entries = new ArrayList<>(backend.find("leaderboardEntries", "boardId", stored.get("_id").getAsString()));
                entries.sort(Comparator.comparingDouble((JsonObject e) -> e.get("value").getAsDouble()).reversed());
                JsonArray data = new JsonArray();
                for (int i = 0; i < entries.size(); i++) {
                    JsonObject entry = entries.get(i);
                    JsonObject row = new JsonObject();
                    for (String key : new String[]{"name", "designations", "pic_color"}) {
                        if (entry.has(key)) row.add(key, entry.get(key));
                    }
                    row.add("_id", entry.get("userId"));
                    JsonObject stats = new JsonObject();
                    stats.add("value", entry.get("value"));
                    stats.addProperty("sNo", i + 1);
                    if (entry.has("previous")) {
                        double change = entry.get("value").getAsDouble() - entry.get("previous").getAsDouble();
                        stats.addProperty("trend", change > 0 ? "up" : change < 0 ? "down" : "same");
                    }
                    row.add("data", stats);
                    data.add(row);
                }
                board.add("data", data);
                boards.add(board);
            }
            JsonObject answer = Backend.ok("leaderboards", null);
            answer.add("result", boards);
            return answer;
        });
    }

    /** The member directory: new members (joined in the last 30 days, newest first) and the groups with their member counts. */
    static void registerMembers(Backend backend) {
        backend.route("GET", "feeds/member-directory/", r -> {
            LocalDate today = LocalDate.now();
            LocalDate since = today.minusDays(NEW_MEMBER_DAYS);
            List<JsonObject> joined = new ArrayList<>();
            for (JsonObject user : backend.collection("users")) {
                if (!user.has("doj")) continue;
                LocalDate doj = joinDate(user);
                if (!doj.isBefore(since) && !doj.isAfter(today)) joined.add(user);
            }
            joined.sort(Comparator.comparing(WorkRoutes::joinDate).reversed());
            JsonArray cards = new JsonArray();
            for (JsonObject group : backend.collection("groups")) {
                JsonObject card = group.deepCopy();
                card.remove("members");
                card.addProperty("type", "group");
                card.addProperty("value", group.has("members") ? group.getAsJsonArray("members").size() : 0);
                cards.add(card);
            }
            JsonArray sections = new JsonArray();
            sections.add(section("new_user", "New members", Backend.array(joined)));
            sections.add(section("members_grid", "Groups", cards));
            JsonObject answer = Backend.ok("directory", null);
            answer.add("result", sections);
            return answer;
        });
    }

    /**
     * A customer's contacts (the contact records, kept in the customer's "contacts"): the sent
     * contact ids are added, or with action "remove" taken out, and the customer is answered. A
     * dataFetch field's record comes back with its nodes. A field's webhook (held in "webhooks",
     * its "values" naming for each field the record's field it takes) answers those values, read
     * from the sent nodes over the stored record.
     */
    static void registerRecords(Backend backend) {
        backend.route("POST", "calrono/manage-contacts/", r -> {
            JsonObject customer = record(backend, r.require("customerId"), r.require("appId"), r.require("accountId"));
            JsonArray contacts = customer.has("contacts") && customer.get("contacts").isJsonArray() ? customer.getAsJsonArray("contacts") : new JsonArray();
            JsonElement sent = r.body.get("contacts");
            List<String> ids = new ArrayList<>();
            if (sent != null && sent.isJsonArray()) for (JsonElement id : sent.getAsJsonArray()) ids.add(id.getAsString());
            JsonArray kept = new JsonArray();
            for (JsonElement contact : contacts) {
                if (!ids.remove(contact.getAsJsonObject().get("_id").getAsString()) || !"remove".equals(r.string("action"))) kept.add(contact);
            }
            if (!"remove".equals(r.string("action"))) {
                for (String id : ids) kept.add(backend.get("reports", "_id", id).deepCopy());
            }
            customer.add("contacts", kept);
            JsonObject answer = Backend.ok("contacts", null);
            answer.add("result", customer);
            return answer;
        });

        backend.route("POST", "calrono/fetch-node-details/", r -> {
            JsonObject report = backend.get("reports", "_id", r.require("reportId"));
            if (!r.require("appId").equals(report.get("appId").getAsString())) throw new Backend.Fail(404, "reports " + r.string("reportId") + " not found");
            JsonObject answer = Backend.ok("nodes", null);
            answer.add("result", report);
            return answer;
        });

        backend.route("POST", "calrono/api-call/", r -> {
            JsonObject hook = backend.get("webhooks", "_id", r.require("apiId"));
            if (!r.require("appId").equals(hook.get("appId").getAsString())) throw new Backend.Fail(404, "webhooks " + r.string("apiId") + " not found");
            JsonObject data = new JsonObject();
            String id = r.string("_id");
            if (id != null && !id.isEmpty()) for (Map.Entry<String, JsonElement> e : backend.get("reports", "_id", id).entrySet()) data.add(e.getKey(), e.getValue());
            JsonElement nodes = r.body.get("nodes");
            if (nodes != null && nodes.isJsonArray()) {
                for (JsonElement node : nodes.getAsJsonArray()) {
                    for (Map.Entry<String, JsonElement> e : node.getAsJsonObject().entrySet()) data.add(e.getKey(), e.getValue());
                }
            }
            JsonObject values = new JsonObject();
            for (Map.Entry<String, JsonElement> e : hook.getAsJsonObject("values").entrySet()) {
                JsonElement value = data.get(e.getValue().getAsString());
                if (value != null) values.add(e.getKey(), value);
            }
            JsonObject answer = Backend.ok("webhook", null);
            answer.add("result", values);
            return answer;
        });
    }

    /** The record of the app in the account; a 404 when there is none. */
    static JsonObject record(Backend backend, String id, String appId, String accountId) {
        JsonObject report = backend.get("reports", "_id", id);
        if (!appId.equals(report.get("appId").getAsString()) || !accountId.equals(report.get("accountId").getAsString())) {
            throw new Backend.Fail(404, "reports " + id + " not found");
        }
        return report;
    }

    /** A member's date of joining, kept as dd-MM-yyyy as the app shows it. */
    static LocalDate joinDate(JsonObject user) {
        return LocalDate.parse(user.get("doj").getAsString(), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    static JsonObject section(String id, String name, JsonArray results) {
        JsonObject section = new JsonObject();
        section.addProperty("_id", id);
        section.addProperty("name", name);
        section.add("results", results);
        return section;
    }

    /** {"success":true,"total_count":n,"result":[...],"pagination":last seq_id} as the attendee lists come. */
    static JsonObject list(List<JsonObject> rows, int total) {
        JsonObject answer = Backend.ok("attendees", null);
        answer.addProperty("total_count", total);
        answer.add("result", Backend.array(rows));
        answer.addProperty("pagination", rows.isEmpty() ? "" : rows.get(rows.size() - 1).get("seq_id").getAsString());
        return answer;
    }
}
