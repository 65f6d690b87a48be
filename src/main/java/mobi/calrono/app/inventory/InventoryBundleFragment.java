/*
 * Shows the items of one bundle, passed as a JSON string in the "bundle" argument, and hands that
 * bundle back to InventoryActivity2 from the toolbar's done action. onCreateView binds the host
 * activity first, then setupList parses the arguments and builds the list. For single-batch
 * actions, buildItems trims each item to one prepared batch inside the same JSONObject that
 * addBundle later receives. The done button adds the bundle only when hasQuantity finds a priced
 * quantity. After adding, it pops the back stack; the back arrow pops without adding.
 */
package mobi.calrono.app.inventory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryBundleFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    BundleItemAdapter adapter;
    InventoryActivity2 activity;
    /**
     * Parsed from the "bundle" argument; the adapter is given this object's own "items" array, not
     * a copy.
     */
    JSONObject bundle;
    /**
     * The value "cart" means an existing cart entry is being edited. It switches the done label to
     * "update cart" and skips the batch trimming in buildItems.
     */
    String source;

    /**
     * Without arguments nothing is set up: adapter and bundle stay null, and the toolbar title
     * falls back to an empty string. This needs activity to be bound already, because the adapter
     * and buildItems read it.
     */
    private void setupList(){
        if(getArguments() != null){
            Bundle args = getArguments();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new BundleItemAdapter(activity);
            bundle = JsonUtils.parse(args.getString("bundle"));
            source = args.getString("source");
            adapter.setItems(buildItems());
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Returns true if any batch of any item has both quantity > 0 and a price > 0. A missing value
     * counts as 0, so a batch with quantity 2 and no price does not count. The loop visits every
     * batch even after a match.
     */
    private boolean hasQuantity(){
        boolean found = false;
        if(bundle != null) {
            JSONArray items = bundle.optJSONArray("items");
            if(items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {

                    JSONArray batches = items.optJSONObject(i).optJSONArray("batches");
                    if (batches != null) {
                        for (int b = 0; b < batches.length(); b++) {
                            double qty = batches.optJSONObject(b).optDouble("quantity", 0);
                            // Which JSON key holds the price depends on the activity's current
                            // price mode, so the same batch can pass in one mode and fail in
                            // another.
                            double unitPrice = batches.optJSONObject(b).optDouble(InventoryActivity2.getPriceKey(activity.getPriceMode()), 0);

                            if (qty > 0 && unitPrice > 0) {
                                found = true;
                            } else if (activity.currentAction.equals(ApiConfig.SINGLE_BATCH_ACTION)
                                    || activity.currentAction.equals(ApiConfig.OTHER_SINGLE_BATCH_ACTION)) {
                                // a quantity without a price is not counted
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns null when "batches" is missing or empty; that null is passed on unchanged to
     * prepareBatch.
     */
    private JSONObject firstBatch(JSONObject item){
        if(item.optJSONArray("batches") != null && item.optJSONArray("batches").length() > 0){
            return item.optJSONArray("batches").optJSONObject(0);
        }
        return null;
    }

    /**
     * Cart edits and actions other than the two single-batch ones use the items as they are. For
     * single-batch actions each item's "batches" is replaced in place before the list is returned.
     */
    private JSONArray buildItems(){
        if(source != null && source.equals("cart")){
            return bundle.optJSONArray("items");
        } else if(activity.currentAction.equals(ApiConfig.SINGLE_BATCH_ACTION)
                || activity.currentAction.equals(ApiConfig.OTHER_SINGLE_BATCH_ACTION)) {
            JSONArray items = bundle.optJSONArray("items");
            if(items != null && items.length() > 0){
                for(int i = 0; i < items.length(); i++){
                    if(items.optJSONObject(i) != null){
                        // The new array holds only the prepared first batch, so any later batches
                        // are dropped from the item itself, not just from the view.
                        JSONObject batch = activity.prepareBatch(firstBatch(items.optJSONObject(i)));
                        JSONArray batches = new JSONArray();
                        batches.put(batch);
                        JsonUtils.put(items.optJSONObject(i), "batches", batches);
                    }
                }
            }
            // Can be null when the bundle has no "items" array.
            return items;
        } else {
            return bundle.optJSONArray("items");
        }
    }

    /**
     * Must run before setupList, which needs activity for the adapter and buildItems.
     */
    private void bindViews(){
        activity = (InventoryActivity2) getActivity();
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The done item's action view holds a label whose text and colour are set here, not in the
        // menu resource.
        inflater.inflate(R.menu.inventory_consume, menu);
        MenuItem doneItem = menu.findItem(R.id.done);
        if(doneItem != null){
            View actionView = doneItem.getActionView();
            if(actionView != null){
                TextView labelView = actionView.findViewById(R.id.lbl);
                labelView.setTextColor(activity.colors.textColor);
                if(source != null && source.equals("cart")){
                    labelView.setText(getString(R.string.update_cart).toUpperCase());
                } else {
                    labelView.setText(getString(R.string.add_to_cart).toUpperCase());
                }
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks the quantity and price before the bundle leaves this screen;
                        // otherwise a long toast is shown and the screen stays open.
                        if(hasQuantity()) {
                            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                            activity.addBundle(bundle);
                            // Pops only after addBundle has received the bundle, returning to the
                            // previous screen.
                            activity.getSupportFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.empty_quantity_or_price, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
        activity.getToolbarHelper().setNavigationIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.leftarrow));

        if(bundle != null) {
            activity.getToolbarHelper().setTitle(bundle.optString("name"));
        } else {
            activity.getToolbarHelper().setTitle("");
        }

        // Back navigation discards the screen without calling addBundle. The in-place batch
        // changes made by buildItems remain on the parsed bundle object.
        activity.getToolbarHelper().setNavigationListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                activity.getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.inventory_bundle_detail_fragment, null, false);
        // Enables the menu callback, which sets the done button, title and back arrow once the
        // views and bundle are ready.
        setHasOptionsMenu(true);
        bindViews();
        setupList();
        return rootView;
    }
}
