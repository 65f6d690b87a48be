/*
 * Backend stand-in: the feeds v2 routes the app calls — channels (list, create, edit,
 * name check, follow), groups (list, create, detail, members, members an admin adds, join, exit),
 * group edit and picture delete, events (list, create, edit, detail, going / maybe / not going, invite,
 * check-in and the people checked in, attendance owners), the people picker, the people
 * lists (a group's members, the user's team, everyone), the search of people, posts, events,
 * polls, channels and groups, the tags in use, the posts lists the feed screens page (the wall, and one user's,
 * channel's, group's or event's posts, and a group's or event's pictures) and the bulk data the
 * app posts (people added to a group, offline sync logs).
 * These are the only registrations of these paths: other areas' tests register this class too.
 * The signed-in user is the "users" entry whose "token" the request carries (as LeaveRoutes finds
 * it); its "accountId" is the account. Channels hold
 * "followers_ids" and "admins", groups "members", "admins", "invited" and "requested", events
 * "going", "maybe", "ngoing" and "invited" lists of user ids; each reply computes the user's own state and
 * the counts from them. Channel and event rows carry the user's id as "account_id", the key the
 * app stores and reads its lists under (BaseActivity.getUserId).
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FeedsV2Routes {

    /** Posts in one feed page. */
    static final int FEED_PAGE = 5;

    private FeedsV2Routes() {
    }

    public static void register(Backend backend) {
        registerChannels(backend);
        registerGroups(backend);
        registerEvents(backend);
        registerCheckin(backend);
        registerPeople(backend);
        registerPosts(backend);
        registerTags(backend);
    }

    // ---- channels

    private static void registerChannels(Backend backend) {
        // One page of channels: "following" the ones the user follows, "suggested" the others,
        // "admin" the ones the user runs; "phrase" filters by name, "pins" by tag.
        route(backend, "POST", "feeds/channels/", r -> {
            String me = me(backend);
            String type = r.require("type");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject channel : backend.collection("channels")) {
                boolean following = contains(channel, "followers_ids", me);
                if ("following".equals(type) && !following) continue;
                if ("suggested".equals(type) && following) continue;
                if ("admin".equals(type) && !contains(channel, "admins", me)) continue;
                if (!matches(channel, r.string("phrase"))) continue;
                if (!hasAnyPin(channel, r.body.get("pins"))) continue;
                rows.add(channelView(backend, channel));
            }
            int offset = r.string("offset") == null ? 0 : Integer.parseInt(r.string("offset"));
            int limit = r.string("limit") == null ? 20 : Integer.parseInt(r.string("limit"));
            List<JsonObject> page = rows.subList(Math.min(offset, rows.size()), Math.min(offset + limit, rows.size()));
            JsonObject answer = Backend.ok("channels", null);
            answer.add("result", Backend.array(page));
            answer.addProperty("pagination", offset + page.size());
            return answer;
        });

        // A name is valid when no other channel has it (letter case aside).
        route(backend, "POST", "feeds/channel/validate-name/", r -> {
            JsonObject result = new JsonObject();
            result.addProperty("is_valid", nameFree(backend, r.require("name"), r.string("_id")));
            JsonObject answer = Backend.ok("checked", null);
            answer.add("result", result);
            return answer;
        });

        // Creates a channel run and followed by its maker, or with "action": "update" edits one.
        route(backend, "POST", "feeds//channel/", r -> {
            String me = me(backend);
            String name = r.require("name").trim();
            boolean update = "update".equals(r.string("action"));
            if (!nameFree(backend, name, update ? r.require("_id") : null)) return refusal("Channel name already exists");
            JsonObject channel;
            if (update) {
                channel = backend.get("channels", "_id", r.require("_id"));
                if (!contains(channel, "admins", me)) return refusal("Only an admin can edit the channel");
            } else {
                channel = new JsonObject();
                channel.add("admins", ids(me));
                channel.add("followers_ids", ids(me));
                channel.addProperty("user_id", me);
                channel = backend.insert("channels", channel);
            }
            channel.addProperty("name", name);
            for (String field : new String[]{"description", "privacy"}) {
                if (r.string(field) != null) channel.addProperty(field, r.string(field));
            }
            if (r.body.has("pins")) channel.add("pins", r.body.get("pins"));
            JsonObject answer = Backend.ok(update ? "updated" : "created", null);
            answer.add("result", channelView(backend, channel));
            return answer;
        });

        // A channel's picture or cover taken off, and the channel deleted with its posts; admins only.
        route(backend, "POST", "feeds/channel/profile-pic/delete/", r -> dropPicture(backend, r, "profile",
                "profile_pic_thumbnail", "profile_pic_original"));
        route(backend, "POST", "feeds/channel/cover-pic/delete/", r -> dropPicture(backend, r, "cover", "cover_pic"));
        route(backend, "POST", "feeds/channel/{id}/delete/", r -> {
            JsonObject channel = backend.get("channels", "_id", r.param("id"));
            if (!contains(channel, "admins", me(backend))) return refusal("Only an admin can delete the channel");
            backend.collection("channels").remove(channel);
            backend.collection("posts").removeIf(post -> r.param("id").equals(str(post, "channelId")));
            return Backend.ok("deleted", null);
        });

        // Follows the channel, or unfollows it when the user already follows it.
        route(backend, "POST", "feeds/channel/{id}/follow/", r -> {
            JsonObject channel = backend.get("channels", "_id", r.param("id"));
            String me = me(backend);
            JsonArray followers = channel.getAsJsonArray("followers_ids");
            if (followers == null) channel.add("followers_ids", followers = new JsonArray());
            if (!followers.remove(new JsonPrimitive(me))) followers.add(me);
            JsonObject answer = Backend.ok("followed", null);
            answer.addProperty("following", followers.contains(new JsonPrimitive(me)));
            answer.addProperty("followers", followers.size());
            return answer;
        });
    }

    private static JsonObject channelView(Backend backend, JsonObject channel) {
        String me = me(backend);
        JsonObject view = channel.deepCopy();
        view.addProperty("following", contains(channel, "followers_ids", me));
        view.addProperty("admin", contains(channel, "admins", me));
        view.addProperty("followers", size(channel, "followers_ids"));
        view.addProperty("admin_count", size(channel, "admins"));
        view.addProperty("user_id", me);
        view.addProperty("account_id", me);
        return view;
    }

    private static boolean nameFree(Backend backend, String name, String exceptId) {
        for (JsonObject channel : backend.collection("channels")) {
            if (channel.get("_id").getAsString().equals(exceptId)) continue;
            if (channel.has("name") && channel.get("name").getAsString().trim().equalsIgnoreCase(name.trim())) return false;
        }
        return true;
    }

    // ---- groups

    private static void registerGroups(Backend backend) {
        // The user's groups, or with "explore" true the groups the user is not in; "phrase"
        // filters by name; paged after the group whose id is "seq_id".
        route(backend, "POST", "feeds/groups/", r -> {
            String me = me(backend);
            boolean explore = "true".equals(r.string("explore"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject group : backend.collection("groups")) {
                if (contains(group, "members", me) == explore) continue;
                if (!matches(group, r.string("phrase"))) continue;
                rows.add(groupView(backend, group));
            }
            return groupPage(backend, rows, r.string("seq_id"));
        });

        // The groups whose name holds "name", joined or not; "seq_id" is the number of groups
        // already sent.
        route(backend, "POST", "feeds/groups/search/", r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject group : backend.collection("groups")) {
                if (matches(group, r.string("name"))) rows.add(groupView(backend, group));
            }
            JsonObject answer = offsetPage(rows, r.string("seq_id"));
            answer.addProperty("accountId", account(backend));
            return answer;
        });

        // A new group run by its maker, with the picked members in it.
        route(backend, "POST", "feeds/group/", r -> {
            String me = me(backend);
            String name = r.require("name").trim();
            String type = r.require("group_type");
            if (!type.equals("open") && !type.equals("close")) throw new Backend.Fail(400, "unknown group_type " + type);
            JsonObject group = new JsonObject();
            group.addProperty("name", name);
            group.addProperty("group_type", type);
            for (String field : new String[]{"join_type", "feed_create_scope", "description", "temp_id"}) {
                if (r.string(field) != null) group.addProperty(field, r.string(field));
            }
            if (r.body.has("pins")) group.add("pins", r.body.get("pins"));
            group.add("admins", ids(me));
            group.add("members", ids(me));
            JsonElement members = r.body.get("members");
            if (members != null && members.isJsonArray()) {
                for (JsonElement member : members.getAsJsonArray()) {
                    backend.get("users", "_id", member.getAsString());
                    add(group, "members", member.getAsString());
                }
            }
            group.addProperty("account_id", account(backend));
            JsonObject answer = Backend.ok("created", null);
            answer.add("result", groupView(backend, backend.insert("groups", group)));
            return answer;
        });

        // The people of a list, by "type": "group" the members of a group (admins marked), or with
        // "sub_type" its invited or requested ones; "my_team" the user's reportees by name;
        // "profile" (or none) everyone in the account. "search_key", "searchKey" or "name"
        // filters; paged after the user whose id is "seq_id" or "sequence" (each row carries
        // both), with the size of the whole list as "total_count".
        route(backend, "POST", "feeds/members/", r -> {
            String key = r.string("search_key") != null ? r.string("search_key")
                    : r.string("searchKey") != null ? r.string("searchKey") : r.string("name");
            String type = r.string("type") == null ? "" : r.string("type");
            List<JsonObject> people = new ArrayList<>();
            if (type.isEmpty() || type.equals("profile")) {
                for (JsonObject user : backend.collection("users")) people.add(person(user));
            } else if (type.equals("my_team")) {
                for (JsonObject user : backend.find("users", "manager_id", me(backend))) people.add(person(user));
                people.sort((a, b) -> str(a, "name").compareTo(str(b, "name")));
            } else if (type.equals("group")) {
                JsonObject group = backend.get("groups", "_id", r.require("_id"));
                String list = r.string("sub_type") == null || r.string("sub_type").isEmpty() ? "members" : r.string("sub_type");
                if (!list.equals("members") && !list.equals("invited") && !list.equals("requested")) {
                    throw new Backend.Fail(400, "unknown sub_type " + list);
                }
                JsonElement ids = group.get(list);
                if (ids != null) {
                    for (JsonElement id : ids.getAsJsonArray()) {
                        JsonObject user = person(backend.get("users", "_id", id.getAsString()));
                        user.addProperty("admin", contains(group, "admins", id.getAsString()));
                        people.add(user);
                    }
                }
            } else {
                throw new Backend.Fail(400, "unknown list type " + type);
            }
            people.removeIf(user -> !matches(user, key));
            for (JsonObject user : people) {
                user.addProperty("seq_id", user.get("_id").getAsString());
                user.addProperty("sequence", user.get("_id").getAsString());
            }
            JsonObject answer = peoplePage(people, r.string("seq_id") != null ? r.string("seq_id") : r.string("sequence"));
            answer.addProperty("total_count", people.size());
            return answer;
        });

        // Bulk data the app posts: the logs of a finished offline sync run ("logs"), stored as
        // they come; or picked people to add to a group: with "action" invited they are invited
        // (an open group), else they join at once; the reply counts the members.
        route(backend, "POST", "feeds/bulk-data/", r -> {
            if (r.body.has("logs")) {
                if (!r.body.get("logs").isJsonObject()) throw new Backend.Fail(400, "logs must be an object");
                backend.insert("sync_logs", r.body.getAsJsonObject("logs"));
                return Backend.ok("logs saved", null);
            }
            if (!"group".equals(r.require("type"))) throw new Backend.Fail(400, "unknown type " + r.string("type"));
            JsonObject group = backend.get("groups", "_id", r.require("_id"));
            if (!contains(group, "admins", me(backend))) return refusal("Only an admin can add members");
            JsonElement members = r.body.get("members");
            if (members == null || !members.isJsonArray() || members.getAsJsonArray().size() == 0) {
                throw new Backend.Fail(400, "members is required");
            }
            boolean invite = "invited".equals(r.string("action"));
            for (JsonElement member : members.getAsJsonArray()) {
                String id = backend.get("users", "_id", member.getAsString()).get("_id").getAsString();
                if (contains(group, "members", id)) continue;
                add(group, invite ? "invited" : "members", id);
            }
            JsonObject answer = Backend.ok("added", null);
            answer.addProperty("users_count", size(group, "members"));
            return answer;
        });

        route(backend, "GET", "feeds/group/{id}/", r -> {
            JsonObject answer = Backend.ok("group", null);
            answer.add("result", groupView(backend, backend.get("groups", "_id", r.param("id"))));
            return answer;
        });

        // An admin's edit of a group: the fields sent replace its own; a picture sent is both its
        // thumbnail and its original.
        route(backend, "POST", "feeds/group/rest/", r -> {
            JsonObject group = backend.get("groups", "_id", r.require("_id"));
            if (!contains(group, "admins", me(backend))) return refusal("Only an admin can edit the group");
            if (r.string("name") != null) group.addProperty("name", r.require("name").trim());
            for (String field : new String[]{"description", "join_type", "feed_create_scope"}) {
                if (r.string(field) != null) group.addProperty(field, r.string(field));
            }
            if (r.string("profile_pic_thumbnail") != null) {
                group.addProperty("profile_pic_thumbnail", r.string("profile_pic_thumbnail"));
                group.addProperty("profile_pic_original", r.string("profile_pic_thumbnail"));
            }
            if (r.body.has("pins")) group.add("pins", r.body.get("pins"));
            JsonObject answer = Backend.ok("updated", null);
            answer.add("result", groupView(backend, group));
            return answer;
        });

        // An admin clears the group's picture.
        route(backend, "GET", "feeds/{account}/{user}/delete-profile-picture/group/{id}/", r -> {
            JsonObject group = backend.get("groups", "_id", r.param("id"));
            if (!contains(group, "admins", me(backend))) return refusal("Only an admin can change the picture");
            group.remove("profile_pic_thumbnail");
            group.remove("profile_pic_original");
            return Backend.ok("deleted", null);
        });

        // Joins an open group at once; a closed one records a request.
        route(backend, "POST", "feeds/group/join/", r -> {
            JsonObject group = backend.get("groups", "_id", r.require("_id"));
            String me = me(backend);
            if (contains(group, "members", me)) return refusal("Already a member");
            if ("close".equals(str(group, "group_type")) && !contains(group, "invited", me)) {
                add(group, "requested", me);
            } else {
                add(group, "members", me);
                removeId(group, "invited", me);
            }
            JsonObject answer = Backend.ok("joined", null);
            answer.addProperty("join_status", joinStatus(group, me));
            answer.addProperty("member_count", size(group, "members"));
            return answer;
        });

        // Leaves a group; its last admin can't leave.
        route(backend, "POST", "feeds/group/exit/", r -> {
            JsonObject group = backend.get("groups", "_id", r.require("group_id"));
            String me = me(backend);
            if (!contains(group, "members", me)) return refusal("Not a member of this group");
            if (contains(group, "admins", me) && size(group, "admins") == 1) {
                return refusal("Make another member admin before leaving");
            }
            removeId(group, "members", me);
            removeId(group, "admins", me);
            JsonObject answer = Backend.ok("left", null);
            answer.addProperty("member_count", size(group, "members"));
            return answer;
        });
    }

    private static JsonObject groupView(Backend backend, JsonObject group) {
        String me = me(backend);
        JsonObject view = group.deepCopy();
        view.addProperty("admin", contains(group, "admins", me));
        view.addProperty("following", contains(group, "members", me));
        view.addProperty("member_count", size(group, "members"));
        view.addProperty("admin_count", size(group, "admins"));
        view.addProperty("join_status", joinStatus(group, me));
        view.addProperty("user_id", me);
        view.addProperty("seq_id", group.get("_id").getAsString());
        JsonObject count = new JsonObject();
        count.addProperty("members_count", size(group, "members"));
        view.add("count", count);
        return view;
    }

    private static String joinStatus(JsonObject group, String me) {
        if (contains(group, "members", me)) return "joined";
        if (contains(group, "invited", me)) return "invited";
        if (contains(group, "requested", me)) return "requested";
        return "none";
    }

    private static JsonObject groupPage(Backend backend, List<JsonObject> rows, String after) {
        int start = 0;
        if (after != null && !after.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).get("_id").getAsString().equals(after)) start = i + 1;
            }
        }
        List<JsonObject> page = rows.subList(start, Math.min(start + 20, rows.size()));
        JsonObject answer = Backend.ok("groups", null);
        answer.add("result", Backend.array(page));
        answer.addProperty("accountId", account(backend));
        answer.addProperty("seq_id", page.isEmpty() ? after : page.get(page.size() - 1).get("_id").getAsString());
        return answer;
    }

    // ---- events

    private static void registerEvents(Backend backend) {
        // "upcoming" events end now or later, "past" ones before ("end_date" as the app writes
        // dates); paged by "seq_id" (an offset)
        // with the next offset as "pagination".
        route(backend, "POST", "feeds/events/get/", r -> {
            String type = r.require("type");
            long now = System.currentTimeMillis();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject event : backend.collection("events")) {
                boolean upcoming = time(event.get("end_date").getAsString()) >= now;
                if ("upcoming".equals(type) && !upcoming) continue;
                if ("past".equals(type) && upcoming) continue;
                if (!matches(event, r.string("name"))) continue;
                rows.add(eventView(backend, event));
            }
            int offset = r.string("seq_id") == null ? 0 : Integer.parseInt(r.string("seq_id"));
            List<JsonObject> page = rows.subList(Math.min(offset, rows.size()), Math.min(offset + 20, rows.size()));
            JsonObject answer = Backend.ok("events", null);
            answer.add("result", Backend.array(page));
            answer.addProperty("pagination", offset + page.size());
            return answer;
        });

        // A new event made by the user, who owns it; it needs a name, a place and an end after
        // its start.
        route(backend, "POST", "feeds/event/create/", r -> {
            JsonObject event = new JsonObject();
            writeEvent(r, event);
            JsonObject owner = person(session(backend));
            owner.remove("accountId");
            event.add("user", owner);
            event.addProperty("type", "event");
            JsonObject answer = Backend.ok("created", null);
            answer.add("result", eventView(backend, backend.insert("events", event)));
            return answer;
        });

        // Changes an event; only its owner may.
        route(backend, "POST", "feeds/event/update/", r -> {
            JsonObject event = backend.get("events", "_id", r.require("_id"));
            if (!me(backend).equals(event.getAsJsonObject("user").get("_id").getAsString())) {
                return refusal("Only the owner can edit the event");
            }
            writeEvent(r, event);
            JsonObject answer = Backend.ok("updated", null);
            answer.add("result", eventView(backend, event));
            return answer;
        });

        route(backend, "POST", "feeds/get/", r -> {
            JsonObject answer = Backend.ok("event", null);
            answer.add("result", eventView(backend, backend.get("events", "_id", r.require("_id"))));
            return answer;
        });

        // The picked people ("members", user ids) join the event's invited ones.
        route(backend, "POST", "feeds/event/invite/", r -> {
            if (!"event".equals(r.require("type"))) throw new Backend.Fail(400, "unknown type " + r.string("type"));
            JsonObject event = backend.get("events", "_id", r.require("_id"));
            JsonElement members = r.body.get("members");
            if (members == null || !members.isJsonArray()) throw new Backend.Fail(400, "members is required");
            for (JsonElement member : members.getAsJsonArray()) {
                add(event, "invited", backend.get("users", "_id", member.getAsString()).get("_id").getAsString());
            }
            JsonObject answer = Backend.ok("invited", null);
            answer.addProperty("invited_count", size(event, "invited"));
            return answer;
        });

        // The people who may take an event's attendance besides the user: "type" profile the
        // account's people, group a group's members, channel a channel's followers (the "_id"
        // sent); "search_key" filters; paged after the user whose id is "seq_id".
        route(backend, "POST", "feeds/event/attendance-owners/", r -> {
            String me = me(backend);
            String type = r.require("type");
            List<String> ids = new ArrayList<>();
            if (type.equals("profile")) {
                for (JsonObject user : backend.find("users", "accountId", account(backend))) ids.add(user.get("_id").getAsString());
            } else if (type.equals("group") || type.equals("channel")) {
                JsonObject item = backend.get(type + "s", "_id", r.require("_id"));
                JsonElement list = item.get(type.equals("group") ? "members" : "followers_ids");
                if (list != null) for (JsonElement id : list.getAsJsonArray()) ids.add(id.getAsString());
            } else {
                throw new Backend.Fail(400, "unknown type " + type);
            }
            List<JsonObject> people = new ArrayList<>();
            for (String id : ids) {
                JsonObject user = backend.get("users", "_id", id);
                if (!id.equals(me) && matches(user, r.string("search_key"))) people.add(person(user));
            }
            return peoplePage(people, r.string("seq_id"));
        });

        // The user's answer: "going", "maybe" or "ngoing"; with a seat limit, going past it puts
        // the user on the waiting list.
        route(backend, "POST", "feeds/event/status/", r -> {
            JsonObject event = backend.get("events", "_id", r.require("_id"));
            String action = r.require("action");
            if (!action.equals("going") && !action.equals("maybe") && !action.equals("ngoing")) {
                throw new Backend.Fail(400, "unknown status " + action);
            }
            if (event.has("canceled") && event.get("canceled").getAsBoolean()) return refusal("The event is canceled");
            String me = me(backend);
            for (String list : new String[]{"going", "maybe", "ngoing", "waiting"}) removeId(event, list, me);
            boolean full = action.equals("going") && event.has("seat_limit_enabled")
                    && event.get("seat_limit_enabled").getAsBoolean()
                    && size(event, "going") >= event.get("seat_limit").getAsInt();
            add(event, full ? "waiting" : action, me);
            JsonObject answer = Backend.ok("status changed", null);
            answer.addProperty("waiting_list_count", size(event, "waiting"));
            return answer;
        });
    }

    private static void registerCheckin(Backend backend) {
        // The user checks in at an event they are going to, from where the device says they are;
        // the event keeps the check-ins in "checkins".
        route(backend, "POST", "feeds/event/checkin/", r -> {
            JsonObject event = backend.get("events", "_id", r.require("_id"));
            if (!"checkin".equals(r.require("action"))) throw new Backend.Fail(400, "unknown action " + r.string("action"));
            r.require("latitude");
            r.require("longitude");
            if (event.has("canceled") && event.get("canceled").getAsBoolean()) return refusal("The event is canceled");
            String me = me(backend);
            if (!contains(event, "going", me)) return refusal("Only people going can check in");
            JsonObject checkin = new JsonObject();
            checkin.addProperty("user", me);
            checkin.add("latitude", r.body.get("latitude"));
            checkin.add("longitude", r.body.get("longitude"));
            if (!event.has("checkins")) event.add("checkins", new JsonArray());
            event.getAsJsonArray("checkins").add(checkin);
            return Backend.ok("checked in", null);
        });

        // The people checked in at the event, in the order they checked in, paged after the user
        // whose id is "seq_id".
        route(backend, "POST", "feeds/event/checkin/users/", r -> {
            JsonObject event = backend.get("events", "_id", r.require("_id"));
            List<JsonObject> people = new ArrayList<>();
            if (event.has("checkins")) {
                for (JsonElement checkin : event.getAsJsonArray("checkins")) {
                    people.add(person(backend.get("users", "_id", checkin.getAsJsonObject().get("user").getAsString())));
                }
            }
            return peoplePage(people, r.string("seq_id"));
        });
    }

    private static void writeEvent(Backend.Request r, JsonObject event) throws java.text.ParseException {
        String name = r.require("name").trim();
        if (time(r.require("end_date")) <= time(r.require("start_date"))) {
            throw new Backend.Fail(400, "end_date must be after start_date");
        }
        if (!r.body.has("location") || !r.body.get("location").isJsonObject()) throw new Backend.Fail(400, "location is required");
        event.addProperty("name", name);
        for (String field : new String[]{"start_date", "end_date", "description", "privacy", "postedIn", "groupId", "channelId"}) {
            if (r.string(field) != null) event.addProperty(field, r.string(field));
        }
        for (String field : new String[]{"location", "event_type", "pins", "checkin_enabled", "attendance_enabled",
                "attendance_owners", "seat_limit_enabled", "seat_limit", "images"}) {
            if (r.body.has(field)) event.add(field, r.body.get(field));
        }
    }

    private static JsonObject eventView(Backend backend, JsonObject event) {
        String me = me(backend);
        JsonObject view = event.deepCopy();
        view.addProperty("going_count", size(event, "going"));
        view.addProperty("maybe_count", size(event, "maybe"));
        view.addProperty("not_going_count", size(event, "ngoing"));
        view.addProperty("waiting_list_count", size(event, "waiting"));
        view.addProperty("invited_count", size(event, "invited"));
        view.addProperty("invited", contains(event, "invited", me));
        String status = "";
        for (String list : new String[]{"going", "maybe", "ngoing"}) {
            if (contains(event, list, me)) status = list;
        }
        view.addProperty("status", status);
        if (event.has("checkins")) {
            for (JsonElement checkin : event.getAsJsonArray("checkins")) {
                if (me.equals(checkin.getAsJsonObject().get("user").getAsString())) view.addProperty("user_checkin_status", "checkin");
            }
        }
        view.addProperty("account_id", me);
        return view;
    }

    // ---- posts

    private static void registerPosts(Backend backend) {
        // The wall: every post of the account, or with "type" poll its polls, newest first, a page
        // after the post whose seq_id ("type" all or none) or id (other types) is "seq_id".
        route(backend, "POST", "feeds/wall/", r -> {
            String type = r.string("type");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject post : newestFirst(backend)) {
                if ("poll".equals(type) && !"poll".equals(str(post, "type"))) continue;
                rows.add(post);
            }
            return postPage(rows, type == null || "all".equals(type) ? "seq_id" : "_id", r.string("seq_id"));
        });

        // The posts of one channel, group or event ("type" and its "_id") or of one user ("user",
        // or no type, and the user's "_id"); with no "_id" every post. Newest first, a page after
        // the post whose seq_id ("type" all) or id is "seq_id".
        route(backend, "POST", "feeds/profile-data/", r -> {
            String type = r.string("type");
            String id = r.string("_id");
            String field = null;
            if (id != null && type != null) {
                switch (type) {
                    case "channel": field = "channelId"; break;
                    case "group": field = "groupId"; break;
                    case "event": field = "eventId"; break;
                    case "user": break;
                    default: throw new Backend.Fail(400, "unknown type " + type);
                }
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject post : newestFirst(backend)) {
                if (id == null || id.equals(field == null ? post.getAsJsonObject("user").get("_id").getAsString() : str(post, field))) {
                    rows.add(post);
                }
            }
            return postPage(rows, "all".equals(type) ? "seq_id" : "_id", r.string("seq_id"));
        });

        // The pictures of a group or event ("type" and its "_id"): its posts that have images,
        // newest first, each as its _id, images and its writer's pic_color, a page after the
        // post whose id is "seq_id".
        route(backend, "POST", "feeds/profile/images/get/", r -> {
            String type = r.require("type");
            if (!type.equals("group") && !type.equals("event")) throw new Backend.Fail(400, "unknown type " + type);
            String id = r.require("_id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject post : newestFirst(backend)) {
                JsonElement images = post.get("images");
                if (!id.equals(str(post, type + "Id")) || images == null || !images.isJsonArray() || images.getAsJsonArray().size() == 0) continue;
                JsonObject row = new JsonObject();
                row.add("_id", post.get("_id"));
                row.add("images", images);
                String color = str(backend.get("users", "_id", post.getAsJsonObject("user").get("_id").getAsString()), "pic_color");
                row.addProperty("pic_color", color == null ? "" : color);
                rows.add(row);
            }
            return postPage(rows, "_id", r.string("seq_id"));
        });
    }

    // ---- tags

    private static void registerTags(Backend backend) {
        // The tags in use on channels, groups and events ("pins"), each once, those holding
        // "search_key" (letter case aside); "limit" of them from "offset", with the offset after
        // them as "next_offset".
        route(backend, "POST", "feeds/tags/", r -> {
            String key = r.string("search_key") == null ? "" : r.string("search_key").toLowerCase(Locale.ROOT);
            List<String> tags = new ArrayList<>();
            for (String coll : new String[]{"channels", "groups", "events"}) {
                for (JsonObject item : backend.collection(coll)) {
                    JsonElement pins = item.get("pins");
                    if (pins == null || !pins.isJsonArray()) continue;
                    for (JsonElement pin : pins.getAsJsonArray()) {
                        String tag = pin.getAsString();
                        if (!tags.contains(tag) && tag.toLowerCase(Locale.ROOT).contains(key)) tags.add(tag);
                    }
                }
            }
            int offset = r.string("offset") == null ? 0 : Integer.parseInt(r.string("offset"));
            int limit = r.string("limit") == null ? 50 : Integer.parseInt(r.string("limit"));
            List<String> page = tags.subList(Math.min(offset, tags.size()), Math.min(offset + limit, tags.size()));
            JsonArray result = new JsonArray();
            for (String tag : page) result.add(tag);
            JsonObject answer = Backend.ok("tags", null);
            answer.add("result", result);
            answer.addProperty("next_offset", offset + page.size());
            return answer;
        });
    }

    /** The posts not deleted, newest first (the last stored first), each as the signed-in user sees it. */
    private static List<JsonObject> newestFirst(Backend backend) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject post : backend.collection("posts")) {
            if (!post.has("deleted") || !post.get("deleted").getAsBoolean()) posts.add(0, FeedsRoutes.seenBy(backend, TOKEN.get(), post));
        }
        return posts;
    }

    private static JsonObject postPage(List<JsonObject> rows, String cursorField, String after) {
        int start = 0;
        if (after != null && !after.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                if (after.equals(str(rows.get(i), cursorField))) start = i + 1;
            }
        }
        JsonObject answer = Backend.ok("posts", null);
        answer.add("result", Backend.array(rows.subList(start, Math.min(start + FEED_PAGE, rows.size()))));
        return answer;
    }

    // ---- people

    private static void registerPeople(Backend backend) {
        // People to add to a group, event or poll (the "_id" sent): everyone but the user, those
        // already in it (members, invited or going) marked "selected"; filtered by "name", paged
        // after the user whose id is "seq_id".
        route(backend, "POST", "feeds/choose-members/", r -> {
            String me = me(backend);
            String id = r.string("_id");
            JsonObject item = null;
            for (String coll : new String[]{"groups", "events", "posts"}) {
                List<JsonObject> found = id == null || id.isEmpty() ? new ArrayList<>() : backend.find(coll, "_id", id);
                if (item == null && !found.isEmpty()) item = found.get(0);
            }
            List<JsonObject> people = new ArrayList<>();
            for (JsonObject user : backend.collection("users")) {
                String userId = user.get("_id").getAsString();
                if (userId.equals(me) || !matches(user, r.string("name"))) continue;
                JsonObject row = person(user);
                row.addProperty("selected", item != null && (contains(item, "members", userId)
                        || contains(item, "invited", userId) || contains(item, "going", userId)));
                people.add(row);
            }
            return peoplePage(people, r.string("seq_id"));
        });

        // The global search: "search" is "people", "channel" or "event"; "name" filters; "seq_id"
        // is the number of items already sent, and the reply carries the next one. "search" all
        // is the All tab's: the first few of each kind. The Posts and Polls tabs send no "search"
        // but "type" global_search_post or global_search_poll: the posts or polls holding "name",
        // newest first, a page after the one whose id is "seq_id".
        route(backend, "POST", "feeds/search/", r -> {
            String what = r.string("search") != null ? r.string("search") : r.require("type");
            if (what.equals("all")) return searchAll(backend, r.string("name"));
            if (what.equals("global_search_post") || what.equals("global_search_poll")) {
                return postPage(postsHolding(backend, what.substring("global_search_".length()), r.string("name")), "_id", r.string("seq_id"));
            }
            List<JsonObject> rows = new ArrayList<>();
            if (what.equals("people")) {
                for (JsonObject user : backend.collection("users")) {
                    if (matches(user, r.string("name"))) rows.add(person(user));
                }
            } else if (what.equals("channel")) {
                for (JsonObject channel : backend.collection("channels")) {
                    if (matches(channel, r.string("name"))) rows.add(channelView(backend, channel));
                }
            } else if (what.equals("event")) {
                for (JsonObject event : backend.collection("events")) {
                    if (matches(event, r.string("name"))) rows.add(eventView(backend, event));
                }
            } else {
                throw new Backend.Fail(400, "unknown search " + what);
            }
            return offsetPage(rows, r.string("seq_id"));
        });
    }

    /** Posts of the kind ("post" or "poll") whose text or question holds the phrase, newest first. */
    private static List<JsonObject> postsHolding(Backend backend, String kind, String phrase) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject post : newestFirst(backend)) {
            String said = kind.equals("poll") ? str(post, "question") : str(post, "text");
            if (!kind.equals(str(post, "type"))) continue;
            if (phrase == null || (said != null && said.toLowerCase(Locale.ROOT).contains(phrase.toLowerCase(Locale.ROOT)))) rows.add(post);
        }
        return rows;
    }

    /**
     * The All tab's search: for people, posts, events, polls, channels and groups in turn, the
     * first three that "name" finds as "data" under the kind's "type", "has_more" telling whether
     * there are more; events as the feed reads one.
     */
    private static JsonObject searchAll(Backend backend, String name) {
        List<JsonObject> people = new ArrayList<>(), events = new ArrayList<>(), channels = new ArrayList<>(), groups = new ArrayList<>();
        for (JsonObject user : backend.collection("users")) {
            if (matches(user, name)) people.add(person(user));
        }
        for (JsonObject event : backend.collection("events")) {
            if (!matches(event, name)) continue;
            JsonObject row = eventView(backend, event);
            row.addProperty("type", "event");
            events.add(row);
        }
        for (JsonObject channel : backend.collection("channels")) {
            if (matches(channel, name)) channels.add(channelView(backend, channel));
        }
        for (JsonObject group : backend.collection("groups")) {
            if (matches(group, name)) groups.add(groupView(backend, group));
        }
        String[] types = {"people", "post", "event", "poll", "channel", "group"};
        List<List<JsonObject>> found = List.of(people, postsHolding(backend, "post", name), events, postsHolding(backend, "poll", name), channels, groups);
        JsonArray result = new JsonArray();
        for (int i = 0; i < types.length; i++) {
            JsonObject kind = new JsonObject();
            kind.addProperty("type", types[i]);
            JsonArray data = new JsonArray();
            for (JsonObject row : found.get(i).subList(0, Math.min(3, found.get(i).size()))) {
                // Posts, events and polls are stored under the account they carry, as the feed's are.
                if (types[i].equals("post") || types[i].equals("event") || types[i].equals("poll")) {
                    row = row.deepCopy();
                    row.addProperty("account_id", account(backend));
                }
                data.add(row);
            }
            kind.add("data", data);
            kind.addProperty("has_more", found.get(i).size() > 3);
            result.add(kind);
        }
        JsonObject answer = Backend.ok("found", null);
        answer.add("result", result);
        answer.addProperty("accountId", account(backend));
        return answer;
    }

    /** A user as the people lists show one, without the sign-in fields. */
    private static JsonObject person(JsonObject user) {
        JsonObject person = user.deepCopy();
        person.remove("token");
        return person;
    }

    private static JsonObject peoplePage(List<JsonObject> rows, String after) {
        int start = 0;
        if (after != null && !after.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).get("_id").getAsString().equals(after)) start = i + 1;
            }
        }
        List<JsonObject> page = rows.subList(start, Math.min(start + 20, rows.size()));
        JsonObject answer = Backend.ok("people", null);
        answer.add("result", Backend.array(page));
        answer.addProperty("seq_id", page.isEmpty() ? after : page.get(page.size() - 1).get("_id").getAsString());
        return answer;
    }

    private static JsonObject offsetPage(List<JsonObject> rows, String seqId) {
        int offset = seqId == null || seqId.isEmpty() ? 0 : Integer.parseInt(seqId);
        List<JsonObject> page = rows.subList(Math.min(offset, rows.size()), Math.min(offset + 20, rows.size()));
        JsonObject answer = Backend.ok("found", null);
        answer.add("result", Backend.array(page));
        answer.addProperty("seq_id", offset + page.size());
        return answer;
    }

    // ---- shared

    /** A date as the app sends and reads it, "dd-MM-yyyy HH:mm:ss". */
    private static long time(String date) throws java.text.ParseException {
        return new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(date).getTime();
    }

    private static final ThreadLocal<String> TOKEN = new ThreadLocal<>();

    private static JsonObject session(Backend backend) {
        String token = TOKEN.get();
        List<JsonObject> users = token == null ? new ArrayList<>() : backend.find("users", "token", token);
        if (users.isEmpty()) throw new Backend.Fail(401, "not signed in");
        return users.get(0);
    }

    private static String me(Backend backend) {
        return session(backend).get("_id").getAsString();
    }

    private static String account(Backend backend) {
        return session(backend).get("accountId").getAsString();
    }

    /** Serves the route as the user whose token the request carries. */
    private static void route(Backend backend, String method, String path, Backend.Handler handler) {
        backend.route(method, path, r -> {
            TOKEN.set(r.headers.get("authorization"));
            try {
                return handler.handle(r);
            } finally {
                TOKEN.remove();
            }
        });
    }

    private static JsonObject dropPicture(Backend backend, Backend.Request r, String pic, String... fields) {
        JsonObject channel = backend.get("channels", "_id", r.require("_id"));
        if (!contains(channel, "admins", me(backend))) return refusal("Only an admin can change the channel");
        for (String field : fields) channel.remove(field);
        JsonObject answer = Backend.ok("picture deleted", null);
        answer.addProperty("pic", pic);
        return answer;
    }

    private static JsonObject refusal(String reason) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("reason", reason);
        return answer;
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean matches(JsonObject object, String phrase) {
        if (phrase == null || phrase.isEmpty()) return true;
        String name = str(object, "name");
        return name != null && name.toLowerCase(Locale.ROOT).contains(phrase.toLowerCase(Locale.ROOT));
    }

    private static boolean hasAnyPin(JsonObject object, JsonElement pins) {
        if (pins == null || !pins.isJsonArray() || pins.getAsJsonArray().size() == 0) return true;
        JsonElement own = object.get("pins");
        if (own == null || !own.isJsonArray()) return false;
        for (JsonElement pin : pins.getAsJsonArray()) {
            if (own.getAsJsonArray().contains(pin)) return true;
        }
        return false;
    }

    private static JsonArray ids(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    private static boolean contains(JsonObject object, String list, String id) {
        JsonElement array = object.get(list);
        return array != null && array.isJsonArray() && array.getAsJsonArray().contains(new JsonPrimitive(id));
    }

    private static int size(JsonObject object, String list) {
        JsonElement array = object.get(list);
        return array != null && array.isJsonArray() ? array.getAsJsonArray().size() : 0;
    }

    private static void add(JsonObject object, String list, String id) {
        if (!object.has(list)) object.add(list, new JsonArray());
        if (!contains(object, list, id)) object.getAsJsonArray(list).add(id);
    }

    private static void removeId(JsonObject object, String list, String id) {
        if (object.has(list)) object.getAsJsonArray(list).remove(new JsonPrimitive(id));
    }
}
