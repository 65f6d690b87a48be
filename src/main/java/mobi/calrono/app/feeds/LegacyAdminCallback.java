/*
 * Handles the server's reply to an admin grant made from the AppCompat member menu. On success it
 * marks the member and refreshes the adapter. A non-200 status or a false success field shows the
 * errorToast string as a long toast.
 */
package mobi.calrono.app.feeds;

import android.widget.Toast;

import java.net.HttpURLConnection;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

class LegacyAdminCallback implements ResponseCallback {
    final LegacyFollowMenuListener outer;
    private final JSONObject member;

    LegacyAdminCallback(final LegacyFollowMenuListener outer) {
        this.outer = outer;
        // The member is captured when the callback is built at click time. A reply that arrives
        // after the list has changed still updates this object rather than whatever now sits at
        // that position.
        this.member = outer.adapter.items.optJSONObject(outer.position);
    }

    @Override
    public void onResponse(final String response, final int statusCode) {
        if (statusCode == HttpURLConnection.HTTP_OK) {
            final JSONObject jObject = JsonUtils.toJsonObject(response);
            final boolean success = jObject.optBoolean("success");
            if (success) {
                // The admin flag is set only on HTTP 200 with success true, on the member
                // captured when the request was made.
                JsonUtils.put(member, "admin", Boolean.TRUE);
                outer.adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(outer.adapter.activity, R.string.errorToast, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(outer.adapter.activity, R.string.errorToast, Toast.LENGTH_LONG).show();
        }
    }
}
