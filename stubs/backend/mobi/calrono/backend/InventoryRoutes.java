/*
 * Backend stand-in: the inventory routes the app calls — the account's products for the
 * product list, searched by name or SKU and paged after the sequence of the last product sent, and
 * the transactions made against an order (of a type, when one is asked for), paged the same way;
 * and the account's product filters ("product_filters", each naming the product field it
 * filters in field_code), each with the values its field takes in the account's products as its
 * options, which the product list then narrows by.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class InventoryRoutes {

    /** Products or transactions sent per page. */
    static final int PAGE = 10;

    private InventoryRoutes() {
    }

    public static void register(Backend backend) {
        backend.route("POST", "inventory/transactions/", r -> {
            String type = r.string("type");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject transaction : backend.find("transactions", "accountId", r.require("accountId"))) {
                if (r.string("orderId") != null && !r.string("orderId").equals(string(transaction, "orderId"))) continue;
                if (type != null && !type.equals(string(transaction, "orderType"))) continue;
                JsonObject row = transaction.deepCopy();
                row.addProperty("sequence", transaction.get("_id").getAsString());
                rows.add(row);
            }
            return page(rows, r.string("sequence"));
        });

        backend.route("POST", "inventory/filters-meta/", r -> {
            String accountId = r.require("accountId");
            JsonArray filters = new JsonArray();
            for (JsonObject stored : backend.find("product_filters", "accountId", accountId)) {
                JsonObject filter = stored.deepCopy();
                JsonArray options = new JsonArray();
                List<String> seen = new ArrayList<>();
                for (JsonObject product : backend.find("products", "accountId", accountId)) {
                    for (String value : values(product, string(stored, "field_code"))) {
                        if (seen.contains(value)) continue;
                        seen.add(value);
                        JsonObject option = new JsonObject();
                        option.addProperty("_id", value);
                        option.addProperty("lbl", value);
                        options.add(option);
                    }
                }
                filter.add("options", options);
                filters.add(filter);
            }
            JsonObject answer = Backend.ok("filters", null);
            answer.add("result", filters);
            return answer;
        });

        backend.route("POST", "inventory/mobile/products/", r -> {
            String search = r.string("searchKey");
            JsonElement filters = r.body.get("filters");
            List<JsonObject> products = new ArrayList<>();
            for (JsonObject product : backend.find("products", "accountId", r.require("accountId"))) {
                String text = (product.get("name").getAsString() + " " + (product.has("sku") ? product.get("sku").getAsString() : "")).toLowerCase();
                if ((search == null || text.contains(search.toLowerCase())) && picked(backend, product, filters)) {
                    JsonObject row = product.deepCopy();
                    row.addProperty("sequence", product.get("_id").getAsString());
                    products.add(row);
                }
            }
            return page(products, r.string("sequence"));
        });
    }

    /** Whether the product takes one of the picked options ({_id, options}) of each sent filter. */
    static boolean picked(Backend backend, JsonObject product, JsonElement filters) {
        if (filters == null || !filters.isJsonArray()) return true;
        for (JsonElement element : filters.getAsJsonArray()) {
            JsonObject pick = element.getAsJsonObject();
            List<String> values = values(product, string(backend.get("product_filters", "_id", pick.get("_id").getAsString()), "field_code"));
            boolean any = false;
            for (JsonElement option : pick.getAsJsonArray("options")) any |= values.contains(option.getAsString());
            if (!any) return false;
        }
        return true;
    }

    /** The product's value of the field, or its values when it holds a list. */
    static List<String> values(JsonObject product, String field) {
        List<String> values = new ArrayList<>();
        JsonElement value = field == null ? null : product.get(field);
        if (value != null && value.isJsonArray()) for (JsonElement v : value.getAsJsonArray()) values.add(v.getAsString());
        else if (value != null && value.isJsonPrimitive()) values.add(value.getAsString());
        return values;
    }

    /** The rows after the one whose sequence is given (all from the first without one), one page of them. */
    static JsonObject page(List<JsonObject> rows, String after) {
        int start = 0;
        for (int i = 0; after != null && !after.isEmpty() && i < rows.size(); i++) {
            if (after.equals(rows.get(i).get("sequence").getAsString())) start = i + 1;
        }
        JsonObject answer = Backend.ok("page", null);
        answer.addProperty("loadOnScroll", after != null);
        answer.add("result", Backend.array(rows.subList(start, Math.min(rows.size(), start + PAGE))));
        return answer;
    }

    static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }
}
