/*
 * Backend stand-in: the feed routes the app's feeds screens call (profile, channel and group
 * walls, one post, new posts, likes, comments, follows of people and channels, channel
 * followers, groups and their members, events, the poll and event lists, poll votes, the
 * owner's delete, disable and enable of a post and cancel of an event, link previews, feedback),
 * working on the users, posts, comments, likes, follows, channels, groups, events and pages this
 * server holds. The people picker (feeds/choose-members/) is served by FeedsV2Routes. The walls
 * and follow lists page by a POST of {"seq_id": the last row's seq_id, or its _id} to their own
 * URL, answered with the rows after that one.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class FeedsRoutes {

    private FeedsRoutes() {
    }

    public static void register(Backend backend) {
        // A user's profile wall: their posts, newest first, and their profile with its completion.
        paged(backend, "feeds/{account}/{user}/profile/user/{id}", r -> {
            String id = r.param("id");
            List<JsonObject> users = backend.find("users", "_id", id);
            if (users.isEmpty()) return refusal("This user is no longer here");
            JsonArray posts = new JsonArray();
            List<JsonObject> all = new ArrayList<>(backend.collection("posts"));
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject post = all.get(i);
                if (post.has("owner") && id.equals(post.getAsJsonObject("owner").get("_id").getAsString())) posts.add(post);
            }
            JsonObject answer = Backend.ok("wall", null);
            answer.add("result", posts);
            JsonObject profile = person(users.get(0));
            profile.addProperty("followers", backend.find("follows", "followee", id).size());
            profile.addProperty("following_count", backend.find("follows", "follower", id).size());
            profile.addProperty("following", followOf(backend, r.param("user"), id) != null);
            profile.add("suggestions", interests(backend, users.get(0)));
            profile.addProperty("completion_percentage", MyDayRoutes.completion(profile));
            answer.add("profile", profile);
            return answer;
        });
        // The interest lists (collection "suggestions": {_id, name, min, max, values: [{_id, name}]})
        // the signed-in user picks from, each with all its values.
        backend.route("POST", "feeds/{account}/{user}/suggestions", r -> {
            caller(backend, r);
            JsonObject result = new JsonObject();
            result.add("suggestions", Backend.array(backend.collection("suggestions")));
            JsonObject answer = Backend.ok("suggestions", null);
            answer.add("result", result);
            return answer;
        });
        // The signed-in user's picks, as bulkData {listId: [valueId, ...]}, kept on the user under "interest_ids".
        backend.route("POST", "feeds/social-interests", r -> {
            JsonObject me = caller(backend, r);
            JsonObject picked = me.has("interest_ids") ? me.getAsJsonObject("interest_ids") : new JsonObject();
            for (JsonObject list : backend.collection("suggestions")) {
                String listId = list.get("_id").getAsString();
                if (r.body.has(listId)) picked.add(listId, r.body.get(listId));
            }
            me.add("interest_ids", picked);
            return Backend.ok("interests saved", null);
        });
        // The signed-in user's bio.
        backend.route("POST", "feeds/my-profile", r -> {
            caller(backend, r).addProperty("bio", r.string("bio"));
            return Backend.ok("profile saved", null);
        });
        // A channel's wall: its posts, newest first, and the channel with its follower count, marked
        // "admin" when the user runs it and "following" when the user follows it.
        paged(backend, "feeds/{account}/{user}/profile/channel/{id}", r -> {
            List<JsonObject> channels = backend.find("channels", "_id", r.param("id"));
            if (channels.isEmpty()) return refusal("This channel is no longer here");
            JsonArray posts = new JsonArray();
            List<JsonObject> all = backend.find("posts", "channelId", r.param("id"));
            for (int i = all.size() - 1; i >= 0; i--) posts.add(all.get(i));
            JsonObject answer = Backend.ok("channel", null);
            answer.add("result", posts);
            JsonObject channel = channels.get(0).deepCopy();
            channel.addProperty("admin", contains(channel, "admins", r.param("user")));
            channel.addProperty("following", contains(channel, "followers_ids", r.param("user")));
            channel.addProperty("followers", ids(channel, "followers_ids").size());
            answer.add("profile", channel);
            return answer;
        });
        // A group's wall: its posts, newest first, and the group, marked "group" and whether the user runs it.
        paged(backend, "feeds/{account}/{user}/profile/group/{id}", r -> {
            List<JsonObject> groups = backend.find("groups", "_id", r.param("id"));
            if (groups.isEmpty()) return refusal("This group is no longer here");
            JsonObject answer = Backend.ok("group", null);
            answer.add("result", newestFirst(backend.find("posts", "groupId", r.param("id"))).get("result"));
            JsonObject group = groups.get(0).deepCopy();
            group.addProperty("type", "group");
            group.addProperty("admin", r.param("user").equals(string(group, "user_id")) || contains(group, "admins", r.param("user")));
            group.addProperty("member_count", ids(group, "members").size());
            answer.add("profile", group);
            return answer;
        });
        // The members of a group, each marked admin or not; a page after the member whose id follows the group's.
        backend.route("GET", "feeds/{account}/{user}/group/members/{id}", r -> members(backend, r.param("id"), null));
        backend.route("GET", "feeds/{account}/{user}/group/members/{id}/{after}", r -> members(backend, r.param("id"), r.param("after")));
        // The followers of a channel, each marked "following" when the signed-in user follows that person.
        paged(backend, "feeds/{account}/{user}/channel/followers/{id}", r -> {
            JsonObject channel = backend.get("channels", "_id", r.param("id"));
            JsonArray users = new JsonArray();
            for (JsonElement id : ids(channel, "followers_ids")) {
                JsonObject u = person(backend.get("users", "_id", id.getAsString()));
                u.addProperty("following", followOf(backend, r.param("user"), id.getAsString()) != null);
                users.add(u);
            }
            JsonObject answer = Backend.ok("followers", null);
            answer.add("result", users);
            return answer;
        });
        // Feedback from More > Feedback: its JSON in the "data" field; it needs text or a file.
        backend.route("POST", "calrono/{account}/{user}/feedback", r -> {
            JsonObject feedback = com.google.gson.JsonParser.parseString(r.require("data")).getAsJsonObject();
            String text = feedback.has("text") && !feedback.get("text").isJsonNull() ? feedback.get("text").getAsString().trim() : "";
            if (text.isEmpty() && r.files.isEmpty()) throw new Backend.Fail(400, "Feedback needs text or a file");
            feedback.addProperty("accountId", r.param("account"));
            feedback.addProperty("user", backend.get("users", "_id", r.param("user")).get("_id").getAsString());
            JsonObject answer = Backend.ok("Thanks for the feedback", null);
            answer.add("result", backend.insert("feedback", feedback));
            return answer;
        });
        // A new post from the signed-in user: its JSON in the "data" field, each attached file as a
        // part named "images", "docs" or "audios". Posting in a channel or group needs that to exist.
        backend.route("POST", "feeds/{account}/{user}/post", r -> {
            JsonObject post = com.google.gson.JsonParser.parseString(r.require("data")).getAsJsonObject();
            String text = post.has("text") && !post.get("text").isJsonNull() ? post.get("text").getAsString().trim() : "";
            if (text.isEmpty() && r.files.isEmpty()) throw new Backend.Fail(400, "A post needs text or a file");
            // A post sent from a channel's or group's feed names it as channel_id or group_id.
            if (!post.has("channelId") && post.has("channel_id")) post.add("channelId", post.remove("channel_id"));
            if (!post.has("groupId") && post.has("group_id")) post.add("groupId", post.remove("group_id"));
            if (post.has("channelId")) backend.get("channels", "_id", post.get("channelId").getAsString());
            if (post.has("groupId")) backend.get("groups", "_id", post.get("groupId").getAsString());
            post.remove("isLocal");
            post.remove("temp_id");
            post.add("owner", person(backend.get("users", "_id", r.param("user"))));
            // The new feed's lists read a post's author as "user".
            post.add("user", post.get("owner"));
            JsonArray files = new JsonArray();
            r.files.forEach((field, name) -> files.add(field + "/" + name));
            post.add("files", files);
            post.addProperty("liked_count", 0);
            post.addProperty("comment_count", 0);
            JsonObject stored = backend.insert("posts", post);
            // Its place on the wall, which pages by seq_id.
            stored.addProperty("seq_id", stored.get("_id").getAsString());
            JsonObject answer = Backend.ok("posted", null);
            answer.add("result", stored);
            return answer;
        });
        // The account's polls, newest first, and its events still to end (upcoming) or over (past),
        // whose next page the events screen asks for as it is scrolled.
        backend.route("GET", "feeds/{account}/{user}/polls", r -> {
            List<JsonObject> polls = new ArrayList<>();
            for (JsonObject poll : backend.find("posts", "type", "poll")) polls.add(seenBy(backend, r.headers.get("authorization"), poll));
            return newestFirst(polls);
        });
        paged(backend, "feeds/{account}/{user}/events/{when}", r -> {
            boolean upcoming = r.param("when").equals("upcoming");
            if (!upcoming && !r.param("when").equals("past")) throw new Backend.Fail(404, "no such list");
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss", java.util.Locale.US);
            java.util.Date now = new java.util.Date();
            List<JsonObject> events = new ArrayList<>();
            for (JsonObject event : backend.find("posts", "type", "event")) {
                if (format.parse(event.get("end_date").getAsString()).after(now) == upcoming) events.add(event);
            }
            return newestFirst(events);
        });
        // One post, its author under "user" as the post tables read it.
        backend.route("GET", "feeds/{account}/{user}/{post}/get", r -> {
            List<JsonObject> found = backend.find("posts", "_id", r.param("post"));
            if (found.isEmpty()) return refusal("This post was deleted");
            JsonObject post = seenBy(backend, r.headers.get("authorization"), found.get(0)).deepCopy();
            post.addProperty("account_id", r.param("account"));
            if (post.has("owner")) post.add("user", post.get("owner"));
            JsonObject answer = Backend.ok("post", null);
            answer.add("result", post);
            return answer;
        });

        // Likes: the user likes or unlikes a post; the post keeps its count.
        backend.route("GET", "feeds/{account}/{user}/{post}/like", r -> like(backend, r, true));
        backend.route("GET", "feeds/{account}/{user}/{post}/unlike", r -> like(backend, r, false));
        // Who liked a post.
        backend.route("POST", "feeds/likes", r -> {
            JsonArray users = new JsonArray();
            for (JsonObject like : backend.find("likes", "post", r.require("_id"))) {
                users.add(person(backend.get("users", "_id", like.get("user").getAsString())));
            }
            JsonObject answer = Backend.ok("likes", null);
            answer.add("result", users);
            answer.addProperty("total_count", users.size());
            return answer;
        });
        // Comments of a post: list, add (by the signed-in user), edit (the author's own only).
        backend.route("POST", "feeds/{account}/{user}/{post}/comments/get", r -> {
            backend.get("posts", "_id", r.param("post"));
            JsonObject answer = Backend.ok("comments", null);
            answer.add("result", Backend.array(backend.find("comments", "post", r.param("post"))));
            return answer;
        });
        backend.route("POST", "feeds/{account}/{user}/{post}/comments/add", r -> {
            JsonObject post = backend.get("posts", "_id", r.param("post"));
            if (post.has("disabled") && post.get("disabled").getAsBoolean()) throw new Backend.Fail(403, "Comments are closed");
            JsonObject comment = new JsonObject();
            comment.addProperty("post", r.param("post"));
            comment.addProperty("comment", r.require("comment"));
            comment.add("owner", person(backend.get("users", "_id", r.param("user"))));
            comment = backend.insert("comments", comment);
            post.addProperty("comment_count", backend.find("comments", "post", r.param("post")).size());
            JsonObject answer = Backend.ok("comment added", null);
            answer.add("result", comment);
            return answer;
        });
        backend.route("POST", "feeds/{account}/{user}/{post}/comments/{comment}/edit", r -> {
            JsonObject comment = backend.get("comments", "_id", r.param("comment"));
            if (!comment.getAsJsonObject("owner").get("_id").getAsString().equals(r.param("user"))) {
                throw new Backend.Fail(403, "Only the author can edit a comment");
            }
            comment.addProperty("comment", r.require("comment"));
            if (r.body.has("tags")) comment.add("tags", r.body.get("tags"));
            else comment.remove("tags");
            return Backend.ok("comment edited", comment);
        });
        // Follows: one toggle, and the followers and following lists of a user (each row saying
        // whether the signed-in user follows that person).
        backend.route("GET", "feeds/{account}/{user}/follow/{id}", r -> {
            String user = r.param("user"), id = r.param("id");
            if (user.equals(id)) throw new Backend.Fail(400, "You can't follow yourself");
            backend.get("users", "_id", id);
            JsonObject follow = followOf(backend, user, id);
            if (follow != null) {
                backend.collection("follows").remove(follow);
                return Backend.ok("unfollowed", null);
            }
            follow = new JsonObject();
            follow.addProperty("follower", user);
            follow.addProperty("followee", id);
            backend.insert("follows", follow);
            return Backend.ok("followed", null);
        });
        // A channel followed from its wall, or unfollowed when the user follows it already.
        backend.route("GET", "feeds/{account}/{user}/follow/channel/{id}", r -> {
            JsonObject channel = backend.get("channels", "_id", r.param("id"));
            JsonArray followers = ids(channel, "followers_ids");
            if (!followers.remove(new com.google.gson.JsonPrimitive(r.param("user")))) followers.add(r.param("user"));
            channel.add("followers_ids", followers);
            return Backend.ok("followed", null);
        });
        paged(backend, "feeds/{account}/{user}/followers//{id}", r -> follows(backend, r, "followee", "follower"));
        paged(backend, "feeds/{account}/{user}/following/{id}", r -> follows(backend, r, "follower", "followee"));
        // A vote in a poll (from the poll's screen, or the feed's Vote of a multi-choice poll, its
        // indexes in bulkData): each chosen option gains a vote and the caller as a voter, the poll one more voter.
        backend.route("POST", "feeds/poll/vote", r -> vote(backend, r, r.require("_id"), r.body.has("indexes") ? r.body.getAsJsonArray("indexes") : new JsonArray()));
        backend.route("POST", "feeds/poll/multi-vote", r -> vote(backend, r, r.require("_id"), r.body.has("indexes") ? r.body.getAsJsonArray("indexes") : new JsonArray()));
        // A one-choice poll's option tapped in the feed: the option at that position gains a vote.
        backend.route("GET", "feeds/{account}/{user}/{post}/{position}/vote", r -> {
            JsonArray indexes = new JsonArray();
            indexes.add(Integer.parseInt(r.param("position")));
            return vote(backend, r, r.param("post"), indexes);
        });
        // The owner's own post: deleted (gone from every wall), comments closed (disable) or
        // opened again (enable). Delete serves the owner's event too (its owner under "user"),
        // which cancel marks canceled.
        backend.route("GET", "feeds/{account}/{user}/{post}/delete", r -> {
            String coll = backend.find("posts", "_id", r.param("post")).isEmpty() ? "events" : "posts";
            own(backend, coll, r);
            backend.remove(coll, "_id", r.param("post"));
            return Backend.ok("deleted", null);
        });
        backend.route("GET", "feeds/{account}/{user}/{post}/disable", r -> {
            own(backend, "posts", r).addProperty("disabled", true);
            return Backend.ok("disabled", null);
        });
        backend.route("GET", "feeds/{account}/{user}/{post}/enable", r -> {
            own(backend, "posts", r).addProperty("disabled", false);
            return Backend.ok("enabled", null);
        });
        backend.route("GET", "feeds/{account}/{user}/{post}/cancel", r -> {
            own(backend, "events", r).addProperty("canceled", true);
            return Backend.ok("canceled", null);
        });
        // The preview of a link typed in a new post, from the page the server holds under that url.
        backend.route("POST", "feeds/url-metadata", r -> {
            List<JsonObject> pages = backend.find("pages", "url", r.require("url"));
            if (pages.isEmpty()) return refusal("No preview for this link");
            JsonObject page = pages.get(0);
            JsonObject result = new JsonObject();
            for (String field : new String[]{"title", "description", "image"}) result.addProperty(field, string(page, field));
            result.addProperty("url", string(page, "url"));
            result.addProperty("root_url", java.net.URI.create(string(page, "url")).getHost());
            JsonObject answer = Backend.ok("metadata", null);
            answer.add("result", result);
            return answer;
        });
        // A new group: a name and at least one member; its creator is its admin.
        backend.route("POST", "feeds/{account}/{user}/group", r -> {
            String name = r.require("name").trim();
            if (name.isEmpty()) throw new Backend.Fail(400, "name is required");
            JsonArray members = r.body.has("members") ? r.body.getAsJsonArray("members") : new JsonArray();
            if (members.size() == 0) throw new Backend.Fail(400, "A group needs members");
            for (JsonElement member : members) backend.get("users", "_id", member.getAsString());
            JsonObject group = new JsonObject();
            group.addProperty("name", name);
            group.addProperty("type", "group");
            group.addProperty("user_id", r.param("user"));
            group.addProperty("admin", true);
            group.add("members", members);
            group.addProperty("member_count", members.size());
            JsonObject answer = Backend.ok("group created", null);
            answer.add("result", backend.insert("groups", group));
            return answer;
        });
        // Members added to a poll or a group.
        backend.route("POST", "feeds/{account}/{user}/add-members", r -> {
            String coll = "group".equals(r.require("type")) ? "groups" : "posts";
            JsonObject item = backend.get(coll, "_id", r.require("_id"));
            JsonArray members = item.has("members") ? item.getAsJsonArray("members") : new JsonArray();
            for (JsonElement member : r.body.getAsJsonArray("members")) {
                backend.get("users", "_id", member.getAsString());
                if (!members.contains(member)) members.add(member);
            }
            item.add("members", members);
            if (coll.equals("groups")) item.addProperty("member_count", members.size());
            return Backend.ok("members added", null);
        });
        // Members taken out of a group.
        backend.route("POST", "feeds/{account}/{user}/remove-members", r -> {
            JsonObject group = backend.get("groups", "_id", r.require("_id"));
            JsonArray members = group.getAsJsonArray("members");
            for (JsonElement member : r.body.getAsJsonArray("members")) members.remove(member);
            group.addProperty("member_count", members.size());
            return Backend.ok("members removed", null);
        });
        // A new event by the signed-in user; it must end after it starts, and a private one needs invitees.
        backend.route("POST", "feeds/{account}/{user}/event", r -> {
            r.require("name");
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss", java.util.Locale.US);
            if (!format.parse(r.require("end_date")).after(format.parse(r.require("start_date")))) {
                throw new Backend.Fail(400, "An event must end after it starts");
            }
            JsonObject event = r.body.deepCopy();
            if ("private".equals(r.string("privacy")) && (!event.has("invited") || event.getAsJsonArray("invited").size() == 0)) {
                throw new Backend.Fail(400, "Invite people to a private event");
            }
            event.remove("isLocal");
            event.remove("temp_id");
            event.add("owner", person(backend.get("users", "_id", r.param("user"))));
            event.addProperty("going_count", 1);
            JsonObject answer = Backend.ok("event created", null);
            answer.add("result", backend.insert("posts", event));
            return answer;
        });
        // An event's changes: its JSON as the body, or in the "data" field with a newly picked cover as an "images" file part.
        backend.route("POST", "feeds/{account}/{user}/event/{id}", r -> {
            JsonObject event = backend.get("posts", "_id", r.param("id"));
            JsonObject changes = r.body.has("data") ? com.google.gson.JsonParser.parseString(r.require("data")).getAsJsonObject() : r.body;
            for (String field : changes.keySet()) event.add(field, changes.get(field));
            JsonArray files = new JsonArray();
            r.files.forEach((field, name) -> files.add(field + "/" + name));
            event.add("files", files);
            JsonObject answer = Backend.ok("event updated", null);
            answer.add("result", event);
            return answer;
        });
    }

    /** The user whose token the request carries in its Authorization header. */
    private static JsonObject caller(Backend backend, Backend.Request r) {
        String token = r.headers.get("authorization");
        List<JsonObject> users = token == null ? new ArrayList<>() : backend.find("users", "token", token);
        if (users.isEmpty()) throw new Backend.Fail(401, "Sign in again");
        return users.get(0);
    }

    /** Serves the list by GET, and its next page by a POST of {"seq_id"} to the same path: the rows after that one. */
    private static void paged(Backend backend, String path, Backend.Handler list) {
        backend.route("GET", path, list);
        backend.route("POST", path, r -> {
            JsonObject answer = (JsonObject) list.handle(r);
            if (!answer.has("result")) return answer;
            String seqId = r.require("seq_id");
            JsonArray rows = answer.getAsJsonArray("result"), after = new JsonArray();
            boolean started = false;
            for (JsonElement row : rows) {
                if (started) after.add(row);
                JsonObject item = row.getAsJsonObject();
                if (seqId.equals(string(item, item.has("seq_id") ? "seq_id" : "_id"))) started = true;
            }
            answer.add("result", after);
            return answer;
        });
    }

    /** Each chosen option of the poll gains a vote and the caller among its "voters", and the poll one more voter. */
    private static JsonObject vote(Backend backend, Backend.Request r, String pollId, JsonArray indexes) {
        String voter = caller(backend, r).get("_id").getAsString();
        JsonObject poll = backend.get("posts", "_id", pollId);
        if (poll.has("time_left") && poll.get("time_left").getAsString().equalsIgnoreCase("expired")) {
            throw new Backend.Fail(400, "This poll is closed");
        }
        if (indexes.size() == 0) throw new Backend.Fail(400, "Choose an option");
        JsonArray options = poll.getAsJsonArray("options");
        for (JsonElement index : indexes) {
            if (index.getAsInt() < 0 || index.getAsInt() >= options.size()) throw new Backend.Fail(400, "No such option");
        }
        for (JsonElement index : indexes) {
            JsonObject option = options.get(index.getAsInt()).getAsJsonObject();
            option.addProperty("votes", (option.has("votes") ? option.get("votes").getAsInt() : 0) + 1);
            option.add("voters", ids(option, "voters"));
            option.getAsJsonArray("voters").add(voter);
        }
        poll.addProperty("total_votes", (poll.has("total_votes") ? poll.get("total_votes").getAsInt() : 0) + 1);
        return Backend.ok("voted", null);
    }

    /**
     * A post as the user of the token sees it: a poll the user voted in is marked "voted", and so
     * is each option whose "voters" hold the user.
     */
    static JsonObject seenBy(Backend backend, String token, JsonObject post) {
        List<JsonObject> users = token == null ? new ArrayList<>() : backend.find("users", "token", token);
        if (users.isEmpty() || !"poll".equals(string(post, "type")) || !post.has("options")) return post;
        JsonObject seen = post.deepCopy();
        for (JsonElement option : seen.getAsJsonArray("options")) {
            if (!contains(option.getAsJsonObject(), "voters", users.get(0).get("_id").getAsString())) continue;
            option.getAsJsonObject().addProperty("voted", true);
            seen.addProperty("voted", true);
        }
        return seen;
    }

    /** The path's post (or event) of the collection, when the path's user owns it ("owner", or "user" as the new feed and events keep it). */
    private static JsonObject own(Backend backend, String coll, Backend.Request r) {
        JsonObject item = backend.get(coll, "_id", r.param("post"));
        JsonObject owner = item.has("owner") ? item.getAsJsonObject("owner") : item.getAsJsonObject("user");
        if (!r.param("user").equals(string(owner, "_id"))) throw new Backend.Fail(403, "Only the owner can do this");
        return item;
    }

    private static Object like(Backend backend, Backend.Request r, boolean like) {
        JsonObject post = backend.get("posts", "_id", r.param("post"));
        String user = r.param("user");
        JsonObject existing = null;
        for (JsonObject l : backend.find("likes", "post", r.param("post"))) {
            if (l.get("user").getAsString().equals(user)) existing = l;
        }
        if (like && existing == null) {
            JsonObject l = new JsonObject();
            l.addProperty("post", r.param("post"));
            l.addProperty("user", user);
            backend.insert("likes", l);
        } else if (!like && existing != null) {
            backend.collection("likes").remove(existing);
        }
        post.addProperty("liked_count", backend.find("likes", "post", r.param("post")).size());
        return Backend.ok(like ? "liked" : "unliked", null);
    }

    /** A group's members after the one whose id is "after" (all with none); "loadOnScroll" tells a later page. */
    private static JsonObject members(Backend backend, String groupId, String after) {
        JsonObject group = backend.get("groups", "_id", groupId);
        JsonArray members = new JsonArray();
        boolean started = after == null;
        for (JsonElement id : ids(group, "members")) {
            if (started) {
                JsonObject u = person(backend.get("users", "_id", id.getAsString()));
                u.addProperty("admin", contains(group, "admins", id.getAsString()) || id.getAsString().equals(string(group, "user_id")));
                members.add(u);
            }
            if (id.getAsString().equals(after)) started = true;
        }
        JsonObject answer = Backend.ok("members", null);
        answer.add("result", members);
        answer.addProperty("loadOnScroll", after != null);
        return answer;
    }

    private static JsonArray ids(JsonObject object, String list) {
        return object.has(list) && object.get(list).isJsonArray() ? object.getAsJsonArray(list) : new JsonArray();
    }

    private static boolean contains(JsonObject object, String list, String id) {
        return ids(object, list).contains(new com.google.gson.JsonPrimitive(id));
    }

    private static String string(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }

    private static JsonObject followOf(Backend backend, String follower, String followee) {
        for (JsonObject f : backend.find("follows", "follower", follower)) {
            if (f.get("followee").getAsString().equals(followee)) return f;
        }
        return null;
    }

    /** The users on the other side of the id's follows, marked "following" when the signed-in user follows them. */
    private static Object follows(Backend backend, Backend.Request r, String side, String other) {
        backend.get("users", "_id", r.param("id"));
        JsonArray users = new JsonArray();
        for (JsonObject f : backend.find("follows", side, r.param("id"))) {
            JsonObject u = person(backend.get("users", "_id", f.get(other).getAsString()));
            u.addProperty("following", followOf(backend, r.param("user"), u.get("_id").getAsString()) != null);
            users.add(u);
        }
        JsonObject answer = Backend.ok("users", null);
        answer.add("result", users);
        return answer;
    }

    private static JsonObject newestFirst(List<JsonObject> posts) {
        JsonArray result = new JsonArray();
        for (int i = posts.size() - 1; i >= 0; i--) result.add(posts.get(i));
        JsonObject answer = Backend.ok("posts", null);
        answer.add("result", result);
        return answer;
    }

    /** Every interest list with the values of it the user picked, as the profile's "suggestions" ({_id, name, values}). */
    static JsonArray interests(Backend backend, JsonObject user) {
        JsonObject picked = user.has("interest_ids") ? user.getAsJsonObject("interest_ids") : new JsonObject();
        JsonArray interests = new JsonArray();
        for (JsonObject list : backend.collection("suggestions")) {
            JsonObject interest = new JsonObject();
            interest.add("_id", list.get("_id"));
            interest.add("name", list.get("name"));
            JsonArray values = new JsonArray();
            for (JsonElement value : ids(list, "values")) {
                if (ids(picked, list.get("_id").getAsString()).contains(value.getAsJsonObject().get("_id"))) values.add(value);
            }
            interest.add("values", values);
            interests.add(interest);
        }
        return interests;
    }

    /** A user as other people see them: without their sign-in token. */
    private static JsonObject person(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("token");
        return copy;
    }

    /** A 200 answer with success false and the reason the app shows. */
    private static JsonObject refusal(String reason) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("reason", reason);
        return answer;
    }
}
