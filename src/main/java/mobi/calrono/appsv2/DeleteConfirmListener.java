/*
 * Confirm-button handler for the shared delete dialog, built either for a report popup or for a
 * contact menu, with exactly one of the two set. The report path hands the delete to the fragment
 * and dismisses the dialog.
 */
package mobi.calrono.appsv2;

import android.view.View;

import org.json.JSONArray;

import mobi.calrono.app.feeds.DialogUtils;

class DeleteConfirmListener implements View.OnClickListener {
    final ReportPopupListener popupListener;
    final ContactMenuListener menuListener;
    DeleteConfirmListener(ReportPopupListener popupListener) {
        this.popupListener = popupListener;
        this.menuListener = null;
    }
    DeleteConfirmListener(ContactMenuListener menuListener){
        this.menuListener = menuListener;
        this.popupListener = null;
    }
    @Override
    public void onClick(View v) {
        if (popupListener != null) {
            popupListener.fragment.deleteReport(popupListener.position);
            DialogUtils.dialog.dismiss();
            return;
        }
        // The contact row is removed locally first and its _id is passed to the host's
        // applyContacts; a negative position skips this, and the dialog is hidden rather than
        // dismissed.
        if (menuListener.position >= 0) {
            JSONArray ctcIds = new JSONArray();
            ctcIds.put(menuListener.adapter.items.get(menuListener.position).optString("_id"));
            menuListener.adapter.items.remove(menuListener.position);
            menuListener.adapter.notifyDataSetChanged();
            menuListener.adapter.host.applyContacts(ctcIds, menuListener.position);

        }
        DialogUtils.dialog.hide();
    }
}
