package mobi.calrono.app.myday.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;

/**
 * One My Day card. A card shows its title in cardTitle and one line per entry in cardItems; the
 * cards that have neither simply bind nothing there.
 */
public abstract class MyDayViewHolder extends RecyclerView.ViewHolder {

    public MyDayViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(MyDayBaseModel model);

    protected void setTitle(CharSequence title) {
        TextView titleView = itemView.findViewById(R.id.cardTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Replaces the lines of the card with one row per text, and returns the rows so a card can
     * make them clickable.
     */
    protected View[] setRows(List<? extends CharSequence> lines) {
        ViewGroup rows = itemView.findViewById(R.id.cardItems);
        View[] views = new View[lines.size()];
        if (rows == null) {
            return views;
        }
        rows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (int i = 0; i < lines.size(); i++) {
            TextView row = (TextView) inflater.inflate(R.layout.myday_card_row, rows, false);
            row.setText(lines.get(i));
            rows.addView(row);
            views[i] = row;
        }
        return views;
    }

    /**
     * The first non-empty text among the keys, "" when none.
     */
    protected static String text(JsonObject item, String... keys) {
        for (String key : keys) {
            JsonElement value = item == null ? null : item.get(key);
            if (value != null && value.isJsonPrimitive() && !value.getAsString().equals("")) {
                return value.getAsString();
            }
        }
        return "";
    }
}
