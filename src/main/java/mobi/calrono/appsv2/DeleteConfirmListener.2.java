package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.feeds.DialogUtils;

import org.json.JSONArray;

class DeleteConfirmListener implements View.OnClickListener {
    final ContactMenuListener menuListener;
    DeleteConfirmListener(ContactMenuListener menuListener){
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View view) {
        // A negative position removes nothing, but the dialog is still hidden.
        if (menuListener.position >= 0) {
            JSONArray ctcIds = new JSONArray();
            // The id is read before removal because removing the item shifts later rows. The host
            // receives a one-id array and the old position.
            ctcIds.put(menuListener.adapter.items.get(menuListener.position).optString("_id"));
            menuListener.adapter.items.remove(menuListener.position);
            menuListener.adapter.notifyDataSetChanged();
            menuListener.adapter.host.applyContacts(ctcIds, menuListener.position);

        }
        DialogUtils.FeedDialog.hide();

    }
}
