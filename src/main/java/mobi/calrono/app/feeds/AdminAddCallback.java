/*
 * Handles the server's reply to an add-admin request sent from the member popup menu. A 200 status
 * with a true success field marks the member as admin and refreshes the list. Any other reply
 * shows a long toast and leaves the member unchanged.
 */
package mobi.calrono.app.feeds;

import android.widget.Toast;

import java.net.HttpURLConnection;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

class AdminAddCallback implements ResponseCallback
{
    final FollowMenuListener outer;
    private final JSONObject member;

    AdminAddCallback(final FollowMenuListener outer) {
        this.outer = outer;
        // The member is looked up while the callback is built, which happens when the menu item is
        // clicked. The flag therefore goes to this object even if another member later sits at
        // that position.
        this.member = outer.adapter.items.optJSONObject(outer.position);
    }

    @Override
    public void onResponse(final String reponse, final int statusCode) {
        if (statusCode == HttpURLConnection.HTTP_OK) {
            final JSONObject jObject = JsonUtils.toJsonObject(reponse);
            final boolean success = jObject.optBoolean("success");
            if (success) {
                // The member is the one captured when the request was made.
                JsonUtils.put(member, "admin", Boolean.TRUE);
                outer.adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(outer.adapter.activity, "Sorry ! The page could not be listed. Kindly refresh", Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(outer.adapter.activity, "Sorry ! The page could not be listed. Kindly refresh", Toast.LENGTH_LONG).show();
        }
    }
}
