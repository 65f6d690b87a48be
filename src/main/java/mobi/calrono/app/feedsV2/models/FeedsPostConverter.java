/*
 * Serialises a list of Feeds to Gson JSON text and parses it back into Feeds objects; a null input
 * gives null either way.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class FeedsPostConverter {

    public List<Feeds> fromPostList(String postList) {
        if (postList == null) {
            return (null);
        }
        Gson gson = new Gson();
        // Without this TypeToken, Gson would not know the elements are Feeds, because erasure
        // drops the element type.
        Type type = new TypeToken<List<Feeds>>() {
        }.getType();
        List<Feeds> posts = gson.fromJson(postList, type);
        return posts;
    }

    public String toPostList(List<Feeds> list) {
        if (list == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Feeds>>() {
        }.getType();

        String json = gson.toJson(list, type);
        return json;
    }
}
