/*
 * Lists the mails of an email_inbox card under its title, one row each.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayEmailModel;

import org.json.JSONObject;

/**
 * The email inbox card: one line per recent mail.
 */
public class EmailViewHolder extends MyDayViewHolder {
    public EmailViewHolder(View itemView, CalronoMyDayFragment fragment, JSONObject userInfo) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayEmailModel card = (MyDayEmailModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.results != null) {
            for (JsonObject item : card.results) {
                // Shows the subject, or the snippet when the subject is missing or empty, e.g.
                // {"subject":"","snippet":"hi"} gives "hi".
                lines.add(text(item, "subject", "snippet"));
            }
        }
        setRows(lines);
    }
}
