/*
 * Binds the polls card: its name is the title, and each open poll in results gives one row of
 * text. A null results list gives no rows.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayPollModel;

import org.json.JSONObject;

/**
 * The polls card: one line per open poll.
 */
public class PollViewHolder extends MyDayViewHolder {
    public PollViewHolder(View itemView, CalronoMyDayFragment fragment, JSONObject userInfo) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayPollModel card = (MyDayPollModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.results != null) {
            for (JsonObject item : card.results) {
                // Three keys are handed to text in this order, and which value is shown is decided
                // there.
                lines.add(text(item, "question", "text", "title"));
            }
        }
        setRows(lines);
    }
}
