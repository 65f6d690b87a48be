/*
 * Backend stand-in: the My Day and MIS dashboard routes the app calls — the day's cards
 * built from what the server holds for the signed-in user (the account's app shortcuts, attendance,
 * leaves, claims to approve, team members on leave, quotes, birthdays, new members, posts, polls,
 * events, workflow apps), the saved card order, the members on leave of a team update, the reports
 * a workflow app holds waiting for the user, the offline records card of an account with offline
 * apps, the profile completion card of an incomplete profile, and the MIS dashboard widgets.
 * The app sends no user with the My Day requests; the server takes the user whose token the
 * request carries.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MyDayRoutes {

    /** Members listed per page of a team update. */
    static final int TEAM_PAGE = 20;
    /** How long a member counts as new. */
    static final int NEW_MEMBER_DAYS = 7;
    /** Feed items per card. */
    static final int FEED_ITEMS = 3;

    private MyDayRoutes() {
    }

    public static void register(Backend backend) {
        backend.route("GET", "myday/", r -> {
            JsonObject session = session(backend, r);
            String me = session.get("userId").getAsString();
            JsonObject user = backend.get("users", "_id", me);
            String today = day(new Date());
            JsonArray cards = new JsonArray();

            if (user.has("attendance") && user.get("attendance").getAsBoolean()) {
                cards.add(card("attendance_notification", "Attendance", null));
            }
            if (!backend.find("apps", "accountId", session.get("accountId").getAsString()).isEmpty()) {
                cards.add(card("shortcut", "Shortcuts", null));
            }
            List<JsonObject> myLeaves = backend.find("leaves", "user_id", me);
            if (!myLeaves.isEmpty()) cards.add(card("leave", "My leaves", Backend.array(myLeaves)));

            // The claims waiting for the user's approval.
            List<JsonObject> claims = backend.find("reimbursements", "assigned_to", me);
            if (!claims.isEmpty()) {
                JsonObject reimbursements = card("reimbursement", "Claims to approve", Backend.array(claims));
                reimbursements.addProperty("_id", "reimbursements");
                cards.add(reimbursements);
            }

            List<JsonObject> onLeave = onLeaveOn(backend, today, me);
            if (!onLeave.isEmpty()) {
                JsonObject group = new JsonObject();
                group.addProperty("_id", "on_leave_today");
                group.addProperty("type", "leave");
                group.addProperty("name", "On leave today");
                group.addProperty("count", onLeave.size());
                JsonArray groups = new JsonArray();
                groups.add(group);
                cards.add(card("team_update", "Team updates", groups));
            }

            List<JsonObject> quotes = backend.collection("quotes");
            if (!quotes.isEmpty()) {
                // One quote a day, in turn.
                JsonArray quote = new JsonArray();
                quote.add(quotes.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % quotes.size()));
                cards.add(card("quote", "Quote of the day", quote));
            }

            List<JsonObject> birthdays = new ArrayList<>();
            List<JsonObject> newMembers = new ArrayList<>();
            String monthDay = today.substring(5);
            for (JsonObject member : backend.collection("users")) {
                if (member.has("birthday") && member.get("birthday").getAsString().endsWith(monthDay)) birthdays.add(member);
                if (member.has("joined") && daysBetween(member.get("joined").getAsString(), today) < NEW_MEMBER_DAYS) newMembers.add(member);
            }
            if (!birthdays.isEmpty()) cards.add(card("birthday", "Birthdays", Backend.array(birthdays)));
            if (!newMembers.isEmpty()) cards.add(card("new_member", "New members", Backend.array(newMembers)));

            addFeed(backend, cards, "posts", "post", "Recent posts");
            addFeed(backend, cards, "polls", "poll", "Polls");
            addFeed(backend, cards, "events", "event", "Events");

            // One workflow card per app with reports waiting for the user; the app asks for each
            // one's reports through myday/card/.
            for (JsonObject app : backend.collection("workflow_apps")) {
                if (waiting(backend, app.get("_id").getAsString(), me).isEmpty()) continue;
                JsonObject workflow = card("workflow", app.get("name").getAsString(), null);
                workflow.add("_id", app.get("_id"));
                cards.add(workflow);
            }

            // The offline records card, for an account with offline apps (type "app", whose records
            // the device keeps).
            for (JsonObject app : backend.find("apps", "accountId", session.get("accountId").getAsString())) {
                if (app.has("type") && app.get("type").getAsString().equals("app")) {
                    cards.add(card("offline_sync", "Offline records", null));
                    break;
                }
            }

            // The profile card while the user's profile is incomplete, with the profile and its completion.
            JsonObject profile = user.deepCopy();
            profile.remove("token");
            profile.add("suggestions", FeedsRoutes.interests(backend, user));
            int completion = completion(profile);
            if (completion < 100) {
                profile.addProperty("completion_percentage", completion);
                JsonArray profiles = new JsonArray();
                profiles.add(profile);
                cards.add(card("user_profile_completion", "Complete your profile", profiles));
            }

            for (int i = 0; i < cards.size(); i++) cards.get(i).getAsJsonObject().addProperty("order", i + 1);
            JsonObject answer = Backend.ok("myday", null);
            answer.add("result", cards);
            return answer;
        });

        // The saved order of the cards (as POST myday/order keeps it, the cards in order); empty when
        // none was saved.
        backend.route("GET", "myday/order/", r -> {
            JsonObject session = session(backend, r);
            JsonArray order = new JsonArray();
            for (JsonObject saved : backend.collection("myday_order")) {
                JsonArray fields = saved.getAsJsonArray("fields");
                for (int i = 0; i < fields.size(); i++) {
                    JsonObject entry = fields.get(i).getAsJsonObject().deepCopy();
                    entry.addProperty("order", i + 1);
                    order.add(entry);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.add("accountId", session.get("accountId"));
            answer.add("userId", session.get("userId"));
            answer.add("result", order);
            return answer;
        });

        // The content of one card, asked for by its _id and type: a workflow app's reports waiting
        // for the user, with how many there are.
        backend.route("POST", "myday/card/", r -> {
            String id = r.require("_id");
            if (!r.require("type").equals("workflow")) throw new Backend.Fail(404, "no card " + id);
            JsonObject app = backend.get("workflow_apps", "_id", id);
            List<JsonObject> waiting = waiting(backend, id, session(backend, r).get("userId").getAsString());
            JsonObject result = new JsonObject();
            result.addProperty("_id", id);
            result.addProperty("app_id", id);
            result.add("name", app.get("name"));
            result.add("results", Backend.array(waiting));
            result.addProperty("total_count", waiting.size());
            JsonObject answer = Backend.ok("card", null);
            answer.add("result", result);
            return answer;
        });

        // The members of a team update group, a page after the seq_id cursor.
        backend.route("POST", "myday/team-updates/", r -> {
            String group = r.require("_id");
            if (!group.equals("on_leave_today")) throw new Backend.Fail(404, "no team update " + group);
            int after = r.string("seq_id") == null ? 0 : Integer.parseInt(r.string("seq_id"));
            List<JsonObject> leaves = onLeaveOn(backend, day(new Date()), session(backend, r).get("userId").getAsString());
            JsonArray page = new JsonArray();
            for (int i = after; i < Math.min(leaves.size(), after + TEAM_PAGE); i++) {
                JsonObject leave = leaves.get(i);
                JsonObject member = backend.get("users", "_id", leave.get("user_id").getAsString());
                JsonObject row = new JsonObject();
                row.add("_id", member.get("_id"));
                row.add("name", member.get("name"));
                row.add("designations", member.get("designations"));
                row.add("from_date", leave.get("from_date"));
                row.add("to_date", leave.get("to_date"));
                row.add("session", leave.get("session"));
                page.add(row);
            }
            JsonObject answer = Backend.ok("team updates", null);
            answer.add("leaves", page);
            answer.addProperty("seq_id", after + page.size());
            return answer;
        });

        // The widgets of a dashboard (or of every dashboard widget on one app), worked out from the
        // app records the server holds: critical numbers count the records that match, graphs count
        // them by a field, tables list them.
        backend.route("POST", "mis/dashboard/", r -> {
            String dashboardId = r.string("dashboardId");
            String appId = r.string("appId");
            if (dashboardId == null && appId == null) throw new Backend.Fail(400, "dashboardId is required");
            List<JsonObject> widgets = new ArrayList<>();
            if (dashboardId != null) {
                for (JsonElement widget : backend.get("dashboards", "_id", dashboardId).getAsJsonArray("widgets")) {
                    widgets.add(widget.getAsJsonObject());
                }
            } else {
                for (JsonObject dashboard : backend.collection("dashboards")) {
                    for (JsonElement widget : dashboard.getAsJsonArray("widgets")) {
                        if (widget.getAsJsonObject().get("app_id").getAsString().equals(appId)) widgets.add(widget.getAsJsonObject());
                    }
                }
            }
            JsonObject groups = new JsonObject();
            JsonArray data = new JsonArray();
            for (JsonObject widget : widgets) {
                String type = widget.get("type").getAsString();
                JsonObject group = groups.getAsJsonObject(type);
                if (group == null) {
                    group = new JsonObject();
                    group.addProperty("type", type);
                    group.add("widgets", new JsonArray());
                    groups.add(type, group);
                    data.add(group);
                }
                JsonObject computed = compute(backend, widget, null, new JsonArray());
                group.getAsJsonArray("widgets").add(computed);
            }
            JsonObject result = new JsonObject();
            result.addProperty("_id", dashboardId);
            result.addProperty("app_id", appId);
            result.add("data", data);
            JsonObject answer = Backend.ok("dashboard", null);
            answer.add("accountId", session(backend, r).get("accountId"));
            answer.add("extras", new JsonObject());
            answer.addProperty("register_fcm_token", false);
            answer.add("result", result);
            return answer;
        });

        // The fields of an app that its widgets can be filtered on.
        backend.route("GET", "mis/app-fields/{appId}", r -> {
            List<JsonObject> apps = backend.find("apps", "_id", r.param("appId"));
            if (apps.isEmpty()) {
                JsonObject missing = new JsonObject();
                missing.addProperty("success", false);
                missing.addProperty("error", "App does not exists");
                return missing;
            }
            JsonObject result = new JsonObject();
            result.add("fields", apps.get(0).get("fields"));
            JsonObject answer = Backend.ok("fields", null);
            answer.add("result", result);
            return answer;
        });

        // One widget worked out again with the user's filters and frequency.
        backend.route("POST", "mis/dashboard-data/{widgetId}", r -> {
            JsonObject widget = null;
            for (JsonObject dashboard : backend.collection("dashboards")) {
                for (JsonElement candidate : dashboard.getAsJsonArray("widgets")) {
                    if (candidate.getAsJsonObject().get("_id").getAsString().equals(r.param("widgetId"))) widget = candidate.getAsJsonObject();
                }
            }
            if (widget == null) throw new Backend.Fail(404, "no widget " + r.param("widgetId"));
            JsonElement filters = r.body.get("filters");
            JsonObject answer = Backend.ok("widget", null);
            answer.add("result", compute(backend, widget, r.string("frequency"),
                    filters != null && filters.isJsonArray() ? filters.getAsJsonArray() : new JsonArray()));
            return answer;
        });
    }

    /** The widget with its value worked out from the matching records (frequency null: the widget's own). */
    static JsonObject compute(Backend backend, JsonObject widget, String frequency, JsonArray filters) {
        String type = widget.get("type").getAsString();
        if (frequency == null && widget.has("frequency")) frequency = widget.get("frequency").getAsString();
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject record : matching(backend, widget)) {
            if (within(record, frequency) && passes(record, filters)) records.add(record);
        }
        JsonObject computed = widget.deepCopy();
        if (frequency != null) computed.addProperty("frequency", frequency);
        if (type.equals("critical_number")) {
            computed.addProperty("value", records.size());
        } else if (type.equals("graph")) {
            String field = widget.get("group_by").getAsString();
            JsonObject counts = new JsonObject();
            for (JsonObject record : records) {
                String label = record.get(field).getAsString();
                counts.addProperty(label, counts.has(label) ? counts.get(label).getAsInt() + 1 : 1);
            }
            JsonArray points = new JsonArray();
            for (String label : counts.keySet()) {
                JsonObject point = new JsonObject();
                point.addProperty("label", label);
                point.add("value", counts.get(label));
                points.add(point);
            }
            computed.add("data", points);
        } else if (type.equals("table")) {
            computed.add("data", Backend.array(records));
        } else {
            throw new Backend.Fail(400, "unknown widget type " + type);
        }
        return computed;
    }

    /** Whether the record was created within the frequency's window (daily, weekly, monthly) up to today. */
    static boolean within(JsonObject record, String frequency) {
        if (frequency == null || !record.has("created")) return true;
        long age = daysBetween(record.get("created").getAsString(), day(new Date()));
        switch (frequency) {
            case "daily":
                return age == 0;
            case "weekly":
                return age < 7;
            case "monthly":
                return age < 30;
            default:
                throw new Backend.Fail(400, "unknown frequency " + frequency);
        }
    }

    /** Whether the record meets every {field, operator, value} filter. */
    static boolean passes(JsonObject record, JsonArray filters) {
        for (JsonElement element : filters) {
            JsonObject filter = element.getAsJsonObject();
            JsonElement field = record.get(filter.get("field").getAsString());
            String value = field == null ? "" : field.getAsString();
            String wanted = filter.get("value").isJsonPrimitive() ? filter.get("value").getAsString() : filter.get("value").toString();
            boolean ok;
            switch (filter.get("operator").getAsString()) {
                case "equals":
                    ok = value.equals(wanted);
                    break;
                case "not-equals":
                    ok = !value.equals(wanted);
                    break;
                case "contains":
                    ok = value.contains(wanted);
                    break;
                default:
                    throw new Backend.Fail(400, "unknown operator " + filter.get("operator").getAsString());
            }
            if (!ok) return false;
        }
        return true;
    }

    /** The records of the widget's app whose field holds the widget's value (all of them without a field). */
    static List<JsonObject> matching(Backend backend, JsonObject widget) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject record : backend.find("records", "app_id", widget.get("app_id").getAsString())) {
            if (!widget.has("field") || widget.get("equals").equals(record.get(widget.get("field").getAsString()))) records.add(record);
        }
        return records;
    }

    /** The share of the profile filled in: its picture, designation, bio, each field's value and each interest list's picks. */
    static int completion(JsonObject profile) {
        List<JsonElement> parts = new ArrayList<>();
        for (String key : new String[]{"profile_pic_thumbnail", "designations", "bio"}) parts.add(profile.get(key));
        if (profile.has("profile_edit_fields")) {
            for (JsonElement field : profile.getAsJsonArray("profile_edit_fields")) parts.add(field.getAsJsonObject().get("value"));
        }
        for (JsonElement list : profile.getAsJsonArray("suggestions")) parts.add(list.getAsJsonObject().get("values"));
        int filled = 0;
        for (JsonElement part : parts) {
            if (part != null && !part.isJsonNull() && !(part.isJsonArray() ? part.getAsJsonArray().size() == 0 : part.isJsonPrimitive() && part.getAsString().isEmpty())) filled++;
        }
        return filled * 100 / parts.size();
    }

    /** The session of the user whose token the request carries: {userId, accountId}. */
    static JsonObject session(Backend backend, Backend.Request r) {
        JsonObject user = LeaveRoutes.caller(backend, r);
        JsonObject session = new JsonObject();
        session.add("userId", user.get("_id"));
        session.add("accountId", user.get("accountId"));
        return session;
    }

    static JsonObject card(String type, String name, JsonArray results) {
        JsonObject card = new JsonObject();
        card.addProperty("_id", type);
        card.addProperty("type", type);
        card.addProperty("name", name);
        if (results != null) card.add("results", results);
        return card;
    }

    /** The latest FEED_ITEMS items of a collection as one card. */
    static void addFeed(Backend backend, JsonArray cards, String collection, String type, String name) {
        List<JsonObject> items = backend.collection(collection);
        if (items.isEmpty()) return;
        JsonArray latest = new JsonArray();
        for (int i = items.size() - 1; i >= Math.max(0, items.size() - FEED_ITEMS); i--) latest.add(items.get(i));
        cards.add(card(type, name, latest));
    }

    /** The reports of a workflow app still pending and assigned to the user. */
    static List<JsonObject> waiting(Backend backend, String appId, String me) {
        List<JsonObject> waiting = new ArrayList<>();
        for (JsonObject report : backend.find("workflow_reports", "app_id", appId)) {
            if (report.get("status").getAsString().equals("pending") && report.get("assigned_to").getAsString().equals(me)) {
                waiting.add(report);
            }
        }
        return waiting;
    }

    /** Approved leaves of other users that cover the day (yyyy-MM-dd). */
    static List<JsonObject> onLeaveOn(Backend backend, String day, String me) {
        List<JsonObject> onLeave = new ArrayList<>();
        for (JsonObject leave : backend.find("leaves", "status", "approved")) {
            if (leave.get("user_id").getAsString().equals(me)) continue;
            if (leave.get("from_date").getAsString().compareTo(day) <= 0 && leave.get("to_date").getAsString().compareTo(day) >= 0) {
                onLeave.add(leave);
            }
        }
        return onLeave;
    }

    static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    static long daysBetween(String from, String to) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return (format.parse(to).getTime() - format.parse(from).getTime()) / (24L * 60 * 60 * 1000);
        } catch (ParseException e) {
            throw new Backend.Fail(400, "bad date " + from);
        }
    }

}
