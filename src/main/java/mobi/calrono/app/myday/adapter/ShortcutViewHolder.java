/*
 * Binds the shortcuts card: each app in apps gives a row named by its "appname", and tapping a row
 * opens that app. Tapping the card title shows all of the card's apps in an
 * AppsBottomSheetFragment. Both kinds of listener are set anew on every bind and read the card
 * captured at that bind.
 */
package mobi.calrono.app.myday.adapter;

import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.landing.AppListAdapter;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.AppsBottomSheetFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.ShortcutModel;

/**
 * The shortcuts card: one line per app of the account; tapping one opens that app, tapping the
 * card's name shows the group in the apps sheet.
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
        itemView.findViewById(R.id.cardTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the card to live in CalronoLandingFragmentActivity. The sheet
                // is shown on that activity's fragment manager under the tag "apps".
                CalronoLandingFragmentActivity activity = (CalronoLandingFragmentActivity) v.getContext();
                Bundle args = new Bundle();
                args.putString("accountId", activity.getAccountId());
                // The apps travel to the sheet as JSON array text, since a Bundle cannot hold a
                // list of JSONObject.
                args.putString("items", new JSONArray(card.apps).toString());
                args.putString("name", card.name);
                AppsBottomSheetFragment sheet = new AppsBottomSheetFragment();
                sheet.setArguments(args);
                sheet.show(activity.getSupportFragmentManager(), "apps");
            }
        });
        for (int i = 0; i < rows.length; i++) {
            // Row i maps to apps entry i, which relies on setRows giving one row per app line, in
            // order.
            final JSONObject app = card.apps.get(i);
            rows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppListAdapter.openApp(v.getContext(), app, null);
                }
            });
        }
    }
}
