/*
 * Holds the four text views of one transaction row, looked up once in the constructor. bind can
 * then fill them again for each transaction. Missing keys show as blank text, and a missing total
 * shows as 0.
 */
package mobi.calrono.app.inventory;

import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.FormatUtils;
import mobi.calrono.appsv2.AppReportActivity;

import org.json.JSONObject;

/**
 * One transaction of an inventory field shown under the field: its name (or type), date, total
 * in the app's amount format, and status.
 */
public class InventoryTransactionView {
    private final AppReportActivity activity;
    private final TextView nameView;
    private final TextView dateView;
    private final TextView totalView;
    private final TextView statusView;

    public InventoryTransactionView(View view, AppReportActivity activity) {
        this.activity = activity;
        nameView = view.findViewById(R.id.transactionName);
        dateView = view.findViewById(R.id.transactionDate);
        totalView = view.findViewById(R.id.transactionTotal);
        statusView = view.findViewById(R.id.transactionStatus);
    }

    public void bind(JSONObject transaction) {
        // A transaction without a "name" key shows its "type" instead.
        nameView.setText(transaction.optString("name", transaction.optString("type")));
        dateView.setText(transaction.optString("createdAt"));
        // The total is formatted with the activity's own number format, so it matches the app's
        // amount format.
        totalView.setText(FormatUtils.formatNumber(transaction.optDouble("total", 0), activity.getNumberFormat()));
        statusView.setText(transaction.optString("status"));
    }
}
