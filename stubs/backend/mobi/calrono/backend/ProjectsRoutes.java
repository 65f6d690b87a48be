// Backend stand-in: the projects-and-tasks routes the app calls through ProjectsApi: the search
// over the projects, tasks and users the server holds (top results, one index page by page, or
// the projects and tasks carrying chosen tags), and the duplication of a project, which the server
// writes into the app's document store (the Firestore stand-in), as the real one writes Firestore.
package mobi.calrono.backend;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ProjectsRoutes {

    /** Results per search page; pagination_index counts pages from 0. */
    static final int PAGE_SIZE = 20;

    private ProjectsRoutes() {
    }

    public static void register(Backend backend) {
        backend.route("POST", "projects/search/", r -> search(backend, r));
        backend.route("POST", "projects/duplicate/", r -> duplicate(backend, r));
    }

    /**
     * search_key is matched, ignoring case, against the name (and a project's description); the
     * matched words come back marked in "highlight". top_results gives the first page of all three
     * indexes; else "index" (projects, tasks or users) names the one searched. The indexes
     * projects_tag and tasks_tag take "filters" in place of a search_key.
     */
    private static JsonObject search(Backend backend, Backend.Request r) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        String index = r.string("index");
        if (index != null && index.endsWith("_tag")) {
            String pageIndex = r.string("pagination_index");
            answer.add("result", filtered(backend, index.substring(0, index.length() - 4), r.body.get("filters"),
                    pageIndex == null ? 0 : Integer.parseInt(pageIndex)));
            return answer;
        }
        String key = r.require("search_key").toLowerCase(Locale.ROOT);
        if ("true".equals(r.string("top_results"))) {
            JsonObject result = new JsonObject();
            for (String each : new String[]{"projects", "tasks", "users"}) {
                result.add(each, page(backend, each, key, 0));
            }
            answer.add("result", result);
            return answer;
        }
        index = r.require("index");
        if (!index.equals("projects") && !index.equals("tasks") && !index.equals("users")) {
            answer.addProperty("success", false);
            answer.addProperty("error", "Unknown index " + index);
            return answer;
        }
        String pageIndex = r.string("pagination_index");
        answer.add("result", page(backend, index, key, pageIndex == null ? 0 : Integer.parseInt(pageIndex)));
        return answer;
    }

    private static JsonObject page(Backend backend, String index, String key, int page) {
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject item : backend.collection(index)) {
            if (item.has("deleted") && item.get("deleted").getAsBoolean()) continue;
            JsonObject highlight = new JsonObject();
            mark(item, "name", key, highlight);
            if (index.equals("projects")) mark(item, "projectDescription", key, highlight);
            if (highlight.size() == 0) continue;
            JsonObject found = item.deepCopy();
            found.add("highlight", highlight);
            matched.add(found);
        }
        JsonArray results = new JsonArray();
        for (int i = page * PAGE_SIZE; i < matched.size() && i < (page + 1) * PAGE_SIZE; i++) {
            results.add(matched.get(i));
        }
        JsonObject block = new JsonObject();
        block.addProperty("matched_count", matched.size());
        block.add("matched_results", results);
        return block;
    }

    /**
     * The tag filter (index projects_tag or tasks_tag): the items that carry every tag id of the
     * "tags" filter, and whose field equals the value of each other filter (e.g. "project.id").
     */
    private static JsonObject filtered(Backend backend, String index, JsonElement filters, int page) {
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject item : backend.collection(index)) {
            if (item.has("deleted") && item.get("deleted").getAsBoolean()) continue;
            boolean matches = true;
            for (JsonElement filter : filters == null ? new JsonArray() : filters.getAsJsonArray()) {
                String field = filter.getAsJsonObject().get("field").getAsString();
                JsonElement value = filter.getAsJsonObject().get("value");
                JsonElement held = path(item, field);
                if (value.isJsonArray()) {
                    for (JsonElement wanted : value.getAsJsonArray()) {
                        matches &= held != null && held.isJsonArray() && held.getAsJsonArray().contains(wanted);
                    }
                } else {
                    matches &= value.equals(held);
                }
            }
            if (matches) matched.add(item);
        }
        JsonArray results = new JsonArray();
        for (int i = page * PAGE_SIZE; i < matched.size() && i < (page + 1) * PAGE_SIZE; i++) {
            results.add(matched.get(i));
        }
        JsonObject block = new JsonObject();
        block.addProperty("matched_count", matched.size());
        block.add("matched_results", results);
        return block;
    }

    private static JsonElement path(JsonObject item, String field) {
        JsonElement at = item;
        for (String part : field.split("\\.")) {
            if (at == null || !at.isJsonObject()) return null;
            at = at.getAsJsonObject().get(part);
        }
        return at;
    }

    private static void mark(JsonObject item, String field, String key, JsonObject highlight) {
        JsonElement value = item.get(field);
        if (value == null || !value.isJsonPrimitive()) return;
        String text = value.getAsString();
        int at = text.toLowerCase(Locale.ROOT).indexOf(key);
        if (at < 0) return;
        highlight.addProperty(field, text.substring(0, at) + "<em>" + text.substring(at, at + key.length()) + "</em>"
                + text.substring(at + key.length()));
    }

    /**
     * Copies the project doc_id, which the server reads from the account's documents of the app's
     * document store (document ids are unique across accounts, as the store's generated ids are),
     * into a new project of the same account named cloned_project_name, so that it shows in the
     * lists that read the store. The copy holds the project's users only when copy_users, else
     * the users who are its admins; when copy_tasks its open tasks are copied into it, else it
     * starts with no tasks. A project that is gone, or one still being duplicated, is refused with
     * {"success":false,"error":...}.
     */
    private static JsonObject duplicate(Backend backend, Backend.Request r) {
        String id = r.require("doc_id");
        String name = r.require("cloned_project_name");
        JsonObject answer = new JsonObject();
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        DocumentSnapshot source = null;
        for (DocumentSnapshot project : store.collectionGroup("projects").get().getResult().getDocuments()) {
            if (project.getId().equals(id)) source = project;
        }
        if (source == null || Boolean.TRUE.equals(source.getBoolean("deleted"))) {
            answer.addProperty("success", false);
            answer.addProperty("error", "Project not found");
            return answer;
        }
        if (Boolean.TRUE.equals(source.getBoolean("duplicationInProgress"))) {
            answer.addProperty("success", false);
            answer.addProperty("error", "Project is being duplicated");
            return answer;
        }
        String projects = source.getReference().getPath().substring(0, source.getReference().getPath().lastIndexOf('/'));
        String account = projects.substring(0, projects.lastIndexOf('/'));
        Map<String, Object> clone = new HashMap<>(source.getData());
        clone.put("name", name);
        clone.put("nameLowerCase", name.toLowerCase(Locale.ROOT));
        clone.put("status", "opened");
        clone.put("readOnly", false);
        clone.put("createdDate", Timestamp.now());
        if (!"true".equals(r.string("copy_users"))) {
            List<Object> admins = new ArrayList<>();
            List<Object> adminIds = new ArrayList<>();
            Object details = clone.get("usersDetails");
            if (details instanceof List) {
                for (Object user : (List<?>) details) {
                    if (user instanceof Map && "admin".equals(((Map<?, ?>) user).get("role"))) {
                        admins.add(user);
                        adminIds.add(((Map<?, ?>) user).get("id"));
                    }
                }
            }
            clone.put("usersDetails", admins);
            clone.put("users", adminIds);
        }
        boolean copyTasks = "true".equals(r.string("copy_tasks"));
        List<DocumentSnapshot> tasks = copyTasks
                ? store.collection(account + "/tasks").whereEqualTo("project.id", id).whereEqualTo("deleted", false).get().getResult().getDocuments()
                : new ArrayList<>();
        Map<String, Object> counters = new HashMap<>();
        counters.put("tasksCount", tasks.size());
        int closed = 0;
        for (DocumentSnapshot task : tasks) {
            if (Boolean.TRUE.equals(task.getBoolean("closed"))) closed++;
        }
        counters.put("closedTasksCount", closed);
        clone.put("counters", counters);
        DocumentReference copy = store.collection(projects).document();
        copy.set(clone);
        for (DocumentSnapshot task : tasks) {
            Map<String, Object> copiedTask = new HashMap<>(task.getData());
            Map<String, Object> project = new HashMap<>();
            project.put("id", copy.getId());
            project.put("name", name);
            copiedTask.put("project", project);
            copiedTask.put("createdDate", Timestamp.now());
            store.collection(account + "/tasks").document().set(copiedTask);
        }
        answer.addProperty("success", true);
        return answer;
    }
}
