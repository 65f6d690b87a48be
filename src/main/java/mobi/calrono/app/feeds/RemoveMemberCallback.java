package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

/**
 * Callback for handling the result of removing a member from a group.
 * If the API call is successful, a toast message is displayed; if it fails, a toast asks for a
 * refresh.
 */

class RemoveMemberCallback implements ResponseCallback {
	/**
	 * Holds the listener to reach the activity whose group name goes into the toast.
	 */
	final MemberMenuListener listener;

	RemoveMemberCallback(MemberMenuListener listener) {
		this.listener = listener;
	}

	public void onResponse(String response, int responseCode) {
		if (responseCode == 200) {
			JSONObject json = JsonUtils.parseJson(response);
			// A successful removal shows a toast, a refused one the refresh toast. The row was
			// already removed from the list before the request answered.
			if (json.optBoolean("success"))
				Toast.makeText(
						listener.activity.getApplicationContext(),
						listener.activity.getString(R.string.remove_from_group)
								+ " "
								+ listener.activity.groupData.getName()
								+ " "
								+ listener.activity
								.getString(R.string.was_successful),
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(listener.activity.getApplicationContext(),
						"Sorry ! The page could not be listed. Kindly refresh",
						Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(listener.activity.getApplicationContext(),
					"Sorry ! The page could not be listed. Kindly refresh",
					Toast.LENGTH_LONG).show();
	}
}
