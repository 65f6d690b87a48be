/*
 * One JSONArray holds both product rows and marker rows; the "type" of each entry picks its view
 * type. Loader and listEnd markers share one layout and get no binding. Product rows read their
 * quantity from activity.cart, keyed by "_id". A tap on a product row goes through
 * onProductClicked, which creates or updates the cart entry. It then refreshes the cart badge and
 * that row. setItems swaps the whole array and redraws everything.
 */
package mobi.calrono.app.inventory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The products that can go into the cart. A tap adds one of the product to the cart (a bundle
 * opens its items instead); the row shows how many are in the cart.
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kinds derived from each entry's "type"; any type other than loader or listEnd, bundle
     * included, is a product row.
     */
    private static final int TYPE_PRODUCT = 0;
    private static final int TYPE_LOADER = 1;
    private static final int TYPE_END = 2;

    /**
     * Public and replaced wholesale by setItems; direct edits to it are not shown until the
     * adapter is notified.
     */
    public JSONArray items = new JSONArray();
    BaseInventoryActivity activity;
    ProductListFragment fragment;

    public ProductAdapter(BaseInventoryActivity activity, ProductListFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void setItems(JSONArray items) {
        // A null array becomes an empty one, so getItemCount and getItemViewType keep working.
        this.items = items == null ? new JSONArray() : items;
        notifyDataSetChanged();
    }

    public void attachTo(RecyclerView recyclerView) {
        // Calling setAdapter again on the same view would drop and rebind every row, so it is
        // skipped when this adapter is already attached.
        if (recyclerView != null && recyclerView.getAdapter() != this) {
            recyclerView.setAdapter(this);
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public int getItemViewType(int position) {
        String type = items.optJSONObject(position).optString("type");
        if (type.equals("loader")) {
            return TYPE_LOADER;
        } else if (type.equals("listEnd")) {
            return TYPE_END;
        }
        return TYPE_PRODUCT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_PRODUCT) {
            return new ProductViewHolder(inflater.inflate(R.layout.inventory_product_item, parent, false));
        }
        // The listEnd marker reuses the loader layout with its progress bar gone, leaving a plain
        // end row.
        View view = inflater.inflate(R.layout.inventory_loader_item, parent, false);
        view.findViewById(R.id.progressBar).setVisibility(viewType == TYPE_LOADER ? View.VISIBLE : View.GONE);
        // ViewHolder is abstract, so an empty anonymous subclass is used; onBindViewHolder never
        // binds these rows.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductViewHolder) {
            ((ProductViewHolder) holder).bind(items.optJSONObject(position));
        }
    }

    private void onProductClicked(JSONObject product, int position) {
        // A bundle never enters the cart here; activity.openBundle shows its items instead.
        if (product.optString("type").equals("bundle")) {
            activity.openBundle(product, "products");
            return;
        }
        JSONObject cartProduct = activity.cart.getItems().get(product.optString("_id"));
        if (cartProduct == null) {
            // The cart entry is a deep copy made through the JSON text, so later quantity changes
            // leave the listed product untouched.
            cartProduct = JsonUtils.parse(product.toString());
            JSONObject batch = new JSONObject();
            JSONArray batches = product.optJSONArray("batches");
            if (batches != null && batches.optJSONObject(0) != null) {
                batch = JsonUtils.parse(batches.optJSONObject(0).toString());
            }
            // The cart entry keeps only a copy of the first batch (or an empty batch), with
            // quantity reset to 0 before the increment below.
            JsonUtils.put(batch, "quantity", 0);
            JSONArray cartBatches = new JSONArray();
            cartBatches.put(batch);
            JsonUtils.put(cartProduct, "batches", cartBatches);
            JsonUtils.put(cartProduct, "filterKey", activity.filterStore.keyFor(product));
            activity.cart.put(cartProduct);
        }
        JSONObject cartBatch = cartProduct.optJSONArray("batches").optJSONObject(0);
        // For example, the first tap creates the entry at 0 and sets it to 1; a second tap finds
        // the entry by _id and sets 2.
        JsonUtils.put(cartBatch, "quantity", cartBatch.optDouble("quantity", 0) + 1);
        activity.updateCartBadge();
        // Only this row is redrawn, so its cart count updates.
        notifyItemChanged(position);
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;
        TextView sku;
        TextView price;
        TextView quantity;

        ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            sku = itemView.findViewById(R.id.sku);
            price = itemView.findViewById(R.id.price);
            quantity = itemView.findViewById(R.id.quantity);
        }

        void bind(JSONObject product) {
            name.setText(product.optString("name"));
            sku.setText(product.optString("sku"));
            JSONArray batches = product.optJSONArray("batches");
            // With no first batch the price shows 0.
            double unitPrice = batches != null && batches.optJSONObject(0) != null
                    ? batches.optJSONObject(0).optDouble(BaseInventoryActivity.getPriceKey(activity.getPriceMode()), 0) : 0;
            price.setText(AppUtils.formatNumber(unitPrice));
            JSONObject cartProduct = activity.cart.getItems().get(product.optString("_id"));
            // Products not in the cart show an empty quantity rather than 0.
            quantity.setText(cartProduct != null ? AppUtils.formatNumber(BaseInventoryActivity.Cart.quantityOf(cartProduct)) : "");
            activity.loadProductIcon(product, icon);
            // The position is read when the tap happens, not when the row is bound, so it follows
            // rows that have since moved.
            itemView.setOnClickListener(view -> onProductClicked(product, getAdapterPosition()));
        }
    }
}
