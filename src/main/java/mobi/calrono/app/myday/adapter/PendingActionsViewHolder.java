/*
 * Binds the pending actions card, which hosts a horizontal inner list of reports. The constructor
 * creates one PendingActionsAdapter and attaches it to pendingActionsList. Each bind then swaps
 * that adapter's items and redraws it, so the same adapter serves every model the holder is bound
 * to.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayPendingActionsModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.PendingActionsAdapter;

/**
 * The pending actions card: the newest reports waiting for the user across all workflow apps.
 * Until every workflow has answered it shows a placeholder row.
 */
public class PendingActionsViewHolder extends MyDayViewHolder {
    private final PendingActionsAdapter adapter;

    public PendingActionsViewHolder(View itemView, JSONObject userInfo, CalronoMyDayFragment fragment) {
        super(itemView);
        adapter = new PendingActionsAdapter(userInfo);
        RecyclerView list = itemView.findViewById(R.id.pendingActionsList);
        list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayPendingActionsModel card = (MyDayPendingActionsModel) model;
        // The count appears only once every workflow has answered. For example, name "Pending"
        // with reportCount 7 gives "Pending (7)", while loading gives just "Pending".
        setTitle(card.allWfAppsProcessed ? card.name + " (" + card.reportCount + ")" : card.name);
        // Null is passed while workflows load, so partly gathered reports never reach the inner
        // list; notifyDataSetChanged then redraws it whole.
        adapter.setItems(card.allWfAppsProcessed ? card.reports : null);
        adapter.notifyDataSetChanged();
    }
}
