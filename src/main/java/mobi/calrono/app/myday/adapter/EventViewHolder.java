/*
 * Lists an event card's events by name under its title.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayEventModel;

/**
 * The events card: one line per upcoming event.
 */
public class EventViewHolder extends MyDayViewHolder {
    public EventViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayEventModel card = (MyDayEventModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.results != null) {
            for (JsonObject item : card.results) {
                // Uses the name, else the title, else a blank row. A null results list gives no
                // rows.
                lines.add(text(item, "name", "title"));
            }
        }
        setRows(lines);
    }
}
