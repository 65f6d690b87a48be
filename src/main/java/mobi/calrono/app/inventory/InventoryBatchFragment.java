/*
 * Shows a form for adding a stock batch to one product, which arrives as a JSON string argument,
 * and returns the new batch to the fragment that opened it. onCreateView builds the view once,
 * binds the fields, shows the product's icon, name and SKU, and colors the toolbar.
 * onCreateOptionsMenu then wires the toolbar's done action to submitBatch. That method checks that
 * all four inputs are filled, turns them into a batch JSON object and passes it to the target
 * fragment's onActivityResult before popping this fragment off the back stack.
 */
package mobi.calrono.app.inventory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.UUID;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONObject;

public class InventoryBatchFragment extends Fragment {

    ImageView icon;
    TextView priceView;
    TextView nameView;
    TextView skuView;
    EditText batchEdit;
    EditText quantityEdit;
    EditText buyingPriceEdit;
    EditText sellingPriceEdit;
    View rootView;
    InventoryActivity2 activity;
    /**
     * Parsed from the "product" argument in loadProduct; its "_id" becomes the batch's productId.
     */
    JSONObject product;
    ToolbarController toolbarStyler;
    ImageView addBatchButton;

    private void loadProduct() {
        Bundle args = getArguments();
        if (args != null) {
            product = JsonUtils.parse(args.getString("product"));
            // Needs activity, which onCreateView assigns before calling this method, and icon,
            // which bindViews sets.
            activity.loadProductIcon(product, icon);

            nameView.setText(product.optString("name"));
            skuView.setText(product.optString("sku"));
        }
    }

    private boolean validateInputs() {

        // Checks run in the order selling price, purchase price, quantity, batch label, and only
        // the first empty one gets a toast; text made only of whitespace counts as empty.
        if (sellingPriceEdit.getText().toString().trim().equals("")) {
            Toast.makeText(activity.getApplicationContext(), R.string.empty_selling_price, Toast.LENGTH_LONG).show();
            return false;
        }

        if (buyingPriceEdit.getText().toString().trim().equals("")) {
            Toast.makeText(activity.getApplicationContext(), R.string.empty_purchase_price, Toast.LENGTH_LONG).show();
            return false;
        }

        if (quantityEdit.getText().toString().trim().equals("")) {
            Toast.makeText(activity.getApplicationContext(), R.string.empty_quantity, Toast.LENGTH_LONG).show();
            return false;
        }

        if (batchEdit.getText().toString().trim().equals("")) {
            Toast.makeText(activity.getApplicationContext(), R.string.empty_batch, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    // Hands the new batch back to the target fragment and closes this screen.
    private void submitBatch() {

        // Text that is filled but not numeric passes validation and is caught here: buildBatch
        // throws NumberFormatException, the invalid-number toast shows, and the screen stays open
        // with nothing returned.
        if (validateInputs()) {
            JSONObject batch;
            try {
                batch = buildBatch();
            } catch (NumberFormatException e) {
                Toast.makeText(activity.getApplicationContext(), R.string.invalid_number, Toast.LENGTH_LONG).show();
                return;
            }
            Intent returnItemIntent = new Intent();

            returnItemIntent.putExtra("batch", batch.toString());
            // Request code 1 and RESULT_OK go straight to the target fragment's handler with the
            // serialized batch under "batch"; the pop happens only after that call returns.
            getTargetFragment().onActivityResult(1, Activity.RESULT_OK, returnItemIntent);
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    private void bindViews() {
        icon = rootView.findViewById(R.id.icon);
        priceView = rootView.findViewById(R.id.price);
        nameView = rootView.findViewById(R.id.name);
        skuView = rootView.findViewById(R.id.sku);
        batchEdit = rootView.findViewById(R.id.etBatch);
        quantityEdit = rootView.findViewById(R.id.etQuantity);
        buyingPriceEdit = rootView.findViewById(R.id.etBuyingPrice);
        sellingPriceEdit = rootView.findViewById(R.id.etSellingPrice);
        addBatchButton = rootView.findViewById(R.id.addBatch);
    }

    /**
     * Every numeric field goes through Double.parseDouble, so quantity is stored as a double too.
     * For selling "12.5", buying "10", quantity "3" and batch "B1" the object holds sellingCost
     * 12.5, purchaseCost 10.0, quantity 3.0, stock 0, lbl "B1" and a fresh random UUID as _id.
     */
    private JSONObject buildBatch() {
        JSONObject batch = new JSONObject();
        JsonUtils.put(batch, "productId", product.optString("_id"));
        JsonUtils.put(batch, "sellingCost", Double.parseDouble(sellingPriceEdit.getText().toString()));
        JsonUtils.put(batch, "purchaseCost", Double.parseDouble(buyingPriceEdit.getText().toString()));
        JsonUtils.put(batch, "quantity", Double.parseDouble(quantityEdit.getText().toString()));
        JsonUtils.put(batch, "stock", 0);
        JsonUtils.put(batch, "_id", UUID.randomUUID().toString());
        JsonUtils.put(batch, "lbl", batchEdit.getText().toString());

        return batch;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.inventory_consume, menu);
        // Relies on toolbarStyler, which onCreateView creates.
        toolbarStyler.setTitle(getString(R.string.new_batch));

        activity.toolbar.getNavigationIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);

        MenuItem done = menu.findItem(R.id.done);
        // If the done item is missing or has no action view, no click handler is attached and the
        // batch cannot be submitted from the toolbar.
        if(done != null) {
            View doneView = done.getActionView();
            if(doneView != null) {
                TextView lbl = doneView.findViewById(R.id.lbl);
                lbl.setTextColor(Color.parseColor("#ffffff"));
                lbl.setText(getText(R.string.done).toString().toUpperCase());
                doneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitBatch();
                    }
                });
            }
        }

        activity.toolbar.setTitleTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.pure_white));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept in rootView, so a later call returns the same view without
        // rebinding, reloading the product or restyling the toolbar.
        if(rootView == null) {

            rootView = inflater.inflate(R.layout.inventory_new_batch_fragment, null, false);
            setHasOptionsMenu(true);
            // Must be set before loadProduct, which calls into the activity.
            activity = (InventoryActivity2) getActivity();
            bindViews();
            loadProduct();

            AppTheme theme = new AppTheme(getContext(), AppTheme.TYPE_LIGHT);
            toolbarStyler = new ToolbarController(activity.toolbar, theme);
            toolbarStyler.setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_back_arrow));
            activity.setStatusColor(getResources().getColor(R.color.inventory_purple));
            activity.toolbar.setBackgroundColor(getResources().getColor(R.color.inventory_purple));

        }

        return rootView;
    }
}
