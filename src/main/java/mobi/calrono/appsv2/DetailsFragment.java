/*
 * Builds a read-only list of label and value pairs, in code, for one record, without a
 * RecyclerView. It asks the hosting AppReportActivity for the field definitions of the "app_code"
 * argument and for the record's values. Each field's value is found by its "_id" and turned to
 * text by FieldValueResolver.displayText, and blank results are skipped. Each kept field adds a
 * bold label view and a value view to a vertical LinearLayout inside a ScrollView.
 */
package mobi.calrono.appsv2;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Details tab of a customer or contact: each field of the record's page with the value the
 * record holds for it, read only. Fields without a value are left out.
 */
public class DetailsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment must be hosted by an AppReportActivity, since the fields and values come
        // from it.
        AppReportActivity host = (AppReportActivity) getActivity();
        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so this spacing does not scale with screen density.
        list.setPadding(32, 16, 32, 16);
        scrollView.addView(list);

        // Without arguments, or without "app_code", null is passed on to getAppFields.
        String appCode = getArguments() != null ? getArguments().getString("app_code") : null;
        JSONArray fields = host.getAppFields(appCode);
        // With no record values every lookup misses, so every field is skipped.
        JSONObject values = host.getRecordValues() != null ? host.getRecordValues() : new JSONObject();
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) continue;
            String value = FieldValueResolver.displayText(values.opt(field.optString("_id")));
            // Whitespace-only values count as blank and are skipped too.
            if (value.trim().equals("")) continue;
            TextView label = new TextView(inflater.getContext());
            // Uses "lbl" when present, otherwise "name", otherwise an empty label.
            label.setText(field.optString("lbl", field.optString("name")));
            label.setTypeface(null, Typeface.BOLD);
            label.setPadding(0, 16, 0, 0);
            TextView text = new TextView(inflater.getContext());
            text.setText(value);
            list.addView(label);
            list.addView(text);
        }
        return scrollView;
    }
}
