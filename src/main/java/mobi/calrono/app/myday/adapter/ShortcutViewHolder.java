package mobi.calrono.app.myday.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.ShortcutModel;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

/**
 * The shortcuts card: one line per app of the account; tapping one opens that app.
 */
public class ShortcutViewHolder extends MyDayViewHolder {
    public ShortcutViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        final ShortcutModel card = (ShortcutModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.apps != null) {
            for (JSONObject app : card.apps) {
                lines.add(app.optString("appname"));
            }
        }
        View[] rows = setRows(lines);
        for (int i = 0; i < rows.length; i++) {
            final JSONObject app = card.apps.get(i);
            rows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, AppFieldDisplyActivity.class);
                    intent.putExtra("appId", app.optString("_id"));
                    intent.putExtra("customApp", true);
                    intent.putExtra("app_name", app.optString("appname"));
                    context.startActivity(intent);
                }
            });
        }
    }
}
