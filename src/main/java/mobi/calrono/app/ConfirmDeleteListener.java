/*
 * Click handler for the delete confirmation dialog: it asks the activity held by its menu listener
 * to delete the report at that listener's stored position, then closes the dialog.
 */
package mobi.calrono.app;

import android.view.View;

import mobi.calrono.app.feeds.DialogUtils;

class ConfirmDeleteListener implements View.OnClickListener {

    final ReportMenuClickListener menuListener;

    ConfirmDeleteListener(ReportMenuClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View v) {
        menuListener.searchActivity.deleteReport(menuListener.position);
        // Closes the dialog held in DialogUtils' static field rather than one passed in.
        DialogUtils.dialog.dismiss();
    }
}
