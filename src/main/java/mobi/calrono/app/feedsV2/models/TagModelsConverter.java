/*
 * Converts a list of UserTagModel to Gson JSON text and back; a null input gives null in both
 * directions.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class TagModelsConverter {
    public List<UserTagModel> fromTagList(String tagList) {
        if (tagList == null) {
            return (null);
        }
        Gson gson = new Gson();
        // The TypeToken keeps UserTagModel as the element type, so parsed entries are real
        // UserTagModel objects rather than maps.
        Type type = new TypeToken<List<UserTagModel>>() {
        }.getType();
        List<UserTagModel> tagLists = gson.fromJson(tagList, type);
        return tagLists;
    }

    public String toTagList(List<UserTagModel> tagList) {
        if (tagList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<UserTagModel>>() {
        }.getType();

        String json = gson.toJson(tagList, type);
        return json;
    }

}
