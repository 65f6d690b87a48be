/*
 * Handles clicks in the contact popup menu: only the delete item is consumed, and it asks for
 * confirmation before anything else happens.
 */
package mobi.calrono.appsv2;

import android.view.MenuItem;
import android.widget.PopupMenu;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;

class ContactMenuListener implements PopupMenu.OnMenuItemClickListener {
    final CustomerContactAdapter adapter;
    final int position;

    ContactMenuListener(CustomerContactAdapter adapter, int position){
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.delete) {

            // The listener itself is passed on, so the confirm step can reach the adapter and the
            // tapped position it holds.
            DialogUtils.showConfirmDialog(adapter.host.getActivity(), adapter.host.getActivity().getString(R.string.dialog_are_you_sure_to_delete), R.drawable.icon_delete_header,
                    adapter.host.getActivity().getResources().getColor(R.color.logout_header), new DeleteConfirmListener(this));
            return true;
        }
        return false;
    }
}
