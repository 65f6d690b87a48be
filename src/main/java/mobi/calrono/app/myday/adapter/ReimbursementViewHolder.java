package mobi.calrono.app.myday.adapter;

import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayReimbursementModel;

/**
 * The reimbursement card: one line per claim with its amount and status.
 */
public class ReimbursementViewHolder extends MyDayViewHolder {
    public ReimbursementViewHolder(View itemView, JSONObject userInfo, CalronoMyDayFragment fragment) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayReimbursementModel card = (MyDayReimbursementModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.reports != null) {
            for (int i = 0; i < card.reports.length(); i++) {
                JSONObject report = card.reports.optJSONObject(i);
                if (report == null) continue;
                lines.add(report.optString("name", report.optString("title")) + "  "
                        + report.optString("amount") + "  " + report.optString("status"));
            }
        }
        setRows(lines);
    }
}
