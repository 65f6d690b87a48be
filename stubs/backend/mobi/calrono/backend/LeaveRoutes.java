/*
 * Backend stand-in: the leave routes the app calls (the leave landing with balances, holidays and
 * request counts, the balance list, applying for leave and comp off, cancelling, a manager's
 * inbox and approvals, a user's or a reportee's leaves, and the worked dates a
 * comp off can claim), working on the users, leave types, leaves, holidays and work logs this
 * server holds. The caller's team (feeds/members, type my_team) is served by FeedsV2Routes.
 * Requests that carry no user (the app's multipart ones) are answered for the signed-in user of
 * the session: the user whose token the request carries.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LeaveRoutes {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private LeaveRoutes() {
    }

    public static void register(Backend backend) {
        // The landing: request counts, who is on leave today, the caller's balances, upcoming
        // holidays, top leave takers and the profiles the apply screens read.
        backend.route("POST", "leave/landing/", r -> {
            JsonObject me = caller(backend, r);
            String myId = id(me);
            List<JsonObject> team = backend.find("users", "manager_id", myId);
            JsonArray cards = new JsonArray();
            cards.add(card("my_request", "My Request", count(backend, myId, false)));
            if (!team.isEmpty()) {
                cards.add(card("team_request", "Team's Request", count(backend, myId, true)));
                cards.add(card("my_team", "My Team", team.size()));
            }
            JsonObject onLeave = new JsonObject();
            JsonObject users = new JsonObject();
            LocalDate today = LocalDate.now();
            Map<String, Double> taken = new LinkedHashMap<>();
            for (JsonObject leave : backend.collection("leaves")) {
                if (!"approved".equals(str(leave, "status")) || isCompOffRequest(leave)) continue;
                taken.merge(str(leave, "user_id"), num(leave, "duration"), Double::sum);
                if (!day(leave, "applied_from").isAfter(today) && !day(leave, "applied_to").isBefore(today)) {
                    onLeave.add(id(leave), leave);
                    List<JsonObject> user = backend.find("users", "_id", str(leave, "user_id"));
                    if (!user.isEmpty()) users.add(str(leave, "user_id"), user.get(0));
                }
            }
            JsonArray takers = new JsonArray();
            taken.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed()).forEach(e -> {
                JsonObject taker = new JsonObject();
                taker.addProperty("_id", e.getKey());
                List<JsonObject> user = backend.find("users", "_id", e.getKey());
                taker.addProperty("name", user.isEmpty() ? "" : str(user.get(0), "name"));
                taker.addProperty("duration", e.getValue());
                takers.add(taker);
            });
            if (takers.size() > 0) cards.add(card("top_leave_takers", "Top Leave Takers", takers.size()));
            JsonArray balances = balances(backend, myId);
            JsonObject result = new JsonObject();
            result.add("request_cards", cards);
            result.add("on_leave", onLeave);
            result.add("users", users);
            result.add("leaves", balances);
            result.add("holidays", upcomingHolidays(backend));
            result.add("top_leave_takers", takers);
            JsonObject profile = leaveProfile(backend);
            JsonObject leaveProfile = new JsonObject();
            leaveProfile.add("_id", profile.get("_id"));
            leaveProfile.add("version", profile.get("version"));
            result.add("leave_profile", leaveProfile);
            JsonObject withLeaves = leaveProfile.deepCopy();
            withLeaves.add("leaves", balances);
            result.add("leave_profiles", one(withLeaves));
            JsonObject holidayProfile = new JsonObject();
            holidayProfile.addProperty("_id", "holidays");
            holidayProfile.addProperty("version", 1);
            holidayProfile.add("holidays", Backend.array(backend.collection("holidays")));
            result.add("holiday_profiles", one(holidayProfile));
            JsonObject workdayProfile = new JsonObject();
            workdayProfile.addProperty("_id", "workdays");
            workdayProfile.addProperty("version", 1);
            workdayProfile.add("workdays", Backend.array(backend.collection("workdays")));
            result.add("workday_profiles", one(workdayProfile));
            JsonObject range = new JsonObject();
            range.add("from", profile.get("from"));
            range.add("to", profile.get("to"));
            result.add("leaves_date_range", range);
            JsonObject answer = Backend.ok("landing", null);
            answer.add("result", result);
            return answer;
        });
        // The caller's balances, as the first leave profile's leaves.
        backend.route("POST", "leave/balance/", r -> {
            JsonObject profile = new JsonObject();
            profile.add("_id", leaveProfile(backend).get("_id"));
            profile.add("leaves", balances(backend, id(caller(backend, r))));
            JsonObject answer = Backend.ok("balance", null);
            answer.add("leave_profiles", one(profile));
            return answer;
        });
        // A new leave, or a comp-off request (compensatory 1): stored as pending. A leave must fit
        // the balance of its type and not overlap the user's pending or approved leaves.
        backend.route("POST", "leave/apply-leaves/", r -> {
            JsonObject me = user(backend, r.require("user_id"));
            JsonObject leave = r.body.deepCopy();
            if (!leave.has("type") || !leave.get("type").isJsonObject()) throw new Backend.Fail(400, "type is required");
            String typeId = str(leave.getAsJsonObject("type"), "_id");
            JsonObject type = backend.get("leave_types", "_id", typeId);
            if (isCompOffRequest(leave)) {
                JsonArray dates = leave.getAsJsonArray("compensatory_dates");
                if (dates == null || dates.size() == 0) throw new Backend.Fail(400, "compensatory_dates is required");
                JsonObject first = dates.get(0).getAsJsonObject();
                JsonObject last = dates.get(dates.size() - 1).getAsJsonObject();
                leave.add("applied_from", session(str(first, "date"), str(first, "session")));
                leave.add("applied_to", session(str(last, "date"), str(last, "session")));
            } else {
                LocalDate from = day(leave, "applied_from");
                LocalDate to = day(leave, "applied_to");
                if (to.isBefore(from)) throw new Backend.Fail(400, "applied_to is before applied_from");
                double left = balance(backend, type, id(me));
                if (!type.has("no_balance") && num(leave, "duration") > left) {
                    return refusal("Only " + left + " days of " + str(type, "type") + " left", null);
                }
                for (JsonObject other : backend.find("leaves", "user_id", id(me))) {
                    if (!active(other) || isCompOffRequest(other)) continue;
                    if (!day(other, "applied_from").isAfter(to) && !day(other, "applied_to").isBefore(from)) {
                        return refusal("Leave already applied on these dates", null);
                    }
                }
            }
            leave.remove("url");
            leave.addProperty("user_id", id(me));
            leave.addProperty("name", str(me, "name"));
            if (me.has("manager_id")) leave.add("manager_id", me.get("manager_id"));
            leave.addProperty("status", "pending");
            leave.addProperty("version", 1);
            leave.addProperty("last_updated_on", LocalDateTime.now().format(TIME));
            JsonObject stored = backend.insert("leaves", leave);
            JsonObject answer = Backend.ok("applied", null);
            answer.add("result", stored);
            return answer;
        });
        // The owner cancels a pending leave or withdraws an approved one; the version must be the
        // stored one.
        backend.route("POST", "leave/cancel-leave/", r -> {
            JsonObject leave = backend.get("leaves", "_id", r.require("leave_id"));
            if (!str(leave, "user_id").equals(r.require("user_id"))) throw new Backend.Fail(403, "not your leave");
            String status = str(leave, "status");
            if (!status.equals("pending") && !status.equals("approved")) {
                return refusal(null, "This leave can no longer be canceled");
            }
            if (leave.get("version").getAsInt() != Integer.parseInt(r.require("version"))) {
                return refusal(null, "This leave was changed, refresh and try again");
            }
            leave.addProperty("status", status.equals("approved") ? "approved-canceled" : "canceled");
            leave.addProperty("version", leave.get("version").getAsInt() + 1);
            leave.addProperty("last_updated_on", r.require("date"));
            JsonObject result = leave.deepCopy();
            result.addProperty("leave_id", id(leave));
            result.add("leave_type", balanceOf(backend, backend.get("leave_types", "_id", typeId(leave)), str(leave, "user_id")));
            JsonObject answer = Backend.ok("canceled", null);
            answer.add("result", result);
            return answer;
        });
        // The caller's manager approves or rejects leaves of their reportees; a leave whose version
        // moved on, or that is no longer pending, keeps its status.
        backend.route("POST", "leave/update-leave/", r -> {
            String managerId = r.require("user_id");
            JsonArray leaves = r.body.getAsJsonArray("leaves");
            if (leaves == null) throw new Backend.Fail(400, "leaves is required");
            JsonArray results = new JsonArray();
            for (JsonElement element : leaves) {
                JsonObject update = element.getAsJsonObject();
                JsonObject leave = backend.get("leaves", "_id", str(update, "leave_id"));
                if (!managerId.equals(str(leave, "manager_id"))) throw new Backend.Fail(403, "not your reportee's leave");
                String status = str(update, "status");
                if (!status.equals("approved") && !status.equals("rejected")) throw new Backend.Fail(400, "unknown status " + status);
                boolean current = str(leave, "version").equals(str(update, "version"));
                if (current && str(leave, "status").equals("pending")) {
                    leave.addProperty("status", status);
                    leave.addProperty("reject_reason", str(update, "reject_reason"));
                    leave.addProperty("version", leave.get("version").getAsInt() + 1);
                    leave.addProperty("last_updated_on", LocalDateTime.now().format(TIME));
                }
                JsonObject result = new JsonObject();
                result.addProperty("leave_id", id(leave));
                result.add("status", leave.get("status"));
                result.add("version", leave.get("version"));
                result.add("last_updated_on", leave.get("last_updated_on"));
                results.add(result);
            }
            JsonObject answer = Backend.ok("updated", null);
            answer.add("result", results);
            return answer;
        });
        // The user's own leaves, newest first, and their balances (with the account the request
        // names, under which the landing screen's sync stores them).
        backend.route("POST", "leave/get-applied-leaves/", r -> {
            String userId = r.string("user_id") != null ? r.string("user_id") : r.require("userId");
            List<JsonObject> mine = new ArrayList<>(backend.find("leaves", "user_id", userId));
            java.util.Collections.reverse(mine);
            JsonObject answer = Backend.ok("leaves", null);
            answer.add("result", Backend.array(mine));
            answer.add("leaves", balances(backend, userId));
            if (r.string("accountId") != null) answer.addProperty("accountId", r.string("accountId"));
            return answer;
        });
        // The leaves of the caller's reportees, newest first.
        backend.route("POST", "leave/manager/get-applied-leaves/", r -> {
            String myId = id(caller(backend, r));
            List<JsonObject> mine = new ArrayList<>(backend.find("leaves", "manager_id", myId));
            java.util.Collections.reverse(mine);
            JsonArray result = new JsonArray();
            for (JsonObject leave : mine) {
                JsonObject row = leave.deepCopy();
                row.addProperty("is_reportee", true);
                result.add(row);
            }
            JsonObject answer = Backend.ok("inbox", null);
            answer.add("result", result);
            return answer;
        });
        // One reportee's leaves (filtered by status and type when asked) and balances, for their
        // manager.
        backend.route("POST", "leave/reportee/get-applied-leaves/", r -> {
            String userId = r.require("userId");
            user(backend, userId);
            JsonObject filters = r.body.has("filters") ? r.body.getAsJsonObject("filters") : new JsonObject();
            JsonArray result = new JsonArray();
            for (JsonObject leave : backend.find("leaves", "user_id", userId)) {
                if (matches(filters.getAsJsonArray("status"), str(leave, "status"))
                        && matches(filters.getAsJsonArray("type"), str(leave.getAsJsonObject("type"), "type"))) {
                    result.add(leave);
                }
            }
            JsonObject answer = Backend.ok("leaves", null);
            answer.add("result", result);
            answer.add("leaves", balances(backend, userId));
            return answer;
        });
        // The days the caller worked that a comp off of this type can still claim: their work logs
        // less the dates already in a pending or approved comp-off request.
        backend.route("POST", "leave/compensatory-dates/", r -> {
            backend.get("leave_types", "_id", r.require("leaveId"));
            String myId = id(caller(backend, r));
            List<String> claimed = new ArrayList<>();
            for (JsonObject leave : backend.find("leaves", "user_id", myId)) {
                if (!isCompOffRequest(leave) || !active(leave)) continue;
                for (JsonElement date : leave.getAsJsonArray("compensatory_dates")) {
                    claimed.add(str(date.getAsJsonObject(), "date"));
                }
            }
            JsonArray result = new JsonArray();
            for (JsonObject log : backend.find("work_logs", "user_id", myId)) {
                if (claimed.contains(str(log, "date"))) continue;
                JsonObject date = new JsonObject();
                date.add("date", log.get("date"));
                date.add("working_time_display", log.get("working_time_display"));
                date.addProperty("session", "full");
                result.add(date);
            }
            JsonObject answer = Backend.ok("dates", null);
            answer.add("result", result);
            return answer;
        });
    }

    /** The user whose token the request carries, else the session's user; a 401 without one. */
    static JsonObject caller(Backend backend, Backend.Request r) {
        String token = r.headers.get("authorization");
        List<JsonObject> users = token == null ? new ArrayList<>() : backend.find("users", "token", token);
        if (users.isEmpty()) throw new Backend.Fail(401, "not signed in");
        return users.get(0);
    }

    private static JsonObject user(Backend backend, String id) {
        return backend.get("users", "_id", id);
    }

    /** The account's leave profile: its id, version and business year (from, to). */
    private static JsonObject leaveProfile(Backend backend) {
        List<JsonObject> profiles = backend.collection("leave_profiles");
        if (profiles.isEmpty()) throw new Backend.Fail(404, "no leave profile");
        return profiles.get(0);
    }

    /** Every leave type with what the user has left of it. */
    private static JsonArray balances(Backend backend, String userId) {
        JsonArray balances = new JsonArray();
        for (JsonObject type : backend.collection("leave_types")) balances.add(balanceOf(backend, type, userId));
        return balances;
    }

    private static JsonObject balanceOf(Backend backend, JsonObject type, String userId) {
        JsonObject balance = type.deepCopy();
        balance.addProperty("available", available(backend, type, userId));
        balance.addProperty("balance", balance(backend, type, userId));
        return balance;
    }

    /**
     * What the type grants: its "available" days, or for the compensatory type the days of the
     * user's approved comp-off requests.
     */
    private static double available(Backend backend, JsonObject type, String userId) {
        if (!"compensatory".equals(str(type, "sub_type"))) return num(type, "available");
        double earned = 0;
        for (JsonObject leave : backend.find("leaves", "user_id", userId)) {
            if (isCompOffRequest(leave) && "approved".equals(str(leave, "status"))) earned += num(leave, "duration");
        }
        return earned;
    }

    /** What is granted less the user's pending and approved leaves of the type. */
    private static double balance(Backend backend, JsonObject type, String userId) {
        double left = available(backend, type, userId);
        for (JsonObject leave : backend.find("leaves", "user_id", userId)) {
            if (active(leave) && !isCompOffRequest(leave) && id(type).equals(typeId(leave))) left -= num(leave, "duration");
        }
        return left;
    }

    /** Holidays from today on, soonest first. */
    private static JsonArray upcomingHolidays(Backend backend) {
        List<JsonObject> holidays = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (JsonObject holiday : backend.collection("holidays")) {
            String last = holiday.has("to_date") ? str(holiday, "to_date") : str(holiday, "from_date");
            if (!LocalDate.parse(last, DAY).isBefore(today)) holidays.add(holiday);
        }
        holidays.sort(Comparator.comparing(h -> LocalDate.parse(str(h, "from_date"), DAY)));
        return Backend.array(holidays);
    }

    /** Pending leaves: the user's own, or with team true those of the user's reportees. */
    private static int count(Backend backend, String userId, boolean team) {
        int count = 0;
        for (JsonObject leave : backend.find("leaves", team ? "manager_id" : "user_id", userId)) {
            if ("pending".equals(str(leave, "status"))) count++;
        }
        return count;
    }

    private static JsonObject card(String id, String type, int value) {
        JsonObject card = new JsonObject();
        card.addProperty("_id", id);
        card.addProperty("type", type);
        card.addProperty("value", value);
        return card;
    }

    private static JsonObject session(String date, String half) {
        JsonObject session = new JsonObject();
        session.addProperty("date", date);
        session.addProperty("half", half);
        return session;
    }

    private static boolean matches(JsonArray wanted, String value) {
        if (wanted == null || wanted.size() == 0) return true;
        for (JsonElement element : wanted) {
            if (element.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static boolean active(JsonObject leave) {
        String status = str(leave, "status");
        return status.equals("pending") || status.equals("approved");
    }

    private static boolean isCompOffRequest(JsonObject leave) {
        return leave.has("compensatory") && leave.get("compensatory").getAsInt() == 1;
    }

    private static String typeId(JsonObject leave) {
        return str(leave.getAsJsonObject("type"), "_id");
    }

    private static LocalDate day(JsonObject leave, String end) {
        return LocalDate.parse(str(leave.getAsJsonObject(end), "date"), DAY);
    }

    private static JsonArray one(JsonObject object) {
        JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    private static String id(JsonObject object) {
        return str(object, "_id");
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double num(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? 0 : value.getAsDouble();
    }

    /** A 200 answer with success false, the message under "message" and, when given, "error". */
    private static JsonObject refusal(String message, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        if (message != null) answer.addProperty("message", message);
        if (error != null) answer.addProperty("error", error);
        return answer;
    }
}
