/*
 * Shows one inventory transaction, passed as a JSON string argument, as a list of its items, and
 * decides which bottom buttons apply to it. onCreateView runs a fixed chain: bind the views and
 * host activity, parse the transaction, wrap its products in a CartStore, fill the RecyclerView,
 * attach click handlers, then set button visibility. The fulfillment button switches the
 * activity's mode and opens the transaction. The done button sends the transaction, or in cart
 * mode a recalculated cart, back as the activity's result and finishes the activity. The mode
 * checks read only the last entry of the activity's inventoryData "mode" array.
 */
package mobi.calrono.app.inventory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryDetailFragment extends Fragment {

    RecyclerView recyclerView;
    TextView doneButton;
    TextView fulfillmentButton;
    View bottomOptions;

    InventoryItemAdapter adapter;
    CartStore orderModel;
    InventoryActivity2 activity;

    JSONObject transaction;
    View rootView;

    /**
     * Only "products" is copied, so the returned cart carries none of the transaction's other
     * fields, just the products plus the totals that computeTotals adds.
     */
    static JSONObject buildCart(JSONObject cart) {

        JSONObject newCart = new JSONObject();
        JsonUtils.put(newCart, "products", cart.opt("products"));

        return computeTotals(newCart);

    }

    private void loadTransaction() {

        // Assumes arguments were supplied; every later step in onCreateView reads the parsed
        // transaction.
        String obj = getArguments().getString("transaction");
        transaction = JsonUtils.parse(obj);

    }

    private void bindViews() {

        activity = (InventoryActivity2) getActivity();

        recyclerView = rootView.findViewById(R.id.recyclerView);
        fulfillmentButton = rootView.findViewById(R.id.fulfillment);
        doneButton = rootView.findViewById(R.id.done);
        bottomOptions = rootView.findViewById(R.id.bottomOptions);

    }

    // True for a purchase inventory whose most recent mode is the order form.
    private boolean isPurchaseOrderForm() {

        boolean isOrderForm = activity.inventoryData != null
                && activity.inventoryData.optString("inventoryType").equals("purchase");

        if(isOrderForm) {
            JSONArray modes = activity.inventoryData.optJSONArray("mode");
            // Only the last mode counts: ["preview","orderForm"] qualifies,
            // ["orderForm","preview"] does not.
            isOrderForm =  modes != null && modes.length() > 0 && modes.optString(modes.length()-1).equals("orderForm");
        }
        return isOrderForm;

    }

    private boolean isPreviewMode() {

        boolean isPreview= false;

        if(activity.inventoryData != null) {

            JSONArray modes = activity.inventoryData.optJSONArray("mode");

            if(modes != null && modes.length() > 0 && modes.optString(modes.length()-1).equals("preview")) {

                isPreview = true;

            }

        }

        return isPreview;

    }

    private void initOrderModel() {

        // Captures the activity's current mode and inventory data at creation; the list's items
        // are read from this model.
        orderModel = new CartStore(activity.currentMode, activity.inventoryData);
        orderModel.setEditable(true);
        orderModel.setProducts(transaction.optJSONArray("products"));
        orderModel.setTransaction(transaction);

    }

    private void initItemList() {

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<JSONObject> items = orderModel.getItems();
        adapter = new InventoryItemAdapter(null, activity, items, ApiConfig.DEFAULT_FIELD, true);
        recyclerView.setAdapter(adapter);

    }

    private void setupClickListeners() {
        fulfillmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An order form inside a purchase order-form inventory switches to sale mode and
                // is opened with the first flag true; the return skips the generic open below.
                if(isPurchaseOrderForm() && transaction != null && transaction.optString("type").equals("orderForm")) {

                    activity.selectedTransaction = transaction;

                    activity.tracker.logEvent(ApiConfig.MODE_SALE);
                    activity.currentMode = ApiConfig.MODE_SALE;

                    activity.openTransaction(true, transaction, false);
                    return;

                }

                else if(isPurchaseOrderForm()) {

                    // Inside a purchase order form, a "po" switches to the PO-fulfil mode and any
                    // other type to sale mode, logging an event named after the new mode; outside
                    // one, the mode is left unchanged.
                    if(transaction.optString("type").equals("po")) {

                        activity.tracker.logEvent("inventoryPOFulfill");
                        activity.currentMode = "inventoryPOFulfill";

                    } else {

                        activity.tracker.logEvent(ApiConfig.MODE_SALE);
                        activity.currentMode = ApiConfig.MODE_SALE;

                    }

                }

                activity.selectedTransaction = transaction;
                activity.openTransaction(false, transaction, false);

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("orderSelected",true);

                // In cart mode the result is a cart rebuilt from the products alone; otherwise the
                // transaction goes back as it was parsed.
                JSONObject data = InventoryUtils.isCartMode(activity.inventoryData) ? buildCart(transaction) : transaction;

                returnIntent.putExtra("data", data.toString());
                returnIntent.putExtra("field",activity.getFieldSelection().toString());

                // The result is set on the host activity and the whole activity finishes, not just
                // this fragment.
                activity.setResult(Activity.RESULT_OK,returnIntent);
                activity.finish();

            }
        });

    }

    private void updateButtonVisibility() {

        // Branch order matters: the cases that hide the whole bar (read-only, preview, closed) are
        // tested first, so a closed "po" in a purchase order form loses both buttons rather than
        // only done.
        if((activity.readOnly || isPreviewMode()) ||
                ((!isPurchaseOrderForm() && transaction != null && transaction.optString("status").equals("closed"))) ||
                        (isPurchaseOrderForm() && transaction != null && transaction.optString("status").equals("closed")
                                && transaction.optString("type").equals("po"))) {

            bottomOptions.setVisibility(View.GONE);

        } else if((transaction != null && transaction.optString("type").equals("consume")) || transaction.optString("type").equals("add")) {

            // Consume and add transactions show neither button, whatever their status.
            bottomOptions.setVisibility(View.GONE);

        }

        else if(isPurchaseOrderForm() && transaction!=null && transaction.optString("type").equals("po")){

            // Only done is hidden; fulfillment stays available for an open purchase order.
            doneButton.setVisibility(View.GONE);

        } else if(isPurchaseOrderForm() && transaction!=null && transaction.optString("type").equals("orderForm")){

            doneButton.setVisibility(View.GONE);
            // Matches the click handler's path that opens order forms in sale mode.
            fulfillmentButton.setText(getString(R.string.add_to_cart));

        } else if(!isPurchaseOrderForm() && transaction!=null && (transaction.optString("type").equals("po") || transaction.optString("type").equals("orderForm"))){

            // Outside a purchase order form, "po" and "orderForm" keep only fulfillment; any other
            // type leaves both buttons visible.
            doneButton.setVisibility(View.GONE);

        }
    }

    private void loadItemsIfPresent() {
        if(transaction != null) {

            initItemList();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Rebuilt on every call, so the transaction is re-parsed and the model and adapter are
        // recreated each time.
        rootView = inflater.inflate(R.layout.inventory_activity_detail, null, false);
        setHasOptionsMenu(true);

        bindViews();
        loadTransaction();
        initOrderModel();
        loadItemsIfPresent();
        setupClickListeners();
        updateButtonVisibility();

        return rootView;
    }

    // Sums the first batch of every product (or every bundle item) into the cart totals.
    private static JSONObject computeTotals(JSONObject cart) {

        // Example: a product whose first batch has purchaseCost 4, sellingCost 6, quantity 10 adds
        // subTotal 40, quantity 10, margin 20; a bundle whose single item has purchaseCost 2,
        // sellingCost 3, quantity 5 adds 10, 5 and 5. The cart ends with subTotal 50, quantity 15,
        // margin 25, total 50. A bundle with an empty items array is treated as a plain product.
        JSONArray products = cart.optJSONArray("products");
        double margin = 0;

        if (products != null) {
            for (int i = 0; i < products.length(); i++) {

                JSONObject product = products.optJSONObject(i);
                if (product.optString("type").equals("bundle") && product.optJSONArray("items").length() > 0) {

                    JSONArray items = product.optJSONArray("items");

                    for (int j = 0; j < items.length(); j++) {
                        accumulateBatch(items.optJSONObject(j), cart);
                        // After each call, "margin" holds only the margin of the line just
                        // processed, or is absent when that line had no batches, so reading it
                        // right away and summing locally gives the total.
                        margin += cart.optDouble("margin", 0);
                    }

                } else {
                    accumulateBatch(product, cart);
                    margin += cart.optDouble("margin", 0);
                }
            }

        }

        // total is the summed purchase cost; subTotal and quantity were accumulated directly on
        // the cart.
        JsonUtils.put(cart, "total",cart.optDouble("subTotal"));
        JsonUtils.put(cart, "margin", margin);
        JsonUtils.put(cart, "orderName", "cart");

        return cart;

    }


    private static void accumulateBatch(JSONObject productLine, JSONObject cart) {
        // Clearing first keeps a line without batches from leaving the previous line's margin for
        // the caller to add again.
        cart.remove("margin");
        if (productLine != null) {

            JSONArray batches = productLine.optJSONArray("batches");

            // A line with no batches changes no cart field other than clearing "margin".
            if (batches != null && batches.length() > 0) {

                // Only batch 0 is read, and a missing cost or quantity counts as 0.
                double subTotal = batches.optJSONObject(0).optDouble("purchaseCost", 0)
                        * batches.optJSONObject(0).optDouble("quantity", 0);
                double quantity = batches.optJSONObject(0).optDouble("quantity", 0);

                double margin = (batches.optJSONObject(0).optDouble("sellingCost", 0) - batches.optJSONObject(0).optDouble("purchaseCost", 0))
                        * batches.optJSONObject(0).optDouble("quantity", 0);

                JsonUtils.put(cart, "subTotal", cart.optDouble("subTotal", 0) + subTotal);
                JsonUtils.put(cart,"quantity", cart.optDouble("quantity", 0) + quantity);
                JsonUtils.put(cart, "margin", margin);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        activity.setStatusColor(activity.colors.primaryColor);
        activity.getToolbar().setBackgroundColor(activity.colors.primaryColor);

        // Transaction types other than these four keep whatever title the toolbar already had.
        if (transaction != null && ((transaction.optString("type").equals("po"))
                || (transaction.optString("type").equals("add")))) {

            activity.getToolbarController().setTitleWithColor(getContext().getString(R.string.inventory_po_detail),
                    Color.parseColor("#ffffff"));

        } else if (transaction != null && ((transaction.optString("type").equals("orderForm"))
                || (transaction.optString("type").equals("consume")))) {

            activity.getToolbarController().setTitleWithColor(getContext().getString(R.string.inventory_of_detail),
                    Color.parseColor("#ffffff"));

        }

        activity.getToolbarController().setNavigationIconWithColor(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_back_arrow),
                Color.parseColor("#ffffff"));
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the activity when no fragment is on the back stack; otherwise it
                // returns to the previous fragment.
                if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    activity.finish();
                } else {
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });

    }
}
