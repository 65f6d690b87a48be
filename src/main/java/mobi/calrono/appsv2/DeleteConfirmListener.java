package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.feeds.DialogUtils;

/**
 * On confirmation, deletes at the stored position and then dismisses the shared feed dialog.
 */
class DeleteConfirmListener implements View.OnClickListener {
    final ReportPopupListener popupListener;
    DeleteConfirmListener(ReportPopupListener popupListener) {
        this.popupListener = popupListener;
    }
    @Override
    public void onClick(View v) {
        popupListener.fragment.deleteReport(popupListener.position);
        DialogUtils.feedDialog.dismiss();
    }
}
