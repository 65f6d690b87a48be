/*
 * Backend stand-in: the offline sync route the app calls (the options of an offline dropdown),
 * working on the dropdown options this server holds. The feed pages and the sync logs
 * (feeds/wall, feeds/profile-data, feeds/bulk-data) are served by FeedsV2Routes.
 */
package mobi.calrono.backend;

import com.google.gson.JsonObject;

import java.util.List;

public final class SyncRoutes {

    /** Options in one dropdown page. */
    static final int OPTIONS_PAGE = 2;

    private SyncRoutes() {
    }

    public static void register(Backend backend) {
        // The options of a dropdown's source app, a page after the "pagination" offset; the next
        // offset comes back under "pagination" while options are left.
        backend.route("POST", "calrono/get-dropdown-options/", r -> {
            List<JsonObject> options = backend.find("dropdown_options", "appId", r.require("appId"));
            int from = r.string("pagination") == null ? 0 : Integer.parseInt(r.string("pagination"));
            List<JsonObject> page = options.subList(Math.min(from, options.size()), Math.min(from + OPTIONS_PAGE, options.size()));
            JsonObject answer = Backend.ok("options", null);
            answer.add("options", Backend.array(page));
            if (from + page.size() < options.size()) answer.addProperty("pagination", from + page.size());
            return answer;
        });
    }
}
