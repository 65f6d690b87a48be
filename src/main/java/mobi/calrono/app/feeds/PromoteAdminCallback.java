package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

class PromoteAdminCallback implements ResponseCallback {
	/**
	 * Holds the listener for both the activity and the row position that was promoted.
	 */
	final MemberMenuListener listener;

	/**
	 * The member row that was at the promoted position when the request was made.
	 */
	private final JSONObject promotedMember;

	PromoteAdminCallback(MemberMenuListener listener) {
		this.listener = listener;
		promotedMember = listener.activity.membersAdapter.members.optJSONObject(listener.position);
	}

	public void onResponse(String response, int responseCode) {
		if (responseCode == 200) {
			JSONObject json = JsonUtils.parseJson(response);

			if (json.optBoolean("success")) {
				// Marks the member that was at the saved position when the request was made as admin,
				// even if the list has changed since.
				JsonUtils.putValue(promotedMember, "admin", true);
				listener.activity.membersAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(
						listener.activity.getApplicationContext(),
						"Sorry ! The page could not be listed. Kindly refresh",
						Toast.LENGTH_LONG).show();

		} else
			Toast.makeText(listener.activity.getApplicationContext(),
					"Sorry ! The page could not be listed. Kindly refresh",
					Toast.LENGTH_LONG).show();
	}
}
