/*
 * Handles a report row's popup menu. The delete item opens a confirmation dialog, and its confirm
 * button calls back into the activity through ConfirmDeleteListener with the stored position. The
 * reminder item builds a title from the app name and the report name and passes it to
 * CalendarReminder.
 */
package mobi.calrono.app;

import android.view.MenuItem;
import android.widget.PopupMenu;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.appsv2.CalendarReminder;

class ReportMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Adapter position captured when the popup was opened; it is not checked again, so it must
     * still index the same row when an item is chosen.
     */
    final int position;
    final ReportSearchActivity searchActivity;

    ReportMenuClickListener(ReportSearchActivity activity, int position) {
        this.searchActivity = activity;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                DialogUtils.showConfirmDialog(searchActivity, searchActivity.getString(R.string.dialog_are_you_sure_to_delete), R.drawable.icon_delete_header,
                        searchActivity.getResources().getColor(R.color.logout_header), new ConfirmDeleteListener(this));
                return true;
            case R.id.reminder:
                // Title has the form "<appname> - <repName>", for example "Audits - Site 4".
                String title = searchActivity.dataStore.getJson().optString("appname") + " - "
                        + searchActivity.reportAdapter.items.get(position).optString("repName");
                CalendarReminder.addReminder(searchActivity, title);
                return true;
            default: {
                // Returning false reports the item as unhandled, so other handlers may process it.
                return false;
            }
        }
    }
}
