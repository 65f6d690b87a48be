/*
 * Converts a list of VideoObj to Gson JSON text and back; a null input gives null in both
 * directions.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class VideoModelsConverter {

    public List<VideoObj> fromVideoList(String videoList) {
        if (videoList == null) {
            return (null);
        }
        Gson gson = new Gson();
        // The TypeToken keeps VideoObj as the element type, so parsed entries are VideoObj objects
        // rather than generic maps.
        Type type = new TypeToken<List<VideoObj>>() {
        }.getType();
        List<VideoObj> videoLists = gson.fromJson(videoList, type);
        return videoLists;
    }

    public String toVideoList(List<VideoObj> videoList) {
        if (videoList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<VideoObj>>() {
        }.getType();

        String json = gson.toJson(videoList, type);
        return json;
    }

}
