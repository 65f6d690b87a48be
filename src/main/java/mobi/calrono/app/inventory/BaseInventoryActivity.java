package mobi.calrono.app.inventory;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the inventory screen: the inventory field it works on, its theme, the cart being filled
 * and the helpers of its paged lists. A paged list ends with a loader row (type "loader") while the
 * next page loads; the row "action" "ended" marks a list with no further pages.
 */
public abstract class BaseInventoryActivity extends BaseActivity {

    public Toolbar toolbar;
    /**
     * The inventory field, from the "field" extra.
     */
    public JSONObject inventoryData = new JSONObject();
    public JSONObject config = new JSONObject();
    public AppTheme colors;
    public ProductAdapter adapter;
    public Cart cart = new Cart();
    public FilterStore filterStore = new FilterStore();
    public TextView cartLabel;
    public RelativeLayout cartCountHolder;
    /**
     * The mode the screen works in ("sale", "purchase", "inventoryPOFulfill", ...).
     */
    public String currentMode = "";

    public abstract void openCart(Bundle params, boolean addToBackStack);

    public JSONObject getInventory() {
        return inventoryData;
    }

    public AppTheme getStyle() {
        return colors;
    }

    /**
     * Shows the number of products in the cart on the toolbar's cart icon; an empty cart hides the
     * count.
     */
    public void updateCartBadge() {
        if (cartLabel == null || cartCountHolder == null) {
            return;
        }
        if (cart.count() > 0) {
            cartCountHolder.setVisibility(View.VISIBLE);
            cartLabel.setText(String.valueOf(cart.count()));
        } else {
            cartCountHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Sales are priced at the selling cost, every other mode at the purchase cost.
     */
    public String getPriceMode() {
        return ApiConfig.MODE_SALE.equals(currentMode) ? ApiConfig.MODE_SALE : "purchase";
    }

    public static String getPriceKey(String priceMode) {
        return ApiConfig.MODE_SALE.equals(priceMode) ? "sellingCost" : "purchaseCost";
    }

    /**
     * Shows the items of a bundle, to set their quantities; source "cart" edits a bundle already
     * in the cart.
     */
    public void openBundle(JSONObject bundle, String source) {
        Bundle args = new Bundle();
        args.putString("bundle", bundle.toString());
        args.putString("source", source);
        InventoryBundleFragment fragment = new InventoryBundleFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }

    public void loadProductIcon(JSONObject product, ImageView icon) {
        if (product == null || icon == null) {
            return;
        }
        String image = product.optString("image", "");
        if (!image.equals("")) {
            ImageLoader.loadThumbnail(DialogUtils.getFileUrl(this, image), icon);
        } else {
            icon.setImageResource(R.drawable.circle_vector);
        }
    }

    /*----------------- Paged lists -----------------------*/

    /**
     * The sequence of the last loaded row, which the next page starts after. Loader and end rows
     * are skipped.
     */
    public String getSequence(JSONArray items) {
        if (items == null) {
            return "";
        }
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !isPlaceholder(item)) {
                return item.optString("sequence");
            }
        }
        return "";
    }

    public String buildSequence(JSONArray items) {
        return getSequence(items);
    }

    /**
     * The loaded rows without the trailing loader row, followed by the rows of the new page.
     */
    public JSONArray mergeItems(JSONArray items, JSONArray page) {
        JSONArray merged = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && !item.optString("type").equals("loader")) {
                    merged.put(item);
                }
            }
        }
        if (page != null) {
            for (int i = 0; i < page.length(); i++) {
                merged.put(page.opt(i));
            }
        }
        return merged;
    }

    public JSONArray mergeProducts(JSONArray items, JSONArray page) {
        return mergeItems(items, page);
    }

    public JSONObject createLoaderItem() {
        return JsonUtils.buildJson("type", "loader");
    }

    /**
     * Ends a long list with an end row, which shows that nothing more follows.
     */
    public void endLongList(JSONArray items) {
        if (items != null) {
            items.put(JsonUtils.buildJson("type", "listEnd", "action", "ended"));
        }
    }

    /**
     * Ends a short list by marking its last row, so no row is added.
     */
    public void endShortList(JSONArray items) {
        if (items != null && items.length() > 0 && items.optJSONObject(items.length() - 1) != null) {
            JsonUtils.put(items.optJSONObject(items.length() - 1), "action", "ended");
        }
    }

    private boolean isPlaceholder(JSONObject item) {
        String type = item.optString("type");
        return type.equals("loader") || type.equals("listEnd") || type.equals("orderHeader");
    }

    /*----------------- Cart -----------------------*/

    /**
     * The products picked for the cart, by product id, in the order they were added. Each product
     * carries its chosen quantity and price in its first batch.
     */
    public static class Cart {

        private final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();

        public LinkedHashMap<String, JSONObject> getItems() {
            return items;
        }

        public void put(JSONObject product) {
            items.put(product.optString("_id"), product);
        }

        public void remove(String productId) {
            items.remove(productId);
        }

        public void clear() {
            items.clear();
        }

        public JSONArray getProducts() {
            JSONArray products = new JSONArray();
            for (JSONObject product : items.values()) {
                products.put(product);
            }
            return products;
        }

        public int count() {
            return items.size();
        }

        public double getTotalQuantity() {
            double quantity = 0;
            for (JSONObject product : items.values()) {
                quantity += quantityOf(product);
            }
            return quantity;
        }

        /**
         * Drops the products whose quantity went down to 0.
         */
        public void reload() {
            Iterator<Map.Entry<String, JSONObject>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                if (quantityOf(iterator.next().getValue()) <= 0) {
                    iterator.remove();
                }
            }
        }

        public static double quantityOf(JSONObject product) {
            JSONArray batches = product.optJSONArray("batches");
            if (batches == null || batches.length() == 0 || batches.optJSONObject(0) == null) {
                return 0;
            }
            return batches.optJSONObject(0).optDouble("quantity", 0);
        }
    }

    /**
     * The groups the cart is shown in, by filter key: the offline filters of the field, or one
     * "default" group when it has none. A cart product names its group in "filterKey".
     */
    public static class FilterStore {

        private final LinkedHashMap<String, JSONObject> filters = new LinkedHashMap<>();

        public void setFilters(JSONArray offlineFilters) {
            filters.clear();
            if (offlineFilters != null) {
                for (int i = 0; i < offlineFilters.length(); i++) {
                    JSONObject filter = offlineFilters.optJSONObject(i);
                    if (filter != null) {
                        filters.put(filter.optString("_id"), filter);
                    }
                }
            }
            if (filters.isEmpty()) {
                filters.put("default", JsonUtils.buildJson("_id", "default", "lbl", "Products"));
            }
        }

        public LinkedHashMap<String, JSONObject> getFilters() {
            return filters;
        }

        /**
         * The group of a product: its own filterKey when that is a known group, else the first.
         */
        public String keyFor(JSONObject product) {
            String key = product.optString("filterKey");
            if (filters.containsKey(key) || filters.isEmpty()) {
                return key;
            }
            return filters.keySet().iterator().next();
        }
    }
}
