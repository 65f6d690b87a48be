/*
 * Lists the names from a birthday or celebration card's results under its title, one row per
 * person.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayBirthdayModel;

import org.json.JSONObject;

/**
 * The birthdays and celebrations card: one line per person celebrating.
 */
public class BirthdayViewHolder extends MyDayViewHolder {
    public BirthdayViewHolder(View itemView, JSONObject userInfo) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayBirthdayModel card = (MyDayBirthdayModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        // A null results list gives no rows. An entry without a non-empty "name" still adds a
        // blank row, since text returns "".
        if (card.results != null) {
            for (JsonObject item : card.results) {
                lines.add(text(item, "name"));
            }
        }
        setRows(lines);
    }
}
