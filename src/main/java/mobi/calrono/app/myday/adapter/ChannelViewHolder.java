/*
 * Lists the suggested channels of a channel_suggestion card under its title, one row each.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayChannelModel;

import org.json.JSONObject;

/**
 * The channel suggestions card: one line per suggested channel.
 */
public class ChannelViewHolder extends MyDayViewHolder {
    public ChannelViewHolder(View itemView, JSONObject userInfo, CalronoMyDayFragment fragment) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayChannelModel card = (MyDayChannelModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.results != null) {
            for (JsonObject item : card.results) {
                // Uses "name", else "title", else an empty row, e.g. {"name":"","title":"x"} gives
                // "x". A null results list gives no rows.
                lines.add(text(item, "name", "title"));
            }
        }
        setRows(lines);
    }
}
