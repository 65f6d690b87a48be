package mobi.calrono.app.inventory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the kind of an inventory field.
 */
public class InventoryHelper {

    /**
     * True for a purchase inventory field whose last "mode" entry is "orderForm": it takes a
     * purchase order rather than a single transaction.
     */
    public static boolean isOrderField(JSONObject field) {
        if (field == null || !field.optString("inventoryType").equals("purchase")) {
            return false;
        }
        JSONArray modes = field.optJSONArray("mode");
        return modes != null && modes.length() > 0 && modes.optString(modes.length() - 1).equals("orderForm");
    }
}
