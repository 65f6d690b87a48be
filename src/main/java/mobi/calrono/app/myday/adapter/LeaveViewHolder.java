/*
 * Lists the leave requests of a leave card from the org.json leaves array, which the factory fills
 * from "results".
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayLeaveModel;

/**
 * The leave card: one line per leave request with its dates and status.
 */
public class LeaveViewHolder extends MyDayViewHolder {
    public LeaveViewHolder(View itemView, JSONObject userInfo, CalronoMyDayFragment fragment) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayLeaveModel card = (MyDayLeaveModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.leaves != null) {
            for (int i = 0; i < card.leaves.length(); i++) {
                JSONObject leave = card.leaves.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (leave == null) continue;
                String dates = leave.optString("from_date");
                // A range is shown only when to_date is set and differs from from_date. From "x"
                // to "y" gives "x - y", while a to_date equal to "x" or empty gives just "x".
                if (!leave.optString("to_date").equals("") && !leave.optString("to_date").equals(dates)) {
                    dates = dates + " - " + leave.optString("to_date");
                }
                // The leave type falls back to "name", and the three parts are joined by two
                // spaces.
                lines.add(leave.optString("leave_type", leave.optString("name")) + "  " + dates + "  " + leave.optString("status"));
            }
        }
        setRows(lines);
    }
}
