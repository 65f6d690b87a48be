/*
 * Binds the offline sync card and starts sending the saved records. bind shows the card's name and
 * one fixed row from a string resource. startSync launches OfflineAppReportsSyncService with an
 * explicit intent built from the card's own context.
 */
package mobi.calrono.app.myday.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Collections;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;

/**
 * The offline sync card: shown while records saved offline wait to be sent. startSync sends
 * them.
 */
public class OfflineSyncViewHolder extends MyDayViewHolder {
    public OfflineSyncViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        setTitle(model.name);
        // The row text comes from resources and not from the model, whose name is the only field
        // read.
        setRows(Collections.singletonList(itemView.getContext().getString(R.string.myday_offline_sync)));
    }

    public void startSync() {
        Context context = itemView.getContext();
        context.startService(new Intent(context, OfflineAppReportsSyncService.class));
    }
}
