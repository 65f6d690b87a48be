/*
 * Lists a dashboard card's widget names under its title, one row per entry of results.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayDashBoardModel;

/**
 * The dashboard card: one line per widget.
 */
public class DashboardViewHolder extends MyDayViewHolder {
    public DashboardViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayDashBoardModel card = (MyDayDashBoardModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.results != null) {
            for (JsonObject item : card.results) {
                // Falls back to "title" when "name" is missing or empty. Entries with neither show
                // as blank rows.
                lines.add(text(item, "name", "title"));
            }
        }
        setRows(lines);
    }
}
