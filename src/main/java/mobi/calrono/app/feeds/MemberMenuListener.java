/*
 * Acts on taps in the framework popup menu for one member row, which showMemberPopupMenu
 * identifies by its list position. The admin item posts the member's _id to the add-members
 * endpoint with action admin and lets PromoteAdminCallback mark the row on success. The delete
 * item posts to remove-members. It then removes the row from the adapter at once and redraws,
 * leaving RemoveMemberCallback only to report the result.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles click events for group member menu actions like make admin or remove member
 */

class MemberMenuListener implements PopupMenu.OnMenuItemClickListener {
	final NewGroupActivity activity;
	/**
	 * Position in activity.membersAdapter.members when the menu was built. It is used as is at tap
	 * time, so it refers to whatever row then holds that index.
	 */
	final int position;

	MemberMenuListener(NewGroupActivity activity, int position) {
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
			// Promotion goes to the same add-members endpoint that onActivityResult uses to add
			// members; the action field set to admin is the only difference in the body.
			JsonUtils.putValue(data, "_id", activity.groupId);
			
			JSONArray memberIds = new JSONArray();
			memberIds.put(activity.membersAdapter.members
					.optJSONObject(position).optString("_id"));

			JsonUtils.putValue(data, "members", memberIds);
			JsonUtils.putValue(packet, "data", data);
			JsonUtils.putValue(packet, "url",
					ApiConfig.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/"
							+ activity.accountDetails.optString("userId") + "/add-members/");
			// The callback is constructed before execute and saves the member object at position,
			// so a later change to the list doesn't redirect the admin flag.
			new ApiRequestTask(activity.getApplicationContext(), 
					new PromoteAdminCallback(this),
					2,
					activity.accountDetails.optString("accountId")
							).execute(packet);
			return true;
		case R.id.item_delete:
			data = new JSONObject();
			packet = new JSONObject();
			JsonUtils.putValue(data, "type", "group");
			JsonUtils.putValue(data, "_id", activity.groupId);
			JSONArray membersToDelete = new JSONArray();
			// optJSONObject returns null for an index outside the array, so this needs the saved
			// position to still be valid.
			membersToDelete.put(activity.membersAdapter.members
					.optJSONObject(position).optString("_id"));

			JsonUtils.putValue(data, "members", membersToDelete);
			JsonUtils.putValue(packet, "data", data);
			JsonUtils.putValue(packet, "url",
					ApiConfig.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/"
							+ activity.accountDetails.optString("userId") + "/remove-members/");
			new ApiRequestTask(activity.getApplicationContext(), 
					new RemoveMemberCallback(this),2,
					activity.accountDetails.optString("accountId")).execute(
					packet);
			// removeItems gets a one-element index list and returns a new array, which replaces
			// the adapter's. The row is removed locally before any reply and is not put back if
			// the server fails.
			ArrayList<Integer> removalIndices = new ArrayList<Integer>();
			removalIndices.add(position);
			activity.membersAdapter.members = JsonUtils.removeItems(removalIndices,
					activity.membersAdapter.members);
			activity.membersAdapter.notifyDataSetChanged();
			return true;
		default:
			// Returning false leaves unknown items to other handlers.
			return false;
		}
	}
}
