/*
 * Shows a list of JSON rows, picking a view type from each row's "type": "loader" and "listEnd"
 * rows use the loader layout, while "orderHeader" rows and all others use the product-item layout.
 * onBindViewHolder fills only product-item holders, either as an order header or as a transaction
 * whose tap calls the activity's openTransaction to show its details.
 */
package mobi.calrono.app.inventory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The transactions of the inventory, headed by the order they belong to (type "orderHeader"). A
 * tap on a transaction shows its details.
 */
public class InventoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TRANSACTION = 0;
    private static final int TYPE_LOADER = 1;
    private static final int TYPE_END = 2;
    private static final int TYPE_HEADER = 3;

    public JSONArray items = new JSONArray();
    InventoryActivity2 activity;

    public InventoryAdapter(InventoryActivity2 activity) {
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

    @Override
    public int getItemViewType(int position) {
        // A row without a type, or with any type not listed below, counts as a transaction.
        String type = items.optJSONObject(position).optString("type");
        switch (type) {
            case "loader":
                return TYPE_LOADER;
            case "listEnd":
                return TYPE_END;
            case "orderHeader":
                return TYPE_HEADER;
            default:
                return TYPE_TRANSACTION;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Headers and transactions share one layout; the loader and list-end rows share the other
        // and differ only in whether the progress bar shows, so the end row is a blank row.
        if (viewType == TYPE_TRANSACTION || viewType == TYPE_HEADER) {
            return new TransactionViewHolder(inflater.inflate(R.layout.inventory_product_item, parent, false));
        }
        View view = inflater.inflate(R.layout.inventory_loader_item, parent, false);
        view.findViewById(R.id.progressBar).setVisibility(viewType == TYPE_LOADER ? View.VISIBLE : View.GONE);
        // An anonymous subclass, since RecyclerView.ViewHolder is abstract; these rows have
        // nothing to bind.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TransactionViewHolder) {
            JSONObject item = items.optJSONObject(position);
            if (getItemViewType(position) == TYPE_HEADER) {
                ((TransactionViewHolder) holder).bindHeader(item);
            } else {
                ((TransactionViewHolder) holder).bind(item);
            }
        }
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView subtitle;
        TextView amount;
        TextView status;

        TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            // The product layout's icon has no use here; its name, sku, price and quantity views
            // carry the title, subtitle, amount and status.
            itemView.findViewById(R.id.icon).setVisibility(View.GONE);
            title = itemView.findViewById(R.id.name);
            subtitle = itemView.findViewById(R.id.sku);
            amount = itemView.findViewById(R.id.price);
            status = itemView.findViewById(R.id.quantity);
        }

        void bindHeader(JSONObject header) {
            title.setText(header.optString("lbl"));
            subtitle.setText(header.optString("name"));
            amount.setText("");
            status.setText(header.optString("status"));
            // Headers take no tap.
            itemView.setOnClickListener(null);
        }

        void bind(JSONObject transaction) {
            // A transaction without a name is titled by its type.
            title.setText(transaction.optString("name", transaction.optString("type")));
            subtitle.setText(transaction.optString("createdAt"));
            // A missing total shows as 0.
            amount.setText(AppUtils.formatNumber(transaction.optDouble("total", 0)));
            status.setText(transaction.optString("status"));
            // Passes fulfil as false, so the activity opens the detail screen rather than loading
            // the cart.
            itemView.setOnClickListener(view -> activity.openTransaction(false, transaction, false));
        }
    }
}
