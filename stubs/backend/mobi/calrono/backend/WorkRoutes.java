/*
 * Backend stand-in: the routes of the small work apps (issue 14) — event attendance (attendees,
 * guests, attendance status), leaderboards ranked from the entries the server holds, and the
 * member directory (new members, the groups with their member counts). A group's members
 * (feeds/members) are served by FeedsV2Routes, from the groups' "members" lists.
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

public final class WorkRoutes {

    /** Attendees sent per page. */
    static final int ATTENDEES_PAGE = 10;
    /** Members who joined within this many days are new. */
    static final int NEW_MEMBER_DAYS = 30;

    private WorkRoutes() {
    }

    public static void register(Backend backend) {
        registerMembers(backend);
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
