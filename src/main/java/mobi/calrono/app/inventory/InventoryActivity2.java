/*
 * Runs the inventory screen: onCreate reads the field from the "field" extra, works out the action
 * and price mode, recovers the order and shows the first fragment in the container. Its fragments
 * then work through it: openTransaction either loads a transaction's products into the cart and
 * opens the cart total or shows the transaction's details, showAddItems and addBundle grow the
 * cart, and onCartDone returns the cart with the field. The order survives recreation through the
 * saved state, and selectedTransaction, set by openTransaction, is what onCartDone reports as the
 * transaction id.
 */
package mobi.calrono.app.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.cart.CartTotalFragment;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inventory screen of an inventory field. It starts on the product list when the field takes
 * a cart, else on the transactions of the order handed over under "sccUUID". The cart or the
 * chosen transaction goes back to the caller as "data", with the field as "field".
 */
public class InventoryActivity2 extends BaseInventoryActivity {

    public String currentAction = "";
    public JSONObject selectedTransaction;
    public JSONObject order;
    public boolean readOnly;
    public Tracker tracker = new Tracker();
    public InventoryAdapter inventoryAdapter;

    /**
     * Logs the steps taken on the screen.
     */
    public static class Tracker {
        public void logEvent(String event) {
            Log.d("Inventory", event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_activity);
        toolbar = findViewById(R.id.toolbar);
        colors = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
        toolbarController = new ToolbarController(toolbar, colors);
        setSupportActionBar(toolbar);
        setStatusColor(colors.statusBarColor);

        inventoryData = JsonUtils.prepareJsonObject(getIntent().getStringExtra("field"));
        config = inventoryData.optJSONObject("config") != null ? inventoryData.optJSONObject("config") : new JSONObject();
        filterStore.setFilters(config.optJSONArray("offline_filters"));
        readOnly = inventoryData.optBoolean("readOnly");
        // Falls back to the single-batch action when the field names none; this action is what the
        // order's transaction list is opened with.
        currentAction = inventoryData.optString("action", ApiConfig.SINGLE_BATCH_ACTION);
        JSONArray modes = inventoryData.optJSONArray("mode");
        // A cart field's modes end with "cart"; the price mode is the one before it.
        int modeIndex = modes == null ? -1 : modes.length() - (InventoryUtils.isCartMode(inventoryData) ? 2 : 1);
        // E.g. a cart field with modes ["sale", "cart"] gives index 0, so "sale"; a missing or
        // too-short array, such as ["cart"] on a cart field, gives an index below 0 and the sale
        // mode.
        currentMode = modeIndex >= 0 ? modes.optString(modeIndex) : ApiConfig.MODE_SALE;
        String uuid = getIntent().getStringExtra("sccUUID");
        // After recreation the order is read back from the text onSaveInstanceState stored,
        // instead of from the store by the uuid.
        if (savedInstanceState != null && savedInstanceState.getString("sccOrder") != null) {
            order = JsonUtils.prepareJsonObject(savedInstanceState.getString("sccOrder"));
        } else if (uuid != null) {
            Object data = PendingObjectStore.take(uuid);
            // Anything other than a JSONObject leaves the order null, which sends the screen to
            // the product list.
            order = data instanceof JSONObject ? (JSONObject) data : null;
        }

        // Only on first creation: after recreation the fragment manager brings back the fragments
        // it had, and adding one here would put a second on top.
        if (savedInstanceState == null) {
            // A cart field starts on the product list even when an order was handed over.
            if (InventoryUtils.isCartMode(inventoryData) || order == null) {
                showFragment(new ProductListFragment(), null, false);
            } else {
                Bundle args = new Bundle();
                args.putString("action", currentAction);
                showFragment(new InventoryListFragment(), args, false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (order != null) {
            outState.putString("sccOrder", order.toString());
        }
    }

    private void showFragment(Fragment fragment, Bundle args, boolean addToBackStack) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public ToolbarController getAppBar() {
        return getToolbarController();
    }

    @Override
    public void openCart(Bundle params, boolean addToBackStack) {
        // Writes the mode into the caller's bundle, which then becomes the fragment's arguments.
        params.putString("mode", currentMode);
        showFragment(new CartTotalFragment(), params, addToBackStack);
    }

    /**
     * Shows the products to add more of to the cart.
     */
    public void showAddItems(Bundle params, Fragment target) {
        ProductListFragment fragment = new ProductListFragment();
        if (target != null) {
            fragment.setTargetFragment(target, 3);
        }
        showFragment(fragment, params, true);
    }

    /**
     * Opens a transaction: fulfilling one fills the cart with its products, otherwise its details
     * are shown.
     */
    public void openTransaction(boolean fulfil, JSONObject transaction, boolean viewMode) {
        selectedTransaction = transaction;
        if (fulfil) {
            // Cleared first so the cart holds only this transaction's products.
            cart.clear();
            JSONArray products = transaction.optJSONArray("products");
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    // Each product is rebuilt from its text before being tagged with its filter
                    // key, so the tag and later cart edits go onto the new object and not the
                    // transaction's own.
                    JSONObject product = JsonUtils.parse(products.optJSONObject(i).toString());
                    JsonUtils.put(product, "filterKey", filterStore.keyFor(product));
                    cart.put(product);
                }
            }
            Bundle params = new Bundle();
            params.putBoolean("viewMode", viewMode);
            openCart(params, true);
        } else {
            Bundle args = new Bundle();
            args.putString("transaction", transaction.toString());
            showFragment(new InventoryDetailFragment(), args, true);
        }
    }

    /**
     * A batch to fill in for a single-batch action: the given batch's prices and label with no
     * quantity yet.
     */
    public JSONObject prepareBatch(JSONObject batch) {
        // E.g. {price: 5, quantity: 3} becomes a separate {price: 5, quantity: 0}, leaving the
        // given batch as it was; a null batch gives {quantity: 0}.
        JSONObject prepared = batch != null ? JsonUtils.parse(batch.toString()) : new JSONObject();
        JsonUtils.put(prepared, "quantity", 0);
        return prepared;
    }

    public void addBundle(JSONObject bundle) {
        JsonUtils.put(bundle, "filterKey", filterStore.keyFor(bundle));
        cart.put(bundle);
        updateCartBadge();
    }

    public JSONObject getFieldSelection() {
        return inventoryData;
    }

    /**
     * Hands the cart back to the caller and closes the screen.
     */
    public void onCartDone(Bundle params) {
        // Reloaded before the products and total quantity are read from it.
        cart.reload();
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "products", cart.getProducts());
        data = InventoryDetailFragment.buildCart(data);
        JsonUtils.put(data, "quantity", cart.getTotalQuantity());
        // Set only once openTransaction has run, so a cart built from the product list alone
        // carries no transaction id.
        if (selectedTransaction != null) {
            JsonUtils.put(data, "transactionId", selectedTransaction.optString("_id"));
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("data", data.toString());
        returnIntent.putExtra("field", getFieldSelection().toString());
        returnIntent.putExtra("mode", "cart");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back pops the fragments opened with addToBackStack first; the first fragment was shown
        // without it, so back from there closes the screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
