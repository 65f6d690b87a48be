/*
 * Handles long-press popup choices for one report row: delete opens a confirm dialog whose confirm
 * button reaches deleteReport through DeleteConfirmListener, and reminder adds a calendar reminder
 * titled with the app name, " - " and the row's repName. Other items return false.
 */
package mobi.calrono.appsv2;

import android.view.MenuItem;
import android.widget.PopupMenu;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;

class ReportPopupListener implements PopupMenu.OnMenuItemClickListener {
    final AppLandingFragment fragment;
    /**
     * Captured when the popup opens; a confirmed delete uses this index even if the list has
     * changed since.
     */
    final int position;
    ReportPopupListener(AppLandingFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.delete) {
            DialogUtils.showConfirmDialog(fragment.host, fragment.host.getString(R.string.dialog_are_you_sure_to_delete), R.drawable.icon_delete_header,
                    fragment.host.getResources().getColor(R.color.logout_header), new DeleteConfirmListener(this));
            return true;
        }
        if (itemId == R.id.reminder) {
            String event = fragment.host.getAppConfig().optString("appname") + " - " + fragment.listHelper.items.get(position).optString("repName");
            CalendarReminder.addReminder(fragment.host, event);
            return true;
        }
        return false;
    }
}
