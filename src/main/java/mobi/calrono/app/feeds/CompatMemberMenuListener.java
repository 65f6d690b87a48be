/*
 * Handles taps on the AppCompat popup menu for one row of the group members list, where the row is
 * the position saved when the menu was built. Both actions read that member's _id from the
 * activity's membersAdapter and wrap it, with the group id, in a data object. They add a URL built
 * from the account and user ids and post the packet through ApiRequestTask. Promotion leaves the
 * list alone until CompatPromoteAdminCallback sees success. Removal drops the row from the list
 * straight after starting the request, without waiting for an answer.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class CompatMemberMenuListener implements PopupMenu.OnMenuItemClickListener {
	final NewGroupActivity activity;
	/**
	 * Index into activity.membersAdapter.members, fixed at menu creation. Each tap reads the array
	 * again at this index, so the action targets whichever row holds the index at that moment.
	 */
	final int position;

	CompatMemberMenuListener(NewGroupActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		JSONObject data;
		JSONObject packet;
		switch (item.getItemId()) {
		case R.id.item_admin:
			data = new JSONObject();
			packet = new JSONObject();
			JsonUtils.putValue(data, "type", "group");
			JsonUtils.putValue(data, "action", "admin");
			JsonUtils.putValue(data, "_id", activity.groupId);

			JSONArray memberIds = new JSONArray();

			// optJSONObject gives null for an index outside the array, so this chained call needs
			// the position to still be inside the current list.
			memberIds.put(activity.membersAdapter.members
					.optJSONObject(position).optString("_id"));

			JsonUtils.putValue(data, "members", memberIds);
			JsonUtils.putValue(packet, "data", data);
			JsonUtils.putValue(packet, "url",
					ApiConfig.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/"
							+ activity.accountDetails.optString("userId") + "/add-members/");
			// Building the callback here makes it take the member object at position now, so the
			// reply updates that object instead of looking the index up again later.
			new ApiRequestTask(activity.getApplicationContext(),
					new CompatPromoteAdminCallback(this),
					2,
					activity.accountDetails.optString("accountId")).execute(
					packet);
			return true;
		case R.id.item_delete:
			data = new JSONObject();
			packet = new JSONObject();
			JsonUtils.putValue(data, "type", "group");
			JsonUtils.putValue(data, "_id", activity.groupId);
			JSONArray memberIdstoDel = new JSONArray();
			memberIdstoDel.put(activity.membersAdapter.members
					.optJSONObject(position).optString("_id"));
			JsonUtils.putValue(data, "members", memberIdstoDel);
			JsonUtils.putValue(packet, "data", data);
			JsonUtils.putValue(packet, "url",
					ApiConfig.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/"

							+ activity.accountDetails.optString("userId") + "/remove-members/");
			new ApiRequestTask(activity.getApplicationContext(),
					new CompatRemoveMemberCallback(this), 2,
					activity.accountDetails.optString("accountId")).execute(
					packet);
			// removeItems receives a list of indices, here just the tapped position. Its result
			// replaces the adapter's array, so the row disappears at once.
			// CompatRemoveMemberCallback only shows toasts, so the row stays gone even when the
			// server refuses.
			ArrayList<Integer> removalIndices = new ArrayList<Integer>();
			removalIndices.add(position);
			activity.membersAdapter.members = JsonUtils.removeItems(removalIndices,
					activity.membersAdapter.members);
			activity.membersAdapter.notifyDataSetChanged();
			return true;
		// Items this listener doesn't know are reported as unhandled by returning false.
		default:
			return false;
		}
	}
}
