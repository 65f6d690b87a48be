/*
 * Backend stand-in: the routes of the app's tools — the options of dropdown fields
 * (from the field's own option list, the account's users, or an app's reports), the generated
 * reports of an app and their files, and the files themselves.
 */
package mobi.calrono.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ToolsRoutes {

    /** Options sent per page of a dropdown list. */
    static final int OPTIONS_PAGE = 10;

    private ToolsRoutes() {
    }

    public static void register(Backend backend) {
        // Options of a dropdown: "system" lists users, "app" the reports of the source app, any
        // other source the field's own options; filtered by searchKeyword, paged after seq_id.
        backend.route("POST", "appsv2/dropdown/options/", r -> {
            String source = r.string("sourceType");
            List<JsonObject> rows;
            if ("system".equals(source)) {
                rows = backend.collection("users");
            } else if ("app".equals(source)) {
                rows = backend.find("reports", "appId", r.require("source_id"));
            } else {
                rows = backend.find("dropdownOptions", "dd_id", r.require("dd_id"));
            }
            rows = matching(rows, r.string("searchKeyword"));
            int start = 0;
            String after = r.string("seq_id");
            if (after != null) {
                for (int i = 0; i < rows.size(); i++) {
                    if (after.equals(rows.get(i).get("_id").getAsString())) start = i + 1;
                }
            }
            JsonObject answer = Backend.ok("options", null);
            answer.add("options", Backend.array(rows.subList(start, Math.min(rows.size(), start + OPTIONS_PAGE))));
            return answer;
        });

        // The generated reports of an app.
        backend.route("GET", "appsv2/generated-reports", r -> {
            String appId = r.require("appId");
            JsonObject answer = new JsonObject();
            answer.addProperty("_id", appId);
            answer.add("result", Backend.array(backend.find("generatedReports", "appId", appId)));
            return answer;
        });

        // The files of one generated report; page is the 1-based position the page starts at.
        backend.route("GET", "appsv2/generated-reports/files", r -> {
            String reportId = r.require("reportId");
            JsonObject report = backend.get("generatedReports", "_id", reportId);
            List<JsonObject> files = backend.find("generatedFiles", "reportId", reportId);
            int start = Math.max(0, Integer.parseInt(r.require("page")) - 1);
            int size = Integer.parseInt(r.require("pageSize"));
            JsonObject answer = new JsonObject();
            answer.addProperty("_id", reportId);
            answer.add("name", report.get("name"));
            answer.add("result", Backend.array(start >= files.size() ? new ArrayList<>()
                    : files.subList(start, Math.min(files.size(), start + size))));
            return answer;
        });

        // A stored file's content.
        backend.route("GET", "files/{name}", r -> backend.get("files", "name", r.param("name")).get("content").getAsString());
    }

    /** The rows with a value that holds the search text, ignoring case; all rows for no search. */
    static List<JsonObject> matching(List<JsonObject> rows, String search) {
        if (search == null || search.isEmpty()) return new ArrayList<>(rows);
        String wanted = search.toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows) {
            for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
                if (!entry.getKey().equals("_id") && entry.getValue().isJsonPrimitive()
                        && entry.getValue().getAsString().toLowerCase(Locale.ROOT).contains(wanted)) {
                    found.add(row);
                    break;
                }
            }
        }
        return found;
    }
}
