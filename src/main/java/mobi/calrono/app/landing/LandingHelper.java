package mobi.calrono.app.landing;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects what the feed landing screen hears from the screens it opens: the files whose download
 * finished ("filepath" of a successful "downloadCompleteAlertFilter" broadcast) and the like state
 * handed back for a post ("position", "liked", "liked_count").
 */
public class LandingHelper {

    public final JSONArray completedDownloads = new JSONArray();
    public final JSONObject likeUpdates = new JSONObject();

    public void handleDownloadComplete(Intent intent) {
        if ("success".equals(intent.getStringExtra("status")) && intent.getStringExtra("filepath") != null) {
            completedDownloads.put(intent.getStringExtra("filepath"));
        }
    }

    public void handleLikeUpdate(Intent data) {
        JSONObject like = new JSONObject();
        try {
            like.put("liked", data.getBooleanExtra("liked", false));
            like.put("liked_count", data.getIntExtra("liked_count", 0));
            likeUpdates.put(String.valueOf(data.getIntExtra("position", 0)), like);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
