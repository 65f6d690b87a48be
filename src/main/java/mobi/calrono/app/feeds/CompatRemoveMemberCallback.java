/*
 * Reports the outcome of a remove-member request from CompatMemberMenuListener as a toast and
 * changes no list data, because the listener has already removed the row. A 200 reply with success
 * true shows a short message built from the exit_from_group and was_successful strings around the
 * group name. Any other reply shows a long error toast.
 */
package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

class CompatRemoveMemberCallback implements ResponseCallback {
	final CompatMemberMenuListener listener;
	CompatRemoveMemberCallback(CompatMemberMenuListener listener) {
		this.listener = listener;
	}
	public void onResponse(String response, int responseCode) {
		// Only status 200 reads the body; every other status goes straight to the error toast.
		if (responseCode == 200) {
			JSONObject json = JsonUtils.parseJson(response);
			// A successful removal shows a toast; other responses show the error toast.
			if(json.optBoolean("success"))
			Toast.makeText(listener.activity.getApplicationContext(), listener.activity.getString
					(R.string.exit_from_group) + " " + listener.activity.groupData.getName() +

					listener.activity.getString (R.string.was_successful), Toast.LENGTH_SHORT)
					.show();
			else
				Toast.makeText(listener.activity.getApplicationContext(), listener.activity.getString(R.string.error),
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(listener.activity.getApplicationContext(), listener.activity.getString(R.string.error),
					Toast.LENGTH_LONG).show();
	}

}
