/*
 * Binds one workflow app card: its name becomes the title, and a single row shows pendingCount
 * formatted into the myday_pending_count string.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MydayWorkflowModel;

/**
 * One workflow app with the number of reports waiting for the user.
 */
public class WorkflowViewHolder extends MyDayViewHolder {
    public WorkflowViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MydayWorkflowModel card = (MydayWorkflowModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        // Exactly one row is shown, even when pendingCount is 0; a count of 4 is passed as the
        // format argument 4.
        lines.add(itemView.getContext().getString(R.string.myday_pending_count, card.pendingCount));
        setRows(lines);
    }
}
