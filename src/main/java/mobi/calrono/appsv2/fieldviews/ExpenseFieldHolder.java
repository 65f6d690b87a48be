/*
 * Renders an expense field as a list of cards, with a card count, a total amount, and an add
 * button that hands the field JSON to the activity's add-expense screen. Collection loads the
 * linked pages into the activity's linkedPages map, and the first sum field of each page into its
 * sumFields map. updateTotals later reads sumFields to add each card's sum-field value to the
 * total. Display collection also stores, as "selectedIds", the ids of trips from automatic trip
 * cards in every stored expense record of the account. refreshView chooses between two modes. View
 * mode shows the stored total unless the status is "Failed". Edit mode toggles the empty message
 * and recomputes the total into the form values.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.FormatUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpenseFieldHolder extends FieldViewHolder {
    private LinearLayout addExpenseLayout;
    private RecyclerView cardsRecycler;
    private TextView totalAmountView, totalExpenseView, totalCardsView, emptyLabel1, emptyLabel2;
    private LinearLayout infoListView, emptyListLayout;
    private ImageView fabButton;
    /**
     * Card list adapter tied to this holder and the host, given the field's card array on each
     * refreshView.
     */
    private ExpenseAdapter cardAdapter;
    private Handler handler;

    public ExpenseFieldHolder(View itemView) {
        super(itemView);
    }

    /**
     * Scans the stored expense records for the account, reading each record's card array under
     * cardFieldId. For every card with travel_type "trip" and sub_type "automatic", it appends
     * each trip's _id. With no records, the result is an empty array.
     */
    private JSONArray collectAutomaticTripIds(AppReportActivity activity, String cardFieldId) {
        JSONArray tripIds = new JSONArray();
        JSONArray expenseCards = AppDatabase.getInstance(activity).getExpenseRecords(activity.getAccountId());

        if (expenseCards != null && expenseCards.length() > 0) {
            for (int i = 0; i < expenseCards.length(); i++) {
                JSONObject expense = expenseCards.optJSONObject(i);
                JSONArray cards = expense.optJSONArray(cardFieldId);

                if (cards != null && cards.length() > 0) {
                    for (int j = 0; j < cards.length(); j++) {
                        JSONObject card = cards.optJSONObject(j);
                        if (card.optString("travel_type").equals("trip") && card.optString("sub_type").equals("automatic")) {
                            JSONArray trips = card.optJSONArray("trips");
                            for (int k = 0; k < trips.length(); k++) {
                                JSONObject trip = trips.optJSONObject(k);
                                tripIds.put(trip.optString("_id"));
                            }
                        }
                    }
                }
            }
        }
        return tripIds;
    }

    /**
     * Builds two insertion-ordered maps keyed by linked page _id: one holds the pages, the other
     * holds the sum field of each page that has one.
     */
    private void loadLinkedPages(AppReportActivity activity, JSONObject linkedField) {
        LinkedHashMap<String, JSONObject> linkedPages = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> sumFields = new LinkedHashMap<>();
        JSONArray pages = activity.getLinkedPageFields(linkedField.optString("appid"), linkedField.optString("linked_page"));
        if (pages != null && pages.length() > 0) {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.optJSONObject(i);
                linkedPages.put(page.optString("_id"), page);
                JSONObject sumField = findSumField(activity, page);
                if (sumField != null) {
                    sumFields.put(page.optString("_id"), sumField);
                }
            }
            // The activity's maps are replaced only when at least one page was returned; otherwise
            // the previous maps stay in place.
            activity.linkedPages = linkedPages;
            activity.sumFields = sumFields;
        }
    }

    /**
     * Returns the first field on the page's linked page flagged "sum_field", or null if there is
     * none.
     */
    private JSONObject findSumField(AppReportActivity activity, JSONObject page) {
        JSONArray fields = activity.getLinkedPageFields(page.optString("appid"), page.optString("linked_page"));
        if (fields != null && fields.length() > 0) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field.optBoolean("sum_field", false)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Builds a grey background with 2 dp rounded corners and a 1 dp darker stroke. Below API 16 it
     * is set with the older setBackgroundDrawable call.
     */
    private void setupFabBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(JsonUtils.dpToPx(2, activity));
        shape.setColor(ContextCompat.getColor(host.getContext(), R.color.pale_grey));
        shape.setStroke(JsonUtils.dpToPx(1, activity), ContextCompat.getColor(host.getContext(), R.color.solid_grey));
        if (Build.VERSION.SDK_INT < 16) {
            fabButton.setBackgroundDrawable(shape);
        } else {
            fabButton.setBackground(shape);
        }
    }

    /**
     * Counts the cards and sums their amounts, stores the formatted total in the form values, and
     * shows it with the field's unit.
     */
    private void updateTotals(JSONArray data) {
        int cardCount = 0;
        double totalAmount = 0.0;
        
        if (data != null && data.length() > 0) {
            // The card count is the array length; a null or empty array gives "Cards: 0" and a
            // total of 0.
            cardCount = data.length();
            for (int i = 0; i < data.length(); i++) {
                JSONObject record = data.optJSONObject(i);
                String recordId = record.optString("type_id");
                
                // Automatic trip cards contribute their own "total_amount".
                if (record.optString("travel_type").equals("trip") && record.optString("sub_type", "").equals("automatic")) {
                    totalAmount += record.optDouble("total_amount");
                }
                
                // Cards also add the value of their type's sum field. For example, type_id "p1"
                // mapped to sum field "amt" makes {"type_id":"p1","amt":25} add 25. A card can
                // contribute through both rules.
                if (activity.sumFields.size() > 0) {
                    JSONObject page = activity.sumFields.get(recordId);
                    if (page != null) {
                        String fieldId = page.optString("_id");
                        if (record.has(fieldId)) {
                            totalAmount += record.optDouble(fieldId);
                        }
                    }
                }
            }
        }
        
        totalCardsView.setText("Cards: " + cardCount);
        String formattedAmount = AppUtils.formatAmount(totalAmount);
        // The view-mode branch of refreshView reads this stored "total_amount" back instead of
        // recomputing it.
        JsonUtils.put(activity.getFormValues(), "total_amount", formattedAmount);
        
        // A blank amount is passed through as is; otherwise it is parsed and reformatted with the
        // activity's amount format before the unit is appended.
        String singleLineAmount = JsonUtils.formatWithUnit(formattedAmount != null && !formattedAmount.trim().equals("")
                ? FormatUtils.formatNumber(Double.valueOf(Double.parseDouble(formattedAmount)), activity.amountFormat) : formattedAmount,
                fieldData.optJSONObject("unit"));
        totalExpenseView.setText(singleLineAmount);
    }

    @Override
    public void setHost(RecordFormFragment host) {
        // Stores the host and activity, looks up the views, styles the add button and attaches the
        // card adapter to a vertical list.
        handler = new Handler();
        this.host = host;
        activity = (AppFieldDisplyActivity) host.getActivity();
        
        addExpenseLayout = rootView.findViewById(R.id.ll_add_expense);
        infoListView = rootView.findViewById(R.id.info_listview);
        totalAmountView = rootView.findViewById(R.id.total_amount);
        totalExpenseView = rootView.findViewById(R.id.total_expense);
        totalCardsView = rootView.findViewById(R.id.total_cards);
        emptyListLayout = rootView.findViewById(R.id.empty_list_msg);
        emptyLabel1 = rootView.findViewById(R.id.empty_label1);
        emptyLabel2 = rootView.findViewById(R.id.empty_label2);
        
        fabButton = rootView.findViewById(R.id.fab_btn);
        setupFabBackground();
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen receives the whole field JSON under "travelReimbursement".
                Bundle args = new Bundle();
                args.putString("travelReimbursement", ExpenseFieldHolder.this.fieldData.toString());
                ExpenseFieldHolder.this.activity.openAddExpense(args, host);
            }
        });
        
        cardsRecycler = rootView.findViewById(R.id.rv_expense_card);
        cardAdapter = new ExpenseAdapter(activity, this, host);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext());
        cardsRecycler.setLayoutManager(layoutManager);
        cardsRecycler.setItemAnimator(new DefaultItemAnimator());
        cardsRecycler.setAdapter(cardAdapter);
        
        applyTheme();
    }

    @Override
    public void bindData(JSONObject fieldData, int position) {
        // Assigns the field data directly rather than through bindFieldData, then redraws from the
        // form values.
        this.fieldData = fieldData;
        refreshView();
    }

    public void refreshView() {
        // The cards are the array stored under the field id; it may be null when no cards exist.
        JSONArray data = activity.getFormValues().optJSONArray(fieldData.optString("_id"));
        
        // View mode is set on the field by collectEditable. It shows the list and hides both the
        // add button and the empty message.
        if (fieldData.optBoolean("viewMode")) {
            addExpenseLayout.setVisibility(View.VISIBLE);
            cardsRecycler.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fab_btn).setVisibility(View.GONE);
            emptyListLayout.setVisibility(View.GONE);
            
            // For a "Failed" status the total is recomputed from the cards; otherwise the stored
            // total is shown.
            if (activity.getFormValues().optString("status").equals("Failed")) {
                updateTotals(data);
            } else {
                String amount = activity.getFormValues().optString("total_amount");
                String singleLineAmount = JsonUtils.formatWithUnit(amount != null && !amount.trim().equals("")
                        ? FormatUtils.formatNumber(Double.valueOf(Double.parseDouble(amount)), activity.amountFormat) : amount,
                        fieldData.optJSONObject("unit"));
                totalExpenseView.setText(singleLineAmount);
                
                int cardCount = 0;
                if (data != null && data.length() > 0) {
                    cardCount = data.length();
                }
                totalCardsView.setText("Cards: " + cardCount);
            }
        } else {
            // In edit mode the empty message and the list are shown one at a time, depending on
            // whether any cards exist.
            if (data != null && data.length() > 0) {
                emptyListLayout.setVisibility(View.GONE);
                cardsRecycler.setVisibility(View.VISIBLE);
            } else {
                emptyListLayout.setVisibility(View.VISIBLE);
                cardsRecycler.setVisibility(View.GONE);
            }
            updateTotals(data);
        }
        
        // The adapter receives the card array even when it is null.
        cardAdapter.setItems(data, fieldData);
        
        // The empty-list label turns red while the field carries an "errorMessage".
        int labelColor = fieldData.has("errorMessage") ? 
            ContextCompat.getColor(this.activity.getApplicationContext(), R.color.reddish) : 
            ContextCompat.getColor(this.activity.getApplicationContext(), R.color.def_text_color);
        
        emptyLabel1.setTextColor(labelColor);
    }

    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject value) {
        // Sets viewMode on the field object itself rather than a copy, so refreshView later takes
        // the view-mode branch.
        JsonUtils.put(field, "viewMode", Boolean.valueOf(true));
        accumulator.add(field);
        AppReportActivity page = builder.getPage();
        loadLinkedPages(page, field);
    }

    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject parent) {
        AppReportActivity page = builder.getPage();
        loadLinkedPages(page, field);
        // Attaches the automatic trip ids after loading the linked pages; the field itself, not a
        // copy, is added.
        JsonUtils.put(field, "selectedIds", collectAutomaticTripIds(page, field.optString("_id")));
        accumulator.add(field);
    }

    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject value) {
    }

    @Override
    public void onDone() {
    }
}
