/*
 * Confirm-button handler for the delete dialog: it deletes the row at the position held by the
 * menu listener, then hides the shared dialog.
 */
package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.feeds.DialogUtils;

class ConfirmDeleteClickListener implements View.OnClickListener {
    final DeleteMenuListener listener;
    ConfirmDeleteClickListener(DeleteMenuListener listener){
        this.listener=listener;
    }
    @Override
    public void onClick(View view) {
        listener.fragment.deleteReport(listener.position);
        DialogUtils.dialog.hide();
    }
}
