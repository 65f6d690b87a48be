/*
 * Lists a bundle's items, each with its name, the price of its first batch and a field for that
 * batch's quantity. setItems hands over the array, and onBindViewHolder passes each item object to
 * its holder's bind, which points the holder's batch at the item's first batch and adds one when
 * the item has none. The holder's text watcher writes each edit into that batch, so bind clears
 * batch before setting the text and sets it again only at the end.
 */
package mobi.calrono.app.inventory;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The items of a bundle, each with the quantity of its first batch to edit. Typed quantities are
 * written straight into the item objects.
 */
public class BundleItemAdapter extends RecyclerView.Adapter<BundleItemAdapter.BundleItemViewHolder> {

    InventoryActivity2 activity;
    JSONArray items = new JSONArray();

    public BundleItemAdapter(InventoryActivity2 activity) {
        this.activity = activity;
    }

    public void setItems(JSONArray items) {
        this.items = items == null ? new JSONArray() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @NonNull
    @Override
    public BundleItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BundleItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.inventory_bundle_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BundleItemViewHolder holder, int position) {
        holder.bind(items.optJSONObject(position));
    }

    class BundleItemViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView price;
        EditText quantity;
        /**
         * Null while bind sets the text, so text set in code is not written back.
         */
        JSONObject batch;

        BundleItemViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            quantity = itemView.findViewById(R.id.etQuantity);
            quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (batch != null) {
                        double value;
                        // Text that is not a number stores 0: "2.5" stores 2.5, while "" or "abc"
                        // store 0.
                        try {
                            value = Double.parseDouble(s.toString().trim());
                        } catch (NumberFormatException e) {
                            value = 0;
                        }
                        JsonUtils.put(batch, "quantity", value);
                    }
                }
            });
        }

        void bind(JSONObject item) {
            // Cleared first because setting the quantity text below fires the watcher, and a
            // recycled holder would otherwise write into the previous item's batch.
            batch = null;
            name.setText(item.optString("name"));
            JSONArray batches = item.optJSONArray("batches");
            JSONObject firstBatch = batches != null ? batches.optJSONObject(0) : null;
            // An item without an object as its first batch gets a new batches array holding one
            // empty batch, replacing any old one, so there is always a batch to take the quantity.
            if (firstBatch == null) {
                firstBatch = new JSONObject();
                JSONArray newBatches = new JSONArray();
                newBatches.put(firstBatch);
                JsonUtils.put(item, "batches", newBatches);
            }
            price.setText(AppUtils.formatNumber(firstBatch.optDouble(InventoryActivity2.getPriceKey(activity.getPriceMode()), 0)));
            double qty = firstBatch.optDouble("quantity", 0);
            // A quantity of 0 or less shows as an empty field, as for a new batch.
            quantity.setText(qty > 0 ? AppUtils.formatNumber(qty) : "");
            batch = firstBatch;
        }
    }
}
