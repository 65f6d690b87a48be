/*
 * Binds the reimbursement card: each claim object in reports gives a row, and each row opens its
 * own claim. bind keeps a list of claim objects in step with the lines, so the click loop can
 * match a row to its claim by index. Taps start the activity through the stored fragment, so the
 * result returns there.
 */
package mobi.calrono.app.myday.adapter;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayReimbursementModel;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

/**
 * The reimbursement card: one line per claim with its amount and status. Tapping one opens the
 * claim as a notification would, in the claims manager's view that approves or rejects it, for My
 * Day to take the status it is given (request code 85).
 */
public class ReimbursementViewHolder extends MyDayViewHolder {
    private final CalronoMyDayFragment fragment;

    public ReimbursementViewHolder(View itemView, JSONObject userInfo, CalronoMyDayFragment fragment) {
        super(itemView);
        this.fragment = fragment;
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayReimbursementModel card = (MyDayReimbursementModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        final List<JSONObject> reports = new ArrayList<>();
        if (card.reports != null) {
            for (int i = 0; i < card.reports.length(); i++) {
                JSONObject report = card.reports.optJSONObject(i);
                // A non-object entry is skipped for both lists at once, so line i and claim i
                // always describe the same claim.
                if (report == null) continue;
                reports.add(report);
                // optString uses "title" only when "name" is missing. For example, title "Taxi",
                // amount 120 and status Pending give "Taxi  120  Pending".
                lines.add(report.optString("name", report.optString("title")) + "  "
                        + report.optString("amount") + "  " + report.optString("status"));
            }
        }
        View[] rows = setRows(lines);
        // This relies on setRows returning one row per line, in order, since reports.get(i) is
        // read by row index.
        for (int i = 0; i < rows.length; i++) {
            final JSONObject report = reports.get(i);
            rows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The copy is built from the claim's text and not from the claim itself, so
                    // adding accountId leaves the bound claim unchanged.
                    JSONObject notification = JsonUtils.copyJson(report.toString());
                    JsonUtils.putValue(notification, "accountId", DialogUtils.getAccountId(v.getContext()));
                    Intent intent = new Intent(v.getContext(), AppFieldDisplyActivity.class);
                    intent.putExtra("notification", true);
                    intent.putExtra("notification_data", notification.toString());
                    intent.putExtra("claimsManagerView", true);
                    // Because it starts from the fragment, the result reaches the fragment's
                    // onActivityResult under request code 85.
                    fragment.startActivityForResult(intent, 85);
                }
            });
        }
    }
}
