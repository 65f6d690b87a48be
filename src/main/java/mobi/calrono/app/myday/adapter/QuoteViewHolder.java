/*
 * Binds the quote of the day card from the first entry of results: one row for its text and, when
 * there is an author, a second row with a leading dash.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayQuoteModel;

/**
 * The quote of the day: the first quote's text, then its author.
 */
public class QuoteViewHolder extends MyDayViewHolder {
    public QuoteViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayQuoteModel card = (MyDayQuoteModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.results != null && card.results.size() > 0) {
            JsonObject quote = card.results.get(0);
            lines.add(text(quote, "text"));
            String by = text(quote, "by");
            // by is compared with equals, so text must return non-null here. For example, by
            // "Anon" adds "- Anon", and an empty by adds nothing.
            if (!by.equals("")) {
                lines.add("- " + by);
            }
        }
        setRows(lines);
    }
}
