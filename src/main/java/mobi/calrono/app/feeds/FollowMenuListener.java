/*
 * Handles one row's channel member menu and is created per long press with the adapter and the
 * row's position. Each handled item builds a data object with type channel, an action, the channel
 * _id and a one-member array. It adds a url and executes an ApiRequestTask. Removing a member and
 * removing admin update the list and toast at once without waiting for a reply. Making someone
 * admin leaves the list unchanged until AdminAddCallback confirms.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class FollowMenuListener implements PopupMenu.OnMenuItemClickListener {
    final FollowListAdapter adapter;
    /**
     * Fixed when the menu opens and used to read the member's _id, to remove or edit the item, and
     * by AdminAddCallback to capture the member.
     */
    final int position;

    FollowMenuListener(FollowListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final JSONObject body = new JSONObject();
        final JSONObject data = new JSONObject();

        switch (item.getItemId()) {
            // Uses action member on the remove-members endpoint. The member is dropped from
            // adapter.items right after the request starts, and the array returned by
            // removeIndices replaces the list.
            case R.id.item_delete:
                final List<Integer> indices = new ArrayList<>();
                JsonUtils.put(data, "type", "channel");
                JsonUtils.put(data, "action", "member");
                JsonUtils.put(data, "_id", adapter.activity.channelId);
                JsonUtils.put(data, "members", new JSONArray().put(adapter.items.optJSONObject(position).optString("_id")));
                JsonUtils.put(body, "data", data);
                JsonUtils.put(
                        body,
                        "url",
                        ApiConfig.baseUrl
                                + "feeds/"
                                + adapter.activity.accountDetails.optString("accountId")
                                + "/"
                                + adapter.activity.accountDetails.optString("userId")
                                + "/remove-members/");
                new ApiRequestTask(
                        adapter.activity.getApplicationContext(),
                        2,
                        adapter.activity.accountDetails.optString("accountId"))
                        .execute(body);
                indices.add(position);
                adapter.items = JsonUtils.removeIndices(indices, adapter.items);
                adapter.notifyDataSetChanged();
                Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT)
                        .show();
                return true;
            // Uses action admin on add-members. No local change happens here, because
            // AdminAddCallback sets the admin flag only on a successful reply.
            case R.id.item_admin:

                JsonUtils.put(data, "type", "channel");
                JsonUtils.put(data, "action", "admin");
                JsonUtils.put(data, "_id", adapter.activity.channelId);
                JsonUtils.put(data, "members", new JSONArray().put(adapter.items.optJSONObject(position).optString("_id")));
                JsonUtils.put(body, "data", data);
                JsonUtils.put(
                        body,
                        "url",
                        ApiConfig.baseUrl
                                + "feeds/"
                                + adapter.activity.accountDetails.optString("accountId")
                                + "/"
                                + adapter.activity.accountDetails.optString("userId")
                                + "/add-members/");
                new ApiRequestTask(
                        adapter.activity.getApplicationContext(),
                        new AdminAddCallback(this),
                        2,
                        adapter.activity.accountDetails.optString("accountId"))
                        .execute(body);

                return true;

            // Shares the remove-members endpoint with deletion and differs only in action admin.
            // The member stays in the list and only its admin flag is cleared.
            case R.id.item_remove_admin:
                JsonUtils.put(data, "type", "channel");
                JsonUtils.put(data, "action", "admin");
                JsonUtils.put(data, "_id", adapter.activity.channelId);
                JsonUtils.put(data, "members", new JSONArray().put(adapter.items.optJSONObject(position).optString("_id")));
                JsonUtils.put(body, "data", data);
                JsonUtils.put(
                        body,
                        "url",
                        ApiConfig.baseUrl
                                + "feeds/"
                                + adapter.activity.accountDetails.optString("accountId")
                                + "/"
                                + adapter.activity.accountDetails.optString("userId")
                                + "/remove-members/");
                new ApiRequestTask(
                        adapter.activity.getApplicationContext(),
                        2,
                        adapter.activity.accountDetails.optString("accountId"))
                        .execute(body);
                JsonUtils.put(adapter.items.optJSONObject(position), "admin", Boolean.FALSE);
                adapter.notifyDataSetChanged();
                Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT)
                        .show();

                return true;
            // Returning false for any other id leaves the click unhandled by this listener.
            default:
                return false;
        }
    }
}
