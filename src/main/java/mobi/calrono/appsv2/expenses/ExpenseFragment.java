/*
 * Builds its view in code: a padded vertical list inside a ScrollView, filled through addRow with
 * a bold label above each value. Expense rows come first. Then, when the failed trips flag is set,
 * one row is added per invalid trip of each card.
 */
package mobi.calrono.appsv2.expenses;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Iterator;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.FieldValueResolver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a travel reimbursement claim read only: its expense data ("expense_item_data") field by
 * field, and, when opened for failed trips, the trips its cards could not claim
 * ("invalid_trips" of each card error).
 */
public class ExpenseFragment extends Fragment {

    private void addRow(LinearLayout list, String label, String value) {
        TextView labelView = new TextView(list.getContext());
        labelView.setText(label);
        labelView.setTypeface(null, Typeface.BOLD);
        // The top padding separates each label from the value row above it.
        labelView.setPadding(0, 16, 0, 0);
        TextView valueView = new TextView(list.getContext());
        valueView.setText(value);
        list.addView(labelView);
        list.addView(valueView);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(32, 16, 32, 16);
        scrollView.addView(list);

        // Missing arguments act as an empty Bundle, so neither section adds rows.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        JSONObject data = JsonUtils.parseObject(args.getString("expense_item_data"));
        // When parsing gives null, no expense rows are added.
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Rows follow the JSONObject's key order and use the raw key as their label.
                String value = FieldValueResolver.displayText(data.opt(key));
                // Values that are empty or only whitespace get no row.
                if (!value.trim().equals("")) addRow(list, key, value);
            }
        }
        // getBoolean is false when the flag is absent.
        if (args.getBoolean("failed_trips_view")) {
            JSONObject travel = JsonUtils.parseObject(args.getString("travelReimbursement"));
            JSONObject errors = travel != null ? travel.optJSONObject("card_errors") : null;
            if (errors != null) {
                Iterator<String> cards = errors.keys();
                while (cards.hasNext()) {
                    JSONArray trips = errors.optJSONObject(cards.next()).optJSONArray("invalid_trips");
                    // A card with no invalid_trips array adds no rows, and each trip gets the same
                    // forms_trip label.
                    for (int i = 0; trips != null && i < trips.length(); i++) {
                        addRow(list, getString(R.string.forms_trip), FieldValueResolver.displayText(trips.opt(i)));
                    }
                }
            }
        }
        return scrollView;
    }
}
