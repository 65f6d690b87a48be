/*
 * Backend stand-in: the resource booking route the app calls — the resources of the
 * asked-for type that are free in the asked-for time ranges, given the bookings the server holds.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ResourceRoutes {

    /** Times are sent and kept as "dd-MM-yyyy HH:mm:ss" in UTC. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private ResourceRoutes() {
    }

    public static void register(Backend backend) {
        // Each resource of the custom_nodes type, with the asked-for ranges none of its bookings
        // overlaps; a resource free in none of them is left out. Paged by skip and limit.
        backend.route("POST", "resources/listing/", r -> {
            JsonElement nodes = r.body.get("custom_nodes");
            JsonElement dates = r.body.get("booking_dates");
            if (nodes == null || !nodes.isJsonObject() || dates == null || !dates.isJsonArray()) {
                throw new Backend.Fail(400, "custom_nodes and booking_dates are required");
            }
            List<JsonObject> free = new ArrayList<>();
            for (Map.Entry<String, JsonElement> node : nodes.getAsJsonObject().entrySet()) {
                for (JsonObject resource : backend.find("resources", "typeId", node.getValue().getAsString())) {
                    JsonArray slots = new JsonArray();
                    for (JsonElement range : dates.getAsJsonArray()) {
                        if (isFree(backend, resource, range.getAsJsonObject())) slots.add(range);
                    }
                    if (slots.size() == 0) continue;
                    JsonObject row = resource.deepCopy();
                    row.add("slots", slots);
                    row.addProperty("sequence", resource.get("_id").getAsString());
                    free.add(row);
                }
            }
            int skip = r.body.has("skip") ? r.body.get("skip").getAsInt() : 0;
            int limit = r.body.has("limit") ? r.body.get("limit").getAsInt() : free.size();
            JsonObject answer = Backend.ok("resources", null);
            answer.addProperty("total", free.size());
            answer.add("result", Backend.array(skip >= free.size() ? new ArrayList<>() : free.subList(skip, Math.min(free.size(), skip + limit))));
            return answer;
        });
    }

    static boolean isFree(Backend backend, JsonObject resource, JsonObject range) {
        LocalDateTime from = LocalDateTime.parse(range.get("from").getAsString(), TIME);
        LocalDateTime to = LocalDateTime.parse(range.get("to").getAsString(), TIME);
        for (JsonObject booking : backend.find("bookings", "resourceId", resource.get("_id").getAsString())) {
            LocalDateTime bookedFrom = LocalDateTime.parse(booking.get("from").getAsString(), TIME);
            LocalDateTime bookedTo = LocalDateTime.parse(booking.get("to").getAsString(), TIME);
            if (bookedFrom.isBefore(to) && from.isBefore(bookedTo)) return false;
        }
        return true;
    }
}
