package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

class PromoteAdminCallback implements ResponseCallback {
	/**
	 * Holds the listener for both the activity and the row position that was promoted.
	 */
	final MemberMenuListener this_;

	PromoteAdminCallback(MemberMenuListener listener) {
		this_ = listener;
	}

	public void onResponse(String response, int responseCode) {
		if (responseCode == 200) {
			JSONObject json = JsonUtils.parseJson(response);

			if (json.optBoolean("success")) {
				// Marks the member at the saved position as admin. The position must still point
				// to that member when the response arrives.
				JSONObject member = this_.activity.membersAdapter.members.optJSONObject(this_.position);
				JsonUtils.putValue(member, "admin", true);
				this_.activity.membersAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(
						this_.activity.getApplicationContext(),
						"Sorry ! The page could not be listed. Kindly refresh",
						Toast.LENGTH_LONG).show();

		} else
			Toast.makeText(this_.activity.getApplicationContext(),
					"Sorry ! The page could not be listed. Kindly refresh",
					Toast.LENGTH_LONG).show();
	}
}
