/*
 * Renders an inventory form field as a recycler row. setHost looks up the row's views; bindData
 * then resolves the field's data and fills customer, totals, taxes, summary and transaction rows,
 * or shows an empty state when there is no data. The data comes from the field itself when
 * dataFetchSub is set, otherwise from the activity's field values keyed by the field's _id. Taps
 * open InventoryActivity with a copy of the field, and a copy of the data is handed over through
 * PendingObjectStore under a random UUID. The collect methods shape field JSON into the items a
 * FormDataBuilder gathers, marking fetched values with dataFetchSub.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.inventory.InventoryActivity;
import mobi.calrono.app.inventory.InventoryTransactionView;
import mobi.calrono.app.util.FormatUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryFieldViewHolder extends FieldViewHolder{

    /**
     * View references are looked up once in setHost and reused on every bind, so setHost has to
     * run before bindData.
     */
    private LinearLayout detailSection, taxSection, summarySection, transactionHolder, newTransactionSection, transactionsContainer;
    private View subTotalSection, discountSection;
    private TextView totalQuantity, totalAmount, newTotalQuantity, newTotalAmount, subTotalValue, discountValue, discountLabel, totalQuantityLabel, totalAmountLabel;
    private TextView topLabel;
    private ImageView addButton, closeButton;
   private SemiBoldAutoHideTextView customerName;

   /**
    * Row background colors set in setHost: white for editable fields and a light grey for fields
    * whose data came from a fetch (dataFetchSub).
    */
   private int normalBackgroundColor, dimmedBackgroundColor;

    public InventoryFieldViewHolder(View view) {
        super(view);
        this.rootView = view;
    }

    /**
     * Returns a copy of fieldData, made by a string round trip, with "preview" appended to its
     * mode array; the array is created if absent, so fieldData itself keeps its modes. Example:
     * mode ["edit"] becomes ["edit","preview"] in the copy only.
     */
    private JSONObject buildPreviewData(){

        JSONObject previewField = JsonUtils.parseObject(fieldData.toString());
        JSONArray modes = previewField.optJSONArray("mode");
        if (modes == null) {
            modes = new JSONArray();
            JsonUtils.put(previewField, "mode", modes);
        }
        modes.put("preview");
        return previewField;
    }

    /**
     * Fetched fields carry their value in field.data; other fields read the activity's stored
     * value under the field's _id. Either way the result may be null, which bindData shows as the
     * empty state.
     */
    private JSONObject resolveData(JSONObject field){

        if (field.optBoolean("dataFetchSub")) {
            return field.optJSONObject("data");
        }
        return activity.getFieldValues().optJSONObject(field.optString("_id"));
    }

    /**
     * Appends "preview" to the field's mode array only when saved data exists, its type is add or
     * consume, and the array already has at least one entry. An absent or empty mode array is left
     * unchanged, and the field passed in is the one modified and returned.
     */
    private JSONObject applyPreviewMode(JSONObject field, JSONObject data) {

        if (data == null) {
            return field;
        }

        String type = data.optString("type");

        if (type.equals("add") || type.equals("consume")) {

            JSONArray modes = field.optJSONArray("mode");

            if (modes != null && modes.length() > 0) {
                modes.put("preview");
            }
        }
        return field;
    }

    /**
     * Editable fields go through the draft flow, which expects a result, with isNew passed on as
     * the draftedTransaction flag. Fetched fields open InventoryActivity with a plain start in
     * preview mode.
     */
    private void openInventory(JSONObject data, boolean isNew) {


        if (!fieldData.optBoolean("dataFetchSub")) {

            if (isNew) {
                openDraftInventory(true);
            } else {
                openDraftInventory(false);
            }

        } else {

            Intent intent = new Intent(activity, InventoryActivity.class);
            JSONObject formattedField = buildPreviewData();
            intent.putExtra("field", formattedField.toString());

            // Only the UUID string travels in the intent while the data copy waits in
            // PendingObjectStore; with null data no sccUUID extra is sent.
            if (data != null) {
                UUID uuid = UUID.randomUUID();
                intent.putExtra("sccUUID", uuid.toString());
                PendingObjectStore.put(uuid, JsonUtils.parseObject(data.toString()));
            }

            activity.startActivity(intent);
        }
    }

    /**
     * Starts InventoryActivity for a result under request code 27. The field copy is in preview
     * mode when the saved data is an add or consume, and the intent also carries the
     * draftedTransaction flag plus, when present, the resolved customer and the saved data.
     */
    private void openDraftInventory(boolean isNewTransaction){

        JSONObject savedData = activity.getFieldValues()
                .optJSONObject(fieldData.optString("_id"));

        Intent intent = new Intent(activity, InventoryActivity.class);

        JSONObject field = applyPreviewMode(JsonUtils.parseObject(fieldData.toString()), savedData);

        intent.putExtra("field", field.toString());
        intent.putExtra("draftedTransaction", isNewTransaction);

        if (fieldData.optJSONObject("customerField") != null) {

            // The customerField copy is tagged inventory_customer_field before FieldValueResolver
            // resolves it against the record data, so the original field JSON stays unchanged.
            JSONObject customerField = JsonUtils.parseObject(fieldData.optJSONObject("customerField").toString());

            JsonUtils.put(customerField, "inventory_customer_field", true);

            Object value = new FieldValueResolver("field_copy", activity.pageStack).resolve(
                    customerField,
                    activity.getRecordData()
            );

            if (value != null) {
                intent.putExtra("selectedCustomer", value.toString());
            }
        }

        // The saved value is re-parsed from its string form and handed over by UUID through
        // PendingObjectStore; with no saved value no sccUUID extra is added.
        JSONObject stored = activity.getFieldValues().optJSONObject(fieldData.optString("_id"));

        if (stored != null) {

            UUID uuid = UUID.randomUUID();
            intent.putExtra("sccUUID", uuid.toString());

            PendingObjectStore.put(uuid, JsonUtils.parseObject(activity.getFieldValues().optString(fieldData.optString("_id"))));
        }

        host.startActivityForResult(intent, 27);
    }

    // Drops the first transaction in "new" mode from the stored list
    private JSONArray findNewTransactions(JSONObject data) {

        // Null data gives null, and a missing or empty transactions array is returned as is. The
        // loop returns at the first "new" match, e.g. modes [saved, new, new] leave [saved, new];
        // with no "new" entry the original array comes back.
        if (data == null) {
            return null;
        }

        JSONArray transactions = data.optJSONArray("transactions");

        if (transactions == null || transactions.length() <= 0) {
            return transactions;
        }

        for (int i = 0; i < transactions.length(); i++) {

            JSONObject item = transactions.optJSONObject(i);

            String mode = item.optString("mode");

            if (mode.equals("new")) {

                List<Integer> indices = new ArrayList<>();
                indices.add(i);

                return JsonUtils.removeIndices(indices, transactions);
            }
        }

        return transactions;
    }

    /**
     * The field label moves to the top label, the lower label is cleared, the details and summary
     * are hidden and the add button is shown.
     */
    private void showEmptyState() {

        detailSection.setVisibility(View.GONE);
        customerName.setText("");
        addButton.setVisibility(View.VISIBLE);

        topLabel.setText(fieldData.optString("lbl"));
        labelView.setText("");

        summarySection.setVisibility(View.GONE);
    }

    /**
     * Adds a single transaction row bound to the whole data object when it has invoice.images, and
     * returns without changes otherwise.
     */
    private void bindInvoiceImages(JSONObject data) {

        if (data.optJSONObject("invoice") == null || data.optJSONObject("invoice").optJSONArray("images") == null) {
            return;
        }

        transactionHolder.setVisibility(View.VISIBLE);

        View view = LayoutInflater
                .from(host.getContext())
                .inflate(R.layout.inventory_field_transaction, null, false);

        InventoryTransactionView holder = new InventoryTransactionView(view, activity);

        holder.bind(data);

        transactionHolder.addView(view);
    }

    /**
     * Row taps open the existing inventory and taps on the pending-transaction section open it as
     * new. The close button removes the first "new" transaction from the stored value and then
     * refreshes the whole list so bindData redraws the row.
     */
    private void setClickListeners(JSONObject data) {

        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                openInventory(data, false);
            }
        });

        newTransactionSection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openInventory(data, true);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Reads the stored value at tap time rather than the data captured at bind time,
                // so it acts on the latest transactions.
                JSONObject storedData = activity.getFieldValues()
                        .optJSONObject(fieldData.optString("_id"));

                JsonUtils.put(
                        storedData,
                        "transactions",
               findNewTransactions(activity.getFieldValues().optJSONObject(fieldData.optString("_id")))
                );

                host.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the pending transaction's total formatted as an amount (0 when missing) and its
     * quantity as raw text ("0" when missing).
     */
    private void bindNewTransaction(JSONObject transaction, JSONObject parentData) {

        newTransactionSection.setVisibility(View.VISIBLE);

        double total = transaction.optDouble("total", 0);

        newTotalAmount.setText(
                JsonUtils.formatAmount(host.getContext(), total)
        );

        newTotalQuantity.setText(
                transaction.optString("quantity", "0")
        );

        newTransactionSection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDraftInventory(false);
            }
        });
    }

    /**
     * Old tax rows are cleared first because recycled rows keep their children. One name/amount
     * row is then added per object in tax.components, skipping non-object entries; a missing tax
     * or components leaves the section empty.
     */
    private void bindTaxes(JSONObject data) {

        taxSection.removeAllViews();

        JSONObject taxData = data.optJSONObject("tax");

        if (taxData == null) {
            return;
        }

        JSONArray components = taxData.optJSONArray("components");

        if (components == null) {
            return;
        }

        for (int i = 0; i < components.length(); i++) {

            JSONObject item = components.optJSONObject(i);

            if (item == null) {
                continue;
            }

            View view = LayoutInflater
                    .from(host.getContext())
                    .inflate(R.layout.tax_summary, null, false);

            TextView lbl = view.findViewById(R.id.lbl);
            TextView val = view.findViewById(R.id.val);

            lbl.setText(item.optString("name"));

            val.setText(
                    JsonUtils.formatAmount(
                            host.getContext(),
                            item.optDouble("tax", 0)
                    )
            );

            taxSection.addView(view);
        }
    }

    /**
     * Splits transactions by mode: each "new" entry goes to the pending section through
     * bindNewTransaction, and every other entry gets its own row in transactionHolder. Example:
     * [saved, new, saved] yields two rows and one pending section; with several "new" entries the
     * last one bound is what the pending section shows.
     */
    private void bindTransactions(JSONObject data) {

        JSONArray transactions = data.optJSONArray("transactions");

        newTransactionSection.setVisibility(View.GONE);

        if (transactions == null || transactions.length() <= 0) {

            transactionHolder.setVisibility(View.GONE);
            return;
        }

        JSONArray visibleTransactions = new JSONArray();

        for (int i = 0; i < transactions.length(); i++) {

            JSONObject item = transactions.optJSONObject(i);

            String mode = item.optString("mode");

            if (!mode.equals("new")) {

                visibleTransactions.put(transactions.optJSONObject(i));
                continue;
            }

            bindNewTransaction(transactions.optJSONObject(i), data);
        }

        // When every entry is "new", no rows are added and the holder's visibility is left as it
        // was.
        if (visibleTransactions.length() <= 0) {
            return;
        }

        transactionHolder.setVisibility(View.VISIBLE);

        for (int i = 0; i < visibleTransactions.length(); i++) {

            View view = LayoutInflater
                    .from(host.getContext())
                    .inflate(R.layout.inventory_field_transaction, null, false);

            InventoryTransactionView holder = new InventoryTransactionView(view, activity);

            holder.bind(visibleTransactions.optJSONObject(i));

            transactionHolder.addView(view);
        }
    }

    /**
     * Resets both transaction areas before rebinding, so a recycled row drops the rows and pending
     * section of its previous item; invoice rows are added before transaction rows.
     */
    private void bindTransactionSections(JSONObject data) {

        transactionHolder.removeAllViews();
        newTransactionSection.setVisibility(View.GONE);

        if (data.optJSONObject("invoice") != null && data.optJSONObject("invoice").optJSONArray("images") != null) {
            bindInvoiceImages(data);
        }

        if (data.optJSONArray("transactions") != null && data.optJSONArray("transactions").length() > 0) {
            bindTransactions(data);
        }
    }

    /**
     * Fetched (dataFetchSub) fields are dimmed and their add button is made invisible, still
     * keeping its space; other fields get the normal background.
     */
    private void applyBackground(){

        if (fieldData.optBoolean("dataFetchSub")) {

            addButton.setVisibility(View.INVISIBLE);
            rootView.setBackgroundColor(dimmedBackgroundColor);

        } else{

            rootView.setBackgroundColor(normalBackgroundColor);
        }
    }

    /**
     * Stores the host and its activity, caches the row's views and presets the subtotal and
     * discount labels, which each read their lbl and val views inside their own section.
     */
    @Override
    public void setHost(RecordFormFragment host) {
        this.host = host;
        activity = (AppFieldDisplyActivity) host.getActivity();

        labelView = rootView.findViewById(R.id.lbl);
        topLabel = rootView.findViewById(R.id.topLbl);
        addButton = rootView.findViewById(R.id.addBtn);

        detailSection = rootView.findViewById(R.id.detailSection);
        customerName = rootView.findViewById(R.id.customerName);
        errorView = rootView.findViewById(R.id.errorMsg);
        totalQuantity = rootView.findViewById(R.id.totalQuantity);
        totalAmount = rootView.findViewById(R.id.totalAmount);
        subTotalSection = rootView.findViewById(R.id.subTotalSection);
        discountSection = rootView.findViewById(R.id.discountSection);
        taxSection = rootView.findViewById(R.id.taxSection);
        summarySection = rootView.findViewById(R.id.summarySection);
        transactionHolder = rootView.findViewById(R.id.transactionHolder);
        newTransactionSection = rootView.findViewById(R.id.newTransactionSection);
        newTotalQuantity = rootView.findViewById(R.id.newTotalQuantity);
        newTotalAmount = rootView.findViewById(R.id.newTotalAmount);
        transactionsContainer = rootView.findViewById(R.id.transactionsHolder);
        totalQuantityLabel = rootView.findViewById(R.id.totalQuantityLbl);
        totalAmountLabel = rootView.findViewById(R.id.totalAmountLbl);
        closeButton = rootView.findViewById(R.id.close);


            normalBackgroundColor = Color.parseColor("#ffffff");
            dimmedBackgroundColor = ContextCompat.getColor(host.getContext(), R.color.lightest_grey);


        customerName.setAutoHideView(rootView.findViewById(R.id.customerHolder));
        TextView subTotalLbl = subTotalSection.findViewById(R.id.lbl);

        subTotalLbl.setText(host.getString(R.string.subtotal));

        discountLabel = discountSection.findViewById(R.id.lbl);

        discountLabel.setText(host.getString(R.string.discount));
        subTotalValue = subTotalSection.findViewById(R.id.val);
        discountValue = discountSection.findViewById(R.id.val);
    }

    /**
     * Stores the field, then fills the row from resolved data or shows the empty state; background
     * and click listeners are set in both cases.
     */
    @Override
    public void bindData(JSONObject field, int adapterPosition) {
        this.fieldData = field;

         JSONObject data = resolveData(field);

        if (data == null) {

            showEmptyState();
        } else {

            bindFieldData(field);

            JSONObject toAddress = data.optJSONObject("toAddress");

            customerName.setText(
                    toAddress == null
                            ? ""
                            : toAddress.optString("customer_name")
            );

            totalQuantity.setText(data.optString("quantity"));

            totalAmount.setText(
                    JsonUtils.formatAmount(
                            host.getContext(),
                            data.optDouble("total", 0)
                    )
            );

            topLabel.setText(data.optString("orderName"));

            detailSection.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            summarySection.setVisibility(View.GONE);

            bindTaxes(data);

            // An empty or cart type shows the subtotal and discount summary with units and amount
            // labels. The po and orderForm types instead relabel the totals as requested and
            // balance units, showing quantity and remaining in the activity's number format. Other
            // types keep the raw quantity and formatted total set above.
            if (data.optString("type").equals("") || data.optString("type").equals("cart")) {

                summarySection.setVisibility(View.VISIBLE);

                subTotalValue.setText(
                        JsonUtils.formatAmount(
                                host.getContext(),
                                data.optDouble("subTotal", 0)
                        )
                );

                discountValue.setText(
                        JsonUtils.formatAmount(
                                host.getContext(),
                                data.optDouble("overallDiscount", 0)
                        )
                );

                // A nonzero percentage is appended in parentheses in double form, e.g. 10 adds
                // "(10.0)" after the discount text.
                if (data.optDouble("overallDiscountPercentage", 0) != 0) {

                    discountLabel.setText(
                            host.getString(R.string.discount)
                                    + "("
                                    + data.optDouble("overallDiscountPercentage", 0)
                                    + ")"
                    );
                } else {

                    discountLabel.setText(host.getString(R.string.discount));
                }

                totalQuantityLabel.setText(itemView.getContext().getString(R.string.units));
                totalAmountLabel.setText(itemView.getContext().getString(R.string.inventory_amount));

            } else if (data.optString("type").equals("po") || data.optString("type").equals("orderForm")) {

                totalQuantityLabel.setText(itemView.getContext().getString(R.string.requested_units));
                totalAmountLabel.setText(itemView.getContext().getString(R.string.balance_units));

                totalQuantity.setText(
                        FormatUtils.formatNumber(data.optDouble("quantity", 0), activity.getNumberFormat())
                );

                totalAmount.setText(
                        FormatUtils.formatNumber(data.optDouble("remaining", 0), activity.getNumberFormat())
                );
            }

            // A true cart flag hides the summary even for the empty or cart type.
            if (data.optBoolean("cart")) {

                summarySection.setVisibility(View.GONE);
            }

            bindTransactionSections(data);
        }

        applyBackground();
        setClickListeners(data);
    }

    /**
     * In read-only mode, a field from a different stage first has stage data resolved from the
     * nodes. The field is added only when its fetched value is non-null and not blank; it then
     * gets that value in data and dataFetchSub set, which resolveData and applyBackground use to
     * treat the row as fetched.
     */
    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String dataFetchSub, JSONObject stageData) {
        if (builder.isReadOnly()) {
            if (!field.optString("stage_id").equals(stageData.optString("stageId"))) {

                builder.dataFetcher.resolveStageData(field, stageData.optJSONObject("nodes"));
            }
        }

        Object value = builder.getPage().resolveDataFetch(field, builder, stageData);

        if (value != null && !value.toString().trim().equals("")) {

            JsonUtils.put(field, "data", value);
            JsonUtils.put(field, "dataFetchSub", true);
            items.add(field);
        }
    }

    /**
     * Only the dataFetchSub sub-type gets its fetched value attached, even when that value is
     * null; any other field is added unchanged.
     */
    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> items, JSONObject field, String dataFetchSub, JSONObject stageData) {

        if (dataFetchSub.equals("dataFetchSub")) {
            if (builder.isReadOnly()) {
                if (!field.optString("stage_id").equals(stageData.optString("stageId"))) {

                    builder.dataFetcher.resolveStageData(field, stageData.optJSONObject("nodes"));
                }
            }

            JsonUtils.put(field, "data", builder.getPage().resolveDataFetch(field, builder, stageData));

            items.add(field);
        } else {

            items.add(field);
        }
    }

    /**
     * Inventory fields add nothing for repeating sections.
     */
    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> addedElements, JSONObject field, String type, JSONObject stageData) {
    }

    @Override
    public void onDone() {

    }
}
