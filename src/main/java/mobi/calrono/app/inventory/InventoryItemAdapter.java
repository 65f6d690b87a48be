/*
 * Binds each product line to an inventory_product_item row, reading the label, price and quantity
 * from the line's first batch only. The price field to read is chosen by
 * InventoryActivity2.getPriceKey from the activity's current price mode. A tap puts an
 * InventoryBatchFragment in R.id.container on the back stack, with the tapped product as its
 * argument and the given fragment as its target. The list is held by reference, so a caller that
 * changes it must notify the adapter itself.
 */
package mobi.calrono.app.inventory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product lines of a transaction: name, batch, quantity and the price of the screen's price
 * mode. In view-only mode the lines can't be tapped; otherwise a tap on a line opens the new
 * batch form for its product, whose result goes to the given fragment.
 */
public class InventoryItemAdapter extends RecyclerView.Adapter<InventoryItemAdapter.ItemViewHolder> {

    /**
     * When this is null, rows are never tappable, whatever viewOnly says.
     */
    Fragment fragment;
    InventoryActivity2 activity;
    ArrayList<JSONObject> items;
    String fieldKey;
    boolean viewOnly;

    public InventoryItemAdapter(Fragment fragment, InventoryActivity2 activity, ArrayList<JSONObject> items,
                                String fieldKey, boolean viewOnly) {
        this.fragment = fragment;
        this.activity = activity;
        this.items = items;
        this.fieldKey = fieldKey;
        this.viewOnly = viewOnly;
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows rather than failing.
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.inventory_product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    private void openNewBatch(JSONObject product) {
        android.os.Bundle args = new android.os.Bundle();
        // The product travels as its JSON text because a Bundle cannot hold a JSONObject.
        args.putString("product", product.toString());
        InventoryBatchFragment batchFragment = new InventoryBatchFragment();
        batchFragment.setArguments(args);
        // Request code 1 is how the target fragment can recognise the batch form's result.
        batchFragment.setTargetFragment(fragment, 1);
        // Because the form is added to the back stack, Back removes it and shows the product lines
        // again.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, batchFragment)
                .addToBackStack(null).commit();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView batchLabel;
        TextView price;
        TextView quantity;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            batchLabel = itemView.findViewById(R.id.sku);
            price = itemView.findViewById(R.id.price);
            quantity = itemView.findViewById(R.id.quantity);
        }

        void bind(JSONObject item) {
            name.setText(item.optString("name"));
            JSONArray batches = item.optJSONArray("batches");
            // A line with no batches, or a non-object first entry, falls back to an empty object.
            // It then shows a blank label and 0 for both price and quantity.
            JSONObject batch = batches != null && batches.optJSONObject(0) != null ? batches.optJSONObject(0) : new JSONObject();
            batchLabel.setText(batch.optString("lbl"));
            // A batch with no value under the current mode's price key shows 0.
            price.setText(AppUtils.formatNumber(batch.optDouble(InventoryActivity2.getPriceKey(activity.getPriceMode()), 0)));
            quantity.setText(AppUtils.formatNumber(batch.optDouble("quantity", 0)));
            activity.loadProductIcon(item, itemView.findViewById(R.id.icon));
            // The listener is cleared explicitly because holders are recycled. Otherwise a row
            // reused from a tappable line would keep its old listener.
            if (viewOnly || fragment == null) {
                itemView.setOnClickListener(null);
            } else {
                // The lambda captures the item bound now, so a tap opens the form for the line
                // this holder last showed.
                itemView.setOnClickListener(view -> openNewBatch(item));
            }
        }
    }
}
