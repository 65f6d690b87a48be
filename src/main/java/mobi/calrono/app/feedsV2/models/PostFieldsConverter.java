/*
 * Converts between a JSON array string and a list of PostFieldsModel, using a new Gson on each
 * call; null in gives null out either way.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PostFieldsConverter {
    public List<PostFieldsModel> fromFieldList(String fieldList) {
        if (fieldList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<PostFieldsModel>>() {
        }.getType();
        // Malformed text throws Gson's JsonSyntaxException instead of returning null.
        List<PostFieldsModel> fieldLists = gson.fromJson(fieldList, type);
        return fieldLists;
    }

    public String toFieldList(List<PostFieldsModel> fieldList) {
        if (fieldList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<PostFieldsModel>>() {
        }.getType();

        // An empty list gives [], which fromFieldList reads back as an empty list, not null.
        String json = gson.toJson(fieldList, type);
        return json;
    }

}
