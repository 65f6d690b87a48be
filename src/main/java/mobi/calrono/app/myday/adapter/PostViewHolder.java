/*
 * Binds the recent posts card: its name is the title, and each post in results gives one row of
 * text. A null results list gives no rows.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayPostModel;

import org.json.JSONObject;

/**
 * The recent posts card: one line per post.
 */
public class PostViewHolder extends MyDayViewHolder {
    public PostViewHolder(View itemView, CalronoMyDayFragment fragment, JSONObject userInfo) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayPostModel card = (MyDayPostModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.results != null) {
            for (JsonObject item : card.results) {
                // The keys "text", "title" and "name" go to text in this order, the same call
                // shape the polls card uses with its own keys.
                lines.add(text(item, "text", "title", "name"));
            }
        }
        setRows(lines);
    }
}
