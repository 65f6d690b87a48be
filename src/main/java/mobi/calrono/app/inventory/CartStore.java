/*
 * Flattens a transaction's products into the lines its detail screen lists. setProducts rebuilds
 * the list on each call: a product of type "bundle" with a non-empty "items" array is replaced by
 * its item objects, any other product stays as one line, and null entries are skipped. getItems
 * returns that same list, not a copy.
 */
package mobi.calrono.app.inventory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product lines of one transaction, as its detail screen lists them: a bundle stands for its
 * items.
 */
public class CartStore {

    private final String mode;
    private final JSONObject inventoryData;
    private boolean editable;
    private JSONObject transaction;
    private final ArrayList<JSONObject> items = new ArrayList<>();

    public CartStore(String mode, JSONObject inventoryData) {
        this.mode = mode;
        this.inventoryData = inventoryData;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setProducts(JSONArray products) {
        items.clear();
        if (products == null) {
            return;
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) {
                continue;
            }
            JSONArray bundleItems = product.optJSONArray("items");
            // A bundle with a missing or empty items array is kept as a single line; e.g. products
            // [bundle{items: [a, b]}, c] give the lines a, b, c.
            if (product.optString("type").equals("bundle") && bundleItems != null && bundleItems.length() > 0) {
                for (int j = 0; j < bundleItems.length(); j++) {
                    if (bundleItems.optJSONObject(j) != null) {
                        items.add(bundleItems.optJSONObject(j));
                    }
                }
            } else {
                items.add(product);
            }
        }
    }

    public void setTransaction(JSONObject transaction) {
        this.transaction = transaction;
    }

    public ArrayList<JSONObject> getItems() {
        return items;
    }
}
