/*
 * Backend stand-in: the app shell routes the app calls (sign-in by phone code, self-service and
 * SSO, the account sync that brings its apps and dashboard changes, suggestions and follows, the
 * user's web sessions and the My Day order), working on the users, apps, dashboards and channels
 * this server holds. The applied leaves the landing screen syncs (leave/get-applied-leaves) are served by LeaveRoutes.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

public final class ShellRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ShellRoutes() {
    }

    public static void register(Backend backend) {
        // Sends a one-time code of the asked digits to a registered number (kept here as the SMS
        // would carry it); an unknown number is NOTREGISTERED.
        backend.route("POST", "calrono/login/otp", r -> {
            JsonObject user = userByPhone(backend, r.require("mobile").trim(), r.require("country_code"));
            if (user == null) return refusal("error-code", "NOTREGISTERED");
            JsonObject code = new JsonObject();
            code.addProperty("mobile", user.get("mobile").getAsString());
            code.addProperty("digits", r.require("digits"));
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < Integer.parseInt(r.require("digits")); i++) digits.append(RANDOM.nextInt(10));
            code.addProperty("code", digits.toString());
            backend.insert("codes", code);
            return Backend.ok("code sent", null);
        });
        // The signup missions shown on the number entry.
        backend.route("GET", "calrono/signup/missions", r -> {
            JsonObject answer = Backend.ok("missions", null);
            answer.add("result", Backend.array(backend.collection("missions")));
            return answer;
        });
        // Login after verification: the code last sent to the number, a self-service signup of the
        // number, or an SSO token.
        backend.route("POST", "calrono/login", r -> {
            JsonObject user;
            if (r.body.has("token")) {
                List<JsonObject> tokens = backend.find("sso_tokens", "token", r.require("token"));
                if (tokens.isEmpty()) return refusal("error", "Sign-in expired");
                user = first(backend.find("users", "email", tokens.get(0).get("email").getAsString()));
            } else if (r.body.has("otp")) {
                List<JsonObject> codes = backend.find("codes", "mobile", r.require("mobile"));
                if (codes.isEmpty() || !codes.get(codes.size() - 1).get("code").getAsString().equals(r.string("otp"))) {
                    return refusal("error", "The code is not right");
                }
                user = userByPhone(backend, r.require("mobile"), r.require("country_code"));
            } else {
                List<JsonObject> signups = backend.find("signups", "_id", r.require("signup_id"));
                if (signups.isEmpty() || !signups.get(0).get("mobile").getAsString().equals(r.require("mobile"))) {
                    return refusal("error", "Signup not verified");
                }
                user = userByPhone(backend, r.require("mobile"), r.require("country_code"));
            }
            if (user == null) return refusal("error", "No account");
            JsonObject account = new JsonObject();
            account.addProperty("accountId", user.get("accountId").getAsString());
            account.addProperty("userId", user.get("_id").getAsString());
            account.addProperty("token", user.get("token").getAsString());
            account.addProperty("name", user.get("name").getAsString());
            // The signed-in user's record as the app's screens read it: "userid", first and last name.
            String name = user.get("name").getAsString().trim();
            account.addProperty("userid", user.get("_id").getAsString());
            account.addProperty("firstName", name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name);
            account.addProperty("lastName", name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "");
            for (String field : new String[]{"gender", "designations", "profilePicThumbnailUrl", "isManager"}) {
                if (user.has(field)) account.add(field, user.get(field));
            }
            account.add("first_login", user.has("first_login") ? user.get("first_login") : null);
            account.add("settings", settings(backend, user.get("accountId").getAsString()));
            JsonObject owner = new JsonObject();
            owner.addProperty("_id", user.get("_id").getAsString());
            owner.addProperty("name", user.get("name").getAsString());
            account.add("owner", owner);
            JsonArray accounts = new JsonArray();
            accounts.add(account);
            JsonObject answer = Backend.ok("signed in", null);
            answer.add("result", accounts);
            return answer;
        });
        // SSO: the sign-in page of the email's domain.
        backend.route("POST", "calrono/login/sso", r -> {
            String email = r.require("email");
            List<JsonObject> configs = backend.find("sso", "domain", email.substring(email.indexOf('@') + 1));
            if (configs.isEmpty()) return refusal("error", "SSO is not set up for this email");
            JsonObject result = new JsonObject();
            result.addProperty("redirect", configs.get(0).get("url").getAsString() + "?login_hint=" + email);
            JsonObject answer = Backend.ok("redirect", null);
            answer.add("result", result);
            return answer;
        });
        // The sync: for each account asked about, its apps as the server holds them now, a
        // "widgets_added" change notice for each dashboard the account has, and the offline apps
        // (type "app", whose records the device keeps) to fetch.
        backend.route("POST", "calrono/sync", r -> {
            JsonObject versions = r.body.getAsJsonObject("versions");
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> account : versions.entrySet()) {
                JsonObject updates = new JsonObject();
                updates.add("apps", Backend.array(backend.find("apps", "accountId", account.getKey())));
                JsonArray notices = new JsonArray();
                for (JsonObject dashboard : backend.find("dashboards", "accountId", account.getKey())) {
                    JsonObject notice = new JsonObject();
                    notice.addProperty("action", "widgets_added");
                    notice.add("dashboard_id", dashboard.get("_id"));
                    notice.add("dashboard_name", dashboard.get("name"));
                    if (dashboard.has("version")) notice.add("version", dashboard.get("version"));
                    notices.add(notice);
                }
                updates.add("dashboard_updates", notices);
                JsonArray offline = new JsonArray();
                for (JsonObject app : backend.find("apps", "accountId", account.getKey())) {
                    if (!app.has("type") || !app.get("type").getAsString().equals("app")) continue;
                    JsonObject field = new JsonObject();
                    field.add("_id", app.get("_id"));
                    field.addProperty("type", "app");
                    field.add("lbl", app.get("appname"));
                    offline.add(field);
                }
                updates.add("field_dropdown_fields", offline);
                JsonElement settings = settings(backend, account.getKey());
                if (settings != null) updates.add("settings", settings);
                result.add(account.getKey(), updates);
            }
            JsonObject answer = Backend.ok("synced", null);
            answer.add("result", result);
            return answer;
        });
        // People of the signed-in user's account not yet followed, and the channels of the account.
        backend.route("GET", "feeds/suggestions", r -> {
            JsonObject me = signedIn(backend, r);
            String account = me.get("accountId").getAsString();
            JsonArray users = new JsonArray();
            for (JsonObject user : backend.find("users", "accountId", account)) {
                if (!user.equals(me) && backend.find("follows", "key", me.get("_id").getAsString() + ">" + user.get("_id").getAsString()).isEmpty()) {
                    users.add(user);
                }
            }
            JsonObject result = new JsonObject();
            result.add("users", users);
            result.add("channels", Backend.array(backend.find("channels", "accountId", account)));
            JsonObject answer = Backend.ok("suggestions", null);
            answer.add("result", result);
            return answer;
        });
        // Follows each of the users (or channels) posted.
        backend.route("POST", "feeds/follow", r -> {
            JsonObject me = signedIn(backend, r);
            for (String type : new String[]{"users", "channels"}) {
                if (!r.body.has(type)) continue;
                for (JsonElement id : r.body.getAsJsonArray(type)) {
                    JsonObject follow = new JsonObject();
                    follow.addProperty("key", me.get("_id").getAsString() + ">" + id.getAsString());
                    follow.addProperty("type", type);
                    backend.insert("follows", follow);
                }
            }
            return Backend.ok("followed", null);
        });
        // The signed-in user's web logins, as this server holds them for that user.
        backend.route("GET", "calrono/web-sessions", r -> {
            JsonArray sessions = new JsonArray();
            for (JsonObject login : backend.find("web_sessions", "user", signedIn(backend, r).get("_id").getAsString())) {
                JsonObject session = new JsonObject();
                session.add("device", login.get("device"));
                session.add("login_time", login.get("login_time"));
                sessions.add(session);
            }
            JsonObject answer = Backend.ok("web sessions", null);
            answer.add("result", sessions);
            return answer;
        });
        // The My Day card order: kept as posted, the cards in order, replacing the one before.
        backend.route("POST", "myday/order", r -> {
            if (!r.body.has("fields")) throw new Backend.Fail(400, "fields is required");
            backend.collection("myday_order").clear();
            JsonObject order = new JsonObject();
            order.add("fields", r.body.get("fields"));
            backend.insert("myday_order", order);
            JsonObject answer = Backend.ok("saved", null);
            answer.add("result", r.body.get("fields"));
            return answer;
        });
    }

    private static JsonObject userByPhone(Backend backend, String mobile, String countryCode) {
        for (JsonObject user : backend.find("users", "mobile", mobile)) {
            if (user.get("country_code").getAsString().equals(countryCode)) return user;
        }
        return null;
    }

    /** The user whose token the request carries; a 401 without one. */
    private static JsonObject signedIn(Backend backend, Backend.Request r) {
        String token = r.headers.get("authorization");
        List<JsonObject> users = token == null ? List.of() : backend.find("users", "token", token);
        if (users.isEmpty()) throw new Backend.Fail(401, "not signed in");
        return users.get(0);
    }

    /** The account's settings by module ("feeds", "invoice", ...) as the server holds them in "accounts", or null. */
    private static JsonElement settings(Backend backend, String accountId) {
        JsonObject account = first(backend.find("accounts", "_id", accountId));
        return account == null ? null : account.get("settings");
    }

    private static JsonObject first(List<JsonObject> found) {
        return found.isEmpty() ? null : found.get(0);
    }

    /** A 200 answer with success false and the reason under the key the app reads. */
    private static JsonObject refusal(String key, String reason) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty(key, reason);
        return answer;
    }
}
