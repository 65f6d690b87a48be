/*
 * Handles the popup menu for one list row. Choosing delete opens a confirmation dialog whose
 * confirm button deletes the row at the position fixed when this listener was built.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.PopupMenu;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;

class DeleteMenuListener implements PopupMenu.OnMenuItemClickListener {
    final CustomerContactListFragment fragment;
    final int position;
    DeleteMenuListener(CustomerContactListFragment fragment, int position){
        this.fragment=fragment;
        this.position=position;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any other item returns false, leaving it to the menu's default handling.
        if (item.getItemId() == R.id.delete) {
            DialogUtils.showConfirmDialog((Activity) fragment.host,  fragment.host.getString(R.string.dialog_are_you_sure_to_delete), R.drawable.icon_delete_header, fragment.host.getResources().getColor(R.color.logout_header), new ConfirmDeleteClickListener(this));
            return true;
        }
        return false;
    }
}
