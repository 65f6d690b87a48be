/*
 * Binds the team updates card: each entry of teamUpdates gives a row with its name and count, and
 * tapping a row opens MydayOnLeaveDetails for that group. Lines and listeners both index
 * teamUpdates directly, so row i is always entry i.
 */
package mobi.calrono.app.myday.adapter;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.MydayOnLeaveDetails;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MydayTeamUpdatesModel;

/**
 * The team updates card: one line per group (such as the members on leave today) with its count.
 * Tapping a group lists its members.
 */
public class TeamUpdateViewHolder extends MyDayViewHolder {
    public TeamUpdateViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        final MydayTeamUpdatesModel card = (MydayTeamUpdatesModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        int count = card.teamUpdates == null ? 0 : card.teamUpdates.length();
        for (int i = 0; i < count; i++) {
            JSONObject update = card.teamUpdates.optJSONObject(i);
            // A non-object entry still gets an empty row so the indexes stay aligned. For example,
            // name "On leave" with count 3 gives "On leave  3".
            lines.add(update == null ? "" : update.optString("name") + "  " + update.optString("count"));
        }
        View[] rows = setRows(lines);
        for (int i = 0; i < rows.length; i++) {
            final JSONObject update = card.teamUpdates.optJSONObject(i);
            // Empty rows from non-object entries get no listener.
            if (update == null) continue;
            rows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), MydayOnLeaveDetails.class);
                    // The group's _id, type and name are passed as the extras _id, type and title.
                    intent.putExtra("_id", update.optString("_id"));
                    intent.putExtra("type", update.optString("type"));
                    intent.putExtra("title", update.optString("name"));
                    v.getContext().startActivity(intent);
                }
            });
        }
    }
}
