/*
 * Binds the new members card: the card's name becomes the title, and each joined member in results
 * becomes one row holding that entry's "name" value, read through text.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayNewUserModel;

import org.json.JSONObject;

/**
 * The new members card: one line per member who joined.
 */
public class NewMemberViewHolder extends MyDayViewHolder {
    public NewMemberViewHolder(View itemView, JSONObject userInfo) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayNewUserModel card = (MyDayNewUserModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        // When results is null, setRows is still called with an empty list, so the card shows no
        // member rows.
        if (card.results != null) {
            for (JsonObject item : card.results) {
                lines.add(text(item, "name"));
            }
        }
        setRows(lines);
    }
}
