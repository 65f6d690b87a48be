/*
 * Reacts to the reply to a promote-to-admin request sent from CompatMemberMenuListener. The member
 * object is taken from the adapter when the callback is constructed. On a 200 reply whose JSON has
 * success true, its admin flag is set and the list redrawn; any other reply shows the generic
 * error toast.
 */
package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

class CompatPromoteAdminCallback implements ResponseCallback
{
	final CompatMemberMenuListener listener;
	private final JSONObject member;
	CompatPromoteAdminCallback(CompatMemberMenuListener listener) {
		this.listener = listener;
		// optJSONObject yields null when the saved position is outside the array; onResponse
		// checks for that before writing the flag.
		member = listener.activity.membersAdapter.members.optJSONObject(listener.position);
	}
	public void onResponse(String response, int responseCode)
	{
		if (responseCode == 200)
		{
			JSONObject json = JsonUtils.parseJson(response);

			if(json.optBoolean("success"))
			{
				// Marks the member that was at the saved position when the request was made as admin.
				if (member != null)
				{
					JsonUtils.putValue(member, "admin", true);
					listener.activity.membersAdapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(listener.activity.getApplicationContext(), listener.activity.getString(R.string.error),
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(listener.activity.getApplicationContext(), listener.activity.getString(R.string.error),
					Toast.LENGTH_LONG).show();
	}
}
