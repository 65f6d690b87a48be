/*
 * Binds a flat list of CartItem rows for a RecyclerView, where view type 1 is a filter header and
 * any other type is a product. Both kinds inflate the same row layout, so each bind method sets
 * every view state it touches, icon visibility and click listener included, to undo what the other
 * kind left on a recycled holder. Product rows get their icon and bundle opening from the
 * fragment's host activity. Tapping is enabled only while the fragment is not in view mode.
 */
package mobi.calrono.app.cart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.cart.CartItem;
import mobi.calrono.app.cart.CartTotalFragment;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.inventory.BaseInventoryActivity;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart rows: each filter header with its totals, followed by its products. Outside view mode a
 * tap on a bundle opens its items to change their quantities.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    private final Context context;
    private final ArrayList<CartItem> cartItems;
    /**
     * Gives access to viewMode and to the host activity for product rows.
     */
    private final CartTotalFragment fragment;

    public CartAdapter(Context context, ArrayList<CartItem> cartItems, CartTotalFragment fragment) {
        this.context = context;
        this.cartItems = cartItems;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return cartItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored view type lets RecyclerView keep header and product holders in separate pools
        // even though they share a layout.
        return cartItems.get(position).getViewType();
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CartViewHolder(LayoutInflater.from(context).inflate(R.layout.inventory_product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        CartItem cartItem = cartItems.get(position);
        if (cartItem.getViewType() == 1) {
            holder.bindHeader(cartItem);
        } else {
            holder.bindProduct(cartItem);
        }
    }

    class CartViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView details;
        TextView cost;
        TextView quantity;

        CartViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            details = itemView.findViewById(R.id.sku);
            cost = itemView.findViewById(R.id.price);
            quantity = itemView.findViewById(R.id.quantity);
        }

        /**
         * Header text comes from totals as strings: totals {"items": 3, "cost": "450", "quantity":
         * "7"} shows "3 items", 450 and 7. Hiding the icon and clearing the listener undoes a
         * product binding on a reused holder.
         */
        void bindHeader(CartItem cartItem) {
            itemView.findViewById(R.id.icon).setVisibility(View.GONE);
            JSONObject totals = cartItem.getTotals();
            name.setText(cartItem.getData().optString("lbl"));
            details.setText(totals.optString("items") + " items");
            cost.setText(totals.optString("cost"));
            quantity.setText(totals.optString("quantity"));
            itemView.setOnClickListener(null);
        }

        void bindProduct(CartItem cartItem) {
            JSONObject product = cartItem.getData();
            itemView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            name.setText(product.optString("name"));
            details.setText(product.optString("sku"));
            JSONArray batches = product.optJSONArray("batches");
            // Only the first batch is shown; with no batches, or a first entry that is not an
            // object, an empty object stands in so cost and quantity both format 0.
            JSONObject batch = batches != null && batches.optJSONObject(0) != null ? batches.optJSONObject(0) : new JSONObject();
            cost.setText(AppUtils.formatNumber(batch.optDouble("sellingCost", 0)));
            quantity.setText(AppUtils.formatNumber(batch.optDouble("quantity", 0)));
            // Assumes the fragment is attached to a BaseInventoryActivity; the cast fails
            // otherwise.
            BaseInventoryActivity host = (BaseInventoryActivity) fragment.getActivity();
            host.loadProductIcon(product, itemView.findViewById(R.id.icon));
            // Only bundles open on tap, and only outside view mode; every other row clears any
            // listener left by a previous binding.
            if (!fragment.viewMode && product.optString("type").equals("bundle")) {
                itemView.setOnClickListener(view -> host.openBundle(product, "cart"));
            } else {
                itemView.setOnClickListener(null);
            }
        }
    }
}
