/*
 * Handles the AppCompat member popup used below HONEYCOMB, with the same three items, request
 * bodies and endpoints as the framework listener. Admin grants are confirmed through
 * LegacyAdminCallback. Removing a member or revoking admin changes adapter.items and refreshes the
 * list before any reply arrives.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class LegacyFollowMenuListener implements PopupMenu.OnMenuItemClickListener
{
    final FollowListAdapter adapter;
    /**
     * Fixed when the menu opens and used to read the member's _id, to edit the item, and by
     * LegacyAdminCallback to capture the member.
     */
    final int position;

    LegacyFollowMenuListener(FollowListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }


    @Override
    public boolean onMenuItemClick(final MenuItem item) {

        JSONObject body = new JSONObject();
        final JSONObject data = new JSONObject();

        switch (item.getItemId()) {
            // Removes the member at once through removeIndices on a one-entry list and reassigns
            // adapter.items. The removed toast shows without waiting for the server.
            case R.id.item_delete:
                final List<Integer> indices = new ArrayList<Integer>();
                JsonUtils.put(data, "type", "channel");
                JsonUtils.put(data, "action", "member");
                JsonUtils.put(data, "_id", adapter.activity.channelId);
                JsonUtils.put(data, "members", new JSONArray().put(adapter.items.optJSONObject(position).optString("_id")));
                JsonUtils.put(body, "data", data);
                JsonUtils.put(body, "url", ApiConfig.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/remove-members/");
                new ApiRequestTask(adapter.activity.getApplicationContext(), 2, adapter.activity.accountDetails.optString("accountId")).execute(body);
                indices.add(position);
                adapter.items = JsonUtils.removeIndices(indices, adapter.items);
                adapter.notifyDataSetChanged();
                Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT).show();
                return true;
            // Uses action admin on add-members. The list stays unchanged until LegacyAdminCallback
            // sees a successful reply.
            case R.id.item_admin:

                JsonUtils.put(data, "type", "channel");
                JsonUtils.put(data, "action", "admin");
                JsonUtils.put(data, "_id", adapter.activity.channelId);
                JsonUtils.put(data, "members", new JSONArray().put(adapter.items.optJSONObject(position).optString("_id")));
                JsonUtils.put(body, "data", data);
                JsonUtils.put(body, "url", ApiConfig.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/add-members/");
                new ApiRequestTask(adapter.activity.getApplicationContext(), new LegacyAdminCallback(this), 2, adapter.activity.accountDetails.optString("accountId")).execute(body);

                return true;

            // Uses the same remove-members endpoint as deletion, told apart only by action admin.
            case R.id.item_remove_admin:
                JsonUtils.put(data, "type", "channel");
                JsonUtils.put(data, "action", "admin");
                JsonUtils.put(data, "_id", adapter.activity.channelId);
                JsonUtils.put(data, "members", new JSONArray().put(adapter.items.optJSONObject(position).optString("_id")));
                JsonUtils.put(body, "data", data);
                JsonUtils.put(body, "url", ApiConfig.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/remove-members/");
                new ApiRequestTask(adapter.activity.getApplicationContext(), 2, adapter.activity.accountDetails.optString("accountId")).execute(body);
                // Clears the admin flag locally and toasts right after the request starts,
                // whatever the server later answers.
                JsonUtils.put(adapter.items.optJSONObject(position), "admin", Boolean.FALSE);
                adapter.notifyDataSetChanged();
                Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT).show();

                return true;


            // Ids other than the three handled ones return false and leave the click unhandled.
            default:
                return false;
        }
    }

}
