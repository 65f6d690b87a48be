/*
 * Backend stand-in: the app-form routes the app calls (the report list and search of an app, saving a
 * record and its workflow, deleting one, a record's comments, the list's counters, the invoice
 * preview, a record's or some apps' email threads and their search, the users a filter picks
 * from), working on the reports this server holds in its "reports" collection, their comments in
 * "report_comments" and the threads in "email_threads", with the apps it holds in "apps" and the
 * users in "users".
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FormsRoutes {

    static final int PAGE_SIZE = 20;

    private FormsRoutes() {
    }

    public static void register(Backend backend) {
        backend.route("POST", "appsv2/reports/search/", r -> search(backend, r));
        backend.route("POST", "calrono/manage-app-data/", r -> save(backend, r));
        backend.route("POST", "email/list/", r -> emails(backend, r, "report_id"));
        backend.route("POST", "integrations/google/device/threads/get/", r -> emails(backend, r, "_id"));
        backend.route("POST", "calrono/get-assign-list/", r -> users(backend, r));
        backend.route("POST", "appsv2/reports/status/", r -> claimStatus(backend, r));
        backend.route("POST", "calrono/delete-report/", r -> delete(backend, r));
        backend.route("POST", "apps/{app}/reports/{report}/comments/get", r -> {
            backend.get("reports", "_id", r.param("report"));
            JsonObject answer = Backend.ok("comments", null);
            answer.add("result", Backend.array(backend.find("report_comments", "report", r.param("report"))));
            return answer;
        });
        backend.route("POST", "apps/{app}/reports/{report}/comments/add", r -> addComment(backend, r));
        backend.route("POST", "apps/{app}/reports/{report}/comments/{comment}/edit", r -> {
            JsonObject comment = backend.get("report_comments", "_id", r.param("comment"));
            if (!text(comment.getAsJsonObject("owner"), "_id").equals(text(LeaveRoutes.caller(backend, r), "_id"))) {
                throw new Backend.Fail(403, "Only the author can edit a comment");
            }
            comment.addProperty("comment", r.require("comment"));
            return Backend.ok("comment edited", comment);
        });
        backend.route("POST", "calrono/get-monitors/", r -> monitors(backend, r));
        backend.route("POST", "appsv2/invoice/preview/", r -> preview(backend, r));
        backend.route("GET", "appsv2/invoice/preview/{id}", r -> java.util.Base64.getDecoder().decode(text(backend.get("invoice_previews", "_id", r.param("id")), "content")));
    }

    /**
     * Deletes the record (record_id, the app's and account's) when the user made it (report_user_id)
     * or the app held in "apps" says app_admin, and the sent record_version is the stored one (0
     * when it has none); answers result.deleted_reports. Otherwise the record stays and the answer
     * is not_deleted_reports with the error.
     */
    private static JsonObject delete(Backend backend, Backend.Request r) {
        String id = r.require("record_id");
        String appId = r.require("appId");
        String accountId = r.require("accountId");
        String userId = r.require("userId");
        String error = null;
        JsonObject report = null;
        for (JsonObject found : backend.find("reports", "_id", id)) {
            if (appId.equals(text(found, "appId")) && accountId.equals(text(found, "accountId"))) report = found;
        }
        boolean admin = false;
        for (JsonObject app : backend.find("apps", "_id", appId)) admin |= app.has("app_admin") && app.get("app_admin").getAsBoolean();
        int sent = r.string("record_version") == null ? 0 : Integer.parseInt(r.string("record_version"));
        if (report == null) error = "record not found";
        else if (!userId.equals(text(report, "report_user_id")) && !admin) error = "only the record's owner or the app's admin can delete it";
        else if (sent != (report.has("record_version") ? report.get("record_version").getAsInt() : 0)) error = "record changed on the server";
        JsonArray ids = new JsonArray();
        ids.add(id);
        if (error != null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.addProperty("error", error);
            answer.add("not_deleted_reports", ids);
            return answer;
        }
        backend.collection("reports").remove(report);
        JsonObject result = new JsonObject();
        result.add("deleted_reports", ids);
        JsonObject answer = Backend.ok("deleted", null);
        answer.add("result", result);
        return answer;
    }

    /** A comment on the record by the caller, kept in "report_comments"; the record counts its comments (comments_count). */
    private static JsonObject addComment(Backend backend, Backend.Request r) {
        JsonObject report = backend.get("reports", "_id", r.param("report"));
        JsonObject comment = new JsonObject();
        comment.addProperty("report", r.param("report"));
        comment.addProperty("comment", r.require("comment"));
        JsonObject owner = LeaveRoutes.caller(backend, r);
        comment.add("owner", person(backend, text(owner, "_id")));
        comment = backend.insert("report_comments", comment);
        report.addProperty("comments_count", backend.find("report_comments", "report", r.param("report")).size());
        JsonObject answer = Backend.ok("comment added", null);
        answer.add("result", comment);
        return answer;
    }

    /**
     * One count a monitor of the app held in "apps" ("monitors", in their order): the app's records
     * in the account that meet all of the monitor's conditions (a field's _id, an operator: equals
     * when absent, notEquals or contains, and a value) and the sent filters.
     */
    private static JsonObject monitors(Backend backend, Backend.Request r) {
        String appId = r.require("appId");
        String accountId = r.require("accountId");
        JsonObject filters = r.body.has("filters") && r.body.get("filters").isJsonObject() ? r.body.getAsJsonObject("filters") : null;
        JsonObject app = backend.get("apps", "_id", appId);
        JsonArray counts = new JsonArray();
        for (JsonElement monitor : app.has("monitors") ? app.getAsJsonArray("monitors") : new JsonArray()) {
            JsonArray conditions = monitor.getAsJsonObject().has("conditions") ? monitor.getAsJsonObject().getAsJsonArray("conditions") : new JsonArray();
            int count = 0;
            for (JsonObject report : backend.find("reports", "appId", appId)) {
                if (!accountId.equals(text(report, "accountId")) || !matchesFilters(report, filters)) continue;
                boolean met = true;
                for (JsonElement condition : conditions) met &= meets(report, condition.getAsJsonObject());
                if (met) count++;
            }
            counts.add(count);
        }
        JsonObject answer = Backend.ok("monitors", null);
        answer.add("result", counts);
        return answer;
    }

    private static boolean meets(JsonObject report, JsonObject condition) {
        String value = text(report, text(condition.getAsJsonObject("field"), "_id"));
        String wanted = text(condition, "value");
        switch (text(condition, "operator")) {
            case "notEquals":
                return !value.equalsIgnoreCase(wanted);
            case "contains":
                return value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
            default:
                return value.equalsIgnoreCase(wanted);
        }
    }

    /** A manager approves or rejects a claim (held in "reimbursements"): it takes the status and the comment. */
    private static JsonObject claimStatus(Backend backend, Backend.Request r) {
        JsonObject claim = backend.get("reimbursements", "_id", r.require("reportId"));
        claim.addProperty("status", r.require("status"));
        if (r.string("comment") != null) claim.addProperty("comment", r.string("comment"));
        JsonObject answer = Backend.ok("status", null);
        answer.add("result", claim);
        return answer;
    }

    /** The account's users, those whose name holds "name" when it is sent. */
    private static JsonObject users(Backend backend, Backend.Request r) {
        String name = r.string("name");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : backend.find("users", "accountId", r.require("accountId"))) {
            if (name != null && !text(user, "name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) continue;
            found.add(user);
        }
        JsonObject answer = Backend.ok("users", null);
        answer.add("result", Backend.array(found));
        return answer;
    }

    static final int EMAIL_PAGE = 10;

    /**
     * The email threads ("email_threads") of a record (its id under recordKey, with app_id when sent)
     * or of several apps (app_ids), those whose subject or a message's sender, recipients, snippet or
     * body holds search_key when one is sent, a page of EMAIL_PAGE from "offset", with the offset after it.
     */
    private static JsonObject emails(Backend backend, Backend.Request r, String recordKey) {
        JsonArray appIds = r.body.has("app_ids") && r.body.get("app_ids").isJsonArray() ? r.body.getAsJsonArray("app_ids") : null;
        if (appIds == null) r.require(recordKey);
        String key = r.string("search_key") == null ? "" : r.string("search_key").toLowerCase(Locale.ROOT);
        int offset = r.string("offset") == null ? 0 : Integer.parseInt(r.string("offset"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject thread : backend.collection("email_threads")) {
            if (appIds != null ? !hasValue(appIds, text(thread, "app_id"))
                    : !text(thread, "report_id").equals(r.string(recordKey))
                    || r.string("app_id") != null && !text(thread, "app_id").equals(r.string("app_id"))) continue;
            StringBuilder words = new StringBuilder(text(thread, "Subject"));
            for (JsonElement message : thread.has("thread_messages") ? thread.getAsJsonArray("thread_messages") : new JsonArray()) {
                for (String field : new String[]{"from", "to", "snippet", "html_body"}) words.append(' ').append(text(message.getAsJsonObject(), field));
            }
            if (words.toString().toLowerCase(Locale.ROOT).contains(key)) found.add(thread);
        }
        List<JsonObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + EMAIL_PAGE, found.size()));
        JsonObject answer = Backend.ok("threads", null);
        answer.add("result", Backend.array(page));
        answer.addProperty("next_offset", offset + page.size());
        return answer;
    }

    /** The app's reports, newest sequence first, a page after "sequence", narrowed by search_key and filters. */
    private static JsonObject search(Backend backend, Backend.Request r) {
        String appId = r.require("appId");
        String accountId = r.require("accountId");
        String key = r.string("search_key");
        String after = r.string("sequence");
        JsonObject filters = r.body.has("filters") && r.body.get("filters").isJsonObject() ? r.body.getAsJsonObject("filters") : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject report : backend.find("reports", "appId", appId)) {
            if (!accountId.equals(text(report, "accountId"))) continue;
            if (key != null && !key.isEmpty() && !contains(report, key.toLowerCase(Locale.ROOT))) continue;
            if (after != null && !after.isEmpty() && report.get("sequence").getAsLong() >= Long.parseLong(after)) continue;
            if (!matchesFilters(report, filters)) continue;
            found.add(report);
        }
        found.sort((a, b) -> Long.compare(b.get("sequence").getAsLong(), a.get("sequence").getAsLong()));
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject report : found.subList(0, Math.min(PAGE_SIZE, found.size()))) page.add(withOpenType(report, r.string("userId")));
        JsonObject result = new JsonObject();
        result.add("reports", Backend.array(page));
        result.addProperty("loadOnScroll", after != null && !after.isEmpty());
        JsonObject answer = Backend.ok("reports", null);
        answer.add("result", result);
        return answer;
    }

    /**
     * The sent invoice ("invoice" beside the record's nodes) as a page: a quote (performa 1) or an
     * invoice, its date, addresses and lines (sub total, discount, the GST as IGST or as CGST and
     * SGST halves, total, and an invoice's advance and amount payable), drawn into a PNG that is kept
     * in "invoice_previews" and served at appsv2/invoice/preview/{_id}; print_text holds the same lines.
     */
    private static JsonObject preview(Backend backend, Backend.Request r) throws java.io.IOException {
        if (!r.body.has("invoice") || !r.body.get("invoice").isJsonObject()) throw new Backend.Fail(400, "invoice is required");
        JsonObject invoice = r.body.getAsJsonObject("invoice");
        boolean quote = "1".equals(text(invoice, "performa"));
        List<String> lines = new ArrayList<>();
        lines.add((quote ? "Quote" : "Invoice") + "  " + text(invoice, "invoiceDate"));
        lines.add("From: " + text(invoice.getAsJsonObject("fromAddress"), "address"));
        lines.add("To: " + text(invoice.getAsJsonObject("customerAddress"), "address"));
        lines.add("Sub total: " + text(invoice, "subTotal"));
        if (invoice.has("discountAmount") && invoice.get("discountAmount").getAsDouble() != 0) lines.add("Discount: " + text(invoice, "discountAmount"));
        JsonObject tax = invoice.has("tax") && invoice.get("tax").isJsonObject() ? invoice.getAsJsonObject("tax") : null;
        if (tax != null && tax.has("igst") && tax.get("igst").getAsBoolean()) {
            lines.add("IGST " + text(tax, "value") + "%: " + text(tax, "amount"));
        } else if (tax != null) {
            double rate = tax.get("value").getAsDouble() / 2, half = tax.get("amount").getAsDouble() / 2;
            lines.add("CGST " + rate + "%: " + half);
            lines.add("SGST " + rate + "%: " + half);
        }
        lines.add("Total: " + text(invoice, "total"));
        if (!quote) {
            lines.add("Advance: " + text(invoice, "advance"));
            lines.add("Amount payable: " + text(invoice, "amountPayable"));
        }
        java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(480, 40 + 24 * lines.size(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D pen = page.createGraphics();
        pen.setColor(java.awt.Color.WHITE);
        pen.fillRect(0, 0, page.getWidth(), page.getHeight());
        pen.setColor(java.awt.Color.BLACK);
        pen.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 16));
        for (int i = 0; i < lines.size(); i++) pen.drawString(lines.get(i), 20, 40 + 24 * i);
        pen.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(page, "png", png);
        JsonObject file = new JsonObject();
        JsonArray shown = new JsonArray();
        for (String line : lines) shown.add(line);
        file.add("lines", shown);
        file.addProperty("content", java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
        file = backend.insert("invoice_previews", file);
        JsonArray images = new JsonArray();
        images.add(System.getProperty("calrono.baseUrl", "http://127.0.0.1:8080/") + "appsv2/invoice/preview/" + text(file, "_id"));
        JsonObject result = new JsonObject();
        result.add("images", images);
        result.addProperty("print_text", String.join("\n", lines));
        JsonObject answer = Backend.ok("preview", null);
        answer.add("result", result);
        return answer;
    }

    /** Whether the record passes the list's filters: its status (the filter's "close" picks the closed records) and its creator. */
    private static boolean matchesFilters(JsonObject report, JsonObject filters) {
        if (filters != null && filters.has("status") && !hasValue(filters.getAsJsonArray("status"), text(report, "status").replace("closed", "close"))) return false;
        return filters == null || !filters.has("created_by") || hasUser(filters.getAsJsonArray("created_by"), text(report, "report_user_id"));
    }

    /**
     * Stores the posted record ("payLoad"). A new one gets an _id, the next sequence, status "open",
     * record_version 1 and its creator (as report_user_id, and as userId, which a contact's screen
     * reads); one with a known _id has its fields replaced and its version raised. A
     * record_version other than the stored one is refused (0 means the app does not know it). The
     * record's fields also go into its node of the current stage, which the user holds; a stage
     * action ("stageActions", its stage_id the next stage) closes that node and opens one in the
     * next stage for the action's "to" user (else the same user), and is added to the trail and to
     * the closed node (its label as actionLbl, its comment). An action without a next stage closes
     * the record. A record without stages is kept flat.
     */
    private static JsonObject save(Backend backend, Backend.Request r) {
        String appId = r.require("appId");
        String accountId = r.require("accountId");
        String userId = r.require("userId");
        if (!r.body.has("payLoad") && r.body.has("nodes") && r.body.get("nodes").isJsonArray()) return saveNodes(backend, r);
        if (!r.body.has("payLoad") || !r.body.get("payLoad").isJsonObject()) throw new Backend.Fail(400, "payLoad is required");
        JsonObject payload = r.body.getAsJsonObject("payLoad").deepCopy();
        JsonArray actions = payload.has("stageActions") && payload.get("stageActions").isJsonArray() ? payload.getAsJsonArray("stageActions") : new JsonArray();
        for (String key : new String[]{"stageActions", "groupByStages", "record_version", "nodes", "leafNodes", "trail"}) payload.remove(key);
        JsonObject stored;
        int sentVersion = r.body.getAsJsonObject("payLoad").has("record_version") ? r.body.getAsJsonObject("payLoad").get("record_version").getAsInt() : 0;
        if (payload.has("_id")) {
            stored = backend.get("reports", "_id", payload.get("_id").getAsString());
            int version = stored.has("record_version") ? stored.get("record_version").getAsInt() : 0;
            if (sentVersion != 0 && sentVersion != version) throw new Backend.Fail(409, "record changed on the server");
            if ("closed".equals(text(stored, "status"))) throw new Backend.Fail(400, "record is closed");
            stored.addProperty("record_version", version + 1);
        } else {
            JsonObject report = new JsonObject();
            report.addProperty("appId", appId);
            report.addProperty("accountId", accountId);
            report.addProperty("report_user_id", userId);
            report.addProperty("userId", userId);
            report.addProperty("sequence", nextSequence(backend));
            report.addProperty("status", "open");
            report.addProperty("record_version", 1);
            stored = backend.insert("reports", report);
        }
        JsonObject values = payload.deepCopy();
        for (String key : new String[]{"_id", "user", "status", "parent", "temporary_node_id"}) values.remove(key);
        for (Map.Entry<String, JsonElement> e : values.entrySet()) stored.add(e.getKey(), e.getValue());
        // A record without stages (a contact, say) is kept flat.
        if (!stored.has("nodes") && actions.size() == 0 && text(payload, "stageId").isEmpty()) return saved(stored);
        if (!stored.has("nodes")) stored.add("nodes", new JsonObject());
        if (!stored.has("leafNodes")) stored.add("leafNodes", new JsonArray());
        if (!stored.has("trail")) stored.add("trail", new JsonArray());
        JsonObject node = heldNode(stored, text(payload, "stageId"), userId);
        if (node == null) {
            node = newNode(backend, stored, text(payload, "stageId"), userId, null);
            if (payload.has("user")) node.add("user", payload.get("user"));
        }
        for (Map.Entry<String, JsonElement> e : values.entrySet()) node.add(e.getKey(), e.getValue());
        for (JsonElement element : actions) takeAction(backend, stored, node, element.getAsJsonObject(), userId);
        return saved(stored);
    }

    /**
     * The node's action: closes the node, adds the action to it and to the trail, and opens a node
     * in the action's next stage (stage_id) for its "to" user, or closes the record without one.
     */
    private static void takeAction(Backend backend, JsonObject stored, JsonObject node, JsonObject action, String userId) {
        node.addProperty("status", "closed");
        node.addProperty("actionLbl", text(action, "lbl").isEmpty() ? text(action, "type") : text(action, "lbl"));
        if (action.has("comment")) node.add("comment", action.get("comment"));
        JsonArray taken = new JsonArray();
        taken.add(action);
        node.add("stageActions", taken);
        stored.getAsJsonArray("leafNodes").remove(node.get("_id"));
        JsonObject entry = new JsonObject();
        entry.addProperty("stageId", text(node, "stageId"));
        entry.addProperty("type", text(action, "type"));
        entry.add("actionLbl", node.get("actionLbl"));
        entry.add("by", person(backend, userId));
        entry.addProperty("at", text(action, "at"));
        if (action.has("comment")) entry.add("comment", action.get("comment"));
        stored.getAsJsonArray("trail").add(entry);
        String next = text(action, "stage_id");
        if (next.isEmpty()) {
            stored.addProperty("status", "closed");
        } else {
            String to = text(action, "to");
            newNode(backend, stored, next, to.isEmpty() ? userId : to, text(node, "_id"));
        }
    }

    /**
     * The pages of a record as the app's report saver sends them ("nodes", the record's _id or a
     * temporary_report_id beside them, which a new record keeps). A page with a known node _id updates that node, another
     * opens a node in its stageId for the user. A page's "stageActions" name the actions taken
     * (actionId, with the comment, reason or users given); each is looked up in the app held in
     * "apps" and taken as in save.
     */
    private static JsonObject saveNodes(Backend backend, Backend.Request r) {
        String appId = r.require("appId");
        String accountId = r.require("accountId");
        String userId = r.require("userId");
        JsonObject stored;
        if (r.string("_id") != null) {
            stored = backend.get("reports", "_id", r.string("_id"));
            if ("closed".equals(text(stored, "status"))) throw new Backend.Fail(400, "record is closed");
            stored.addProperty("record_version", (stored.has("record_version") ? stored.get("record_version").getAsInt() : 0) + 1);
        } else {
            JsonObject report = new JsonObject();
            report.addProperty("appId", appId);
            report.addProperty("accountId", accountId);
            report.addProperty("report_user_id", userId);
            report.addProperty("sequence", nextSequence(backend));
            report.addProperty("status", "open");
            report.addProperty("record_version", 1);
            // The app's temporary id of a new record stays with it, as with a payLoad's fields.
            if (r.string("temporary_report_id") != null) report.addProperty("temporary_report_id", r.string("temporary_report_id"));
            stored = backend.insert("reports", report);
        }
        if (!stored.has("nodes")) stored.add("nodes", new JsonObject());
        if (!stored.has("leafNodes")) stored.add("leafNodes", new JsonArray());
        if (!stored.has("trail")) stored.add("trail", new JsonArray());
        for (JsonElement element : r.body.getAsJsonArray("nodes")) {
            JsonObject page = element.getAsJsonObject();
            JsonObject node = stored.getAsJsonObject("nodes").getAsJsonObject(text(page, "_id"));
            if (node == null) node = newNode(backend, stored, text(page, "stageId"), userId, null);
            JsonArray actions = page.has("stageActions") && page.get("stageActions").isJsonArray() ? page.getAsJsonArray("stageActions") : new JsonArray();
            JsonObject values = page.deepCopy();
            for (String key : new String[]{"_id", "temp_id", "user", "status", "parent", "temporary_node_id", "stageId", "stageActions",
                    "buttonId", "actionId", "groupByStages", "record_version", "nodes", "leafNodes", "trail"}) values.remove(key);
            for (Map.Entry<String, JsonElement> e : values.entrySet()) {
                node.add(e.getKey(), e.getValue());
                stored.add(e.getKey(), e.getValue());
            }
            for (JsonElement taken : actions) {
                JsonObject given = taken.getAsJsonObject();
                JsonObject action = findAction(backend, appId, text(given, "actionId"));
                if (action == null) throw new Backend.Fail(400, "unknown action " + text(given, "actionId"));
                action = action.deepCopy();
                // The definition's comment and reason settings give way to what the user gave.
                action.remove("comment");
                action.remove("reason");
                for (Map.Entry<String, JsonElement> e : given.entrySet()) {
                    if (!action.has(e.getKey()) || e.getKey().equals("to")) action.add(e.getKey(), e.getValue());
                }
                takeAction(backend, stored, node, action, userId);
            }
        }
        return saved(stored);
    }

    /** The action with the _id among the buttons' rules of the stages of the app held in "apps". */
    private static JsonObject findAction(Backend backend, String appId, String actionId) {
        for (JsonObject app : backend.find("apps", "_id", appId)) {
            for (JsonElement stage : app.has("stages") ? app.getAsJsonArray("stages") : new JsonArray()) {
                JsonObject s = stage.getAsJsonObject();
                for (JsonElement button : s.has("buttons") ? s.getAsJsonArray("buttons") : new JsonArray()) {
                    JsonObject b = button.getAsJsonObject();
                    for (JsonElement rule : b.has("rules") ? b.getAsJsonArray("rules") : new JsonArray()) {
                        JsonObject ru = rule.getAsJsonObject();
                        for (JsonElement action : ru.has("actions") ? ru.getAsJsonArray("actions") : new JsonArray()) {
                            if (actionId.equals(text(action.getAsJsonObject(), "_id"))) return action.getAsJsonObject();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static JsonObject saved(JsonObject stored) {
        JsonObject result = new JsonObject();
        result.add("reports", stored);
        JsonObject answer = Backend.ok("saved", null);
        answer.add("result", result);
        return answer;
    }

    /** The user's open leaf node of the stage (any open leaf node of the user when stageId is empty). */
    private static JsonObject heldNode(JsonObject report, String stageId, String userId) {
        if (!report.has("leafNodes")) return null;
        for (JsonElement id : report.getAsJsonArray("leafNodes")) {
            JsonObject node = report.getAsJsonObject("nodes").getAsJsonObject(id.getAsString());
            if (node != null && "open".equals(text(node, "status")) && userId.equals(text(node.getAsJsonObject("user"), "_id"))
                    && (stageId.isEmpty() || stageId.equals(text(node, "stageId")))) {
                return node;
            }
        }
        return null;
    }

    private static JsonObject newNode(Backend backend, JsonObject report, String stageId, String userId, String parent) {
        JsonObject node = new JsonObject();
        String id = "n" + (report.getAsJsonObject("nodes").size() + 1) + "-" + text(report, "_id");
        node.addProperty("_id", id);
        node.addProperty("sNo", report.getAsJsonObject("nodes").size() + 1);
        node.addProperty("stageId", stageId);
        node.addProperty("status", "open");
        node.add("user", person(backend, userId));
        if (parent != null) node.addProperty("parent", parent);
        report.getAsJsonObject("nodes").add(id, node);
        report.getAsJsonArray("leafNodes").add(id);
        return node;
    }

    /**
     * A copy of the report saying how it opens for the user: the editor of the open node the user
     * holds ("open_appfield_fragment" with its nodeId), else its workflow trail ("open_trail").
     */
    private static JsonObject withOpenType(JsonObject report, String userId) {
        JsonObject copy = report.deepCopy();
        JsonObject held = userId == null ? null : heldNode(report, "", userId);
        if (held != null) {
            copy.addProperty("report_open_type", "open_appfield_fragment");
            copy.addProperty("nodeId", text(held, "_id"));
        } else {
            copy.addProperty("report_open_type", "open_trail");
        }
        return copy;
    }

    /** The user as a record's nodes and trail hold them: the _id, with the name of a user the server holds. */
    private static JsonObject person(Backend backend, String userId) {
        JsonObject user = new JsonObject();
        user.addProperty("_id", userId);
        for (JsonObject known : backend.find("users", "_id", userId)) user.add("name", known.get("name"));
        return user;
    }

    private static long nextSequence(Backend backend) {
        long max = 0;
        for (JsonObject report : backend.collection("reports")) {
            if (report.has("sequence")) max = Math.max(max, report.get("sequence").getAsLong());
        }
        return max + 1;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static boolean contains(JsonObject report, String key) {
        for (Map.Entry<String, JsonElement> e : report.entrySet()) {
            if (e.getKey().equals("_id") || e.getKey().equals("appId") || e.getKey().equals("accountId")) continue;
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().toLowerCase(Locale.ROOT).contains(key)) return true;
        }
        return false;
    }

    private static boolean hasUser(JsonArray users, String userId) {
        for (JsonElement user : users) if (text(user.getAsJsonObject(), "_id").equals(userId)) return true;
        return false;
    }

    private static boolean hasValue(JsonArray values, String value) {
        for (JsonElement v : values) if (v.getAsString().equals(value)) return true;
        return false;
    }
}
