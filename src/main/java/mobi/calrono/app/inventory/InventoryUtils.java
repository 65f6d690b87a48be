package mobi.calrono.app.inventory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the settings of an inventory field.
 */
public class InventoryUtils {

    /**
     * True when the last entry of the field's "mode" array is "cart": the field then takes a cart
     * of products rather than a transaction.
     */
    public static boolean isCartMode(JSONObject inventoryData) {
        if (inventoryData == null) {
            return false;
        }
        JSONArray modes = inventoryData.optJSONArray("mode");
        return modes != null && modes.length() > 0 && modes.optString(modes.length() - 1).equals("cart");
    }
}
