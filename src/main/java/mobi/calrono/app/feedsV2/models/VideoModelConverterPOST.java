/*
 * Converts a list of VideoModel to Gson JSON text and back; a null input gives null in both
 * directions.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class VideoModelConverterPOST {

    public List<VideoModel> fromVideoList(String videoList) {
        if (videoList == null) {
            return (null);
        }
        Gson gson = new Gson();
        // The TypeToken gives Gson the VideoModel element type, which a plain List class would
        // lose to erasure.
        Type type = new TypeToken<List<VideoModel>>() {
        }.getType();
        List<VideoModel> videoLists = gson.fromJson(videoList, type);
        return videoLists;
    }

    public String toVideoList(List<VideoModel> list) {
        if (list == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<VideoModel>>() {
        }.getType();

        String json = gson.toJson(list, type);
        return json;
    }
}
