package mobi.calrono.app.feeds;

import android.widget.Toast;

import java.net.HttpURLConnection;

import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

/**
 * Handles the add-admin reply. The row is marked admin only on HTTP 200 with success true. Both
 * other cases show the same refresh toast.
 */
class AdminAddCallback implements ResponseCallback
{
    final FollowMenuListener outer;

    AdminAddCallback(final FollowMenuListener outer) {
        this.outer = outer;
    }

    @Override
    public void onResponse(final String reponse, final int id) {
        if (id == HttpURLConnection.HTTP_OK) {
            final JSONObject jObject = JsonUtils.toJsonObject(reponse);
            final boolean success = jObject.optBoolean("success");
            if (success) {
                // The position is the one captured when the menu was opened.
                JsonUtils.put(outer.adapter.items.optJSONObject(outer.position), "admin", Boolean.TRUE);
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
