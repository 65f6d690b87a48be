/*
 * Backend stand-in: the inventory routes the app calls (issue 14) — the account's products for the
 * product list, searched by name or SKU and paged after the sequence of the last product sent, and
 * the transactions made against an order (of a type, when one is asked for), paged the same way.
 */
package mobi.calrono.backend;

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

        backend.route("POST", "inventory/mobile/products/", r -> {
            String search = r.string("searchKey");
            List<JsonObject> products = new ArrayList<>();
            for (JsonObject product : backend.find("products", "accountId", r.require("accountId"))) {
                String text = (product.get("name").getAsString() + " " + (product.has("sku") ? product.get("sku").getAsString() : "")).toLowerCase();
                if (search == null || text.contains(search.toLowerCase())) {
                    JsonObject row = product.deepCopy();
                    row.addProperty("sequence", product.get("_id").getAsString());
                    products.add(row);
                }
            }
            return page(products, r.string("sequence"));
        });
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
