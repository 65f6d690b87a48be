/*
 * Shows the cart as a list grouped by filter: for each filter in the host's filter store, a header
 * row carrying totals is followed by the cart items whose filterKey matches. The fragment relies
 * on its host being InventoryActivity2, captured in onCreate, and reads the host's cart and
 * filterStore on each refresh. Its view is inflated once and reused, while refreshCart reloads the
 * cart and redraws the list, including after a successful result for request code 3. The done and
 * add-more buttons hand control back to the host and are hidden in view mode.
 */
package mobi.calrono.app.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.inventory.InventoryActivity2;
import mobi.calrono.app.cart.CartItem;
import mobi.calrono.app.cart.adapters.CartAdapter;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartTotalFragment extends Fragment {

    /**
     * Cached so that onCreateView inflates and wires the layout only once; later calls return the
     * same view without rerunning setup.
     */
    View rootView;
    InventoryActivity2 host;
    Button doneButton;
    ImageView addMoreButton;
    TextView quantityText;
    RecyclerView recycler;
    CartAdapter adapter;
    public boolean viewMode = false;
    public String mode;
    /**
     * The same list instance is passed to CartAdapter, so refreshCart clears and refills it rather
     * than replacing it before notifying the adapter.
     */
    ArrayList<CartItem> cartItems = new ArrayList<>();
    public JSONArray offlineFilters;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        host.getAppBar().setTitle(getString(R.string.cart));
        host.getAppBar().setBackClickListener(view -> onBackClicked(view));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cart_total, container,
                    false);
            setHasOptionsMenu(true);
            // Must run before applyViewMode, which reads the viewMode flag set here.
            readArguments();
            cartItems.clear();
            bindViews(rootView);
            // Must precede refreshCart, which calls adapter.notifyDataSetChanged and would fail on
            // a null adapter; bindViews must come first to supply the recycler.
            setupRecycler();
            refreshCart();
            // Checks the cart as reloaded by refreshCart; an empty or null item map sends the user
            // straight to the add-items screen.
            loadCartIfEmpty();
            applyViewMode();
            quantityText.setText(AppUtils.formatNumber(host.cart.getTotalQuantity()));
            doneButton.setOnClickListener(view -> onDoneClicked(view));
            addMoreButton.setOnClickListener(view -> onAddMoreClicked(view));
        }
        return rootView;
    }

    private void setupRecycler() {
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CartAdapter(getActivity(), cartItems, this);
        recycler.setAdapter(adapter);
    }

    private void bindViews(View rootView) {
        doneButton = rootView.findViewById(R.id.done);
        recycler = rootView.findViewById(R.id.recycler);
        addMoreButton = rootView.findViewById(R.id.add_more);
        quantityText = rootView.findViewById(R.id.quantity);
    }

    private void onBackClicked(View view) {
        host.onBackPressed();
    }

    private void onDoneClicked(View view) {
        host.onCartDone(new Bundle());
    }

    private void onAddMoreClicked(View view) {
        host.showAddItems(null, this);
    }

    private void loadCartIfEmpty() {
        if (host.cart.getItems() == null || host.cart.getItems().size() == 0) {
            host.showAddItems(new Bundle(), this);
        }
    }

    private void applyViewMode() {
        if (viewMode) {
            doneButton.setVisibility(View.GONE);
            addMoreButton.setVisibility(View.GONE);
        }
    }

    // Sums the quantity and selling cost of the first batch of each item.
    private JSONObject computeTotals(ArrayList<CartItem> cartItemsForFilter) {
        // Counted as a double, so the item count is stored as text such as "2.0", and quantity
        // likewise.
        double items = cartItemsForFilter.size();
        double quantity = 0, cost = 0;

        for (int i = 0; i < cartItemsForFilter.size(); i++) {
            // Only batch index 0 is read; a missing quantity counts as 0 and a missing sellingCost
            // as 0. Example: first-batch quantities 2 and 3 with costs 10 and 4 give quantity 5.0
            // and cost 2×10 + 3×4 = 32.
            double q = cartItemsForFilter
                    .get(i).getData().optJSONArray("batches")
                    .optJSONObject(0).optInt("quantity");
            quantity += q;
            cost += cartItemsForFilter
                    .get(i).getData().optJSONArray("batches")
                    .optJSONObject(0).optDouble("sellingCost", 0) * q;
        }

        JSONObject totals = new JSONObject();
        JsonUtils.put(totals, "quantity", quantity + "");
        JsonUtils.put(totals, "items", items + "");
        JsonUtils.put(totals, "cost", AppUtils.formatNumber(cost));

        return totals;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getString("mode");
            // When no arguments are passed, mode stays null and viewMode stays false.
            viewMode = getArguments().getBoolean("viewMode", false);
        }
    }

    // Rebuilds the list: each filter header is followed by its cart items.
    public void refreshCart() {

        cartItems.clear();

        host.cart.reload();

        // Header rows use view type 1 and item rows view type 2; a filter with no matching items
        // still gets a header with zero totals, and an item whose filterKey matches no filter is
        // not listed.
        for (Map.Entry<String, JSONObject> stringJSONObjectEntry : host.filterStore.getFilters().entrySet()) {
            String key = stringJSONObjectEntry.getKey();
            CartItem cartItem = new CartItem();
            cartItem.setData(stringJSONObjectEntry.getValue());
            cartItem.setViewType(1);

            ArrayList<CartItem> cartItemsForFilter = buildItemsForFilter(key);

            cartItem.setTotals(computeTotals(cartItemsForFilter));

            cartItems.add(cartItem);
            cartItems.addAll(cartItemsForFilter);

        }

        adapter.notifyDataSetChanged();
        quantityText.setText(AppUtils.formatNumber(host.cart.getTotalQuantity()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 with RESULT_OK triggers a refresh; other results are ignored.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            refreshCart();
        }
    }

    public ArrayList<CartItem> buildItemsForFilter(String key) {
        ArrayList<CartItem> cartItemsForFilter = new ArrayList<>();
        // Scans the whole cart for each filter, so one refresh does filters × cart-items
        // comparisons.
        for (Map.Entry<String, JSONObject> stringJSONObjectEntry : host.cart.getItems().entrySet()) {
            JSONObject value = stringJSONObjectEntry.getValue();
            CartItem cartItem = new CartItem();
            cartItem.setData(value);
            cartItem.setViewType(2);

            if (cartItem.getData().optString("filterKey").equals(key)) {
                cartItemsForFilter.add(cartItem);
            }
        }
        return cartItemsForFilter;
    }

    /**
     * Returns the host cart's item map, the same map refreshCart groups by filterKey, not the
     * filter store.
     */
    public LinkedHashMap<String, JSONObject> getFilters() {
        return host.cart.getItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails if the fragment is attached to any other activity; offlineFilters is null
        // when the config has no "offline_filters" array.
        host = (InventoryActivity2) getActivity();
        offlineFilters = host.config.optJSONArray("offline_filters");
    }
}
